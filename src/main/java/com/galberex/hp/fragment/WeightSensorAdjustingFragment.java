/*
 * Runs a weigh-sensor calibration screen for one device. The toggle and clear buttons, and the
 * weigh, tare and calibrate buttons while the sensor is open, each send one command byte built by
 * DeviceCommandDispatcher to the device's id through OpenFireManager. The screen is updated by the
 * handler registered with HandlerHolder in onCreateView, which acts on message codes 1000 to 1004.
 * sensorOpen changes only in that handler, so the open or closed state follows incoming messages
 * rather than clicks. The calibrate button is enabled by a 1003 message and made visible by three
 * quick taps on the title.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.util.Logger;

/**
 * 称重校准
 */
public class WeightSensorAdjustingFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private Button btnToggleWeighSensor; //打开/关闭称重传感器
	private Button btnGetWeigh; //称重
	private Button btnGetTare; //获取毛皮
	private Button btnAdjust; //校准
	private Button btnClearData; //清零
	private Button btnHardwareTest; //硬件测试

	private ImageView btnBack;
	private TextView weighResultText;
	private TextView adjustResultText;
	private EditText weighValueEdit;
	private EditText tareValueEdit;
	private Device device;
	private String TAG = "WeightSensorAdjustingFragment";

	/**
	 * Set only by handler messages 1000 and 1001. The click handler reads it to pick the toggle
	 * command and to block weigh, tare and calibrate while it is false.
	 */
	private boolean sensorOpen = false; //称重传感器是否打开

	/**
	 * Created with the looper of the thread that constructs the fragment. For codes 1002 to 1004,
	 * msg.obj must be non-null because toString is called on it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// 传感器已打开
				case 1000:
					sensorOpen = true;
					btnToggleWeighSensor.setText("关闭称重");
					break;

				// 传感器已关闭
				case 1001:
					// Clearing both fields here means no weight or tare reading stays on screen
					// after the sensor closes.
					sensorOpen = false;
					btnToggleWeighSensor.setText("打开称重");
					weighValueEdit.setText("");
					tareValueEdit.setText("");
					break;

				case 1002:
					// The value is shown as text with a g suffix, so a message object of 250
					// displays as 250g.
					weighValueEdit.setText(msg.obj.toString() + "g");
					break;

				case 1003:
					// A tare message is what enables calibration. The click paths disable it again
					// whenever weigh, tare or calibrate is tried with the sensor closed.
					tareValueEdit.setText(msg.obj.toString() + "g");
					weighResultText.setVisibility(View.VISIBLE);
					btnAdjust.setEnabled(true);
					break;

				case 1004:
					adjustResultText.setText(msg.obj.toString());
					break;

				default:
					break;
			}
		}
	};

	private int tapCount = 0;
	private long lastTapTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every command this screen sends is addressed to this device's id, taken from the hosting
		// activity's intent.
		this.device = (Device) getActivity().getIntent().getSerializableExtra("device");
		rootView = inflater.inflate(R.layout.layout_weight_sensor_adjusting, container, false);
		initViews();
		bindListeners();
		// Registered after initViews so that the views the handler writes to are already bound.
		HandlerHolder.getInstance().setHandler(this.handler);
		return rootView;
	}

	public void bindListeners() {
		btnToggleWeighSensor.setOnClickListener(this);
		btnGetWeigh.setOnClickListener(this);
		btnGetTare.setOnClickListener(this);
		btnAdjust.setOnClickListener(this);
		btnClearData.setOnClickListener(this);
		btnHardwareTest.setOnClickListener(this);

		// 快速点击标题三次显示校准按钮
		rootView.findViewById(R.id.common_title_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three taps must land within 500 ms of the first counted tap, because
				// lastTapTime moves only when that window is missed. For example, taps at 0, 200
				// and 400 ms show the button, while a second tap at 600 ms resets the count to 1
				// and starts a new window. Once tapCount reaches 3, further taps do nothing.
				if (tapCount < 3) {
					tapCount++;
					if (lastTapTime == 0) {
						lastTapTime = System.currentTimeMillis();
					} else {
						if (System.currentTimeMillis() - lastTapTime > 500) {
							tapCount = 1;
							lastTapTime = System.currentTimeMillis();
						} else if (tapCount == 3) {
							rootView.findViewById(R.id.btn_adjust).setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	public void initViews() {
		btnToggleWeighSensor = (Button) rootView.findViewById(R.id.btn_CZ);
		btnGetWeigh = (Button) rootView.findViewById(R.id.btn_get_weigh);
		btnGetTare = (Button) rootView.findViewById(R.id.btn_get_maopi);
		btnAdjust = (Button) rootView.findViewById(R.id.btn_adjust);
		btnClearData = (Button) rootView.findViewById(R.id.btn_clear_data);

		weighResultText = (TextView) rootView.findViewById(R.id.txt_get_weigh_result);
		adjustResultText = (TextView) rootView.findViewById(R.id.txt_adjust_result);
		weighValueEdit = (EditText) rootView.findViewById(R.id.txt_weigh_value);
		tareValueEdit = (EditText) rootView.findViewById(R.id.txt_maopi_value);
		btnHardwareTest = (Button) rootView.findViewById(R.id.btn_hardware_test);
		((TextView) rootView.findViewById(R.id.common_title_name)).setText("称重校准");
		btnBack = (ImageView) rootView.findViewById(R.id.common_title_button_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole hosting activity rather than just this fragment, then plays
				// the right-slide transition.
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tare, weigh and calibrate all follow one pattern: send only while sensorOpen is
			// true, otherwise show a toast and disable calibration, so an enable left over from an
			// earlier tare message cannot be used.
			case R.id.btn_get_maopi:
				if (sensorOpen) {
					OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -14, ""));
				} else {
					Toast.makeText(getActivity(), "获取毛皮失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
					btnAdjust.setEnabled(false);
				}
				break;
			case R.id.btn_CZ:
				Logger.logDebug(TAG, "Weight Sensor open..");
				// The toggle chooses its command from sensorOpen but does not change the flag. The
				// label and flag update only when the handler receives 1000 or 1001.
				if (!sensorOpen) {
					OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -10, ""));
				} else {
					OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -12, ""));
				}
				break;

			case R.id.btn_get_weigh:
				if (sensorOpen) {
					OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -16, ""));
				} else {
					Toast.makeText(getActivity(), "称重失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
					btnAdjust.setEnabled(false);
				}
				break;

			case R.id.btn_adjust:
				if (sensorOpen) {
					OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -18, ""));
				} else {
					Toast.makeText(getActivity(), "校准失败，请打开称重传感器!", Toast.LENGTH_SHORT).show();
					btnAdjust.setEnabled(false);
				}
				break;

			case R.id.btn_clear_data:
				clearData();
				break;

			case R.id.btn_hardware_test:
				this.hardwareTest();
				break;

			default:
				break;
		}
	}

	private void hardwareTest() {
	}

	//清零
	private void clearData() {
		// Sent without checking sensorOpen, unlike weigh, tare and calibrate.
		OpenFireManager.sendMessage(this.device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) -20, ""));
	}
}
