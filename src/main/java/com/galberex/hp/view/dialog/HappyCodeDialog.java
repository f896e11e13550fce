/*
 * A code-entry dialog with an EditText, confirm and cancel buttons and a "no prompt" checkbox. The
 * EditText is registered as inputState.inputView, so the BaseDialog click handler passes the typed
 * text to onTextClicked when either button is pressed. Each checkbox change is saved at once in
 * AppPreferences under the user name given to the constructor.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galberex.hp.R;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.util.AppUtils;

public class HappyCodeDialog extends BaseDialog {

    private View contentView;
    private EditText codeInput;
    private Button confirmButton;
    private Button cancelButton;
    private Activity activity;
    private CheckBox noPromptCheckBox;
    private String userName;

    public HappyCodeDialog(Context context, String userName) {
        super(context);
        inputState = new InputHolder();
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        activity = (Activity)context;
        this.userName=userName;
        contentView = inflater.inflate(R.layout.dialog_pass_aminuser, null);
        initViews();
        // This is set after initViews has found the EditText, so the button handler reports the
        // typed text rather than defaultText.
        this.inputState.inputView=codeInput;
        this.setContentView(contentView);
        initListeners(context);
    }

    public void initViews(){
        codeInput = (EditText) contentView.findViewById(R.id.happycode_eidtext);
        confirmButton = (Button) contentView.findViewById(R.id.confirm_pass);
        cancelButton = (Button) contentView.findViewById(R.id.concle_pass);
        noPromptCheckBox = (CheckBox) contentView.findViewById(R.id.checkbox_noPrompt);
        AppUtils.setDrawablePaddingAll(new View[]{noPromptCheckBox}, R.drawable.check_gou_selector
                , 6, 19);
    }

    public void initListeners(Context context) {
        noPromptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is stored immediately under userName, so the saved flag reflects the
                // last toggle even if the dialog is later cancelled.
                if(isChecked){
                    AppPreferences.setPassCheckNoPrompt(userName,true);
                }else{
                    AppPreferences.setPassCheckNoPrompt(userName,false);
                }
            }
        });
    }

    /**
     * Only the tag and listener are set here; the button's text and visibility come from the
     * layout.
     */
    public HappyCodeDialog setConfirmListener(ClickCallback callback){
        confirmButton.setTag(callback);
        confirmButton.setOnClickListener(this.clickHandler);
        return this;
    }

    public HappyCodeDialog setCancelListener(ClickCallback callback){
        cancelButton.setTag(callback);
        cancelButton.setOnClickListener(this.clickHandler);
        return this;
    }

    /**
     * After showing, the width becomes four fifths of the screen, for example 864 px on a 1080 px
     * display.
     */
    public void showCentered(){
        setupWindow();
        show();
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = outMetrics.widthPixels *4 / 5;
        getWindow().setAttributes(layoutParams);
    }

    public void setupWindow(){
        Window dialogWindow=this.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.alpha=1f;
        lp.gravity= Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

}
