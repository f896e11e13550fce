/*
 * Turns a JSON array of daily feed records into two parallel chart series: x-axis labels from each
 * record's feedDate and y-axis values from its feedAmount. Both series are padded to seven entries
 * when fewer records arrive. Padding labels come from stepping DateUtils.nextDay from the last
 * record's date, and padding values are zeros. Longer arrays are kept whole.
 */
package com.galberex.hp.util.chart;

import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartDataUtils {
    public static ArrayList<String> getDateLabels(JSONArray dataResult) {
        ArrayList<String> dateLabels = new ArrayList<String>();
        try {
            Logger.logError("ChartViewUtil", dataResult.toString());
            for (int i = 0; i < dataResult.length(); i++) {
                try {
                    JSONObject data = dataResult.getJSONObject(i);
                    String feedDate = data.getString("feedDate");
                    // Drops the first five characters, so a yyyy-MM-dd value leaves MM-dd.
                    String day = feedDate.substring(5, feedDate.length());
                    dateLabels.add(day);
                } catch (Exception ex) {
                    Logger.logThrowable("ChartViewUtil", ex);
                }
            }


            // With 4 records this adds 3 labels, each one day after the previous one. An empty
            // array makes getJSONObject(-1) throw, so the outer catch returns an empty list.
            if (dataResult.length() < 7) {

                JSONObject lastData = dataResult.getJSONObject(dataResult.length() - 1);
                String lastDateStr = lastData.getString("feedDate");
                for (int i = 0; i < 7 - dataResult.length(); i++) {
                    lastDateStr = DateUtils.nextDay(lastDateStr);
                    String day = lastDateStr.substring(5, lastDateStr.length());
                    dateLabels.add(day);
                }
            }

        } catch(Exception ex){
            Logger.logThrowable("ChartViewUtil", ex);
        }
        return dateLabels;
    }

    public static ArrayList<Integer> getAmountValues(JSONArray dataResult) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < dataResult.length(); i++) {
            try {
                JSONObject objResult = dataResult.getJSONObject(i);
                // Integer division scales the amount, so 130 becomes 5. A missing amount counts as
                // 0.
                Integer feedAmount = objResult.optInt("feedAmount", 0)/25;
                values.add(feedAmount);

            } catch (Exception ex) {
                Logger.logThrowable("ChartViewUtil", ex);
            }
        }
        if (dataResult.length() < 7) {
            for (int i = 0; i < 7 - dataResult.length(); i++) {
                values.add(0);
            }
        }
        return values;
    }
}
