/*
 * Shows a ViewPager filling the view, with a centred row of dots laid over its bottom edge. Pages
 * live in viewList, which the pager's adapter reads directly. addViewItem appends a page and a dot
 * together, so the nth dot always belongs to the nth page. Whenever a page is selected or added,
 * refreshIndicator repaints every dot and highlights the one at the pager's current position.
 */
package com.galberex.hp.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of pictures that the user swipes through, with a row of dots at the bottom marking the
 * page shown. Subclasses turn image urls into page views in setupLayoutByImageUrl and add each
 * with addViewItem.
 */
public class ImageIndicatorView extends RelativeLayout {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * Shared by the adapter below and by addViewItem. The same View instances are handed to the
     * pager, and a View can have only one parent at a time.
     */
    private final List<View> viewList = new ArrayList<View>();

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a page matches its
                // key only when they are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = viewList.get(position);
                // The stored view is attached as it is. destroyItem detaches it again, so it can
                // be attached anew when the pager comes back to that page.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshIndicator(position);
            }
        });
        // Added before the dot row, so the dots are drawn on top of the pages.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.bottomMargin = dp(8);
        addView(indicatorLayout, params);
    }

    /**
     * Builds the page views for the urls; here it adds none.
     */
    public void setupLayoutByImageUrl(List<String> urlList) {
    }

    /**
     * Adds a page after the last one, with its dot.
     */
    public void addViewItem(View view) {
        viewList.add(view);
        View dot = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
        params.leftMargin = dp(3);
        params.rightMargin = dp(3);
        indicatorLayout.addView(dot, params);
        // Tells the pager that getCount has grown. The dots are then repainted, because the new
        // dot has no background until refreshIndicator gives it one. After the first page is added
        // the current item is 0, so the first dot turns white.
        viewPager.getAdapter().notifyDataSetChanged();
        refreshIndicator(viewPager.getCurrentItem());
    }

    private void refreshIndicator(int current) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Every dot gets a fresh oval: solid white for the current page, and white at alpha
            // 0x80 (128 of 255) for the rest.
            shape.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackgroundDrawable(shape);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(3) at density 1.5 is 4.5 + 0.5, which is cast to 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
