/*
 * Shows Wi-Fi scan entries, each held as a JSONObject with SSID, LEVEL and capabilities keys, as
 * rows with the network name and a signal icon. LEVEL is turned into one of four bars by
 * WifiManager.calculateSignalLevel, and Integer.MAX_VALUE means no reading, leaving the icon
 * empty. WifiAdmin.securityTypeOf picks the open or locked icon state. A null list gives zero
 * rows, and any error while binding is logged and the row is returned as far as it was filled.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * Wifi列表适配器
 */
public class WifiListAdapter extends BaseAdapter {
    private Context context;
    private List<JSONObject> wifiList;
    /**
     * Reassigned on every getView, so they only ever hold the views of the last row bound.
     */
    private TextView ssidText;
    private ImageView signalIcon;

    public WifiListAdapter(Context context, List<JSONObject> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
    }

    public void setWifiList(List<JSONObject> wifiList) {
        this.wifiList = wifiList;

    }

    @Override
    public int getCount() {
        return wifiList != null ? wifiList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return wifiList != null ? wifiList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            View convertViewNw = convertView;
            if (null == convertViewNw) {
                convertViewNw = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, null);
            }
            view = convertViewNw;

            if (null != wifiList) {
                JSONObject mapNw = wifiList.get(position);

                ssidText = (TextView) view.findViewById(R.id.wifi_ssid);
                signalIcon = (ImageView) view.findViewById(R.id.wifi_signal_icon);

                ssidText.setText(mapNw.optString("SSID"));

                // optInt returns 0 when LEVEL is absent, which is then handled as a normal
                // reading.
                int rssi = mapNw.optInt("LEVEL");
                if (rssi == Integer.MAX_VALUE) {
                    signalIcon.setImageDrawable(null);
                    Logger.logDebug("WifiAdapter", mapNw.optString("SSID") + " : invalid.");
                } else {
                    Logger.logDebug("WifiAdapter", mapNw.optString("SSID") + " : " + mapNw.optInt("LEVEL"));
                    signalIcon.setImageResource(R.drawable.wifi_signal);
                    signalIcon.setImageLevel(toSignalLevel(mapNw.optInt("LEVEL")));
                    signalIcon.setImageResource(R.drawable.wifi_signal);
                    // get throws when capabilities is absent; the catch below logs it and the row
                    // keeps the icon already set. A security type of 0 gets the open state; any
                    // other type gets the encrypted state.
                    if (WifiAdmin.securityTypeOf(mapNw.get("capabilities").toString()) == 0) {
                        signalIcon.setImageState(WifiAdmin.EMPTY_STATE_SET, true);
                    } else {
                        signalIcon.setImageState(WifiAdmin.ENCRYPTED_STATE_SET, true);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logDebug("WifiAdapter", e.toString());
        }
        return view;
    }


    /**
     * Maps an RSSI to 0 through 3, lower for weaker signals; Integer.MAX_VALUE maps to -1, though
     * getView already handles that value before calling here.
     */
    private int toSignalLevel(int rssi) {
        return rssi == Integer.MAX_VALUE ? -1 : WifiManager.calculateSignalLevel(rssi, 4);
    }

}
