/*
 * A singleton over the shared session's FeedHistoryDao that reads and writes per-device feed
 * history rows and converts them to JSON. calculateFeedTimes is static and works only on a chart
 * array that has already been built.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedHistoryManager {

    private static final String TAG = DeviceManager.class.getSimpleName();
    private static FeedHistoryManager instance;
    private DaoSession session;
    private FeedHistoryDao feedHistoryDao;

    private FeedHistoryManager() {

    }

    public static FeedHistoryManager getInstance() {
        if (instance == null) {
            instance = new FeedHistoryManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.feedHistoryDao = instance.session.getFeedHistoryDao();
        }

        return instance;
    }

    /**
     * Uses only the last element's feedAmount, divided by 25 with integer division. For example,
     * 130 gives 5, 24 gives 0, and a missing key reads as 0. An empty array makes the lookup at
     * index -1 throw JSONException, which is logged, and the result stays 0.
     */
    public static int calculateFeedTimes(JSONArray chartData)
    {
        //    calculate times
        int times = 0;
        try {
            int currentValue = chartData.getJSONObject(chartData.length() - 1).optInt(
                    "feedAmount", 0);
            times = currentValue / 25;
        } catch (JSONException e) {
            Logger.logThrowable(TAG, e);
        }
        return times;
    }


    public List<FeedHistory> findByDevice(String deviceId)
    {
        // Rows come back ordered by DATE, so the last element has the highest DATE value.
        String sql = "where DEVICE_ID=? ORDER BY DATE";
        List<FeedHistory> plans = feedHistoryDao.queryRaw(sql, deviceId);
        return plans;
    }

    /**
     * Each row becomes one JSON object. An exception while filling an object is logged and the
     * partly filled object is still appended, so the output always has one entry per row.
     */
    public JSONArray toJson(List<FeedHistory> list)
    {
        JSONArray array = new JSONArray();
        for (int i=0;  i<list.size(); i++)
        {
            FeedHistory feedHistory = list.get(i);

            JSONObject json = new JSONObject();
            try
            {
                // Concatenating with "" turns the id into a string; a null id becomes "null".
                json.put("device_id", "" + feedHistory.getDeviceId());
                json.put("feedDate", feedHistory.getDate());
                json.put("feedAmount", feedHistory.getValue());
                json.put("feedTimes", feedHistory.getCount());

            }
            catch (Exception ex)
            {
                Logger.logThrowable(TAG, ex);
            }
            array.put(json);

        }

        return array;
    }

    public void deleteByDevice(String deviceId) {
        feedHistoryDao.queryBuilder().where(FeedHistoryDao.Properties.DeviceId.eq(deviceId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }
    public void saveHistory(FeedHistory feedHistory) {
        // Inserts the row, or replaces an existing row with the same key.
        this.feedHistoryDao.insertOrReplace(feedHistory);
    }
}
