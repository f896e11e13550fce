/*
 * Hosts one fragment chosen by the intent's "action" extra (service agreement, product Wi-Fi
 * pairing or country picker) and routes Back presses through whichever fragment last reported
 * itself via onFragmentSelected. On resume it restarts the XMPP keep-alive when auto-reconnect is
 * on.
 */
package com.galberex.hp.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galberex.hp.R;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.FragmentCallback;
import com.galberex.hp.fragment.BaseFragment;
import com.galberex.hp.fragment.CountryPickerFragment;
import com.galberex.hp.fragment.PairingConnectProductFragment;
import com.galberex.hp.fragment.ServiceAgreementFragment;

public class HappyPetActivity extends FragmentActivity implements FragmentCallback {
	private BaseFragment currentFragment;
	private FragmentManager fragmentManager=null;
	private String action = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_device_process);
		action = getIntent().getStringExtra("action");
		fragmentManager=getSupportFragmentManager();
		BaseFragment fragment=null;
		if(findViewById(R.id.fragment_container)!=null){
			FragmentTransaction transaction=fragmentManager.beginTransaction();
			if ("serviceAgreement".equals(action)) {
				fragment = new ServiceAgreementFragment();
			} else if ("ConnectWifiAP".equals(action)) {
				fragment = new PairingConnectProductFragment();
				// Only the Wi-Fi pairing path registers this activity with AppConfig.
				AppConfig.getInstance().registerActivity(this, "HappyPetActivity");
			} else if ("CountryGet".equals(action)) {
				fragment = new CountryPickerFragment();
			}
			transaction.add(R.id.fragment_container, fragment);
			transaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppConfig.getInstance().autoReconnect){
			// Checking first keeps each resume from starting a second keep-alive.
			if (!XmppConnecManager.getInstance().isKeepAliveRunning()) {
				XmppConnecManager.getInstance().startKeepAlive();
			}
		}
	}
	@Override
	public void onFragmentSelected(BaseFragment fragment) {
		currentFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		// The current fragment can consume the press; if it is absent or declines, one back-stack
		// entry is popped, and only an empty stack falls through to the default finish.
		if (currentFragment == null || !currentFragment.handleBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}

}
