/*
 * Hosts one fragment picked from the intent's "action" extra, such as manual code entry, QR
 * capture, device pairing, feedback, picture folder, version info, device details, system time or
 * sensor setup. initViews registers the activity and reads the action; initData then builds the
 * layout and adds the fragment, so it depends on initViews having run first. Back presses go first
 * to the fragment reported through onFragmentSelected, then to the back stack.
 */
package com.galberex.hp.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.FragmentCallback;
import com.galberex.hp.fragment.AboutAppFragment;
import com.galberex.hp.fragment.BaseFragment;
import com.galberex.hp.fragment.DeviceDetailFragment;
import com.galberex.hp.fragment.DeviceSystemTimeFragment;
import com.galberex.hp.fragment.FeedSoundRecordFragment;
import com.galberex.hp.fragment.FeedbackFragment;
import com.galberex.hp.fragment.ManualCodeFragment;
import com.galberex.hp.fragment.PairingIntroOneFragment;
import com.galberex.hp.fragment.PictureFolderFragment;
import com.galberex.hp.fragment.QRCodeCaptureFragment;
import com.galberex.hp.fragment.SensorSettingFragment;
import com.galberex.hp.fragment.VersionInfoFragment;
import com.galberex.hp.fragment.WeightSensorAdjustingFragment;

public class HappyPetMainActivity extends NetworkBaseActivity implements FragmentCallback {
	public String tag = "HappyPetMainActivity";
	private FragmentManager fragmentManager=null;
	private String action = "";
	Fragment fragment=null ;
	private BaseFragment currentFragment;
	@Override
	public void initViews() {
		super.initViews();
		// Registered with AppConfig under its class name each time views are initialised.
		AppConfig.getInstance().registerActivity(this, "HappyPetMainActivity");
		action = this.getIntent().getStringExtra("action");
	}

	@Override
	public void initData() {
		super.initData();
		setContentView(R.layout.layout_add_device_process);
		fragmentManager=getSupportFragmentManager();
		// The fragment is added only when the layout actually contains the container view.
		if(findViewById(R.id.fragment_container)!=null){
			FragmentTransaction transaction=fragmentManager.beginTransaction();
			if ("manualInputQrcode".equals(action)) {
				fragment = new ManualCodeFragment();
			} else if ("addFriend".equals(action)) {
				fragment = new QRCodeCaptureFragment();
			} else if ("addDevice".equals(action)) {
				// Keeps the screen on during device pairing; nothing here clears the flag
				// afterwards.
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				fragment = new PairingIntroOneFragment();
			} else if ("aboutHappyPet".equals(action)) {
				fragment = new AboutAppFragment();
			} else if ("helpFeedBack".equals(action)) {
				fragment = new FeedbackFragment();
			} else if ("ServiceMessage".equals(action)) {
				// no fragment is created for this action
			} else if ("PictureFolder".equals(action)){
				fragment = new PictureFolderFragment();
			}else if ("FeedSoundRecord".equals(action)){
				fragment = new FeedSoundRecordFragment();
			} else if ("versionInfo".equals(action)){
				fragment = new VersionInfoFragment();
			} else if ("DeviceDetail".equals(action)){
			fragment = new DeviceDetailFragment();
			}  else if ("systemTime".equals(action)){
				fragment = new DeviceSystemTimeFragment();
			}  else if ("sensorSetting".equals(action)){
				fragment = new SensorSettingFragment();
			} else if ("sensorAdjusting".equals(action)) {
				fragment = new WeightSensorAdjustingFragment();
			}
			// "ServiceMessage" and any unmatched action leave fragment null, so nothing is
			// committed and the container stays empty.
			if (fragment != null) {
				transaction.add(R.id.fragment_container, fragment);
				transaction.commit();
			}
		}
	}

	@Override
	public void onFragmentSelected(BaseFragment fragment) {
		currentFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume the press; otherwise one back-stack entry is popped, and only
		// an empty stack finishes the activity.
		if (currentFragment == null || !currentFragment.handleBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}
}
