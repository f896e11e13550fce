/*
 * Orders FeedPlan entities by plain character-by-character comparison of their feedTime strings.
 */
package com.galberex.hp.SQLiteManager.comparator;

import com.galberex.hp.SQLiteManager.model.FeedPlan;

import java.util.Comparator;

/**
 * Orders feed plans by feed time ("HH:mm"): earliest first, or latest first when reverse is set.
 */
public class FeedPlanComparator implements Comparator<FeedPlan> {

    public static boolean reverse = false;

    @Override
    public int compare(FeedPlan lhs, FeedPlan rhs) {
        // String order equals time order only for zero-padded times: "09:30" precedes "10:00", but
        // "9:30" would sort after it.
        int result = lhs.getFeedTime().compareTo(rhs.getFeedTime());
        return reverse ? -result : result;
    }
}
