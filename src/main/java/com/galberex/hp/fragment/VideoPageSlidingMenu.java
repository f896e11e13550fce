/*
 * Drives the device page's sliding menu. It loads the device and its feed plans from local
 * storage, shows the plans in a SwipeListView through FeedPlanListAdapter, and wires menu rows
 * that open other screens or send commands to the device through OpenFireManager. A
 * BroadcastReceiver, registered in onCreateView and unregistered in onDestroy, reacts to plan
 * refreshes, online/offline changes, sharing-password replies, reboot completion and weight-sensor
 * status. Plan editing, the recommendation dialog and reboot are clickable only while the device
 * is online; enableListeners and disableListeners swap those listeners. The public feedPlans list
 * is handed to the adapter's owner, and after initViews it is only ever cleared and refilled in
 * place.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.activity.DeviceSharingActivity;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.device.FeedingManager;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.RecommendPlanDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPageSlidingMenu extends Fragment{
	private View rootView;
	private final String logTag="VideoPageSlidingMenu";
	/**
	 * Replaced as a whole only in initViews. After that, every update clears and refills this same
	 * instance.
	 */
	public List<FeedPlan> feedPlans=new ArrayList<FeedPlan>();
	private SwipeListView timeListView;
	private TextView recommendTextView;

	private FeedPlanListAdapter feedPlanAdapter;
	private String deviceId;
	private BroadcastReceiver statusReceiver;
	private TextView rebootDeviceText;
	private View rebootDeviceLayout;
	private Device device;
	/**
	 * Taken from getDeviceState()==1 at creation; after that it is changed only by enableListeners
	 * and disableListeners.
	 */
	private boolean deviceOnline;
	/**
	 * Recommendation level picked in RecommendPlanDialog. It is reset to 0 each time the dialog
	 * opens and read by handler's confirm callback when it builds default plans.
	 */
	private int feedAmount=0;
	private final int limit=5;
	/**
	 * Static, so it outlives this instance. It is -1 until the share row sets it to 0.
	 * handleSharingResult combines it with the reply's result to choose the sharing screen's
	 * action.
	 */
	public static int sharingMode =-1;
	/**
	 * Set once a sharing screen is launched so that further check_sharing_pasd broadcasts are
	 * ignored; onResume clears it when the user comes back.
	 */
	private boolean sharingActive=false;
	
	/**
	 * Must run after initViews, because the receiver touches views and the adapter created there;
	 * onDestroy removes the registration.
	 */
	private void registerStatusReceiver() {
		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction("com.galberex.action.refresh_feedplan_list");
		statusFilter.addAction("com.galberex.action.changed_device_status");
		statusFilter.addAction("com.galberex.action.check_sharing_pasd");
		statusFilter.addAction("com.galberex.action.get_systime_and_zone");
		statusFilter.addAction("com.galberex.hp.action.update_reboot_device_view");
		statusFilter.addAction("com.galberex.hp.action.refresh_weight_sensor_status");
		getActivity().registerReceiver(statusReceiver,statusFilter);
	}

	/**
	 * Merges a plan list pushed by broadcast into feedPlans while keeping each row's expanded
	 * (detail) state. For each incoming plan it scans the old list. A matching planId copies
	 * isDetail. Otherwise, a plan with equal score, time and status copies it only when it sits at
	 * the same index. An old plan still marked isNeedAdd is carried over so the local edit is not
	 * lost; if several are marked, only the last one found survives. A null list reloads the
	 * device's plans from FeedPlanManager instead.
	 */
	private void updateFeedPlans(List<FeedPlan> plans) {
		if(plans!=null){
			FeedPlan adding=null;
			for (int index = 0; index < plans.size(); index++) {
				FeedPlan temp = plans.get(index);
				for (int i = 0; i< feedPlans.size(); i++) {
					FeedPlan tempOld = feedPlans.get(i);
					if(!tempOld.getIsNeedAdd()){
						if(temp.getPlanId().equals(tempOld.getPlanId())){
							temp.setIsDetail(tempOld.getIsDetail());
						}else if(temp.getFeedScore()==tempOld.getFeedScore()&&temp.getFeedTime().equals(tempOld.getFeedTime())&&temp.getPlanStatus()==tempOld.getPlanStatus()){
							// Example: the old list has, at index 0, a plan for 08:00 with score 2
							// and status 1, and the new list has a plan with those same values but
							// a different id. At index 0 the new plan inherits the detail flag; at
							// index 1 it would not.
							if(index==i)
								temp.setIsDetail(tempOld.getIsDetail());
						}
					}else{
						// keep the plan that is still being added locally
						adding=tempOld;
					}
				}
			}
			// The unsent plan is appended only after the loop, so the index comparison above runs
			// against the incoming order untouched.
			if(adding!=null)
				plans.add(adding);
			feedPlans.clear();
			feedPlans.addAll(plans);
		}else{
			feedPlans.clear();
			feedPlans.addAll(FeedPlanManager.getInstance().findByDevice(device.getDeviceId()));
		}
		feedPlanAdapter.refreshList();
	}

	/**
	 * Status 1 shows the weight-sensor row and any other value hides it.
	 */
	private void updateWeightSensorControl(int status) {
		if(status == 1){
			rootView.findViewById(R.id.mRel_weight_sensor_control).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.mRel_weight_sensor_control).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the receiver and the handler up front. Neither touches views until it fires, and the
	 * receiver is registered only from onCreateView.
	 */
	public VideoPageSlidingMenu() {
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if("com.galberex.action.refresh_feedplan_list".equals(intent.getAction())){
					ArrayList<FeedPlan> plans=intent.getParcelableArrayListExtra("FEED_PLAN");
					updateFeedPlans(plans);
				}else if("com.galberex.action.changed_device_status".equals(intent.getAction())){
					int deviceStatus=intent.getIntExtra("status",0);
					// A status extra of 0, which is also the default when the extra is missing,
					// turns on the online-only listeners; every other value turns them off. The
					// device is then reloaded so the click handlers that check getDeviceState()
					// see fresh data.
					if(deviceStatus== 0){
						enableListeners();
					}else{
						disableListeners();
					}
					//更新一下device数据
					device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), deviceId);
				}else if ("com.galberex.action.check_sharing_pasd".equals(intent.getAction())){
					// Only the first reply after a share attempt is acted on; sharingActive blocks
					// repeats until onResume.
					if(!sharingActive)
						handleSharingResult(intent.getStringExtra("result"));
				}else if("com.galberex.hp.action.update_reboot_device_view".equals(intent.getAction())){
					// Undoes what the reboot click did: restores the normal background and lets
					// the row be tapped again.
					rebootDeviceText.setBackgroundResource(R.drawable.selector_blue_circle_degrees);
					rebootDeviceLayout.setEnabled(true);
				}else if("com.galberex.hp.action.refresh_weight_sensor_status".equals(intent.getAction())){
					// Defaults to 1, so a broadcast without a status keeps the row visible.
					int status=intent.getIntExtra("status", 1);
					updateWeightSensorControl(status);
				}
			}
		};
		// asks whether to replace the plans with the recommended ones, then saves and uploads them
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message takes this path. The only sender shown is the recommendation
				// dialog, and feedAmount is read when the user confirms, not when the message was
				// sent.
				super.handleMessage(msg);
				Map<String, String> titles = new HashMap<String, String>();
				titles.put("title",getResources().getString(R.string.message_dialog_system_alert));
				titles.put("content", getResources().getString(R.string.room_delete_feedplan));
				DialogHelper.showConfirmDialog(VideoPageSlidingMenu.this.getActivity(),
						titles,
						true,
						new TimeoutCallback() {
							@Override
							public void onStatus(boolean status) {
								// On confirm the steps run in this order: rebuild the in-memory
								// list, delete and then save the device's stored plans so old rows
								// don't remain, redraw the list, and finally send the whole list
								// to the device.
								if(status){
									feedPlans.clear();
									feedPlans.addAll(FeedPlanManager.createDefaultPlans(device, feedAmount));
									FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
									FeedPlanManager.getInstance().saveAll(feedPlans);
									feedPlanAdapter.refreshList();
									uploadFeedPlans(feedPlans);
								}
							}
						});

			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-arms sharing-reply handling whenever the user comes back to this screen.
		sharingActive=false;
	}

	/**
	 * Marks the device offline and removes the listeners for recommendation, add, expand and
	 * reboot. The other menu rows keep their listeners and check the device state themselves at
	 * click time. notifyDataSetChanged makes the adapter redraw its rows.
	 */
	private void  disableListeners(){
		deviceOnline=false;
		recommendTextView.setOnClickListener(null);
		rootView.findViewById(R.id.addPlanTime).setOnClickListener(null);
		timeListView.setOnItemClickListener(null);
		rebootDeviceLayout.setOnClickListener(null);
		feedPlanAdapter.notifyDataSetChanged();
	}

	/**
	 * Each call installs new anonymous listeners, so calling it repeatedly just replaces the
	 * earlier ones.
	 */
	private void  enableListeners(){
		deviceOnline=true;
		rootView.findViewById(R.id.addPlanTime).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addFeedPlan();
			}
		});
		//推荐方案
		recommendTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset each time the dialog opens; only the confirm button sets a new value, and
				// cancelling sends no message.
				feedAmount=0;
				RecommendPlanDialog recommendDialog=new RecommendPlanDialog(getActivity());
				recommendDialog.setMessage(getString(R.string.dialog_msg_eat_less)).setTitle(getString(R.string.feed_plan_Recommendation))
						.setConfirmButton(getString(R.string.message_dialog_confirm), new BaseDialog(O2obApplication.getInstance()).new ClickCallback() {
							@Override
							public void onIndexClicked(Dialog dialog, View view, int type) {
								dialog.dismiss();
								// The dialog passes the chosen level as type. It is stored before
								// the message is sent so the handler's confirm callback can use
								// it.
								feedAmount=type;
								// Going through handler posts the replace-plans confirmation to
								// the message loop, so it runs after this dialog's click callback
								// has finished.
								handler.sendEmptyMessage(932);
							}
						})
						.setCancelButton(getString(R.string.no), new BaseDialog(O2obApplication.getInstance()).new ClickCallback() {
							@Override
							public void onIndexClicked(Dialog dialog, View view, int type) {

							}
						}).showAtScreenWidth();
			}
		});

		timeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the detail row of the tapped saved plan so that at most one row is
				// expanded. Nothing happens while a new, unsent plan is open for editing.
				String planId=feedPlans.get(position).getPlanId();
				boolean isFlag=false;
				for (int i = 0; i < feedPlans.size(); i++) {
					FeedPlan temp=feedPlans.get(i);
					if(temp.getIsNeedAdd()&&temp.getIsDetail()){
						isFlag=true;
						break;
					}
				}
				// A new plan that is expanded blocks the tap, so its unsaved fields are not thrown
				// away.
				if(isFlag){return ;}
				// The rebuilt list keeps only plans that are not isNeedAdd, so a collapsed new
				// plan is dropped here. Example: with A expanded, tapping B collapses A and
				// expands B; tapping B again collapses everything.
				List<FeedPlan> tempPlans=new ArrayList<FeedPlan>();
				for (int i = 0; i < feedPlans.size(); i++) {
					FeedPlan temp=feedPlans.get(i);
					if(!temp.getIsNeedAdd()&&temp.getIsDetail()&&temp.getPlanId().equals(planId)){
						temp.setIsDetail(false);
						tempPlans.add(temp);
					}else if(!temp.getIsNeedAdd()&&temp.getPlanId().equals(planId)){
						temp.setIsDetail(true);
						tempPlans.add(temp);
					}else if(!temp.getIsNeedAdd()&&!temp.getPlanId().equals(planId)){
						temp.setIsDetail(false);
						tempPlans.add(temp);
					}
				}
				feedPlans.clear();
				feedPlans.addAll(tempPlans);
				feedPlanAdapter.refreshList();
			}
		});

		rebootDeviceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity=getActivity();
				Map<String, String> titles = new HashMap<String, String>();
				titles.put("title", activity.getString(R.string.message_dialog_system_alert));
				titles.put("content", activity.getString(R.string.is_restart_device));
				DialogHelper.showConfirmDialog(activity, titles, true, new TimeoutCallback() {
					@Override
					public void onStatus(boolean arg0) {
						if (arg0) {
							// The row is disabled at once and the flag is stored, so reopening the
							// menu (see initViews) keeps it locked until the reboot-done broadcast
							// arrives.
							rebootDeviceLayout.setEnabled(false);
							rebootDeviceText.setBackground(VideoPageSlidingMenu.this.getResources().getDrawable(R.drawable.bg_navy_blue_circle_degrees));
							device.setIsRebootingDevice(true);
							DeviceManager.getInstance().updateDevice(device);

							OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 49, ""));
						}
					}
				});
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.room_slidingmenu, container,false);
		deviceId=getActivity().getIntent().getStringExtra("deviceId");
		// Looks the device up by the current user and the deviceId extra from the host activity's
		// intent.
		device= DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), deviceId);
		// With no device, the activity is finished and the bare layout is returned. View setup and
		// receiver registration are skipped, and the catch in onDestroy absorbs the failed
		// unregister.
		if(device==null){
			getActivity().finish();
			return rootView;
		}
		deviceOnline=device.getDeviceState()== 1;
		// The order matters: initViews creates the views and adapter that bindClickListeners and
		// the receiver depend on.
		initViews();
		bindClickListeners();
		registerStatusReceiver();
		return rootView;
	}

	/**
	 * Parses the device's sharing reply and opens DeviceSharingActivity with an action chosen from
	 * result and sharingMode. Example: result 0 with mode 0 gives "sharing", result 0 with mode 1
	 * gives "psw", and result 3 with mode 0 gives "fillSharingPsd". With mode -1 no action extra
	 * is set, but the activity still opens.
	 */
	private void handleSharingResult(String strJson) {
		try {
			// Set first, so later replies are ignored even when parsing throws and navigation is
			// skipped.
			sharingActive=true;
			DialogHelper.dismissDialog();
			JSONObject p = new JSONObject(strJson);
			Intent intent = new Intent();
			if (p.getInt("result") == 0 && sharingMode == 0) {
				intent.putExtra("action", "sharing");
			} else if (p.getInt("result") == 0 && sharingMode == 1) {
				intent.putExtra("action", "psw");
			} else if (p.getInt("result") != 0 && (sharingMode == 0 || sharingMode == 1)) {
				intent.putExtra("action", "fillSharingPsd");

			}
			intent.putExtra("device", device);
			intent.setClass(getActivity(), DeviceSharingActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		} catch (JSONException e) {
			Logger.logThrowable(logTag,e);
		}
	}
	/**
	 * Loads the stored plans, attaches the adapter and sizes the list to fit inside the outer
	 * ScrollView, then restores the reboot row's locked look. It must run before
	 * bindClickListeners and before the receiver is registered.
	 */
	private void initViews() {
		ScrollView scroll = (ScrollView) rootView.findViewById(R.id.slidingmenu_scrollview);
		timeListView = (SwipeListView) rootView.findViewById(R.id.timeListView);
		recommendTextView = (TextView) rootView.findViewById(R.id.mtxt_tjfa);

		// This is the only place feedPlans gets a new instance, and it happens before the adapter
		// is built.
		feedPlans =FeedPlanManager.getInstance().findByDevice(device.getDeviceId());
		feedPlanAdapter = new FeedPlanListAdapter(timeListView, VideoPageSlidingMenu.this, deviceOnline);
		timeListView.setAdapter(feedPlanAdapter);
		timeListView.scrollLocked=true;
		timeListView.setParentScrollView(scroll);

		//计算listview 的height
		int listHeight= FeedPlanListAdapter.measureListHeight(timeListView);
		timeListView.setMaxHeight(listHeight);

		rebootDeviceText=(TextView)rootView.findViewById(R.id.mtxt_reboot_device);
		rebootDeviceLayout=(View)rootView.findViewById(R.id.mRel_reboot_device);

		// Keeps the reboot row locked if a reboot was started earlier and its completion broadcast
		// has not yet arrived.
		if(device.getIsRebootingDevice()){
			rebootDeviceLayout.setEnabled(false);
			rebootDeviceText.setBackground(getResources().getDrawable(R.drawable.bg_navy_blue_circle_degrees));
		}
		// The weight-adjusting rows are always hidden here, whatever their click setup below.
		rootView.findViewById(R.id.mRel_weight_adjusting_line).setVisibility(View.GONE);
		rootView.findViewById(R.id.mRel_weight_adjusting).setVisibility(View.GONE);
	}


	/**
	 * Applies the online or offline listener set first, then binds rows that stay clickable either
	 * way. The share, time and sensor rows check getDeviceState()==1 on the cached device at click
	 * time instead.
	 */
	private void bindClickListeners() {
		if(deviceOnline){
			enableListeners();
		}else{
			disableListeners();
		}
		//记录个性化
		View modifyTxt = rootView.findViewById(R.id.mtxt_gexing_recording);
		modifyTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("action", "FeedSoundRecord");
				intent.putExtra("device", device);
				intent.putExtra("deviceId", getActivity().getIntent().getStringExtra("deviceId"));
				intent.setClass(getActivity(), HappyPetMainActivity.class);
				startActivityForResult(intent, 5);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});
		// 设备管理
		modifyTxt = rootView.findViewById(R.id.mtxt_device_info);
		modifyTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("action", "DeviceDetail");
				intent.putExtra("device", device);
				intent.putExtra("deviceInfo", device);
				intent.setClass(getActivity(), HappyPetMainActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});

		modifyTxt = rootView.findViewById(R.id.mtxt_share_device);
		modifyTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(device.getDeviceState()== 1){
					// The dialog shown here is closed again by DialogHelper.dismissDialog in
					// startSharing or handleSharingResult. sharingMode is set before startSharing
					// so the reply is read as mode 0.
					DialogHelper.showTakePhotoDialog(getActivity());
					sharingMode =0;
					startSharing();
				}
			}
		});


		rootView.findViewById(R.id.mRel_device_time).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(device.getDeviceState()== 1) {
					Intent intent = new Intent();
					intent.putExtra("action", "systemTime");
					intent.putExtra("device", device);
					intent.setClass(getActivity(), HappyPetMainActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		rootView.findViewById(R.id.mRel_weight_sensor_control).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(device.getDeviceState()== 1) {
					Intent intent = new Intent();
					intent.putExtra("action", "sensorSetting");
					intent.putExtra("device", device);
					intent.putExtra("deviceId", device.getDeviceId());
					intent.setClass(getActivity(), HappyPetMainActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});

		rootView.findViewById(R.id.mRel_weight_adjusting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("action","sensorAdjusting");
				intent.putExtra("device",device);
				intent.putExtra("deviceId",device.getDeviceId());
				intent.setClass(getActivity(),HappyPetMainActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		});


	}
	

	/**
	 * Looks up the sharing password saved for this user and device. When it is not an empty
	 * string, it is sent to the device as JSON, and the answer comes back later as a
	 * check_sharing_pasd broadcast. Otherwise the device is skipped and DeviceSharingActivity
	 * opens so the user can enter a password. Any exception is only logged.
	 */
	private void startSharing() {
		try {
			String psw=AppPreferences.getSharingPassword(O2obUserManager.getInstance().getUser().getUsername(), device.getDeviceId());
			if(!"".equals(psw)){
				JSONObject json = new JSONObject();
				json.put("sharingPsd", psw);
				OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 40, json));
			}else{
				DialogHelper.dismissDialog();
				// Marked active here as well, so a stray sharing reply cannot open a second
				// screen.
				sharingActive=true;
				//本地没有分享密码
				Intent intent = new Intent();
				intent.putExtra("action", "fillSharingPsd");
				intent.putExtra("device", device);
				intent.setClass(getActivity(), DeviceSharingActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
		}catch (Exception e){
			Logger.logThrowable(logTag,e);
		}
	}
	
	/**
	 * The list is capped at 12; from 12 plans upward only an information dialog appears.
	 * Otherwise, unless the store reports a pending plan for this device, every row collapses and
	 * a new, expanded plan is added through the adapter. It gets a fresh id, time 00:00, status 1
	 * and score 1, and isNeedAdd marks it as local until it is saved.
	 */
	private void addFeedPlan() {
		if(feedPlans.size()>=12){
			Map<String, String> titles = new HashMap<String, String>();
			titles.put("title", getResources().getString(R.string.message_dialog_system_alert));
			titles.put("content", getResources().getString(R.string.feed_limit));
			DialogHelper.showConfirmDialog(getActivity(), titles, false, new TimeoutCallback() {

				@Override
				public void onStatus(boolean arg0) {
				}
			});
		}else if(!FeedPlanManager.getInstance().hasPendingPlan(device.getDeviceId())){
			for (int i = 0; i < feedPlans.size(); i++) {
				FeedPlan temp=feedPlans.get(i);
				temp.setIsDetail(false);
			}
			FeedPlan plan = new FeedPlan();
			plan.setDeviceIdentifer(device.getDeviceIdentifer().intValue());
			plan.setDeviceId(device.getDeviceId());
			plan.setFeedTime("00:00");
			plan.setPlanId(FeedingManager.createUniqueId());
			plan.setPlanStatus(1);
			plan.setFeedScore(1);
			plan.setIsDetail(true);
			plan.setIsNeedAdd(true);
			feedPlanAdapter.addPlan(plan);
		}
	}

	/**
	 * Packs the list under newPlan together with the device identifier and sends it. If building
	 * the JSON fails, the partly filled object is still sent; errors when sending are only logged.
	 */
	private void uploadFeedPlans(List<FeedPlan> feedPlans) {
		try{
			JSONObject jo = new JSONObject();
			try {
				jo.put("newPlan", FeedPlanManager.toJson(feedPlans));
				jo.put("deviceIdentifer", device.getDeviceIdentifer());
			} catch (Exception e) {
				Logger.logThrowable(logTag,e);
			}
			OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 24, jo));
		}catch (Exception e){
			Logger.logThrowable(logTag,e);
		}
	}

	/**
	 * Created in the constructor; when it receives a message it asks whether to replace the plans
	 * with recommended ones.
	 */
	private Handler handler;

	@Override
	public void onDestroy() {
		// Matches the registration in onCreateView. The catch covers a receiver that was never
		// registered because the device was missing.
		super.onDestroy();
		try{
			if(statusReceiver!=null)
				getActivity().unregisterReceiver(statusReceiver);
		}catch (Exception e){
			Logger.logThrowable(logTag,e);
		}
	}

}
