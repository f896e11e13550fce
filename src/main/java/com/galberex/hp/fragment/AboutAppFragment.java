/*
 * Shows an about screen: it inflates the layout, shows a back button and a title in the shared
 * title bar, and fills a text view with the app name followed by the installed version read from
 * the package manager. Tapping the back button closes the hosting activity with a slide-right
 * transition, while the host's back key is not taken over here.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;

public class AboutAppFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = "WifiApAdmin"; // for debug

    private View rootView;
    // views
    private TextView titleTextView;
    private View titleBackButton;

    @Override
    public boolean handleBackPressed(){
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every later step looks up views under rootView, so inflation must come first.
        rootView = inflater.inflate(R.layout.layout_about_app, container, false);
        initViews();
        setListeners();
        showAppVersion();
        return rootView;
    }

    public void initViews() {
        titleBackButton = rootView.findViewById(R.id.common_title_button_left);
        titleBackButton.setVisibility(View.VISIBLE);

        titleTextView = (TextView) rootView.findViewById(R.id.common_title_name);
        titleTextView.setText(R.string.appypat_text);
    }

    public void setListeners() {
        titleBackButton.setOnClickListener(this);
    }

    public void showAppVersion() {

        // Any failure while reading resources or finding the version text view is logged and
        // leaves the text unset.
        try {
            String appName = getResources().getString(R.string.app_name);
            // For example, name "Demo" and version "2.1" give "Demo  V2.1", with two spaces before
            // the V.
            String versionName = getVersionName();
            ((TextView)rootView.findViewById(R.id.txt_appVersion)).setText(appName + "  V" + versionName);
        } catch (Exception e) {
            Logger.logThrowable(tag, e);
        }
    }

    private String getVersionName() {
        // Returned as null when the package lookup throws, after the exception is logged.
        String versionName = null;
        try {
            // Flag 0 asks for the basic package info, which is enough to read versionName.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
        } catch (Exception e) {
            Logger.logThrowable(tag, e);
        }
        return versionName;
    }

    @Override
    public void onClick(View v) {
        // Only the title back button has this listener, so any other id falls through with no
        // effect.
        switch (v.getId()) {
            case R.id.common_title_button_left:
                // finish is called first, and overridePendingTransition then sets the animation
                // for this exit.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
    }
}
