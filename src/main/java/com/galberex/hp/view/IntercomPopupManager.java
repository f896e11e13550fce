/*
 * Shows a small non-focusable popup, anchored to an activity's room title view, and cycles its
 * image through four frames while it is open. show inflates the layout once and sizes the popup to
 * the content's natural measurement. It then starts a Timer whose background thread posts the
 * current frameIndex to the Handler, which swaps the image and advances frameIndex, wrapping from
 * 3 back to 0. dismiss cancels the timer and drops the popup, so the next show rebuilds it;
 * isShowing also runs this cleanup once the popup is no longer visible.
 */
package com.galberex.hp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.util.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示对讲动画弹窗管理器;
 * 
 */
public class IntercomPopupManager {
    private PopupWindow popupWindow;
    private ImageView imageView;
    private Timer timer;
    private int frameIndex = 0;
    private View contentView;

    public void show(Activity activity) {
        // The popup is built only while the reference is null, which means on first use or after
        // dismiss cleared it. contentView must be assigned before measureWidth and measureHeight
        // run, because both measure it.
        if (null == popupWindow) {
            LayoutInflater inflater = (LayoutInflater) O2obApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.yiixn_intercom_dialog_layout, null);
            imageView = (ImageView) contentView.findViewById(R.id.img_intercom);
            popupWindow = new PopupWindow(contentView, measureWidth(), measureHeight());
        }
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        // With TOP gravity the y offset is counted from the top edge. On a 1920 px tall screen the
        // popup sits 1280 px down.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.room_detail_roomTitle), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ScreenUtils.getScreenHeight() * 2 / 3);

        // 启动定时器；
        timer = new Timer();
        // The first tick comes after 300 ms and then one every 700 ms. Frames run 0→1→2→3→0, so a
        // full loop takes 2.8 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread. The frame index is sent as msg.what, so the
                // ImageView is only touched on the Handler's thread.
                handler.sendEmptyMessage(frameIndex);
            }
        }, 300, 700);

    }

    public void dismiss() {
        if (null != timer) {
            // cancel stops future ticks, but a message already posted to the Handler can still
            // arrive and change the image once more.
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // The reference is cleared only when the popup was showing. A popup that is already
            // hidden keeps its object until isShowing calls dismiss.
            popupWindow = null;
        }
    }

    // 循环切换对讲动画图片；
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is the frame index as the timer thread read it. Values outside 0..3 are
            // ignored.
            switch (msg.what) {
                case 0:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_1);
                    break;
                case 1:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_2);
                    break;
                case 2:
                    frameIndex++;
                    imageView.setImageResource(R.drawable.intercom_process_3);
                    break;
                case 3:
                    frameIndex = 0;
                    imageView.setImageResource(R.drawable.intercom_process_4);
                    break;
                default:
                    break;
            }
        }
    };

    // 计算出弹出popwindow宽度；
    private int measureWidth() {
        // An UNSPECIFIED spec lets the content report its natural size. measureWidth and
        // measureHeight each run a full measure pass of their own.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
        return contentView.getMeasuredWidth();
    }

    // 计算出弹出popwindow的高度；
    private int measureHeight() {
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
        return contentView.getMeasuredHeight();
    }

    // popwindow是否正在显示；
    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        }
        // When the popup was closed by some other means, such as an outside touch, this also stops
        // the timer so the frames stop cycling.
        dismiss();
        return false;
    }

}
