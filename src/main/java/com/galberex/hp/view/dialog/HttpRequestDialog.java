/*
 * A message-only dialog with no buttons. setMessage fills its text view, and showFullWidth shows
 * it at two thirds of the screen width and makes it non-cancelable.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galberex.hp.R;

public class HttpRequestDialog extends BaseDialog {

    private Activity activity;

    private View contentView;
    private TextView messageView;
    private LayoutInflater inflater2;

    public HttpRequestDialog(Activity context) {
        super(context);
        this.activity = context;
        if (inflater2 == null) {
            inflater2 = LayoutInflater.from(context);
        }
        contentView = inflater2.inflate(R.layout.http_request_dialog, null);
        messageView = (TextView)contentView.findViewById(R.id.http_request_dialog_message);
        this.setContentView(contentView);
    }

    public HttpRequestDialog setMessage(String message){
        messageView.setText(message);
        return this;
    }

    public void showFullWidth(){
        setupWindow();
        show();
        // This is set after show(), and BaseDialog already blocks outside touches, so back presses
        // do nothing and code must call dismiss() to close it.
        this.setCancelable(false);
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // For example, a 1080 px wide display gives a 720 px dialog.
        layoutParams.width = outMetrics.widthPixels * 2 / 3;
        getWindow().setAttributes(layoutParams);
    }

    public void setupWindow(){
        Window dialogWindow=this.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.alpha=1f;
        lp.gravity=Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }
}
