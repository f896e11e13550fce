/*
 * Binds a version list where some positions are title rows and the rest are device rows.
 * getItemViewType gives 0 for positions 0 and 2, which use the title layout, and 1 for every other
 * position; getView then picks the content by comparing the position itself with the type
 * constants. Position 0 shows the phone title, 2 the firmware title, 1 is bound from devices[1] by
 * bindDeviceItem, and every other position is bound from devices[position] by its status flags.
 * Because getCount is devices.size(), entries 0 and 2 of the list are never read as devices. On
 * each bind the caller's selectedDeviceIds map decides the checkbox and that result is written
 * back into the Device.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.ScreenUtils;

import java.util.List;
import java.util.Map;

/**
 * 固件升级列表Adapter类
 */

public class DeviceVersionAdapter extends BaseAdapter {
    /**
     * These values serve both as view types and as the row positions getView compares against.
     */
    private final int TYPE_PHONE_TITLE = 0;
    private final int TYPE_DEVICE_ITEM = 1;
    private final int TYPE_FIRMWARE_TITLE = 2;

    private List<Device> devices = null;
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Compared with the installed app's version code in bindDeviceItem to decide whether to prompt
     * for installing a downloaded APK.
     */
    private int appVersionCode = 1;
    private String currentVersion = "1.0.0";
    /**
     * Owned by the caller; a device counts as ticked when its id is a key here, whatever the
     * value.
     */
    private Map<String, String> selectedDeviceIds;
    private long createTime = 0;

    @Override
    public int getViewTypeCount()
    {
        // Matches the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions 0 and 2 get type 0, the title layout; every other position gets type 1, the
        // device layout.
        if (position == 0 || position == 2) {
            return 0;
        }
        return 1;
    }

    public class DeviceVersionHolder {
        private TextView nameText;
        private TextView descriptionText;
        private ImageView updateIcon;
        private CheckBox checkBox;
        private RelativeLayout deviceInfoLayout;

        DeviceVersionHolder(View v) {
            nameText = (TextView) v.findViewById(R.id.txt_version_list_item_device_name);
            descriptionText = (TextView) v.findViewById(R.id.txt_version_list_item_version_description);
            updateIcon = (ImageView)v.findViewById(R.id.img_version_update);
            checkBox = (CheckBox)v.findViewById(R.id.checkbox_version_update);
            deviceInfoLayout = (RelativeLayout)v.findViewById(R.id.relativeLayout_deviceInfo);
        }
    }

    private class TitleHolder {
        TextView titleText;
        TitleHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.textView_version_type_title);
        }
    }

    public DeviceVersionAdapter(Context context, List<Device> list, Map<String, String> updateChoiceCheckBox, int code, String version) {
        this.inflater = LayoutInflater.from(context);
        this.devices = list;
        this.context = context;
        this.appVersionCode = code;
        this.currentVersion = version;
        this.selectedDeviceIds = updateChoiceCheckBox;
        createTime = System.currentTimeMillis();
    }

    public void setDevices(List<Device> list) {
        this.devices = list;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder titleHolder = null;
        DeviceVersionHolder holder = null;
        int type = getItemViewType(position);
        // The view type decides which layout is inflated or which holder is read back, so a
        // recycled title view is only reused for another title position.
        if (null == convertView) {
            switch (type) {
                case TYPE_PHONE_TITLE:
                case TYPE_FIRMWARE_TITLE:
                    convertView = inflater.inflate(R.layout.layout_device_version_item_1, null);
                    titleHolder = new TitleHolder(convertView);
                    convertView.setTag(titleHolder);
                    break;
                case TYPE_DEVICE_ITEM:
                    convertView = inflater.inflate(R.layout.layout_device_version_item_2, null);
                    holder = new DeviceVersionHolder(convertView);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_PHONE_TITLE:
                case TYPE_FIRMWARE_TITLE:
                    titleHolder = (TitleHolder) convertView.getTag();
                    break;
                case TYPE_DEVICE_ITEM:
                    holder = (DeviceVersionHolder) convertView.getTag();
                    break;
            }
        }

        // The position, not the view type, selects the content.
        if (position == TYPE_PHONE_TITLE) {
            titleHolder.titleText.setText(context.getString(R.string.version_info_title_phone));
        } else if (position == TYPE_FIRMWARE_TITLE) {
            titleHolder.titleText.setText(context.getString(R.string.version_info_title_firmware));
        } else if (position == TYPE_DEVICE_ITEM){
            bindDeviceItem(holder);
        } else {
            // The status checks run in order and the first match wins: info not yet obtained,
            // version request running, update running, firmware update needed, update available,
            // otherwise already latest.
            holder.deviceInfoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
            holder.nameText.setText(devices.get(position).getDeviceName());

            // Rebuilds the Device's ticked flag from the map on every bind, so the map, not the
            // Device, holds the selection.
            if (selectedDeviceIds.get(devices.get(position).getDeviceId()) != null){
                devices.get(position).setIsSelectedCheckbox(true);
                holder.checkBox.setChecked(true);
            } else {
                devices.get(position).setIsSelectedCheckbox(false);
                holder.checkBox.setChecked(false);
            }

            if (!devices.get(position).getIsObtainedDeviceInfo()) {
                holder.checkBox.setVisibility(View.GONE);
                setNameLeftMargin(holder, 45);
                holder.descriptionText.setVisibility(View.VISIBLE);
                // A flag of 0 shows the still-loading text; any other value shows the failure
                // text.
                if (devices.get(position).getIsObtainedDeviceInfoDescFlag() == 0) {
                    holder.descriptionText.setText(context.getResources().getString(R.string.version_info_get_status));
                } else {
                    holder.descriptionText.setText(context.getResources().getString(R.string.version_info_get_status_fail));
                }
                holder.updateIcon.setVisibility(View.GONE);
                setStatusAlignment(holder, 0);
            } else if (devices.get(position).getIsRequestingVersion()) {
                holder.descriptionText.setVisibility(View.GONE);
                holder.updateIcon.setVisibility(View.VISIBLE);
                setNameLeftMargin(holder, 45);
            } else if (devices.get(position).getIsUpdatingVersion()) {
                holder.checkBox.setVisibility(View.GONE);
                holder.updateIcon.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(context.getString(R.string.version_updating_version));
                setStatusAlignment(holder, holder.updateIcon.getId());
                setNameLeftMargin(holder, 45);
            } else if (devices.get(position).getIsNeedUpdateFirmware()){
                holder.updateIcon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(context.getString(R.string.version_firmware_update));
                setNameLeftMargin(holder, 10);
                setStatusAlignment(holder, 0);
                holder.deviceInfoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
            } else if (devices.get(position).getIsRenewableStatus()) {
                holder.updateIcon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
                // The description appends the remote version name, for example the update text
                // followed by that version.
                holder.descriptionText.setText(context.getString(R.string.version_enable_update_to) + devices.get(position).getDeviceRemoteVersionName());
                setNameLeftMargin(holder, 10);
                setStatusAlignment(holder, 0);
                holder.deviceInfoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
            } else if(!devices.get(position).getIsRenewableStatus()) {
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.updateIcon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                setNameLeftMargin(holder, 45);
                setStatusAlignment(holder, 0);
                holder.descriptionText.setText(context.getString(R.string.version_latest_version_already) + devices.get(position).getDeviceVersionName());
            }

            // An admin style of "0" hides the checkbox whatever the status branch above set.
            if ("0".equals(devices.get(position).getAdminUserStyle())) {
                holder.checkBox.setVisibility(View.GONE);
                setNameLeftMargin(holder, 45);
            }
        }

        return convertView;
    }

    /**
     * Always binds devices[1]. The order is: an update running; local version code at or above the
     * remote one, e.g. 5 against 5 shows already latest; the installed app's version code
     * differing from appVersionCode while the APK for currentVersion is downloaded, which asks the
     * user to install; and otherwise a needed app update shows a checkbox.
     */
    private void bindDeviceItem(DeviceVersionHolder holder){
        holder.nameText.setText(devices.get(1).getDeviceName());

        if (selectedDeviceIds.get(devices.get(1).getDeviceId()) != null){
            devices.get(1).setIsSelectedCheckbox(true);
            holder.checkBox.setChecked(true);
        } else {
            devices.get(1).setIsSelectedCheckbox(false);
            holder.checkBox.setChecked(false);
        }

        if (devices.get(1).getIsUpdatingVersion()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.updateIcon.setVisibility(View.VISIBLE);
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(context.getString(R.string.version_updating_version));
            setStatusAlignment(holder, holder.updateIcon.getId());
            setNameLeftMargin(holder, 45);
        } else if (devices.get(1).getDeviceVersionCode() >= devices.get(1).getDeviceRemoteVersionCode()) {
            holder.descriptionText.setText(context.getString(R.string.version_latest_version_already) + devices.get(1).getDeviceVersionName());
            holder.checkBox.setVisibility(View.GONE);
            holder.updateIcon.setVisibility(View.GONE);
            setNameLeftMargin(holder, 45);
            setStatusAlignment(holder, 0);
        } else {
            if (AppUtils.getVersionCode(context) != appVersionCode && FileUploadUtil.isApkDownloaded(currentVersion)) {
                holder.descriptionText.setText(context.getString(R.string.version_please_install_app));
                holder.updateIcon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                setStatusAlignment(holder, 0);
                setNameLeftMargin(holder, 45);
            } else if (devices.get(1).getIsNeedUpdateApp()) {
                holder.descriptionText.setText(context.getString(R.string.version_enable_update_to) + devices.get(1).getDeviceRemoteVersionName());
                holder.updateIcon.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                setNameLeftMargin(holder, 10);
                setStatusAlignment(holder, 0);
            }
        }

        // Admin style "0" gets a plain white background; any other value gets the selector
        // background.
        if ("0".equals(devices.get(1).getAdminUserStyle())) {
            holder.deviceInfoLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_white));
        } else {
            holder.deviceInfoLayout.setBackground(context.getResources().getDrawable(R.drawable.selector_listitem_bg));
        }
    }

    /**
     * Converts dp to pixels: rows use 10 dp when the checkbox is shown and 45 dp when it is
     * hidden.
     */
    private void setNameLeftMargin(DeviceVersionHolder holder, int dpValue){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
        layoutParams.leftMargin = ScreenUtils.dpToPx(dpValue);
        holder.nameText.setLayoutParams(layoutParams);
    }

    /**
     * A viewId of 0 pins the status to the parent's right edge with a 20 dp margin, -1 to its left
     * edge, and any other id places it left of that view with a 5 dp margin. A RelativeLayout rule
     * given 0 is switched off, which is how the third case clears ALIGN_PARENT_RIGHT.
     */
    private void setStatusAlignment(DeviceVersionHolder holder, int viewId){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.descriptionText.getLayoutParams();

        if (viewId == 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, holder.deviceInfoLayout.getId());
            layoutParams.rightMargin = ScreenUtils.dpToPx(20.0F);
        } else if (viewId == -1){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, holder.deviceInfoLayout.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, viewId);
            layoutParams.rightMargin = ScreenUtils.dpToPx(5.0F);
        }
        holder.descriptionText.setLayoutParams(layoutParams);
    }
}
