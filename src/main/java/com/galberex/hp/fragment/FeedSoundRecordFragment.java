/*
 * A settings screen for a device's feeding alert sound: sound off, one of two built-in sounds, or
 * a personal recording, plus a volume level. On creation it loads the device, sets each widget's
 * checked and enabled state from the device state and stored sound type, then attaches listeners.
 * Each user change updates audioType, saves the device through DeviceManager and sends a command
 * through OpenFireManager. A long press on the record widget records to a temporary file, and a
 * timer drives the progress bar through the handler. On release or timeout the take is kept only
 * if it lasts at least one second, then uploaded, and the device is told the returned file name.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.core.sync.Mp3Player;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets, the recorder, the player and the timer are all held in fields, and the listeners below
 * share and mutate audioType, previousAudioType, longPressed and playing.
 */
public class FeedSoundRecordFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * 日志标识
	 */
	private final String logTag = FeedSoundRecordFragment.class.getSimpleName();

	/**
	 * Set to false when a take starts and to true once its upload begins, so repeated
	 * MSG_RECORD_STOP messages (a release plus timer timeouts) start at most one upload per take.
	 */
	private boolean recordSaved;
	private ProgressBar recordProgress;
	private MediaRecorder recorder;
	/**
	 * Counts 100 ms timer ticks during a recording and is reset to 0 by stopRecording.
	 */
	private int recordSeconds;
	private View recordWidget;
	private int audioType;// 报喂铃声类型,0:无,1-2:默认,3:录音
	private Device device;
	private SeekBar volumeSeekBar;
	private MediaPlayer player;
	/**
	 * Decides in onClick whether the play button starts or stops playback.
	 */
	private boolean playing;
	private String deviceId;
	private ImageView playButton;
	private TextView playText;
	/**
	 * Holds the last non-zero sound type chosen; the sound switch listener reads it to decide
	 * whether the built-in sound choices are enabled again.
	 */
	private int previousAudioType = 1;

	/**
	 * The handler below reads these message codes.
	 */
	private final int MSG_PROGRESS = 101;
	private final int MSG_RECORD_STOP = 102;
	private final int MSG_RESET_PROGRESS = 103;
	private final int MSG_REFRESH_DEVICE = 104;
	private final int MSG_RESET_VIEW = 105;

	private View rootView;

	private CheckBox soundSwitch;
	private RadioButton defaultRecordRadio;
	private RadioButton gexingRecordRadio;
	private RadioButton defaultSound1Radio;
	private RadioButton defaultSound2Radio;
	private RadioGroup soundTypeGroup;

	/**
	 * Polls the player and reposts itself every 100 ms while playback runs.
	 */
	private Runnable progressTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_setfeedsound, container,
				false);
		initViews();

		return rootView;
	}

	/**
	 * Order matters: loadDevice needs the widgets that findViews looks up, and setupListeners
	 * reads the device that loadDevice sets.
	 */
	private void initViews() {
		findViews();

		loadDevice();

		setupListeners();
	}

	/**
	 * Listeners are removed first so that the setChecked calls in loadDevice do not fire old
	 * listeners, which would save the device and send commands; setupListeners then attaches fresh
	 * ones.
	 */
	private void resetView() {
		clearListeners();
		initViews();
	}

	/**
	 * Reads the device again from the database for the current user and deviceId; only the volume
	 * bar is refreshed from it, not the sound choices.
	 */
	private void reloadDevice() {
		device = DeviceManager
				.getInstance()
				.findDevice(
						O2obUserManager.getInstance().getUser().getUsername(),
						deviceId);
		volumeSeekBar.setProgress(device.getDeviceAudioVolume());
	}

	private void clearListeners() {
		soundSwitch.setOnCheckedChangeListener(null);
		recordWidget.setOnLongClickListener(null);
		recordWidget.setOnTouchListener(null);
		rootView.findViewById(R.id.btn_record_play).setOnClickListener(null);
		defaultRecordRadio.setOnCheckedChangeListener(null);
		defaultSound1Radio.setOnCheckedChangeListener(null);
		defaultSound2Radio.setOnCheckedChangeListener(null);
		gexingRecordRadio.setOnCheckedChangeListener(null);
		soundTypeGroup.setOnCheckedChangeListener(null);

		volumeSeekBar.setOnSeekBarChangeListener(null);
	}

	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that creates the
	 * fragment; the timer thread and touch listeners post here so widget updates happen on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_PROGRESS:
				recordProgress.setProgress(message.arg1);
				break;
			case MSG_RECORD_STOP:
				onRecordFinished();
				break;
			case MSG_RESET_PROGRESS:
				recordProgress.setProgress(0);
				break;
			case MSG_REFRESH_DEVICE:
				reloadDevice();
				break;
			case MSG_RESET_VIEW:
				resetView();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * The upload runs only when stopRecording kept a take of at least one second, and only once
	 * per take.
	 */
	private void onRecordFinished() {
		if (stopRecording()) {
			if (!recordSaved) {
				recordSaved = true;
				uploadRecording();
			}
		}
	}

	/**
	 * Used when the device state is not 1; the sound switch is disabled separately by the caller.
	 */
	private void disableControls() {
		defaultRecordRadio.setEnabled(false);
		gexingRecordRadio.setEnabled(false);
		defaultSound1Radio.setEnabled(false);
		defaultSound2Radio.setEnabled(false);
		recordWidget.setEnabled(false);
		playButton.setEnabled(false);
		volumeSeekBar.setEnabled(false);
	}

	private void enableRecordControls() {
		defaultRecordRadio.setEnabled(true);
		gexingRecordRadio.setEnabled(true);
		recordWidget.setEnabled(true);
		playButton.setEnabled(true);
	}

	/**
	 * Shared by the built-in sound 1 and sound 2 cases: the record widget and play button stay
	 * disabled while the built-in choices are usable.
	 */
	private void showSoundTypeState() {
		recordWidget.setEnabled(false);
		playButton.setEnabled(false);
		soundSwitch.setChecked(true);
		soundSwitch.setEnabled(true);
		defaultRecordRadio.setChecked(true);
		defaultRecordRadio.setEnabled(true);
		defaultSound1Radio.setEnabled(true);
		defaultSound2Radio.setEnabled(true);
		gexingRecordRadio.setEnabled(true);
		showEmptyState();
	}

	/**
	 * 加载设备
	 */
	public void loadDevice() {
		// The device passed in the intent is used unless a non-empty deviceId extra is present, in
		// which case the stored copy from DeviceManager replaces it.
		device = (Device) getActivity().getIntent().getSerializableExtra(
				"device");
		deviceId = getActivity().getIntent().getStringExtra(
				"deviceId");
		if (deviceId != null && !("").equals(deviceId)) {
			device = DeviceManager.getInstance().findDevice(username, deviceId);
		}
		audioType = device.getDeviceAudioType();
		// Any state other than 1 leaves every control disabled, and setupListeners also skips the
		// sound switch and record listeners for such a device.
		if (device.getDeviceState() != 1) {
			soundSwitch.setEnabled(false);
			disableControls();
		} else if (device.getDeviceState() == 1
				&& audioType == 0) {// 当铃声关闭时
			// Sound off: the built-in choice with sound 1 is preset, so switching sound on later
			// makes the switch listener pick audioType 1.
			player = new MediaPlayer();
			soundSwitch.setChecked(false);

			defaultRecordRadio.setChecked(true);
			defaultSound1Radio.setChecked(true);

			soundSwitch.setEnabled(true);
			//默认铃声不可选
			defaultRecordRadio.setEnabled(false);
			defaultSound1Radio.setEnabled(false);
			defaultSound2Radio.setEnabled(false);

			//取消播放按钮以及音量调整，个性铃声选项
			playButton.setEnabled(false);
			volumeSeekBar.setEnabled(false);
			gexingRecordRadio.setEnabled(false);
			
			if (recordProgress.getProgress() > 0) {
				playButton.setImageResource(R.drawable.record_play_pause);
			}

			// This listener posts a stop on every release without checking longPressed;
			// setupRecordListeners replaces it once sound is switched on. Returning false leaves
			// the event to the view so long-press handling still runs.
			recordWidget.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						Message message = handler.obtainMessage();
						message.what = MSG_RECORD_STOP;
						handler.sendMessage(message);
						break;
					}
					return false;
				}
			});
			showEmptyState();
		} else if (device.getDeviceState() == 1
				&& audioType == 1) {// 当铃声为默认铃声1时
			defaultSound1Radio.setChecked(true);
			player = new MediaPlayer();
			showSoundTypeState();
		} else if (device.getDeviceState() == 1
				&& audioType == 2) {// 当铃声为默认铃声2时
			defaultSound2Radio.setChecked(true);
			player = new MediaPlayer();
			showSoundTypeState();
		} else if (device.getDeviceState() == 1
				&& audioType == 3) {// 当铃声为个性铃声时
			gexingRecordRadio.setChecked(true);
			// Makes sure one built-in sound stays selected, so switching back from the recording
			// has a choice to use.
			if (!defaultSound2Radio.isChecked()) {
				defaultSound1Radio.setChecked(true);
			}
			player = new MediaPlayer();
			soundSwitch.setChecked(true);
			soundSwitch.setEnabled(true);
			enableRecordControls();
			gexingRecordRadio.setChecked(true);
			playButton.setImageResource(R.drawable.selector_record_play_on);
			showRecordedState();
			// Personal recording case: the built-in sounds stay disabled, and the saved recording
			// is fetched if the stored type is 3.
			disableSoundTypeButtons();
			syncRecordFile();
		}
		volumeSeekBar.setProgress(device.getDeviceAudioVolume());
		// Makes this handler available through HandlerHolder.
		HandlerHolder.getInstance().setHandler(handler);
	}

	@Override
	public boolean handleBackPressed() {
		// In landscape the first back press only returns to portrait and reports false; otherwise
		// the screen finishes with the device from the original intent and reports true.
		boolean valid = true;
		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			valid = false;
		} else {
			Intent intent = new Intent();
			intent.putExtra(
					"device",
					(Device) getActivity().getIntent().getSerializableExtra(
							"device"));
			intent.setClass(getActivity(), RoomActivity.class);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			getActivity().finish();
		}
		return valid;
	}

	/**
	 * 查找控件
	 */
	public void findViews() {
		recordWidget = rootView.findViewById(R.id.record_widget);
		recordProgress = (ProgressBar) rootView
				.findViewById(R.id.record_progressbar);
		playButton = (ImageView) rootView.findViewById(R.id.btn_record_play);
		playText = (TextView) rootView.findViewById(R.id.txt_record_play);
		soundSwitch = (CheckBox) rootView
				.findViewById(R.id.mcb_soundSwitchBox);
		defaultRecordRadio = (RadioButton) rootView
				.findViewById(R.id.mCb_default_record);
		gexingRecordRadio = (RadioButton) rootView
				.findViewById(R.id.mCb_gexing_record);
		defaultSound1Radio = (RadioButton) rootView
				.findViewById(R.id.mRb_default_sound1);
		defaultSound2Radio = (RadioButton) rootView
				.findViewById(R.id.mRb_default_sound2);
		AppUtils.setDrawablePaddingAll(new View[] { defaultRecordRadio,
				defaultSound1Radio, defaultSound2Radio, gexingRecordRadio },
				R.drawable.selector_checkbox, 6, 19);
		soundTypeGroup = (RadioGroup) rootView
				.findViewById(R.id.mrg_sound_type);
		volumeSeekBar = (SeekBar) rootView
				.findViewById(R.id.btn_ajust_device_volume);
		TextView title = (TextView) rootView.findViewById(R.id.common_title_name);
		title.setText(getString(R.string.equipment_sound_equipmentSound));
	}

	/**
	 * 设置监听器
	 */
	public void setupListeners() {
		rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
		// The sound switch reacts only for a device in state 1.
		if (device.getDeviceState() == 1) {
			soundSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean isChecked) {
							Logger.logDebug(logTag, "onCheckedChanged isChecked:"
									+ isChecked);
							// The sound type comes from the checked radios, and the personal
							// recording check runs last, so it wins: with the recording and sound
							// 1 both checked, audioType ends as 3.
							if (isChecked) {
								defaultRecordRadio.setEnabled(true);
								gexingRecordRadio.setEnabled(true);
								volumeSeekBar.setEnabled(true);
								if (defaultSound1Radio.isChecked()) {
									audioType = 1;
									previousAudioType = audioType;
								} else if (defaultSound2Radio.isChecked()) {
									audioType = 2;
									previousAudioType = audioType;
								}
								if (gexingRecordRadio.isChecked()) {
									audioType = 3;
									previousAudioType = audioType;
									recordWidget.setEnabled(true);
									playButton.setEnabled(true);
									showRecordedState();
								}
								// The built-in choices are enabled again only when the last choice
								// was a built-in sound, so they stay disabled while the personal
								// recording is selected.
								if (previousAudioType == 1| previousAudioType == 2) {
									defaultSound1Radio.setEnabled(true);
									defaultSound2Radio.setEnabled(true);
								}
								// Attaches the record, radio and volume listeners again, which
								// matters when the screen opened with sound off and they were
								// never attached.
								setupRecordListeners();
							} else {
								//将该设备设置为关闭铃声时
								audioType = 0;
								volumeSeekBar.setEnabled(false);
								defaultRecordRadio.setEnabled(false);
								gexingRecordRadio.setEnabled(false);
								defaultSound1Radio.setEnabled(false);
								defaultSound2Radio.setEnabled(false);
								recordWidget.setEnabled(false);
								playButton.setEnabled(false);
								disableSoundTypeButtons();
								showEmptyState();
								stopPlayback();
							}
							// Every toggle, on or off, saves the device and sends command 26 with
							// the current sound type and no file name.
							device.setDeviceAudioType(audioType);
							DeviceManager.getInstance().updateDevice(device);
							OpenFireManager
									.sendMessage(
											device.getDeviceId(),
											DeviceCommandDispatcher
													.buildCommand(
															(byte) 26,
															buildAudioMessage(null)));
						}
					});
		}
		setupRecordListeners();
	}

	/**
	 * 设置录音相关监听器
	 */
	private void setupRecordListeners() {
		// Play, record, radio and volume listeners are attached only for a device in state 1 with
		// sound switched on.
		if (device.getDeviceState() == 1
				&& audioType != 0) {
			rootView.findViewById(R.id.btn_record_play).setOnClickListener(
					this);
			recordWidget.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The flag lets the following touch listener stop only a recording that a long
					// press actually started.
					longPressed = true;
					stopPlayback();
					startRecording();
					return false;
				}
			});
			recordWidget.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (longPressed) {
							Message message = handler.obtainMessage();
							message.what = MSG_RECORD_STOP;
							handler.sendMessage(message);
						}
						break;
					}
					return false;
				}
			});
			// Switching to built-in sounds here only updates widgets and audioType and hands the
			// sound number to Mp3Player; saving and sending happen in the RadioGroup listener
			// below.
			defaultRecordRadio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean isChecked) {
							if (isChecked) {
								defaultSound1Radio.setEnabled(true);
								defaultSound2Radio.setEnabled(true);
								recordWidget.setEnabled(false);
								playButton.setEnabled(false);
								showEmptyState();
								if (defaultSound1Radio.isChecked()) {
									new Mp3Player(getActivity(),
											1);
									audioType = 1;
									previousAudioType = audioType;
								} else if (defaultSound2Radio.isChecked()) {
									new Mp3Player(getActivity(),
											2);
									audioType = 2;
									previousAudioType = audioType;
								}
							}
						}
					});

			// Only the built-in choice is handled here; the personal recording radio saves and
			// sends in its own listener.
			soundTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
					switch (checkedId) {
					case R.id.mCb_default_record:
						if(defaultSound1Radio.isChecked()) {
							audioType = 1;
							previousAudioType = audioType;
							device.setDeviceAudioType(audioType);
							DeviceManager.getInstance().updateDevice(device);
							OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 26, buildAudioMessage(null)));
						} else if(defaultSound2Radio.isChecked()) {
							audioType = 2;
							previousAudioType = audioType;
							device.setDeviceAudioType(audioType);
							DeviceManager.getInstance().updateDevice(device);
							OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 26, buildAudioMessage(null)));
						}
						break;
					default : 
						break;
					}
				}
			});
			defaultSound1Radio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean isChecked) {
							if (isChecked) {
								new Mp3Player(getActivity(),
										1);
								// previousAudioType is updated before audioType, so it keeps the
								// type that was active before sound 1; the sound 2 listener does
								// the same.
								previousAudioType = audioType;
								audioType = 1;
								
								device.setDeviceAudioType(audioType);
								DeviceManager.getInstance().updateDevice(device);
								OpenFireManager
										.sendMessage(
												device.getDeviceId(),
												DeviceCommandDispatcher
														.buildCommand(
																(byte) 26,
																buildAudioMessage(null)));
							}
						}
					});
			defaultSound2Radio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean isChecked) {
							if (isChecked) {
								new Mp3Player(getActivity(),
										2);
								previousAudioType = audioType;
								audioType = 2;
								
								device.setDeviceAudioType(audioType);
								DeviceManager.getInstance().updateDevice(device);
								OpenFireManager
										.sendMessage(
												device.getDeviceId(),
												DeviceCommandDispatcher
														.buildCommand(
																(byte) 26,
																buildAudioMessage(null)));
							}
						}
					});
			gexingRecordRadio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton cb,
								boolean isChecked) {
							if (isChecked) {
								// Choosing the personal recording enables recording and playback
								// and disables the two built-in sounds until the built-in choice
								// is made again.
								audioType = 3;
								previousAudioType = audioType;
								
								device.setDeviceAudioType(audioType);
								recordWidget.setEnabled(true);
								disableSoundTypeButtons();
								showRecordedState();
								playButton.setEnabled(true);
								DeviceManager.getInstance().updateDevice(device);
								OpenFireManager
										.sendMessage(
												device.getDeviceId(),
												DeviceCommandDispatcher
														.buildCommand(
																(byte) 26,
																buildAudioMessage(null)));
							}
						}
					});

			volumeSeekBar.setEnabled(true);
			// The volume is sent once when the finger leaves the bar, not on every progress
			// change, as command 16 with the level as a string; a JSON failure is logged and the
			// command is still sent.
			volumeSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							int progress = seekBar.getProgress();
							JSONObject json = new JSONObject();
							try {
								json.put("volume", String.valueOf(progress));
								json.put("deviceIdentifer",
										String.valueOf(device
												.getDeviceIdentifer()));
							} catch (Exception e) {
								Logger.logThrowable(logTag, e);
							}
							OpenFireManager.sendMessage(device.getDeviceId(),
									DeviceCommandDispatcher.buildCommand(
											(byte) 16,
											json));
							device.setDeviceAudioVolume(progress);
							DeviceManager.getInstance().updateDevice(device);
						}
						@Override
						public void onStartTrackingTouch(SeekBar sb) {
						}
						@Override
						public void onProgressChanged(SeekBar sb, int i,
								boolean isTouch) {
						}
					});
		}
	}

	/**
	 * With a null file name, JSONObject.put removes the key, so the sound type changes above send
	 * no audioFileName field at all.
	 */
	private JSONObject buildAudioMessage(String audioFileName) {
		JSONObject audioJson = new JSONObject();
		try {
			audioJson.put("audioType", audioType);
			audioJson.put("audioFileName", audioFileName);
			audioJson.put("deviceIdentifer",
					String.valueOf(device.getDeviceIdentifer()));
		} catch (Exception e) {
			Logger.logThrowable(logTag, e);
		}
		return audioJson;
	}

	/**
	 * 上传录音
	 */
	private void uploadRecording() {
		// The uploaded name is the device id with ".amr" appended, so device id "abc" gives
		// audioFileName=abc.amr, followed by the login query.
		String url = ServerConfig.getInstance().getBaseUrl()
				+ "audio?method=uploadFeedAudio"
				+ "&" + "audioFileName" + "=" + device.getDeviceId() + ".amr" 
				+ O2obLoginManager.getInstance().buildAuthQuery();
		
		// The kept recording, not the temporary take, is uploaded; stopRecording has already
		// renamed the take to this path.
		String path = AudioMessageManager.getFeedAudioDir(device.getDeviceId())
				+ "/" +AudioMessageManager.getSelfAudioFileName(device.getDeviceId());
		File file = new File(path);

		FileUploadUtil.uploadFileWithDialog(getActivity(), url, file, false,
				null, new TimeoutCallback() {
					@Override
					public void onMessage(String message) {
						try {
							JSONObject jsonObj = new JSONObject(message);
							// A missing statusCode defaults to 1, so only an explicit 0 sends the
							// device the file name returned by the server.
							int statusCode = jsonObj.optInt("statusCode", 1);
							if (statusCode == 0) {
								String audioFileName = jsonObj
										.optString("audioFileName");
								OpenFireManager
										.sendMessage(
												device.getDeviceId(),
												DeviceCommandDispatcher
														.buildCommand(
																(byte) 26,
																buildAudioMessage(audioFileName)));
							}
						} catch (JSONException e) {
							Logger.logThrowable(logTag, e);
						}
					}

				});
	}
	
	private void disableSoundTypeButtons() {
		defaultSound1Radio.setEnabled(false);
		defaultSound2Radio.setEnabled(false);
	}

	/**
	 * 将音频播放框设置为有音频时的样式
	 */
	@SuppressWarnings("deprecation")
	private void showRecordedState() {
		// The background turns green every time, but the icon and text color change only when the
		// recording file exists; built-in or off types get the off icon.
		recordWidget.setBackgroundResource(R.drawable.bg_green);
		String path = AudioMessageManager.getFeedAudioDir(device.getDeviceId())
				+ "/" + AudioMessageManager.getSelfAudioFileName(device.getDeviceId());
		boolean exists = FileUploadUtil.fileExists(path);
		if (exists) {
			if(audioType == 1 || audioType == 2 || audioType == 0){
				playButton.setImageResource(R.drawable.record_play_off);	
			} else {
				playButton.setImageResource(R.drawable.selector_record_play_on);
			}
			playText.setTextColor(getResources().getColor(R.color.theme_color));
		}
	}

	/**
	 * 将音频播放框设置为无音频时的样式
	 */
	@SuppressWarnings("deprecation")
	private void showEmptyState() {
		recordWidget.setBackgroundResource(R.drawable.bg_grey);
		playButton.setImageResource(R.drawable.record_play_off);
		playText.setTextColor(getResources().getColor(R.color.text_color));
	}

	@Override
	public void onClick(View v) {
		// The same play button starts or stops playback depending on playing.
		switch (v.getId()) {
		case R.id.btn_record_play:
			if (!playing) {
				onPlayClick();
			} else {
				stopPlayback();
			}
			break;
		case R.id.common_title_button_left:// back
			exitToRoom();
			break;
		default:
			break;
		}
	}

	/**
	 * 播放
	 */
	private void onPlayClick() {
		startPlayback();
	}

	/**
	 * Closes any open dialog and stops playback so audio does not keep playing when the screen is
	 * left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		DialogHelper.dismissDialog();
		stopPlayback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 播放录音
	 */
	private void startPlayback() {
		// An existing player is reset before reuse; a setDataSource failure is only logged, and
		// the duration check below decides whether playback starts.
		try {
			String path = AudioMessageManager
					.getFeedAudioDir(device.getDeviceId())
					+ "/"
					+ AudioMessageManager.getSelfAudioFileName(device.getDeviceId());
			if (player == null) {
				player = new MediaPlayer();
			} else {
				player.reset();
			}
			try {
				player.setDataSource(path);
			} catch (Exception e) {
				Logger.logThrowable(logTag, e);
			}
			int dura = AudioMessageManager.getAudioDurationMs(path);
			// Recordings shorter than 1000 ms are not played and leave state unchanged, matching
			// the one-second minimum that stopRecording keeps.
			if (dura >= 1000) {
				player.prepare();
				player.start();
				playing = true;
				playButton.setImageResource(R.drawable.selector_record_play_pause);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopPlayback();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false makes MediaPlayer call the completion listener next,
						// which runs stopPlayback.
						player.release();
						playing = false;
						return false;
					}
				});

				progressTask = new Runnable() {
					@Override
					public void run() {
						boolean isPlaying = false;
						try {
							if (player != null) {
								isPlaying = player.isPlaying();
							}
						} catch (Exception e) {
							// If the player throws here, a fresh player replaces it and the loop
							// ends without posting again.
							player = null;
							player = new MediaPlayer();
							return;
						}
						if (isPlaying) {
							int curPos = player.getCurrentPosition();
							int max = player.getDuration();
							// Scales the position to 0–50, one tick ahead: at 2000 ms of 4000 ms,
							// (2100 × 50) / 4000 = 26 after integer division.
							recordProgress.setProgress(((curPos + 100) * 50)
									/ max);
							handler.postDelayed(progressTask, 100);
						} else {
							// Once playback ends, the loop stops and the bar goes back to 0
							// through the handler.
							handler.removeCallbacks(progressTask);
							handler.sendEmptyMessage(MSG_RESET_PROGRESS);
						}
					}
				};
				handler.post(progressTask);
			}
		} catch (Exception e) {
			// Any failure while preparing or starting leaves a fresh player, clears playing and
			// restores the play icon.
			String error = AppUtils.stackTraceToString(e);
			Logger.logError(logTag, "音频加载失败!");
			Logger.logError(logTag, error);
			player = null;
			player = new MediaPlayer();
			playing = false;
			playButton.setImageResource(R.drawable.selector_record_play_on);
		}
	}
	
	/**
	 * The recording is downloaded only when the stored sound type is the personal recording; the
	 * device id is passed as both arguments.
	 */
	private void syncRecordFile() {
		if(device.getDeviceAudioType() == 3) {
			AudioMessageManager.downloadFeedAudio(device.getDeviceId(), device.getDeviceId());
		}
	}

	private boolean longPressed;
	private Timer recordTimer;

	/**
	 * 录音
	 */
	private void startRecording() {
		try {
			// Any timer or recorder left from an earlier take is stopped first. Recording goes to
			// a temporary file, so a too-short take never overwrites the kept recording.
			recordSaved = false;
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer.purge();
				recordTimer = null;
			}
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			String path = AudioMessageManager.getFeedAudioDir(device.getDeviceId())
					+ "/"
					+ AudioMessageManager.getTempAudioFileName(device.getDeviceId());
			Logger.logError(logTag, path);
			File file = new File(path);
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: source, output format, encoder, output file,
			// prepare, start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			file.createNewFile();
			recorder.prepare();
			recorder.start();
			recordTimer = new Timer();
			// The first tick comes after 100 ms, then one every 100 ms: ticks 1–50 (5 s) fill the
			// progress bar, and from tick 56 (about 5.6 s) each tick posts a stop until the timer
			// is cancelled.
			recordTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					recordSeconds++;
					if (recordSeconds <= 50) {
						Message message = handler.obtainMessage();
						message.what = MSG_PROGRESS;
						message.arg1 = recordSeconds;
						handler.sendMessage(message);
					}
					if (recordSeconds > 55) {
						Message message = handler.obtainMessage();
						message.what = MSG_RECORD_STOP;
						handler.sendMessage(message);
					}
				}
			}, 100, 100);
		} catch (Exception e) {
			// A failure to start is only logged; the widgets are not reset.
			Logger.logThrowable(logTag, e);
		}
	}

	/**
	 * 停止录音
	 */
	private boolean stopRecording() {
		boolean saved = false;
		// Clearing longPressed and the counter makes the next long press start from zero.
		longPressed = false;
		recordSeconds = 0;
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer.purge();
			recordTimer = null;
		}
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when almost no audio was captured; catching it
				// lets release still run.
				recorder.stop();
			} catch (RuntimeException e) {
				Logger.logThrowable(logTag, e);
			}
			recorder.release();
			recorder = null;
		}
		recordProgress.setProgress(0);
		playButton.setEnabled(true);
		String path = AudioMessageManager.getFeedAudioDir(device.getDeviceId()) + "/"
				+ AudioMessageManager.getSelfAudioFileName(device.getDeviceId());
		String tempPath = AudioMessageManager.getFeedAudioDir(device.getDeviceId()) + "/"
				+ AudioMessageManager.getTempAudioFileName(device.getDeviceId());
		int dura = AudioMessageManager.getAudioDurationMs(tempPath);
		// A take under 1000 ms shows a toast and is deleted, keeping the previous recording; a
		// longer one is renamed over the kept path and reported as saved.
		if (dura < 1000) {
			ToastUtils.showToast(getResources().getString(R.string.recordToShort));
			FileUploadUtil.deleteFile(tempPath);
		} else {
			FileUploadUtil.renameFile(tempPath, path);
			saved = true;
		}
		return saved;
	}

	/**
	 * 停止播放
	 */
	private void stopPlayback() {
		try {
			// The player is released and set to null, so the next startPlayback creates a new one.
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			playing = false;
			// The icon depends on the sound type: off for types 0–2, the play selector for the
			// recording.
			if (audioType == 1 || audioType == 2 || audioType == 0) {
				playButton.setImageResource(R.drawable.record_play_off);
			} else {
				playButton.setImageResource(R.drawable.selector_record_play_on);
			}
		} catch (Exception e) {
			Logger.logThrowable(logTag, e);
		} catch (Error e) {
			Logger.logThrowable(logTag, e);
		}
	}

	/**
	 * Unlike handleBackPressed, this ignores orientation and returns no device extra.
	 */
	private void exitToRoom(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), RoomActivity.class);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
		getActivity().finish();
	}
}
