/*
 * Inflates the no_reg_view layout and wires the caller's three click handlers to its continue,
 * repeat and cancel buttons; the view keeps no state of its own.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import ru.tecel.fancontrol.R;

public class NoRegView extends RelativeLayout {
    public NoRegView(Context context, OnClickListener onContinue,
                     OnClickListener onRepeat, OnClickListener onCancel) {
        super(context);

        // The layout is inflated with no parent and then added as this view's child.
        View view = View.inflate(getContext(), R.layout.no_reg_view, null);
        view.findViewById(R.id.continue_btn).setOnClickListener(onContinue);
        view.findViewById(R.id.repeat).setOnClickListener(onRepeat);
        view.findViewById(R.id.cancel).setOnClickListener(onCancel);

        addView(view);
    }
}
