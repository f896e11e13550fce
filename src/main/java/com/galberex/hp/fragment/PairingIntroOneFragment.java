/*
 * Forms the first step of the add-device guide. Creating its view stops the XMPP connection. The
 * continue button pushes PairingIntroTwoFragment onto the back stack, and the back arrow clears
 * the in-pairing flag and finishes the activity.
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
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;

/**
 * <ul>
 *     配对介绍步骤1Fragment
 * </ul>
 */
public class PairingIntroOneFragment extends BaseFragment {
    private View rootView;

    // 标题栏
    private ImageView backButton;
    private Button continueOne;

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
        rootView = inflater.inflate(R.layout.pairing_introduce_layout1, container, false);
        bindViews();
        setupTitleBar();
        // Runs on every view creation, including when the view is rebuilt after step two pops back
        // to this step.
        startConnection();
        return rootView;
    }

    public void bindViews() {
        continueOne = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue);
        continueOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingIntroTwoFragment introTwoFragment = new PairingIntroTwoFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
                ft.replace(R.id.fragment_container, introTwoFragment);
                // Kept on the back stack so that step two's back arrow returns here.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }


    public void setupTitleBar() {
        TextView titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.menu_add_dev);

        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the first step clears the pairing flag and closes the activity instead
                // of popping the stack.
                AppConfig.getInstance().inPairing = false;
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    /**
     * Stops the shared XmppConnecManager connection; nothing in this class starts it again.
     */
    public void startConnection() {
        XmppConnecManager.getInstance().stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
