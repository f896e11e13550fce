/*
 * Shows access points for the user to pick from during pairing. The list is parsed from a JSON
 * array string in the fragment arguments. A broadcast receiver, registered while the view is
 * built, listens for Wi-Fi events, and each finished scan posts a message that parses that same
 * argument string again and redraws the adapter. Tapping an item stores its JSON in the shared
 * argument bundle and, outside pairingMode, opens the password page for a secured network or the
 * connect page for an open one. Both the back key and the title bar's right button end pairing and
 * close the activity.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.adapter.WifiListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the list of access points.
 * @see WifiListAdapter
 */
public class WifiListFragment extends BaseFragment {
    private View rootView;
    private Context context2;
    private ListView wifiListView;
    private List<JSONObject> wifiList;
    private IntentFilter wifiFilter;
    private WifiListAdapter wifiAdapter;
    private BroadcastReceiver wifiReceiver;
    private ImageView rightButton;
    private TextView titleName;
    private TextView hintText;
    // tag for logging
    private String tag = "WifiChooserActivity";
    private String selectedSsid = null;

    /**
     * When true, initTitleBar shows the product-choice title and hint and item clicks open no
     * page; when false, the network-choice title is used.
     */
    private boolean pairingMode = false;

    @Override
    public boolean handleBackPressed(){
        exitPairing();
        // Returns true to tell the host the press was handled, since the activity is already
        // finishing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Logger.logDebug(tag, "onCreate");
        // Kept apart from the inherited context; initAdapter builds the adapter with it.
        context2 = getActivity();
    }

    /* Add ui element & intialize stuff here **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The steps below depend on order: the filter must exist before the receiver is
        // registered, and the list view must be found before the adapter is set on it.
        rootView = inflater.inflate(R.layout.wifi_list_layout, container, false);
        wifiListView = (ListView) rootView.findViewById(R.id.wifi_list_view);
        initTitleBar();
        initWifiFilters();
        initAdapter();
        registerWifiReceiver();
        onBeforeInit();
        onInitialized();
        onPostInit();
        return rootView;
    }

    // to release this fragment, unregister wifi callback
    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // An exception from unregistering, such as for a receiver that was never registered,
            // is logged instead of thrown.
            if(wifiReceiver != null)
                getActivity().unregisterReceiver(wifiReceiver);
        }
        catch (Exception e){
            Logger.logThrowable(tag, e);
        }
    }

    private void initTitleBar() {
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        hintText = (TextView) rootView.findViewById(R.id.wifi_select_hint);
        // The left title button stays hidden; the user leaves through the right button or the back
        // key.
        rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);

        if (pairingMode) {
            titleName.setText(R.string.pairing_choose_product);
            hintText.setText(R.string.pairing_choose_product_intro);
        }
        else {
            titleName.setText(R.string.pairing_choose_network);
        }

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
                        if(confirmState) exitPairing();
                    }});
            }
        });
    }

    private void exitPairing() {
        AppConfig.getInstance().muted = false;
        O2obApplication.getInstance().finishPairing();
        // finish runs first, and the transition call then sets the exit animation.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    // empty hooks
    public void onBeforeInit(){}

    public void onInitialized(){}

    public void onPostInit(){}

    private void registerWifiReceiver(){
        // The receiver forwards each intent to handleWifiEvent, which can reach this fragment's
        // handler.
        wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiEvent(context, intent);
            }
        };
        getActivity().registerReceiver(wifiReceiver, wifiFilter);
        Logger.logDebug(tag, "initReceiver, getActivity().registerReceiver");
    } // end of registerWifiReceiver.

    /**
     * Message code that wifiScanHandler treats as "scan finished"; any other what value is
     * ignored.
     */
    private int scanMessageId = 1;

    // only a finished scan refreshes the list
    private void handleWifiEvent(Context ctx, final Intent event) {
        Logger.logDebug(tag, "handleEvent,action= " + event.getAction());
        // Of the actions in wifiFilter, only SCAN_RESULTS_AVAILABLE_ACTION reaches the handler.
        // For example, a signal-strength change only logs its action and returns.
        if (!event.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)
                && !event.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                && !event.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                && event.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) && wifiScanHandler != null) {
            wifiScanHandler.sendEmptyMessage(scanMessageId);
        }
    }

    // handle the scanning result with a handler
    private Handler wifiScanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Logger.logDebug(tag, "wifiScanHandler,msg.what= " + msg.what);
            // refresh list
            if(msg.what == scanMessageId){
                // The list is rebuilt from the argument string, not from the scan results, so a
                // scan only redraws whatever the arguments currently hold.
                loadWifiList();
                wifiAdapter.setWifiList(wifiList);
                wifiAdapter.notifyDataSetChanged();
            }
        }
    };

    private void loadWifiList() {
        Logger.logDebug(tag, "setWifiList");
        try {
            Bundle data = getArguments();
            // Expects a JSON array of access point objects, so two objects give two rows;
            // optJSONObject adds null for any entry that is not an object.
            String wifiData = data.getString("WIFI_LIST_CONTENT");
            JSONArray wifiInfoArray = new JSONArray(wifiData);
            // The new list replaces the old one only after parsing succeeds. On a failure the
            // previous list stays, which is null on the first load, and the error is logged.
            wifiList = new ArrayList<JSONObject>();
            for (int i = 0; i<wifiInfoArray.length(); i++) {
                JSONObject currInfo = wifiInfoArray.optJSONObject(i);
                wifiList.add(currInfo);
            }
        } catch (Exception e){
            Logger.logThrowable(tag, e);
        }
    } // end of setWifiList

    private void initWifiFilters(){
        Logger.logDebug(tag, "initWifiFilters");
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // RSSI, supplicant, network and state changes are registered too, but handleWifiEvent only
        // logs them.
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    }

    /**
     * Invoked to initalise adapter for wifi item listview
     *
     * @see WifiListAdapter
     */
    private void initAdapter(){
        Logger.logDebug(tag, "initWifiList");
        // The list is loaded first so that the adapter starts with it; it can be null if parsing
        // failed.
        loadWifiList();
        wifiAdapter = new WifiListAdapter(context2, wifiList);
        // set adaper to list
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * On accesspoint clicked: opens the password page for a secured access point,
     * the connect page otherwise.
     *
     * @see WifiConnectFragment
     * @see WifiPasswordFragment
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int postion,
                                long id) {
            try{
                // Empty or missing lists are skipped. The position indexes wifiList directly
                // because the adapter shows that same list.
                if (wifiList != null && wifiList.size() > 0) {
                    JSONObject wifiSpec = wifiList.get(postion);
                    Bundle bundle = getArguments();
                    // getArguments returns this fragment's own bundle, which is written here and
                    // then handed to the next fragment, so the chosen access point travels on in
                    // the same bundle.
                    bundle.putString("WIFI_ACCESS_POINT", wifiSpec.toString());

                    if (!pairingMode) {
                        // The security type is derived from the "capabilities" string: 0 is
                        // treated as an open network, and any other value as one that needs a
                        // password.
                        int securityMode = WifiAdmin.securityTypeOf(wifiSpec.optString("capabilities"));
                        if (securityMode != 0) {
                            WifiPasswordFragment newFragment = new WifiPasswordFragment();
                            newFragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // These four animations also cover popping back to this list; the
                            // open-network branch sets only the enter and exit animations.
                            fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                                    R.anim.push_right_in, R.anim.push_right_out);
                            fragmentTransaction.replace(R.id.fragment_container, newFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                        else {
                            WifiConnectFragment newFragment = new WifiConnectFragment();
                            newFragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                            fragmentTransaction.replace(R.id.fragment_container, newFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                }
            }
            catch(Exception e) {
                // Any failure, such as a missing argument bundle, is logged and the click does
                // nothing.
                Logger.logThrowable(tag, e);
            }
        }} ;
} //end of WifiListFragment
