/*
 * A title-and-message dialog with optional confirm and cancel buttons, built through chainable
 * setters. Each button carries its ClickCallback in its tag and uses the shared BaseDialog click
 * handler, which runs the callback and then dismisses the dialog. The three-argument constructor
 * fills in everything for a simple alert with one confirm button.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galberex.hp.R;

public class MessageDialog extends BaseDialog {

    private Activity activity;

    private View contentView;
    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * This constructor leaves the title, message and buttons as the layout defines them until the
     * setters are called.
     */
    public MessageDialog(Activity context) {
        super(context);
        this.activity = context;
        contentView = inflater.inflate(R.layout.message_dialog, null);
        this.setContentView(contentView);
    }

    public MessageDialog(Activity context, String title, String message) {
        super(context);
        this.activity = context;
        contentView = inflater.inflate(R.layout.message_dialog, null);
        this.setContentView(contentView);

        this.setTitle(title);
        this.setMessage(message);
        // The null callback leaves the confirm tag empty, so a click only dismisses the dialog.
        this.setConfirmButton(activity.getString(R.string.message_dialog_confirm), null);
    }

    public MessageDialog setConfirmButton(String confirm, ClickCallback callback){
        confirmButton = (Button)contentView.findViewById(R.id.confirm);
        confirmButton.setText(confirm);
        confirmButton.setTag(callback);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(this.clickHandler);
        return this;
    }

    public MessageDialog setCancelButton(String cancel, ClickCallback callback){
        cancelButton = (Button)contentView.findViewById(R.id.cancle);
        cancelButton.setText(cancel);
        cancelButton.setTag(callback);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this.clickHandler);
        return this;
    }

    public MessageDialog setMessage(String message){
        messageView = (TextView)contentView.findViewById(R.id.dialog_message);
        messageView.setText(message);
        return this;
    }

    /**
     * This takes a String, so String arguments bind here and not to Dialog.setTitle(CharSequence),
     * which would set the window title instead of this TextView.
     */
    public MessageDialog setTitle(String title){
        titleView = (TextView)contentView.findViewById(R.id.dialog_title);
        titleView.setText(title);
        return this;
    }

    /**
     * After showing, the width becomes three quarters of the display, for example 810 px on a 1080
     * px display.
     */
    public void showWithWidth(){
        setupWindow();
        show();
        WindowManager m = activity.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = d.getWidth() * 3 / 4;
        getWindow().setAttributes(p);
    }

    /**
     * Sets the animation style, a transparent background, full opacity and centred gravity.
     */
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
