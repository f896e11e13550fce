/*
 * Asks for the password of the chosen secured access point. The access point JSON arrives under
 * WIFI_ACCESS_POINT in the argument bundle and its SSID is shown. On continue, the entered
 * password is added to that JSON, written back into the same bundle and passed to
 * WifiConnectFragment. The title bar's left button returns to the previous page on the back stack,
 * and the right button cancels pairing after a confirm dialog.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.O2obEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WifiPasswordFragment extends BaseFragment {
    private View rootView;
    private O2obEditText passwordEntry;
    private TextView ssidText;
    private CheckBox showPasswordCheck;
    private Button continueButton;
    // title
    private TextView titleName;
    private ImageView leftButton;
    private ImageView rightButton;

    @Override
    public boolean handleBackPressed(){
        // Returns false, which leaves the back key to the host.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("WifiTypePassword", "onCreate");
    }

    private void initTitleBar() {
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.string_input_password);

        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this page off the back stack, back to the page that added it.
                getFragmentManager().popBackStack();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> contents = new HashMap<String, String>();
                contents.put("title", getResources().getString(R.string.message_dialog_system_alert));
                contents.put("content", getResources().getString(R.string.confirm_calcel_device_title));

                DialogHelper.showConfirmDialog(getActivity(), contents, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean confirmState) {
                        // The same cancel steps as on the list page: clear muted, end pairing,
                        // finish, then set the exit animation.
                        if(confirmState) {
                            AppConfig.getInstance().muted = false;
                            O2obApplication.getInstance().finishPairing();
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }});
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wifi_type_password, container, false);
        // initViews must run before setListeners, which attaches listeners to those views and also
        // builds the title bar; fillSsid needs the ssidText that initViews finds.
        initViews();
        setListeners();
        fillSsid();
        return rootView;
    }

    public void initViews() {
        passwordEntry = (O2obEditText) rootView.findViewById(R.id.wifi_entry);
        ssidText = (TextView) rootView.findViewById(R.id.wifi_type_pwd_ssid);
        showPasswordCheck = (CheckBox) rootView.findViewById(R.id.wifi_show_passwd);
        continueButton = (Button) rootView.findViewById(R.id.wifi_type_continue_button);
        AppUtils.setDrawablePaddingFromRes(showPasswordCheck, R.drawable.show_password_checkbox_selector, 8, 19);
    }

    public void setListeners(){
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches keep TYPE_CLASS_TEXT and only switch between the visible and
                // hidden password variations. setSelection puts the cursor back at the end after
                // the input type changes.
                if(isChecked){
                    passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT
                            |InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEntry.setSelection(passwordEntry.length());
                }
                else{
                    passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT
                            |InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEntry.setSelection(passwordEntry.length());
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry only shows a toast; any non-empty text, even a single character,
                // goes on.
                if (passwordEntry.getText().length() == 0) {
                    ToastUtils.showToast(getResources().getString(R.string.string_wifi_type_pwd));
                }
                else {
                    try {
                        // The keyboard is hidden before the page is replaced.
                        AppUtils.hideKeyboard(getActivity());

                        Bundle bundle = getArguments();
                        String wifiData = bundle.getString("WIFI_ACCESS_POINT");
                        JSONObject wifiInfo = new JSONObject(wifiData);
                        // For example, {"SSID":"home"} with the entry abc becomes
                        // {"SSID":"home","password":"abc"}; put overwrites any existing password
                        // key.
                        wifiInfo.put("password", passwordEntry.getText().toString());

                        // The updated JSON replaces the old value in the same bundle, which then
                        // becomes the connect page's arguments.
                        bundle.putString("WIFI_ACCESS_POINT", wifiInfo.toString());
                        WifiConnectFragment newFragment = new WifiConnectFragment();
                        newFragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                        fragmentTransaction.replace(R.id.fragment_container, newFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    }catch (Exception e){
                        Logger.logThrowable("WifiTypePassword", e);
                    }
                }
            }
        });
        // Title bar setup runs as the last step of setListeners.
        initTitleBar();
    }
    public void fillSsid(){
        Bundle bundle = getArguments();
        // Without arguments the SSID text stays as laid out; a parse failure is logged and leaves
        // it unchanged.
        if (bundle != null) {
            try {
                String wifiCfg = bundle.getString("WIFI_ACCESS_POINT");
                JSONObject wifiSpec = new JSONObject(wifiCfg);
                // A missing SSID key shows blank text instead of throwing.
                ssidText.setText(wifiSpec.optString("SSID"));
            }catch (Exception e){
                Logger.logThrowable("WifiTypePassword", e);
            }
        }
    }
}
