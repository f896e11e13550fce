/*
 * Opens the add-device flow: it reads the scanned QR payload from the fragment arguments, shows
 * the access point name it contains and offers the next step. onCreateView wires the continue
 * button, then the title bar, then parses the payload, which also writes pendingMessage and muted
 * on the shared AppConfig singleton. The continue button leads to HotspotIntroFragment, while a
 * repeat resume leads to PairingConnectProductFragment; both pass on this fragment's own
 * arguments. The back button and the confirmed right-button cancel set muted to false when they
 * close the activity.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PairingClickMeFragment extends BaseFragment {
    private ImageView backButton, rightButton;
    private TextView descText;
    private View rootView;
    private Button continueButton;
    private Bundle arguments = null;
    /**
     * Counts onResume calls since the last reset. The continue button resets it, and so does the
     * jump to the connect page.
     */
    private int resumeCount = 0;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("PairingClickMeFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initIntro must run before parseQrContent, because parsing writes the access point name
        // into descText, which initIntro looks up.
        rootView = inflater.inflate(R.layout.layout_click_me, container, false);
        initIntro();
        initTitleBar();
        parseQrContent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCount++;
        // Any resume after the first goes straight to PairingConnectProductFragment with the same
        // arguments. Example: shown (count 1), user leaves the app and returns (count 2), so it
        // advances. The count starts again, so popping back here does not advance at once.
        if (resumeCount > 1) {
            resumeCount = 0;
            PairingConnectProductFragment fragment = new PairingConnectProductFragment();
            fragment.setArguments(this.getArguments());

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                    R.anim.push_right_in, R.anim.push_right_out);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public void initIntro() {
        descText = (TextView) rootView.findViewById(R.id.click_me_desc3);
        continueButton = (Button) rootView.findViewById(R.id.pairing_intro_btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset matters when the user presses Back on the hotspot page: the next
                // onResume brings the count to 1, so the user stays here instead of jumping to the
                // connect page.
                resumeCount = 0;

                HotspotIntroFragment fragment = new HotspotIntroFragment();
                // Passes on the same arguments Bundle, so QRCodeContent is still available further
                // down the flow.
                fragment.setArguments(PairingClickMeFragment.this.getArguments());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                        R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    public void initTitleBar() {
        ((TextView) rootView.findViewById(R.id.common_title_name)).setText(R.string.menu_add_dev);

        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the back stack first. Only when there is nothing left to pop does it clear
                // muted and finish the activity, so muted stays true while earlier pages remain on
                // the stack.
                if (!getActivity().getSupportFragmentManager().popBackStackImmediate()) {
                    AppConfig.getInstance().muted = false;
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                }
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("title", getResources().getString(R.string.message_dialog_system_alert));
                message.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // The activity closes only when the callback reports status true. A false status
                // leaves the page and muted as they are.
                DialogHelper.showConfirmDialog(getActivity(), message, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean status) {
                        if (status) {
                            AppConfig.getInstance().muted = false;
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void parseQrContent() {
        arguments = getArguments();
        // The arguments must be present and must hold a QRCodeContent string that is a JSON
        // object.
        String result = arguments.getString("QRCodeContent");
        JSONObject obj;
        try {
            obj = new JSONObject(result);
            // optString returns an empty string for a missing key. A payload without WIFI_AP_TAG
            // therefore shows empty text, and one without DEVICE_USER stores an empty
            // pendingMessage.
            String apName = obj.optString("WIFI_AP_TAG");
            String pendingMessage = obj.optString("DEVICE_USER");

            AppConfig.getInstance().pendingMessage = pendingMessage;
            // muted stays true while pairing runs. In these fragments it is set false only on the
            // paths that finish the activity.
            AppConfig.getInstance().muted = true;
            descText.setText(apName);
        } catch (JSONException e) {
            // If the payload is not valid JSON, the error is only logged: descText keeps its
            // layout text and AppConfig is not changed.
            Logger.logThrowable("PairingClickMeFragment", e);
        }
    }
}
