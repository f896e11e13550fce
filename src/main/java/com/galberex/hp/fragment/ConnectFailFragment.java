/*
 * Shows the failure screen that ends an add-device flow and clears the connection state the flow
 * left behind. When the view is created, it inflates the layout, wires the title bar, picks the
 * body message from the failure type in the fragment arguments, and then resets the muted flag and
 * the application's connection state. The right title button asks for confirmation before closing
 * the activity with a slide animation. A back press closes the activity at once, with no dialog
 * and no animation.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ConnectFailFragment extends BaseFragment {

	@Override
	public boolean handleBackPressed() {
		// Returning true marks the back press as handled after the activity has been told to
		// finish.
		getActivity().finish();
		return true;
	}

	private View rootView;
	private TextView titleNameView;
	private ImageView titleRightButton;
	private TextView bodyTextView;
	private String failType;
	private boolean showRetryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("ConnectFailActivity", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, because the fragment system
		// attaches the returned view itself.
		rootView = inflater.inflate(R.layout.connect_fail_layout, container, false);
		// initViews must run before setupListeners, because setupListeners dereferences
		// titleRightButton and bodyTextView.
		this.initViews();
		this.setupListeners();
		// The reset runs on every view creation, including when the view is recreated, not only on
		// the first show.
		resetConnectionState();
		return rootView;
	}

	public void initViews() {
		titleNameView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleNameView.setText(R.string.menu_add_dev);

		// The left button is hidden, so the right button's dialog and the back key are the only
		// ways off this screen.
		rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);
		titleRightButton = ((ImageView) rootView.findViewById(R.id.common_title_button_right));
		titleRightButton.setVisibility(View.VISIBLE);

		bodyTextView = (TextView) rootView.findViewById(R.id.connect_fail_body);
	}

	private void exitWithTransition() {
		// The push_right pair is applied to this closing, so the screen slides out the way the
		// other screens in this flow do.
		getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getActivity().finish();
	}

	public void setupListeners() {
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("title", ConnectFailFragment.this.getResources().getString(R.string.message_dialog_system_alert));
				map.put("content", ConnectFailFragment.this.getResources().getString(R.string.confirm_calcel_device_title));
				DialogHelper.showConfirmDialog(ConnectFailFragment.this.getActivity(), map, true, new TimeoutCallback() {

					@Override
					public void onStatus(boolean ifConfirmed) {
						// A declined dialog does nothing, so the user stays on the failure screen.
						if (ifConfirmed) {
							exitWithTransition();
						}
					}

				});
			}
		});
		// The arguments must hold a string under this key, because if the value is null,
		// failType.equals throws a NullPointerException.
		failType = getArguments().getString(MessageKeys.CONNECT_FAIL_ITEM);
		// Each branch compares against a known failure constant. A type that matches none of them
		// leaves the body text as the layout defines it.
		if (failType.equals(MessageKeys.AP_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_product_fail_body);
		} else if (failType.equals(MessageKeys.AP_SEARCH_FAIL)) {
			bodyTextView.setText(R.string.search_wifiap_fail_body);
		} else if (failType.equals(MessageKeys.NETWORK_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_network_fail_body);

			// This flag is read only for the three network-related failures. It is false when the
			// arguments lack it.
			showRetryButton = getArguments().getBoolean(MessageKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);

		} else if (failType.equals(MessageKeys.TEST_NETWORK_FAIL)) {
			bodyTextView.setText(R.string.test_network_fail_body);

			showRetryButton = getArguments().getBoolean(MessageKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);

		} else if (failType.equals(MessageKeys.WIFI_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_wifi_fail_body);

			showRetryButton = getArguments().getBoolean(MessageKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, false);
		} else if (failType.equals(MessageKeys.ACCOUNT_SERVICE_CONNECT_FAIL)) {
			bodyTextView.setText(R.string.connect_account_service_fail_body);
		} else if (failType.equals(MessageKeys.ADDING_DEVICE_FAIL)) {
			bodyTextView.setText(R.string.adding_device_fail);
		}
	}

	// reset the connection state
	public void resetConnectionState() {
		// The muted flag is cleared before the application-wide connection state, so the next
		// attempt starts unmuted.
		AppConfig.getInstance().muted = false;
		O2obApplication.getInstance().clearConnectionState();
	}
}
