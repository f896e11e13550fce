/*
 * A full-width dialog pinned to the top of the screen that shows a pass text, an optional nickname
 * and two avatar images. The constructor inflates the layout, sets up dismissal on touch and
 * starts loading both icons. Callers fill the texts with the chainable setters and display it with
 * showDialog or showFullWidth.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.image.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

public class PassDialog extends BaseDialog {

    private Activity activity;

    private TextView passTextView;
    private RelativeLayout rootLayout;
    private SimpleDraweeView settingIcon;
    private SimpleDraweeView accountIcon;
    private TextView nickNameView;

    public PassDialog(Activity context) {
        // Uses the MyDialog_2 theme instead of the MyDialog theme used by the one-argument base
        // constructor.
        super(context, R.style.MyDialog_2);
        this.activity = context;
        View view = inflater.inflate(R.layout.dialog_pass, null);
        rootLayout = (RelativeLayout)view.findViewById(R.id.passDialog_relativeLayout);
        passTextView = (TextView)view.findViewById(R.id.userPass_textVIew);
        accountIcon = (SimpleDraweeView) view.findViewById(R.id.account_icon);
        settingIcon = (SimpleDraweeView) view.findViewById(R.id.header_setting_icon_2);
        nickNameView = (TextView)view.findViewById(R.id.textView_nikeName);

        this.setContentView(view);
        setCanceledOnTouchOutside(true);
        // Any touch on the root layout dismisses the dialog; returning false leaves the touch
        // event unconsumed.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
        loadIcons();
    }

    public PassDialog setPass(String pass){
        passTextView.setText(pass);
        return this;
    }

    public PassDialog setNickName(String nickName){
        // A null or empty nickname leaves the layout's text in place.
        if(nickName!=null&&!"".equals(nickName)) {
            nickNameView.setText(nickName);
        }
        return this;
    }

    public void showDialog(){
        showFullWidth();
        show();
    }

    public void setupWindow(){
        Window dialogWindow=this.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.alpha=1f;
        // Top gravity combined with the full display width set in showFullWidth places the dialog
        // across the top of the screen.
        lp.gravity= Gravity.TOP;
        dialogWindow.setAttributes(lp);
    }

    public void showFullWidth(){
        setupWindow();
        show();
        WindowManager wm = activity.getWindowManager();
        Display d = wm.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // The width equals the full display width, for example 1080 px on a 1080 px display.
        p.width = d.getWidth();
        getWindow().setAttributes(p);
    }

    public void loadIcons() {

        // Both icons get the same URI: the picture cache location and the avatar file name joined
        // by a slash. This runs from the constructor, so the images are requested as soon as the
        // dialog is built.
        String url1 = FileUploadUtil.getPictureCacheUri()+"/"+AppConfig.getInstance().getAvatarFileName();
        ImageLoader.loadUri(accountIcon, url1);
        String url2 = FileUploadUtil.getPictureCacheUri()+"/"+AppConfig.getInstance().getAvatarFileName();
        ImageLoader.loadUri(settingIcon, url2);
    }
}
