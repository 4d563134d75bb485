/*
 * About screen that shows the app version and two underlined text links, one to the app's store
 * page and one to a web site, each opened with a view intent. onCreateView fills in the version,
 * and onViewCreated then attaches the link handlers. A missing view in the layout is skipped
 * rather than failing.
 */
package ru.dalrovel.ghost.tabs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.log.Logger;

import ru.tecel.fancontrol.R;

public class AboutFragment extends BaseFragment {
    View cachedView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A set cachedView is returned as is, and no new view is inflated.
        if (cachedView != null) {
            return cachedView;
        }

        View view = inflater.inflate(R.layout.about_program_screen, null);

        TextView versionValue = (TextView) view.findViewById(R.id.versionValue);
        if (versionValue != null) {
            try {
                String versionName = this.getActivity()
                        .getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;

                // Shows the installed version name with a fixed suffix appended. If the package
                // lookup fails, the error is only logged and the layout's default text stays.
                versionValue.setText(versionName + ".eef3e35");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(e);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view that onCreateView just returned, which is the same as the
        // view parameter.
        TextView playMarketLink = (TextView) getView().findViewById(R.id.playMarketLink);
        if (playMarketLink != null) {
            playMarketLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openPlayMarketLink(v);
                }
            });

            // Adds the underline to the existing paint flags rather than replacing them, so flags
            // already set on the TextView are kept.
            playMarketLink.setPaintFlags(playMarketLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        TextView siteLink = (TextView) getView().findViewById(R.id.siteLink);
        if (siteLink != null) {
            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openSiteLink(v);
                }
            });

            siteLink.setPaintFlags(siteLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public void openPlayMarketLink(View view) {
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException;
        // the same holds for the site link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.tecel.fancontrol"));
        startActivity(intent);
    }

    public void openSiteLink(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
        startActivity(intent);
    }
}
