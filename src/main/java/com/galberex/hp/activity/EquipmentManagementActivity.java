/*
 * Lists the signed-in user's devices from the local database in a swipe list and lets the user
 * tick devices in an edit mode and delete the ticked ones one at a time. Each deletion calls the
 * server first, then on a background thread removes the device from the OpenFire roster, the local
 * database and the push alias, and reports back to the main thread through the handler. The
 * devicesToDelete queue links these steps: its head is the device being deleted, it is popped on
 * success and cleared when the batch ends or fails. While a batch runs, AppConfig.videoEnabled is
 * true, which blocks back navigation until onDeleteFinished resets it.
 */
package com.galberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.DeviceSimpleListAdapter;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.listview.swipe.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备管理
 */
public class EquipmentManagementActivity extends NetworkBaseActivity implements
        android.view.View.OnClickListener {

    private View leftButton;

    private TextView titleView;
    /**
     * Message codes for the handler; success messages come from the background thread in
     * deleteDeviceLocally.
     */
    private final int MSG_REFRESH_DEVICES = 1001;
    private final int MSG_DELETE_FINISHED = 1002;

    /**
     * Backs the adapter. Reloads assign a fresh list rather than mutating this one, so item clicks
     * always index whatever list was assigned last.
     */
    private List<Device> devices = new ArrayList<Device>();
    /**
     * FIFO queue of the current delete batch; index 0 is the device whose deletion is in flight.
     */
    private List<Device> devicesToDelete = new ArrayList<Device>();
    private SwipeListView listView;
    private DeviceSimpleListAdapter adapter;
    private ImageView editIcon;

    /**
     * Created during activity construction, so its messages run on the main thread, where the
     * adapter and views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 801:
                    // 恢复编辑图标
                    editIcon.setImageResource(R.drawable.selector_delete_device);
                    break;
                // With no break, a finished batch also reloads the device list, so the list drops
                // deleted rows after both success and failure.
                case MSG_DELETE_FINISHED:
                    onDeleteFinished();
                    // 继续执行刷新设备列表
                case MSG_REFRESH_DEVICES:
                    // 刷新设备列表
                    devices = DeviceManager.getInstance().findDevicesByUser(username);
                    adapter.setDevices(devices);
                    break;
                default:
                    break;
            }

        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the back action the list is rebuilt, then the title back button's click path
            // runs, which finishes this page too unless a delete batch is running.
            if ("EquipmentPage.action.back".equals(intent.getAction())) {
                // 重新更新界面，刷新设备列表
                devices = DeviceManager.getInstance().findDevicesByUser(username);
                adapter = new DeviceSimpleListAdapter(devices, EquipmentManagementActivity.this, handler);
                listView.setAdapter(adapter);
                onClick(findViewById(R.id.common_title_button_left));
            } else if ("com.galberex.action.update_device_icon".equals(intent.getAction())) {
                // 设备图标更新后，刷新设备列表
                loadDevices();
            }
        }
    };

    @Override
    public void initViews() {
        super.initViews();
        AppConfig.getInstance().registerActivity(activity, "EquipmentManagementActivity");
    }

    /**
     * Reads the user's devices, shows the edit icon only when there is at least one, and rebuilds
     * the list view's adapter. Any exception is logged and leaves the earlier views and adapter in
     * place.
     */
    private void loadDevices() {
        try {
            // 获取设备
            devices = DeviceManager.getInstance().findDevicesByUser(username);
            if (devices.size() > 0) {
                editIcon.setVisibility(View.VISIBLE);
            } else {
                editIcon.setVisibility(View.GONE);
            }
            listView = (SwipeListView) findViewById(R.id.mList_equipmentmanagement_main);
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);
            adapter = new DeviceSimpleListAdapter(devices, this, handler);
            // The adapter gets the same edit icon view that this activity toggles.
            adapter.deleteIcon = (ImageView) findViewById(R.id.img_edit_device);
            listView.setAdapter(adapter);
            // Shown in place of the list when the adapter has zero rows.
            listView.setEmptyView(findViewById(R.id.ll_nomsg));
        } catch (Exception e) {
            Logger.logThrowable("EquipmentManagementActivity", e);
        }
    }

    @Override
    public void initData() {
        setContentView(R.layout.equipmentmanagement_main);

        titleView = (TextView) findViewById(R.id.common_title_name);
        editIcon = (ImageView) findViewById(R.id.img_edit_device);

        // 标题栏返回按钮
        leftButton = findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        titleView.setText(R.string.equipment);

        loadDevices();
    }

    /**
     * Needs editIcon and listView, both assigned in initData through loadDevices, so it must run
     * after initData.
     */
    @Override
    public void initListeners() {
        editIcon.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position p is read as devices index p - 1, so row 1 is the first device. In
                // edit mode a tap flips that device's ticked flag; otherwise it opens its pet
                // info.
                if (adapter.editMode) {
                    // 编辑状态，切换设备的选中状态
                    if (devices.get(position - 1).getIsSelectedCheckbox()) {
                        devices.get(position - 1).setIsSelectedCheckbox(false);
                    } else {
                        devices.get(position - 1).setIsSelectedCheckbox(true);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    showPetInfo(devices.get(position - 1));
                }
            }

        });
        // 注册广播，用于重新更新界面，刷新设备列表
        IntentFilter filter = new IntentFilter();
        filter.addAction("EquipmentPage.action.back");
        filter.addAction("com.galberex.action.update_device_icon");
        // Paired with unregisterReceiver in onDestroy; the receiver stays active for the whole
        // life of the page.
        registerReceiver(receiver, filter);

    }

    @Override
    public void loadExtras() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_button_left:
                onBackClicked();
                break;
            // The edit icon works as a toggle: the first tap enters edit mode, the next tap
            // confirms deletion of the ticked devices.
            case R.id.img_edit_device:
                if (devices.size() == 0) {
                    ToastUtils.showToast(getResources().getString(R.string.deviceManager_nodevice));
                } else {
                    if (adapter.editMode) {
                        // 是否在编辑模式
                        confirmDelete();
                    } else {
                        enterEditMode();
                    }
                }
                break;
        }
    }

    /**
     * Returns 1 if at least one device is ticked, 0 otherwise; it shows no dialog. An empty list
     * gives 0.
     */
    public int showOfflineDialog() {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIsSelectedCheckbox()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * With nothing ticked it shows a toast, leaves edit mode and restores the icon; the second
     * check then also sees 0, so no deletion starts. With at least one ticked it sets
     * videoEnabled, which keeps the page from closing, and starts the batch.
     */
    private void confirmDelete() {
        if (showOfflineDialog() == 0) {// 如果没有选中项
            String selectOne = getResources().getString(R.string.deviceManager_chooice_one);
            ToastUtils.showToast(selectOne);
            adapter.editMode = false;
            adapter.setDevices(devices);
            editIcon.setImageResource(R.drawable.selector_delete_device);
        }
        if (devices.size() > 0 && showOfflineDialog() > 0) {
            AppConfig.getInstance().videoEnabled = true;
            adapter.editMode = false;
            deleteSelected();
            editIcon.setImageResource(R.drawable.selector_delete_device);
        } else {
            editIcon.setImageResource(R.drawable.selector_delete_device);
        }
    }

    /**
     * 删除已选中设备
     */
    private void deleteSelected() {
        // The progress dialog closes on its own after 60 * 1000 = 60000 ms if nothing dismisses it
        // sooner.
        String strDeleteDevice = getResources().getString(R.string.equipment_manager_delete_device);
        DialogHelper.showDialogWithTimeout(this, strDeleteDevice, false, 60 * 1000L);
        // 先找出选中的设备
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIsSelectedCheckbox()) {
                devicesToDelete.add(devices.get(i));
            }
        }
        // 依次删除每台设备
        deleteDevice(devicesToDelete.get(0).getDeviceId());
    }

    /**
     * 删除设备
     */
    private void deleteDevice(final String deviceId) {
        // Posts the device id as deviceUser plus the username. org.json's optInt returns 0 for a
        // missing key, so a reply without statusCode also counts as success.
        Map<String, String> map = new HashMap<>();
        map.put("deviceUser", deviceId);
        map.put("username", username);
        VolleyRequest.request("device?method=delete", map,
                new VolleyInterface() {
                    @Override
                    public void onSuccess(JSONObject baseEntity) {
                        if (baseEntity.optInt("statusCode") == 0) {
                            // 从服务器删除设备成功，再从本地删除设备
                            deleteDeviceLocally(deviceId);
                        } else {
                            // 删除服务器上设备失败
                            onDeleteFailed();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Logger.logThrowable("EquipmentManagementActivity", error);
                        onDeleteFailed();
                    }
                });
    }

    /**
     * Runs on a new thread. The order is roster, then database, then push alias; a false from
     * removeFriend skips the other two, and any exception from the database or alias step ends the
     * batch as a failure.
     */
    private void deleteDeviceLocally(final String deviceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 从openfire删除
                if (OpenFireManager.removeFriend(deviceId)) {
                    try {
                        // 从数据库删除
                        DeviceManager.getInstance().deleteDevice(username, deviceId);
                        O2obApplication.getInstance().getPushAgent().removeAlias(deviceId, deviceId);
                        // 移除成功
                        onDeleteSucceeded();
                    } catch (Exception e) {
                        Logger.logThrowable("EquipmentManagementActivity", e);
                        onDeleteFailed();
                    }
                } else {
                    // 移除失败
                    onDeleteFailed();
                }
            }
        }).start();
    }

    /**
     * A single failure ends the whole batch: the handler clears the queue, so devices still queued
     * are not tried.
     */
    private void onDeleteFailed() {
        handler.sendEmptyMessage(MSG_DELETE_FINISHED);
    }

    /**
     * Called on the background thread. Example with three ticked devices: after the first success
     * the queue holds two, a refresh message is sent and the next deletion starts; after the third
     * the queue is empty and the finish message closes the dialog.
     */
    private void onDeleteSucceeded() {
        // 删除成功，把已经删除了的设备从要删除的列表中清除
        devicesToDelete.remove(0);
        if (devicesToDelete.size() == 0) {
            // 删除完成
            handler.sendEmptyMessage(MSG_DELETE_FINISHED);
        } else {
            // 继续删除下一个设备
            handler.sendEmptyMessage(MSG_REFRESH_DEVICES);
            deleteNextDevice();
        }
    }

    private void deleteNextDevice() {
        deleteDevice(devicesToDelete.get(0).getDeviceId());
    }

    /**
     * Runs on the main thread after the last success or any failure; resetting videoEnabled to
     * false lets back navigation work again.
     */
    private void onDeleteFinished() {
        devicesToDelete.clear();
        adapter.editMode = false;
        AppConfig.getInstance().audioEnabled = true;
        AppConfig.getInstance().videoEnabled = false;
        DialogHelper.dismissDialog();
    }

    /**
     * Swaps the icon to the save image, marking that the next tap on it confirms deletion.
     */
    private void enterEditMode() {
        adapter.editMode = true;
        adapter.setDevices(devices);
        editIcon.setImageResource(R.drawable.selector_save_pet_info);
    }

    /**
     * Back taps are ignored while videoEnabled is true, which is the case during a delete batch.
     */
    private void onBackClicked() {
        if (!AppConfig.getInstance().videoEnabled) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Loads pet info for the device by its identifier; on success it opens PetInfoActivity with
     * the device and the raw JSON reply, and on error it only logs.
     */
    public void showPetInfo(final Device device) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("deviceIdentifer", device.getDeviceIdentifer().toString());
        VolleyRequest.request("petinfo?method=load", map, new VolleyInterface(activity, activity.getString(R.string.load_pet_message)) {
            @Override
            public void onSuccess(JSONObject baseEntity) {
                Intent intent = new Intent(EquipmentManagementActivity.this.activity, PetInfoActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("petInfo", baseEntity.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                EquipmentManagementActivity.this.activity.startActivity(intent);
            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable("EquipmentManagementActivity", error);
            }
        });
    }

    /**
     * Same guard as the title back button: the system back key does nothing while a delete batch
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (!AppConfig.getInstance().videoEnabled) {
            super.onBackPressed();
        }
    }
}
