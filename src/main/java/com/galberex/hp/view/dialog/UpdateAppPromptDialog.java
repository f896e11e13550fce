/*
 * Dialog that prompts for an app update for the target named by promptKey. The constructor casts
 * the context to Activity, looks up the views and then attaches listeners. Checking the box
 * records in AccountManager that this key's prompt should not show again. Confirm sends command
 * byte 0x23 with status in a JSON object to promptKey through OpenFireManager and then dismisses,
 * while cancel only dismisses.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galberex.hp.R;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppPromptDialog extends BaseDialog {

	private View contentView;
	private Button confirmButton, cancelButton;
	private Activity activity;
	private CheckBox noPromptCheckBox;
	private String promptKey;
	private int status;
	
	public UpdateAppPromptDialog(Context context, String promptKey, int status) {
		super(context);
		inputState = new InputHolder();
		// The context must be an Activity, or this cast throws ClassCastException.
		this.activity = (Activity) context;
		this.promptKey = promptKey;
		this.status = status;
		contentView = inflater.inflate(R.layout.layout_update_app_prompt, null);
		// Views are looked up before bindListeners, which dereferences all three fields.
		bindViews();
		setContentView(contentView);
		bindListeners();
	}

	public void bindViews() {
		confirmButton = (Button) contentView.findViewById(R.id.confirm);
		cancelButton = (Button) contentView.findViewById(R.id.concle);
		noPromptCheckBox = (CheckBox) contentView
				.findViewById(R.id.checkbox_noPrompt);
		AppUtils.setDrawablePaddingAll(new View[] { noPromptCheckBox },
				R.drawable.check_gou_selector, 6, 19);
	}

	public void bindListeners() {
		noPromptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only checking writes the flag; unchecking leaves the stored value as it is.
				if (isChecked) {
					AccountManager.getInstance().setNoShowUpdatePrompt(promptKey, true);
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject command = new JSONObject();
				try {
					// If put fails, the error is logged and the command is still sent with
					// whatever the object holds.
					command.put("status", status);
				} catch (JSONException e) {
					Logger.logThrowable("UpdateAppPromptDialog", e);
				}
				OpenFireManager.sendMessage(promptKey, DeviceCommandDispatcher
						.buildCommand((byte) 0x23, command));
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
