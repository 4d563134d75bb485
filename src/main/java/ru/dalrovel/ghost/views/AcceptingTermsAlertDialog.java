/*
 * Builds and at once shows a modal terms dialog whose text joins four string resources, with the
 * second and fourth parts drawn as bold, underlined, colored links. Taps on those links and on the
 * accept or decline buttons reach the caller only through the listener, since the dialog is not
 * kept anywhere.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import ru.tecel.fancontrol.R;

public class AcceptingTermsAlertDialog {
    /**
     * Callbacks for the dialog: the first link is the second text part, the second link is the
     * fourth part, and onAnswered gets true for accept and false for decline.
     */
    public interface AcceptingTermsAlertDialogListener {
        void onSecondLinkClicked();
        void onFirstLinkClicked();
        void onAnswered(boolean answer);
    }


    public AcceptingTermsAlertDialog(Context context, final AcceptingTermsAlertDialogListener listener) {
        final SpannableString term1 = new SpannableString(context.getString(R.string.accepting_term_1));
        final SpannableString term2 = new SpannableString(context.getString(R.string.accepting_term_2));
        final SpannableString term3 = new SpannableString(context.getString(R.string.accepting_term_3));
        final SpannableString term4 = new SpannableString(context.getString(R.string.accepting_term_4));

        // Each link span covers its whole part, so a tap anywhere on that text fires the callback.
        term2.setSpan(new ClickableUnderlinedSpan() {
            @Override
            public void onClick(View widget) {
                listener.onFirstLinkClicked();
            }
        }, 0, term2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        term2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.button_enabled_color)), 0, term2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        term4.setSpan(new ClickableUnderlinedSpan() {
            @Override
            public void onClick(View widget) {
                listener.onSecondLinkClicked();
            }
        }, 0, term4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        term4.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.button_enabled_color)), 0, term4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final View alertDialogContent = View.inflate(context, R.layout.view_accepting_terms_alert_dialog, null);
        TextView textView = alertDialogContent.findViewById(R.id.textView);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans, and
        // the link callbacks would never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence textToSet = TextUtils.concat(term1, term2, term3, term4);
        textView.setText(textToSet);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or an outside tap cannot close it; every close goes through a
        // button and so through onAnswered.
        builder.setView(alertDialogContent)
                .setCancelable(false)
                .setPositiveButton(R.string.i_accept, (dialogInterface, i) -> {
                    listener.onAnswered(true);
                    dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.i_do_not_accept, (dialogInterface, i) -> {
                    listener.onAnswered(false);
                    dialogInterface.dismiss();
                });
        AlertDialog termsDialog = builder.create();
        termsDialog.show();
    }

    /**
     * Base for the link spans: subclasses supply onClick, and drawing adds an underline and bold
     * type on top of ClickableSpan's default styling.
     */
    public static abstract class ClickableUnderlinedSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
    }
}
