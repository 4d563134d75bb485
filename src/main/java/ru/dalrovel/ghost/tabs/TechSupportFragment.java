/*
 * Shows the technical support screen and wires its call and email rows. The call row dials the
 * support number stored in a string resource through DialHelper, and the email row starts
 * SupportMessageActivity. Two public methods open a store page or a website through an ACTION_VIEW
 * intent.
 */
package ru.dalrovel.ghost.tabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.dalrovel.ghost.SupportMessageActivity;
import ru.dalrovel.ghost.utils.DialHelper;
import ru.tecel.fancontrol.R;

public class TechSupportFragment extends BaseFragment {

    View cachedView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses cachedView when it is set. Otherwise a new view is inflated without a parent.
        if (cachedView != null) {
            return cachedView;
        } else {
            View view = inflater.inflate(R.layout.tech_support_screen, null);

            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // getView() already returns the view created above at this point. Each row is optional,
        // and a missing id leaves that row without a handler.
        RelativeLayout call = (RelativeLayout) getView().findViewById(R.id.call_layout);
        if(call!=null)
        call.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // The number comes from a string resource, so changing it needs no code change.
                DialHelper.dial(getActivity(),getResources().getString(R.string.tech_support_phone_num_text));
            }
        });
        RelativeLayout email = (RelativeLayout) getView().findViewById(R.id.email_layout);
        if (email != null)
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SupportMessageActivity.class));
                }
            });
    }
    public void openPlayMarketLink(View v){

        // The system picks the app that handles the https link. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.dalrovel.ghost"));
        startActivity(browserIntent);
    }

    public void openSiteLink(View v){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devsite.example"));
        startActivity(browserIntent);
    }
}
