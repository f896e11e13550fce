/*
 * Backs the swipeable device-management list. Each row shows a device name and icon, a checkbox
 * that appears only in edit mode, and a right-hand delete area. A confirmed delete asks the server
 * to remove the device, then removes it as a friend through OpenFireManager, deletes the local
 * database record and removes the list entry, and signals the owning screen through its handler.
 * Checkbox state is stored on each Device so it survives row recycling, and setDevices swaps in a
 * whole new list.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.EquipmentManagementActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.listview.swipe.adapter.SwipeAdapter;
import com.galberex.hp.view.SwipeLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceSimpleListAdapter extends SwipeAdapter {

    private List<Device> devices;
    private Activity activity;
    /**
     * Static and assigned from outside. fillItemView uses it outside edit mode and setDevices uses
     * it for an empty list, so it must be set before either runs.
     */
    public static ImageView deleteIcon;
    private Handler handler;
    /**
     * Read on every row fill. A successful delete switches it back to false.
     */
    public boolean editMode = false;
    /**
     * Names of icons shipped as drawables. A device icon in this list is drawn from resources, and
     * any other icon is loaded from the picture cache.
     */
    private List<String> builtinIcons = AppUtils.getDefaultIconNames();

    private static class EquipmentViewHolder {
        CheckBox checkBox = null;
        TextView nameText = null;
        SimpleDraweeView iconImage = null;
        RelativeLayout leftItem;
        RelativeLayout rightItem;
        SwipeLayout swipeLayout;

        EquipmentViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            nameText = (TextView) view.findViewById(R.id.mEquipment_Name);
            iconImage = (SimpleDraweeView) view.findViewById(R.id.mEquipment_Icon);
            leftItem = (RelativeLayout) view.findViewById(R.id.equi_list_item_left);
            rightItem = (RelativeLayout) view.findViewById(R.id.equi_list_item_right);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
        }
    }

    private LayoutInflater inflater = null;

    /**
     * The handler receives an empty message 801 after a device is removed locally.
     */
    public DeviceSimpleListAdapter(List<Device> devices, EquipmentManagementActivity activity, Handler handler) {
        this.devices = devices;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // 数据集合的长度
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // 指定索引指向的数据项
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // 指定索引指向的数据项ID
        return position;
    }

    @Override
    public int getSwipeLayoutId(int position) {
        return R.id.swipe;
    }

    @Override
    public View createItemView(int position, ViewGroup parent) {
        // Only inflates the view and attaches a holder. All binding happens in fillItemView, so
        // recycled views are fully refilled.
        View view = inflater.inflate(R.layout.equipmentmanagement_main_list_element, null);
        EquipmentViewHolder holder = new EquipmentViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillItemView(final int position, View view) {

        final EquipmentViewHolder holder = (EquipmentViewHolder) view.getTag();

        // 判断是否是编辑模式 如果是 就显示选择框 不是则隐藏 并重置所有状态为未选择
        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // Outside edit mode the checkbox is hidden and the shared delete icon's image is
            // reset.
            holder.checkBox.setVisibility(View.GONE);
            deleteIcon.setImageResource(R.drawable.selector_delete_device);
            holder.checkBox.setChecked(false);
        }

        holder.nameText.setText(formatDeviceName(devices.get(position).getDeviceName()));

        final String deviceIcon = devices.get(position).getDeviceIcon();

        // 点击删除按钮 确认后删除设备
        holder.rightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", activity.getString(R.string.message_dialog_system_alert));
                params.put("content", activity.getString(
                        R.string.message_dialog_suredelete_facility));

                DialogHelper.showConfirmDialog(activity, params, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean status) {
                        if (status) {
                            AppConfig.getInstance().videoEnabled = true;
                            deleteDevice(holder.swipeLayout, position);
                        }
                    }
                });
            }
        });

        // 记录复选框的选中状态
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean checkBoxState) {
                // The size check stops a stale position from indexing past the end of the list
                // after rows are removed.
                if (devices.size() > position) {
                    devices.get(position).setIsSelectedCheckbox(checkBoxState);
                }
            }
        });

        // 根据记录的状态设置复选框是否选中
        if (devices.get(position).getIsSelectedCheckbox()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // For a built-in icon, any URI left on a recycled view is cleared and the drawable is set
        // as the background. Otherwise the icon file is loaded from the picture cache URI.
        if (builtinIcons.contains(deviceIcon)) {
            holder.iconImage.setImageURI((Uri) null);
            holder.iconImage.setBackgroundResource(getIconResId(devices.get(position).getDeviceIcon())); // 设备图标
        } else {
            String iconUrl = FileUploadUtil.getPictureCacheUri() + "/" + deviceIcon;
            ImageLoader.loadUri(holder.iconImage, iconUrl);
        }

    }

    /**
     * 格式化设备名称：如果是英文版，则替换“宠物喂食器”为“Pet feeder”
     */
    private String formatDeviceName(String deviceName) {
        if (!AppUtils.isChineseLocale() && "宠物喂食器".equals(deviceName)) {
            return "Pet feeder";
        }
        return deviceName;
    }

    /**
     * 请求服务器删除设备，成功后删除本地数据
     */
    private void deleteDevice(final SwipeLayout swipeLayout, final int position) {
        Map<String, String> params = new HashMap<String, String>();
        // The Device is captured here, so the callback later removes this object even if positions
        // shift while the request is running.
        final Device device = devices.get(position);

        params.put("deviceUser", device.getDeviceId());
        String userName = O2obUserManager.getInstance().getUser().getUsername();
        params.put("username", userName);

        String url = "device?method=delete";
        VolleyRequest.request(url, params, new VolleyInterface(activity,
                activity.getString(R.string.equipment_manager_delete_device)) {
            @Override
            public void onSuccess(JSONObject response) {

                Logger.logError("DeviceSimpleListAdapter", response.toString());

                // optInt returns 0 when the key is absent, so a response without statusCode
                // follows the same path as code 0.
                if (response.optInt("statusCode") == 0) {
                    AppConfig.getInstance().videoEnabled = false;

                    // The local record, the list entry and the handler message depend on the
                    // friend removal succeeding. Edit mode is left and the swipe closed either
                    // way.
                    if (OpenFireManager.removeFriend(device.getDeviceId())) {
                        AppConfig.getInstance().audioEnabled = true;
                        DeviceManager.getInstance().deleteDevice(O2obUserManager.getInstance()
                                .getUser().getUsername(), device.getDeviceId());

                        // The device is removed by object. Removing it shifts later indices, so
                        // notifyDataSetChanged rebinds every row.
                        devices.remove(device);
                        handler.sendEmptyMessage(801);
                    }
                    editMode = false;
                    swipeLayout.close();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable("DeviceSimpleListAdapter", error);
                AppConfig.getInstance().videoEnabled = false;
            }
        });
    }

    /**
     * Replaces the list reference and refreshes. The delete icon is hidden for an empty list but
     * is never shown again here.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
        if (this.devices.size() == 0) {
            deleteIcon.setVisibility(View.GONE);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Looks the name up as a drawable in the app's package. getIdentifier returns 0 when no
     * drawable has that name.
     */
    private int getIconResId(String iconName) {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        int resId = activity.getResources()
                .getIdentifier(iconName, "drawable", appInfo.packageName);
        return resId;
    }
}
