/*
 * Shows a FAQ web page inside a WebView with a title bar. onCreateView inflates the layout and
 * sets up the WebView and title bar; the URL from a string resource is loaded in onResume, and the
 * back button pops the fragment back stack.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;

public class FaqFragment extends Fragment {

    private ImageView titleBackButton;

    private View rootView;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_faq, container, false);
        initWebView();
        initTitleBar();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded on every resume, so coming back to this fragment reloads the page.
        String url = getString(R.string.faq_url);
        webView.loadUrl(url);
    }

    private void initWebView() {
        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // The wide viewport and overview mode together fit the page to the screen width;
        // JavaScript and pinch zoom are enabled.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
    }

    private void initTitleBar() {
        titleBackButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        titleBackButton.setVisibility(View.VISIBLE);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack immediately rather than finishing the activity.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        TextView titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.feedback_fqa_title);
    }

}
