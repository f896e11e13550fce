/*
 * Shows the service agreement: onCreateView inflates the layout and loads the URL from the
 * service_agreement_url string resource into its WebView. handleBackPressed returns false and
 * onCreate only calls through to the superclass.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galberex.hp.R;

public class ServiceAgreementFragment extends BaseFragment {
	
	private View rootView;
	
	@Override
	public boolean handleBackPressed() {		
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_service_agreement, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.service_agreement);
		webView.loadUrl(getString(R.string.service_agreement_url));
		return rootView;
	}

}
