/*
 * Extends ListView with a collapsible header and an optional footer, each holding a spinning
 * ProgressBar. The header's height is driven only by onTouchEvent, which keeps the last raw Y of
 * the gesture in lastY, and by setPullRefreshEnable. setPullLoadEnable adds or removes the footer.
 * Every touch event still goes on to ListView afterwards, so scrolling and clicks behave as usual.
 */
package com.galberex.hp.view.listview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list of swipeable rows with a pull header as row 0, so adapter item i is list position i + 1.
 * The header cannot be clicked. While pull refresh is enabled, dragging down at the top opens the
 * header by half the drag and releasing closes it. With pull load enabled a progress row follows
 * the last item.
 */
public class SwipeListView extends ListView {

    private FrameLayout headerView;
    private LinearLayout headerHolder;
    private FrameLayout footerView;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private float lastY = -1;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The holder wraps its content, so the header row is exactly as tall as headerView.
        headerHolder = new LinearLayout(context);
        headerView = new FrameLayout(context);
        headerView.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 hides the header until a drag opens it; setHeaderHeight later edits these same
        // params.
        headerHolder.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // isSelectable false keeps the header from being clicked or selected.
        addHeaderView(headerHolder, null, false);

        footerView = new FrameLayout(context);
        footerView.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        // Acts only when the state changes. Calling it twice with true adds the footer once, and a
        // footer that was never added is never removed.
        if (enable && !pullLoadEnabled) {
            addFooterView(footerView, null, false);
        } else if (!enable && pullLoadEnabled) {
            removeFooterView(footerView);
        }
        pullLoadEnabled = enable;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        // Clamps at 0: a header 40 px tall dragged up by 100 px asks for 40 - 50 = -10 and gets 0.
        params.height = Math.max(height, 0);
        headerView.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only records the start point; each move measures its drag from the previous
                // move, not from here.
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Acts only while row 0 is visible, and then only if the header is already open
                // (so any drag resizes it) or the finger moves down. Half the drag is applied: 60
                // px down adds 30 px.
                if (pullRefreshEnabled && getFirstVisiblePosition() == 0
                        && (headerView.getHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (headerView.getHeight() + deltaY / 2));
                    // Keeps the list scrolled to the header, so the growing header stays in view
                    // instead of the list scrolling under the finger.
                    setSelection(0);
                }
                break;
            // Every other action, including ACTION_UP and ACTION_CANCEL, ends the pull: lastY is
            // reset and the header snaps shut.
            default:
                lastY = -1;
                setHeaderHeight(0);
                break;
        }
        return super.onTouchEvent(ev);
    }
}
