/*
 * A singleton over the shared session's FeedPlanDao that stores and deletes feed plans per device
 * and builds the default plan set for a device. Every method that reads or writes plans through
 * this instance holds the instance's monitor, except a direct call to findByDevice, so those calls
 * never interleave. createDefaultPlans and toJson are static and do not touch the database. Their
 * plan lists can be passed to saveAll or turned into JSON.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.core.device.FeedingManager;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedPlanManager {
    private static final String TAG = FeedPlanManager.class.getSimpleName();
    private static FeedPlanManager instance;
    private DaoSession session;
    private FeedPlanDao feedPlanDao;

    private FeedPlanManager() {

    }

    public static FeedPlanManager getInstance() {
        if (instance == null) {
            instance = new FeedPlanManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.feedPlanDao = instance.session.getFeedPlanDao();
        }

        return instance;
    }

    /**
     * Not synchronized itself; hasPendingPlan calls it while holding the lock.
     */
    public List<FeedPlan> findByDevice(String deviceId) {
        String sql = "where DEVICE_ID=? ";
        List<FeedPlan> plans = feedPlanDao.queryRaw(sql, deviceId);
        return plans;
    }

    public void savePlan(FeedPlan feedPlan) {
        synchronized (this) {
            this.feedPlanDao.insertOrReplace(feedPlan);
        }
    }

    /**
     * Returns true as soon as any plan for the device has its need-add flag set. A device with no
     * plans gives false.
     */
    public boolean hasPendingPlan(String deviceId) {
        synchronized (this) {
            List<FeedPlan> plans = findByDevice(deviceId);
            for (FeedPlan plan : plans)
            {
                if(plan.getIsNeedAdd())
                    return true;
            }
            return false;
        }
    }

    /**
     * A null or empty list returns before any write. Otherwise all plans are written in one
     * runInTx transaction while the monitor is held.
     */
    public void saveAll(final List<FeedPlan> plans) {
        synchronized (this) {
            if (plans == null || plans.isEmpty()) {
                return;
            }
            Runnable txRunnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < plans.size(); i++) {
                        FeedPlan devicePlan = plans.get(i);
                        feedPlanDao.insertOrReplace(devicePlan);
                    }
                }
            };
            feedPlanDao.getSession().runInTx(txRunnable);
        }
    }

    public void deleteByDevice(String deviceId) {
        synchronized (this) {
            // The bulk delete bypasses the identity scope, so FeedPlan objects already loaded in
            // this session stay cached after their rows are gone.
            feedPlanDao.queryBuilder().where(FeedPlanDao.Properties.DeviceId.eq(deviceId)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }

    public void deleteById(String planId) {
        synchronized (this) {
            // planId is the primary key here; a key with no matching row deletes nothing.
            feedPlanDao.deleteByKey(planId);
            Logger.logInfo(TAG, "delete");

        }
    }

    public void deletePlan(FeedPlan feedPlan) {
        synchronized (this) {
            feedPlanDao.delete(feedPlan);
        }
    }

    /**
     * model chooses both the feed score written to every plan and the schedule. Model 0 gives a
     * score of 1, and model 1 a score of 3, at 09:00, 12:00 and 17:00. Model 2 gives 3 at 09:00,
     * 10:00, 12:00, 15:00 and 18:00. Any other value also takes that five-time branch, with a
     * score of 0. The device must have a non-null identifier, which is narrowed to int and copied
     * into each plan.
     */
    public static List<FeedPlan> createDefaultPlans(Device device, int model) {
        int deviceId = device.getDeviceIdentifer().intValue();
        int num = 0;
        if (model == 0)
            num = 1;
        else if (model == 1)
            num = 3;
        else if (model == 2)
            num = 3;

        List<FeedPlan> plans = new ArrayList<FeedPlan>();
        if (model == 0 || model == 1) {
            FeedPlan plan1 = new FeedPlan();
            plan1.setDeviceIdentifer(deviceId);
            plan1.setFeedTime("09:00");
            // Each plan id is the value of FeedingManager.createUniqueId() with a digit appended,
            // and every plan starts with status 1.
            plan1.setPlanId(FeedingManager.createUniqueId() + "1");
            plan1.setPlanStatus(1);
            plan1.setFeedScore(num);
            plans.add(plan1);

            FeedPlan plan2 = new FeedPlan();
            plan2.setDeviceIdentifer(deviceId);
            plan2.setFeedTime("12:00");
            plan2.setPlanId(FeedingManager.createUniqueId() + "2");
            plan2.setPlanStatus(1);
            plan2.setFeedScore(num);
            plans.add(plan2);
            FeedPlan plan3 = new FeedPlan();
            plan3.setDeviceIdentifer(deviceId);
            plan3.setFeedTime("17:00");
            plan3.setPlanId(FeedingManager.createUniqueId() + "3");
            plan3.setPlanStatus(1);
            plan3.setFeedScore(num);
            plans.add(plan3);
        } else {
            FeedPlan plan1 = new FeedPlan();
            plan1.setDeviceIdentifer(deviceId);
            plan1.setFeedTime("09:00");
            plan1.setPlanId(FeedingManager.createUniqueId() + "1");
            plan1.setPlanStatus(1);
            plan1.setFeedScore(num);
            plans.add(plan1);

            FeedPlan plan2 = new FeedPlan();
            plan2.setDeviceIdentifer(deviceId);
            plan2.setFeedTime("10:00");
            plan2.setPlanId(FeedingManager.createUniqueId() + "2");
            plan2.setPlanStatus(1);
            plan2.setFeedScore(num);
            plans.add(plan2);
            FeedPlan plan3 = new FeedPlan();
            plan3.setDeviceIdentifer(deviceId);
            plan3.setFeedTime("12:00");
            plan3.setPlanId(FeedingManager.createUniqueId() + "3");
            plan3.setPlanStatus(1);
            plan3.setFeedScore(num);
            plans.add(plan3);

            FeedPlan plan4 = new FeedPlan();
            plan4.setDeviceIdentifer(deviceId);
            plan4.setFeedTime("15:00");
            plan4.setPlanId(FeedingManager.createUniqueId() + "3");
            plan4.setPlanStatus(1);
            plan4.setFeedScore(num);
            plans.add(plan4);

            FeedPlan plan5 = new FeedPlan();
            plan5.setDeviceIdentifer(deviceId);
            plan5.setFeedTime("18:00");
            plan5.setPlanId(FeedingManager.createUniqueId() + "3");
            plan5.setPlanStatus(1);
            plan5.setFeedScore(num);
            plans.add(plan5);
        }
        // Runs after both branches, so every plan from either schedule gets the device's id.
        for (FeedPlan plan : plans) {
            plan.setDeviceId(device.getDeviceId());
        }

        return plans;
    }


    /**
     * Each plan becomes an object with time, num, deviceIdentifer, isOpened and planId. The catch
     * sits outside the loop, so an exception stops the conversion and the array keeps only the
     * plans converted before it.
     */
    public static JSONArray toJson(List<FeedPlan> list) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                FeedPlan feedPlan = list.get(i);

                JSONObject json = new JSONObject();
                json.put("time", feedPlan.getFeedTime());
                json.put("num", feedPlan.getFeedScore());
                json.put("deviceIdentifer", feedPlan.getDeviceIdentifer());
                json.put("isOpened", feedPlan.getPlanStatus());
                json.put("planId", feedPlan.getPlanId());

                array.put(json);
            }


        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
        return array;
    }

}
