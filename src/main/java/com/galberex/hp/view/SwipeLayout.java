/*
 * A FrameLayout row that hides its second child past its right edge and reveals it when the user
 * drags horizontally. After measuring, the second child is laid out to the right of the first.
 * Dragging scrolls the layout's content between 0 and secondWidth, and on release a Scroller
 * animates to fully open or fully closed, with computeScroll drawing each frame.
 * onInterceptTouchEvent takes over a gesture once the finger has moved more than 10 px sideways
 * and calls onDown for every down. open and close notify the listener as soon as their animation
 * starts.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 侧滑
 */
public class SwipeLayout extends FrameLayout {

    private Scroller scroller;
    private int firstWidth;
    private int secondWidth;
    private int height;
    private View firstChild;
    private View secondChild;
    private int lastX;

    /**
     * The children are captured in onFinishInflate, so the layout relies on being inflated from
     * XML with at least two children.
     */
    public SwipeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        firstChild = getChildAt(0);
        secondChild = getChildAt(1);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        firstWidth = firstChild.getMeasuredWidth();
        secondWidth = secondChild.getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // The second child is placed at x = firstWidth. With a first child 1080 px wide and a
        // second 200 px wide, it occupies 1080..1280, and a scrollX of 200 brings it fully into
        // view.
        secondChild.layout(firstWidth, 0, firstWidth + secondWidth, height);
    }

    private int downX;
    private int downY;

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Raw screen coordinates are used in both touch methods, so the downX and lastX values
        // stored during interception match those used here.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("SwipeLayout", "ACTION_DOWN");
                lastX = x;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("SwipeLayout", "ACTION_MOVE");
                final int deltaX = x - lastX;
                // A leftward move (negative deltaX) increases scrollX, which is clamped to
                // 0..secondWidth. For example, with secondWidth 200, a scrollX of 190 and a move
                // of -30 give 220, which is clamped to 200.
                int newScrollX = getScrollX() - deltaX;
                if (newScrollX < 0) {
                    newScrollX = 0;
                } else if (newScrollX > secondWidth) {
                    newScrollX = secondWidth;
                }
                lastX = x;
                final int distance = Math.abs(x - downX);
                // The layout scrolls only when the horizontal distance from the down point beats
                // the vertical one and exceeds 10 px. It then asks the parent not to intercept, so
                // a scrolling parent cannot take the gesture. lastX is updated either way, so
                // movement before the threshold is never applied.
                if (distance > Math.abs(y - downY) && distance > 10) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrollTo(newScrollX, 0);
                } else {
                    break;
                }
                // a horizontal drag follows the finger and settles towards the nearest edge on release
                break;
            case MotionEvent.ACTION_UP:
                Log.e("SwipeLayout", "ACTION_UP");
                // The midpoint decides the result. With secondWidth 200, a scrollX of 99 closes
                // and 100 opens.
                if (getScrollX() < secondWidth / 2) {
                    close();
                } else {
                    open();
                }
                break;
        }
        // Returning true for every action keeps the following events of a gesture that reached
        // this view.
        return true;
    }

    public void open() {
        // dx is the distance still to cover, so the animation ends exactly at secondWidth whatever
        // the current offset. The Scroller's default duration is used.
        scroller.startScroll(getScrollX(), getScrollY(), secondWidth - getScrollX(), 0);
        invalidate();
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    public void close() {
        scroller.startScroll(getScrollX(), getScrollY(), -getScrollX(), 0);
        invalidate();
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset stays true while animating. invalidate schedules another draw, which
        // calls computeScroll again until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        Log.e("TAG", "onInterceptTouchEvent");
        boolean intercept = false;
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                downX = x;
                downY = y;
                if (listener != null) {
                    listener.onDown(this);
                }
                Log.e("TAG", "onInterceptTouchEvent ACTION_DOWN ");
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is checked here; the vertical comparison happens in
                // onTouchEvent.
                intercept = Math.abs(x - downX) > 10;// 滑动距离大于10，拦截
                Log.e("TAG", "onInterceptTouchEvent ACTION_MOVE " + intercept);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return intercept;
    }

    private OnSwipeListener listener;

    public void setOnSwipeListener(final OnSwipeListener listener) {
        this.listener = listener;
    }

    public interface OnSwipeListener {

        void onOpened(SwipeLayout swipeLayout);

        void onClosed(SwipeLayout swipeLayout);

        void onDown(SwipeLayout swipeLayout);
    }
}
