/*
 * Displays the model, serial number, firmware version, IP address and MAC address of a Device,
 * read from the hosting activity's intent. When the view is created, initViews looks up and
 * colours the views, setupListeners wires the left title button, and bindDevice fills in the
 * values. The left button returns RESULT_CANCELED along with the activity's own intent, retargeted
 * at RoomActivity, and closes with a slide animation. A back press is reported as not handled.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.RoomActivity;

public class DeviceDetailFragment extends BaseFragment implements View.OnClickListener {
	@Override
	public boolean handleBackPressed() {
		return false;
	}

	private View rootView;
	private ImageView leftButton;
	private ImageView rightButton;
	private TextView titleNameView;
	private TextView typeView;
	private TextView ipView;
	private TextView firmwareView;
	private TextView macView;
	private TextView serialNumberView;
	private Device device;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_devicedetail, container, false);
		// initViews must run first, because setupListeners and bindDevice both use the view fields
		// it assigns.
		this.initViews();
		this.setupListeners();
		this.bindDevice();
		return rootView;
	}

	public void initViews() {
		leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
		titleNameView = (TextView) rootView.findViewById(R.id.common_title_name);
		rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);

		leftButton.setVisibility(View.VISIBLE);
		// Only the left button is shown, and it is the only view registered with onClick.
		rightButton.setVisibility(View.GONE);
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_1)).setTextColor(getResources().getColor(R.color.new_text_color));
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_2)).setTextColor(getResources().getColor(R.color.new_text_color));
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_3)).setTextColor(getResources().getColor(R.color.new_text_color));
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_4)).setTextColor(getResources().getColor(R.color.new_text_color));
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_5)).setTextColor(getResources().getColor(R.color.new_text_color));
		((TextView) rootView.findViewById(R.id.mTxt_equipment_info_6)).setTextColor(getResources().getColor(R.color.new_text_color));

		typeView = (TextView) rootView.findViewById(R.id.mTxt_equipment_type);
		serialNumberView = (TextView) rootView.findViewById(R.id.mTxt_equipment_sn);
		firmwareView = (TextView) rootView.findViewById(R.id.mTxt_equipment_vs);
		ipView = (TextView) rootView.findViewById(R.id.mTxt_equipment_ip);
		macView = (TextView) rootView.findViewById(R.id.mTxt_equipment_mac);

		typeView.setTextColor(getResources().getColor(R.color.nickname_color2));
		serialNumberView.setTextColor(getResources().getColor(R.color.nickname_color2));
		firmwareView.setTextColor(getResources().getColor(R.color.nickname_color2));
		ipView.setTextColor(getResources().getColor(R.color.nickname_color2));
		macView.setTextColor(getResources().getColor(R.color.nickname_color2));
	}

	public void bindDevice() {
		// The hosting activity's intent must carry a Device under the "device" key, because if the
		// extra is null, the getDeviceModel call below throws a NullPointerException.
		device = (Device) (getActivity().getIntent().getSerializableExtra("device"));
		titleNameView.setText(R.string.mImg_Title);
		typeView.setText(device.getDeviceModel());
		ipView.setText(device.getDeviceIpAddress());
		firmwareView.setText(device.getDeviceFirmwareVersion());
		macView.setText(device.getDeviceMacAddress());
		serialNumberView.setText(device.getDeviceSerialNumber());
	}

	public void setupListeners() {
		leftButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the left title button is routed here, so any other id falls through without effect.
		switch (v.getId()) {
		case R.id.common_title_button_left:
			returnToRoom();
			break;
		}
	}

	private void returnToRoom() {
		// The activity's own intent is reused, so the result keeps every extra it arrived with,
		// including the device.
		final Intent intent = getActivity().getIntent();
		intent.setClass(getActivity(), RoomActivity.class);
		// RESULT_CANCELED tells the caller that nothing on this screen changed.
		getActivity().setResult(Activity.RESULT_CANCELED, intent);
		getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getActivity().finish();
	}
}
