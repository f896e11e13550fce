/*
 * A ListView whose rows can be dragged left to reveal a right-side area rightViewWidth px wide,
 * with an optional maximum height and coordination with a parent ScrollView. onInterceptTouchEvent
 * records the down point and the row under the finger, keeping the row touched before it, and
 * toggles the parent's interception. onTouchEvent settles the direction once per gesture, scrolls
 * the current row's content during a horizontal drag and, on release, snaps the row open or
 * closed. Snapping runs through ScrollHandler, which steps the row's scrollX every 10 ms.
 * rightViewOpen tracks one open row, and previousView is the row that gets closed when another one
 * is touched.
 */
package com.galberex.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.galberex.hp.R;
import com.galberex.hp.view.listview.ScrollEdgeListener;

public class SwipeListView extends ListView implements ScrollEdgeListener {

    /**
     * Divisor for the ScrollHandler step: each step covers a tenth of the distance.
     */
    private final int maxSwipe = 100;

    private int rightViewWidth;

    private final int minSwipeDistance = 10;

    private View currentView;

    private View previousView;

    private float downX;

    private float downY;

    /**
     * null until the direction is settled, and reset on every down. true means horizontal and
     * false means vertical.
     */
    private Boolean horizontalSwipe;

    private boolean rightViewOpen;

    /**
     * When true, each down stops the parent ScrollView from intercepting, so the list keeps
     * vertical drags too.
     */
    public boolean scrollLocked = false;

    private int maxHeight = -1; // 设置ListView最大高度

    ScrollView parentScrollView; // ListView的父容器ScrollView

    public ScrollView getParentScrollView() {
        return parentScrollView;
    }

    public void setParentScrollView(ScrollView parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
        // getDimension returns pixels, so the default is 200 px whatever the screen density.
        rightViewWidth = (int) array.getDimension(0, 200f);
        array.recycle();
    }

    private void setParentScrollAble(boolean flag) {
        if (parentScrollView != null) {
            parentScrollView.requestDisallowInterceptTouchEvent(!flag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        if (maxHeight > -1) {
            // AT_MOST replaces the parent's spec. With maxHeight 600 the list is at most 600 px
            // tall even inside an unbounded ScrollView.
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        boolean handled = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                horizontalSwipe = null;
                downX = x;
                downY = y;
                // pointToPosition returns -1 when the point is not over a row, and then
                // currentView and previousView keep their values. The child index is the adapter
                // position minus the first visible position.
                int position = pointToPosition((int) x, (int) y);
                if (position >= 0) {
                    View view = getChildAt(position - getFirstVisiblePosition());
                    previousView = currentView;
                    currentView = view;
                }
                if (scrollLocked) {
                    setParentScrollAble(false);
                } else {
                    setParentScrollAble(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rightViewOpen) {
                    // On release an open row is closed if this touch landed on a different row, or
                    // if x lies left of the right-side strip (isInRightArea is true there).
                    if (previousView != currentView || isInRightArea(x)) {
                        hideRightView(previousView);
                    }
                }
                setParentScrollAble(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float disX = x - downX;
                float disY = y - downY;
                // A move of at least 5 px sideways with under 5 px vertically blocks the parent
                // and returns true. The list then claims the gesture, and the following moves
                // reach onTouchEvent.
                if (Math.abs(disX) >= 5f && Math.abs(disY) < 5f) {
                    // 如果是水平移动，设置水平移动时父组件不处理 touch 事件
                    setParentScrollAble(false);
                    return handled;
                }
                break;

            default:
                break;
        }
        handled = super.onInterceptTouchEvent(ev);
        return handled;
    }

    /**
     * 隐藏所有的右侧布局
     */
    public void closeAll() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            hideRightView(getChildAt(i));
        }
    }

    private boolean isInRightArea(float x) {
        return x < getWidth() - rightViewWidth;
    }

    private boolean detectDirection(float disX, float disY) {
        // One axis must exceed 30 px and be more than twice the other. disX -40 with disY 15
        // settles on horizontal; disX 20 with disY 35 settles on neither, so the decision waits
        // for later moves.
        if (Math.abs(disX) > 30f && Math.abs(disX) > Math.abs(disY) * 2f) {
            horizontalSwipe = true;
        } else if (Math.abs(disY) > 30f && Math.abs(disY) > Math.abs(disX) * 2f) {
            horizontalSwipe = false;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled;
        float x = ev.getX();
        float y = ev.getY();
        if (currentView != null) {
            float disX, disY;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    resetPressed();
                    // The open row is closed unless this gesture was a horizontal swipe on that
                    // same row.
                    if (rightViewOpen && !(horizontalSwipe != null && horizontalSwipe && previousView == currentView)) {
                        hideRightView(previousView);
                    }
                    if (horizontalSwipe != null && horizontalSwipe) {
                        // A leftward travel of more than half the width opens the row. With width
                        // 200, a down at 500 and an up at 380 give 120 > 100, so the row opens.
                        if (downX - x > rightViewWidth / 2) {
                            showRightView(currentView);
                        } else {
                            hideRightView(currentView);
                        }
                        handled = true;
                    } else {
                        handled = super.onTouchEvent(ev);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    handled = super.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    disX = x - downX;
                    disY = y - downY;

                    // A near-vertical move, under 5 px sideways and over 2 px vertically, lets the
                    // parent ScrollView intercept again.
                    if (Math.abs(disX) < 5f && (Math.abs(disY) > 2f || Math.abs(disY) < -2f)) {
                        setParentScrollAble(true);
                    }

                    if (horizontalSwipe == null && !detectDirection(disX, disY)) {
                        handled = super.onTouchEvent(ev);
                        break;
                    }

                    // Auto-unboxing is safe here because detectDirection has just set
                    // horizontalSwipe, or it was set on an earlier move.
                    if (horizontalSwipe) {
                        if (rightViewOpen && previousView != currentView) {
                            hideRightView(previousView);
                        }
                        if (rightViewOpen && previousView == currentView) {
                            // When the already-open row is dragged, the offset starts from the
                            // open position. A rightward drag of 50 with width 200 gives disX
                            // -150, so scrollTo(150).
                            disX = (disX - rightViewWidth);
                        }
                        // Only offsets strictly between 0 and the width are applied; outside that
                        // range the row stays at its last offset.
                        if (disX < 0 && disX > -rightViewWidth) {
                            currentView.scrollTo((int) -disX, 0);
                        }
                        handled = true;
                    } else {
                        if (rightViewOpen) {
                            hideRightView(previousView);
                        }
                        handled = super.onTouchEvent(ev);
                    }
                    break;
                default:
                    handled = super.onTouchEvent(ev);
                    break;
            }
        } else {
            // Until some row has been touched the event is not consumed, so the gesture goes back
            // up the hierarchy.
            handled = false;
        }
        return handled;
    }

    private void resetPressed() {
        if (currentView != null) {
            currentView.setPressed(false);
            setPressed(false);
            refreshDrawableState();
        }
    }

    private void showRightView(View view) {

        // A new handler per call lets rows animate independently. arg1 carries the start offset
        // and arg2 the target.
        ScrollHandler scrollHandler = new ScrollHandler();
        Message msg = scrollHandler.obtainMessage();
        msg.obj = view;
        msg.arg1 = (int) view.getScrollX();
        msg.arg2 = rightViewWidth;
        msg.sendToTarget();
        rightViewOpen = true;
    }

    private void hideRightView(View currentView) {
        // Runs only once some row has been touched (the field currentView is set). The parameter
        // is the row to close.
        if (this.currentView != null) {
            ScrollHandler scrollHandler = new ScrollHandler();
            Message msg = scrollHandler.obtainMessage();
            msg.obj = currentView;
            msg.arg1 = (int) currentView.getScrollX();
            msg.arg2 = 0;
            msg.sendToTarget();
            rightViewOpen = false;
        }
    }

    public int getRightViewWidth() {
        return rightViewWidth;
    }

    public void setRightViewWidth(int rightViewWidth) {
        this.rightViewWidth = rightViewWidth;
    }

    @Override
    public boolean isAtTop() {
        try {
            if (getCount() == 0) {
                return true;
            }
            // getChildAt(0) is null before layout. The resulting exception is caught, and the list
            // is then reported as being at the top.
            return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean isAtBottom() {
        // && binds tighter than ||. The list is at the bottom when it is empty, or when the last
        // item is visible and its bottom lies within the measured height.
        return getCount() == 0
                || getLastVisiblePosition() == getCount() - 1
                && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null
                && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight();
    }

    @SuppressLint("HandlerLeak")
    class ScrollHandler extends Handler {

        int currentX;
        int targetX;
        View targetView;

        int step = 0;

        private boolean running = false;

        private void reset() {
            running = false;
            step = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // step == 0 marks the first message, which carries the view, start and target. The
            // follow-up messages the handler sends itself carry none of these and reuse the stored
            // fields. The step is the delta divided by 10 and truncated: going from 0 to 200 gives
            // 20 per tick, about 100 ms in all.
            if (step == 0) {
                if (running)
                    return;
                else
                    running = true;

                targetView = (View) msg.obj;
                currentX = msg.arg1;
                targetX = msg.arg2;
                step = (int) (10 * (targetX - currentX) * 1.0 / maxSwipe);
                if (step < 0 && step > -1) {
                    step = -1;
                } else if (step > 0 && step < 1) {
                    step = 1;
                }
                // Distances under 10 px jump straight to the target, since the step would truncate
                // to 0.
                if (Math.abs(targetX - currentX) < 10) {
                    targetView.scrollTo(targetX, 0);
                    reset();
                    return;
                }
            }
            currentX += step;
            boolean last = false;
            // An overshoot on the final step is clamped to the target, so the row ends exactly
            // open or closed.
            if ((step > 0 && currentX > targetX) || (step < 0 && currentX < targetX)) {
                last = true;
            }
            if (last) {
                currentX = targetX;
            }
            targetView.scrollTo(currentX, 0);
            // Invalidates the list itself so that the row's new offset is drawn.
            invalidate();
            if (!last) {
                /*** 修改延迟速度 */
                sendEmptyMessageDelayed(0, 10);
            } else {
                reset();
            }
        }
    }

}
