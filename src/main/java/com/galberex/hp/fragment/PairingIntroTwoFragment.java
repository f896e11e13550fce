/*
 * Forms the second step of the add-device guide. bindViews fills the title bar and wires the right
 * button's cancel confirmation, and setupListeners then wires the continue and back buttons, so it
 * needs bindViews to have found them first. Continue opens QRCodeCaptureFragment with the action
 * "addDevice" and back pops to step one. A confirmed cancel clears the in-pairing flag and
 * finishes the activity.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * <ul>
 * 配对介绍步骤2Fragment
 * </ul>
 */
public class PairingIntroTwoFragment extends BaseFragment {

    private View rootView;

    // 标题栏
    private ImageView leftButton;

    private ImageView rightButton;
    private Button continueTwo;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("PairingIntroduction", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_introduce_layout2, container, false);
        bindViews();
        setupListeners();
        initExtras();
        return rootView;
    }

    public void bindViews() {
        continueTwo = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue_two);

        TextView titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.menu_add_dev);

        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        // When the dialog's callback reports true, the pairing flag is cleared and the activity is
        // finished; a false report leaves the user on this step.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
                headerMap.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // 取消这个配对动作
                DialogHelper.showConfirmDialog(getActivity(), headerMap, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean isTimeout) {
                        if (isTimeout) {
                            AppConfig.getInstance().inPairing = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                }
                );

            }
        });
    }


    public void setupListeners() {
        continueTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeCaptureFragment qrCodeFragment = new QRCodeCaptureFragment();
                Bundle bundle = new Bundle();
                // "addDevice" is the value ManualCodeFragment.handleScanResult checks before
                // forwarding the code to PairingClickMeFragment instead of adding the device
                // directly.
                bundle.putString("action", "addDevice");
                qrCodeFragment.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
                ft.replace(R.id.fragment_container, qrCodeFragment);
                // Kept on the back stack so that popping returns to this step.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops back to step one, which rebuilds its view and so runs its startConnection
                // again.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }

    public void initExtras() {

    }
}
