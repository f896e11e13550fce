/*
 * Shows a count on a badge TextView, capping large values at a smaller "99+" label, and hides the
 * badge unless the count is positive.
 */
package com.galberex.hp.view.badge;

import android.view.View;
import android.widget.TextView;

public class BadgeHelper {

    /**
     * 更新Badge的显示文本
     *
     * @param badge
     * @param value 需要显示的值
     */
    public static void updateBadge(TextView badge, int value) {
        // Values above 99 collapse to "99+" at size 7; for example 150 shows "99+", while 42 shows
        // "42" at size 10.
        if (value > 99) {
            badge.setText("99+");
            badge.setTextSize(7);
        } else {
            badge.setText(String.valueOf(value));
            badge.setTextSize(10);
        }
        if (value > 0) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

    }

}
