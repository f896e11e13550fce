/*
 * Applies feeding data reported for a device to the local database and tells the screen showing
 * that device to refresh. Feeding history and feed plans are replaced in full for each device:
 * stored rows are deleted first, then the received ones are saved. Both the summary update and the
 * plan update read the same last and next feed records, turn the feed amount into portions of 25
 * and save them on the device row. Broadcasts go out only when the device is the one whose room id
 * is set in AppConfig. The plan update runs on a new background thread for each call.
 */
package com.galberex.hp.core.device;

import android.content.Intent;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.FeedHistoryManager;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedingManager {
	/**
	 * Five random characters from StringUtils followed by the current milliseconds. Two ids made
	 * in the same millisecond differ only by that random prefix.
	 */
	public static String createUniqueId() {
		return StringUtils.randomString(5) + System.currentTimeMillis();
	}
	
	
	/**
	 * Replaces the device's stored history with the array's entries. The delete runs first, so a
	 * JSONException partway through leaves only the entries saved before it.
	 */
	public static void saveFeedHistory(JSONArray array, String deviceId) {
		try {
			FeedHistoryManager.getInstance().deleteByDevice(deviceId);
			for(int i=0; i<array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				
				FeedHistory history = new FeedHistory();
				// Missing fields become 0 through optInt. feedAmount is stored as it comes, not
				// divided into portions.
				history.setCount(jsonObject.optInt("feedTimes"));
				history.setValue(jsonObject.optInt("feedAmount"));
				history.setDate(DateUtils.toDisplayDate(jsonObject.optString("feedDate")));
				history.setDeviceId(deviceId);
				FeedHistoryManager.getInstance().saveHistory(history);
			}
		} catch (JSONException e) {
			Logger.logThrowable("FeedingManager", e);
		}
		
	}
	
	public static void updateFeedingInfo(String deviceId, JSONObject data) {
		try {
			// optJSONObject returns null for a missing key. A payload without nextFeedTime or
			// lastFeedTime then throws below, and the catch logs it before the device row is
			// updated.
			JSONObject lastFeedTime = data.optJSONObject("lastFeedTime");
			JSONObject nextFeedTime = data.optJSONObject("nextFeedTime");

			// The feed amounts below use integer division by 25, so 60 becomes 2 portions and 20
			// becomes 0. A missing feedDate or timeZone is stored as null.
			String nextFeedingTime = nextFeedTime.optString("feedDate", null);
			// 喂食量按每份25换算成份数
			int nextFeedingCopies = nextFeedTime.optInt("feedAmount", 0) / 25;
			String deviceTimeCity = nextFeedTime.optString("timeZone", null);
			String lastFeedingTime = lastFeedTime.optString("feedDate", null);
			int lastFeedingCopies = lastFeedTime.optInt("feedAmount", 0) / 25;

			// A device missing from the local table is skipped, but the broadcast step below still
			// runs.
			Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), deviceId);
			if (device != null) {
				device.setLastFeedingTime(lastFeedingTime);
				device.setLastFeedingCopies(String.valueOf(lastFeedingCopies));
				device.setNextFeedingTime(nextFeedingTime);
				device.setNextFeedingCopies(String.valueOf(nextFeedingCopies));
				device.setDeviceTimeCity(deviceTimeCity);

				DeviceManager.getInstance().updateDevice(device);
			}

			// A null deviceId never matches the room id, so no broadcast is sent for it.
			if (deviceId != null && deviceId.equals(AppConfig.getInstance().getRoomId())) {
                JSONObject thisTimeFeeding = data.optJSONObject("thisTimeFeeding");
                int feedNum = thisTimeFeeding.optInt("feedNum");
				int status = thisTimeFeeding.optInt("status");
				// remainingFodder defaults to -1 when absent, so receivers can tell a missing
				// value from 0. feedNum and status default to 0.
				int remainingFodder = thisTimeFeeding.optInt("remainingFodder", -1); // 猫粮余量，默认为-1

				Intent intent = new Intent("com.galberex.action.execute_feedanima");
				intent.putExtra("thisFeedCount", feedNum);
				intent.putExtra("deviceStatus", status);
				intent.putExtra("remainingFodder", remainingFodder);
				O2obApplication.getInstance().sendBroadcast(intent);
				
				// A second broadcast asks the device info view to reload the row saved above.
				O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.refresh_device_info"));
			}
        } catch (Exception e) {
			Logger.logThrowable("FeedingManager", e);
        }
	}
	
	
	/**
	 * Performs the same device-row update as updateFeedingInfo plus a full replacement of the feed
	 * plans. Each call starts its own new thread, with no ordering between calls.
	 */
	public static void updateFeedPlansAsync(final String deviceId, final JSONObject data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    JSONObject lastFeedTime = data.optJSONObject("lastFeedTime");
                    JSONObject nextFeedTime = data.optJSONObject("nextFeedTime");
                    // getJSONArray throws if allFeedPlan is missing. That stops the work before
                    // the device row or the plans are touched.
                    JSONArray allFeedPlan = data.getJSONArray("allFeedPlan");

                    String nextFeedingTime = nextFeedTime.optString("feedDate", null);
					// 喂食量按每份25换算成份数
					int nextFeedingCopies = nextFeedTime.optInt("feedAmount", 0) / 25;
					String deviceTimeCity = nextFeedTime.optString("timeZone", null);
                    String lastFeedingTime = lastFeedTime.optString("feedDate", null);
					int lastFeedingCopies = lastFeedTime.optInt("feedAmount", 0) / 25;

                    Device device = DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), deviceId);
					if (device != null) {
						device.setLastFeedingTime(lastFeedingTime);
						device.setLastFeedingCopies(String.valueOf(lastFeedingCopies));
						device.setNextFeedingTime(nextFeedingTime);
						device.setNextFeedingCopies(String.valueOf(nextFeedingCopies));
						device.setDeviceTimeCity(deviceTimeCity);

						DeviceManager.getInstance().updateDevice(device);
					}
					
					// The cast is needed because putParcelableArrayListExtra takes an ArrayList.
					// It depends on sortPlans returning one; if it does not, the
					// ClassCastException is logged by the catch.
					ArrayList<FeedPlan> feedPlans = (ArrayList<FeedPlan>) saveFeedPlans(deviceId, allFeedPlan);
					if (deviceId != null && deviceId.equals(AppConfig.getInstance().getRoomId())) {
						Intent intent = new Intent("com.galberex.action.refresh_feedplan_list");
						intent.putParcelableArrayListExtra("FEED_PLAN", feedPlans);
						O2obApplication.getInstance().sendBroadcast(intent);
    			        
                        O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.refresh_device_info"));
                    }
    			} catch (Exception e) {
					Logger.logThrowable("FeedingManager", e);
                }
			}
		}).start();
	}
	
	/**
	 * Deletes the device's stored plans, parses each entry, then sorts and saves the list. An
	 * entry missing a required field is logged and skipped, and the other entries are still kept.
	 */
	private static List<FeedPlan> saveFeedPlans(String deviceId, JSONArray plans) {
		FeedPlanManager.getInstance().deleteByDevice(deviceId);
		
		List<FeedPlan> feedPlans = new ArrayList<FeedPlan>();
		for (int i=0; i<plans.length(); i++) {
			try {
				JSONObject jsonObject = plans.getJSONObject(i);
				
				FeedPlan feedPlan = new FeedPlan();
				// The deviceId comes from each entry, not from the method argument, so a plan is
				// stored under whatever id it carries.
				feedPlan.setDeviceId(jsonObject.getString("deviceId"));
				feedPlan.setPlanId(jsonObject.getString("planId"));
				feedPlan.setFeedTime(jsonObject.getString("feedTime"));
				feedPlan.setFeedScore(jsonObject.getInt("feedScore"));
				feedPlan.setPlanStatus(jsonObject.getInt("planStatus"));
				// Both flags are reset to false on every parsed plan.
				feedPlan.setIsNeedAdd(false);
				feedPlan.setIsDetail(false);
				
				feedPlans.add(feedPlan);
			} catch (JSONException e) {
				Logger.logThrowable("FeedingManager", e);
			}
		}
		
		// The plans are saved in the order sortPlans returns, and the same list is returned to the
		// caller for the broadcast.
		List<FeedPlan> data = FeedPlanListAdapter.sortPlans(feedPlans);
		FeedPlanManager.getInstance().saveAll(data);
		
		return data;
	}
}
