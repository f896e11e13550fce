/*
 * Shows a list of version rows and lets the user tick rows to update. Index 0 is a header, index 1
 * is the app itself, and index 2 is a second header followed by the user's bound devices. Ticked
 * rows go into updatingStatusMap ("1" for an app update, "2" for a firmware update), and
 * pendingCount decides whether the confirm button is shown. Confirm sends each bound device a
 * command carrying its status and starts the app download. Replies come back as Handler messages,
 * registered through HandlerHolder on every resume, and they update row flags before the adapter
 * is refreshed. onCreateView must run first, because loadVersionInfo and buildDeviceList read the
 * user it stores.
 */
package com.galberex.hp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.adapter.DeviceVersionAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.service.UpdateAppService;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays version information and device update status.
 * Manages update requests and communication with devices for firmware/app updates.
 */
public class VersionInfoFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private View leftButton;
    private TextView titleView;
    private TextView confirmButton;
    private ListView versionListView;
    /**
     * Stays null until loadVersionInfo runs. Every handler path calls notifyDataSetChanged on it,
     * so messages are only handled correctly after the first resume.
     */
    private DeviceVersionAdapter adapter = null;

    /**
     * buildDeviceList clears and refills this same list in place, so the adapter keeps seeing it.
     * Row 1 is always the app row, which is why several methods address devices.get(1) directly.
     */
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Key is a device ID, or the username for the app row; value is "1" (app update) or "2"
     * (firmware update). The same map is passed to the adapter, so changes here show up on the
     * next refresh.
     */
    private Map<String, String> updatingStatusMap = new HashMap<String, String>();
    /**
     * Number of pending selections. Whenever it is above 0 the confirm button is made visible, and
     * otherwise it is hidden.
     */
    private int pendingCount = 0;
    /**
     * A single object reused for the app row across rebuilds; buildDeviceList overwrites its flags
     * each time.
     */
    private Device localDevice = new Device();

    private String appDownloadAddress = null;
    private String remoteVersionName = null;
    /**
     * Both version codes default to 1 until loadVersionInfo reads the real values.
     */
    private int remoteVersionCode = 1;
    private int localVersionCode = 1;

    /**
     * Kept so that showRetryDialog does not stack a second retry dialog while one is still
     * showing.
     */
    private MessageDialog alertDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * these callbacks run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each known code is routed to one method; any other code is ignored.
            switch (msg.what) {
            case 936:
                handleVersionResponse((JSONObject)msg.obj);
                break;
            case 938:
                onUpdateAppFailed();
                break;
            case 944:
                onUpdateRequestSent();
                break;
            case 937:
                applyStatusResponse((JSONObject) msg.obj);
                break;
            case 1008:
                onRefreshRequested();
                break;
            case 1007:
                // The rebuild runs before lastPuid and notifiedPuids change, so buildDeviceList
                // still sees the previous round's values. The new ID string then starts a fresh
                // round with an empty reply list.
                refreshDevices();
                lastPuid = msg.obj.toString();
                notifiedPuids.clear();
                break;
            }
        }
    };

    /**
     * Checked with contains() in buildDeviceList, so a single string can match several device IDs.
     */
    private String lastPuid = "";
    /**
     * IDs that have sent a version response since the last 1007 message; buildDeviceList leaves
     * these rows alone.
     */
    private List<String> notifiedPuids = new ArrayList<String>();
    /**
     * Only the first build resets the flags of every bound device; later builds reset only the
     * rows that are still waiting for a reply.
     */
    private boolean firstLoad = true;
    private O2obUser user = null;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void initViews() {
        this.leftButton = rootView.findViewById(R.id.common_title_button_left);
        this.versionListView = (ListView) rootView.findViewById(R.id.version_list_view);
        this.titleView = (TextView) rootView.findViewById(R.id.common_title_name);
        this.confirmButton = (TextView) rootView.findViewById(R.id.common_title_img_edit_text);
        this.titleView.setText(R.string.version);
        this.confirmButton.setText(getResources().getString(R.string.btn_confirm));
    }

    public void bindListeners() {
        this.leftButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
    }

    /**
     * Runs on every resume. It rereads the remote and local versions, rebuilds the rows, replaces
     * the adapter, asks UpdateAppService for a status check, and then registers the handler.
     */
    public void loadVersionInfo() {
        this.appDownloadAddress = user.getAppDownloadAddress();
        this.remoteVersionName = user.getRemoteAppVersionName();
        this.remoteVersionCode = user.getRemoteAppVersionCode();
        this.localVersionCode = AppUtils.getVersionCode(getActivity());
        this.devices = buildDeviceList();
        this.adapter = new DeviceVersionAdapter(getActivity(), devices, updatingStatusMap, remoteVersionCode, remoteVersionName);
        this.versionListView.setAdapter(adapter);
        versionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device selectedItem = devices.get(position);
                // Rows without device info or unusable bound devices are not selectable
                if ((position > 2 && "0".equals(selectedItem.getAdminUserStyle()) 
                        && selectedItem.getDeviceState() == 1 && selectedItem.getIsObtainedDeviceInfo()) ||
                    (position > 2 && selectedItem.getDeviceState() == 0) ||
                    !selectedItem.getIsObtainedDeviceInfo()) {
                    return;
                }
                // Only rows that need an update and are not already updating can be toggled. Each
                // branch flips the checkbox and calls markUpdateState: operation 1 when the row is
                // being ticked, 0 when it is being unticked, with the row's firmware flag choosing
                // between status "2" and "1".
                if (devices.get(position).getIsNeedUpdateApp() && !devices.get(position).getIsUpdatingVersion()) {
                    if (devices.get(position).getIsSelectedCheckbox() && devices.get(position).getIsNeedUpdateFirmware()) {
                        markUpdateState(devices.get(position).getDeviceId(), true, 0);
                        devices.get(position).setIsSelectedCheckbox(false);
                    } else if (devices.get(position).getIsSelectedCheckbox() && !devices.get(position).getIsNeedUpdateFirmware()) {
                        markUpdateState(devices.get(position).getDeviceId(), false, 0);
                        devices.get(position).setIsSelectedCheckbox(false);
                    } else if (!devices.get(position).getIsSelectedCheckbox() && devices.get(position).getIsNeedUpdateFirmware()) {
                        markUpdateState(devices.get(position).getDeviceId(), true, 1);
                        devices.get(position).setIsSelectedCheckbox(true);
                    } else if (!devices.get(position).getIsSelectedCheckbox() && !devices.get(position).getIsNeedUpdateFirmware()) {
                        markUpdateState(devices.get(position).getDeviceId(), false, 1);
                        devices.get(position).setIsSelectedCheckbox(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Tapping the app row installs the APK directly when a newer version is already
                // downloaded. buildDeviceList sets exactly this state (no update needed, checkbox
                // ticked) for that case.
                if (position == 1 && AppUtils.getVersionCode(getActivity()) < remoteVersionCode
                        && !devices.get(position).getIsNeedUpdateApp() 
                        && FileUploadUtil.isApkDownloaded(remoteVersionName)) {
                    FileUploadUtil.installApk(FileUploadUtil.getApkFilePath(remoteVersionName));
                }
            }
        });
        // The status check started here pairs with the cancel broadcast sent in onPause.
        Intent intent = new Intent(getActivity(), UpdateAppService.class);
        intent.putExtra("action", "checkStatus");
        getActivity().startService(intent);
        // Registered after the adapter exists, so incoming messages can refresh it.
        HandlerHolder.getInstance().setHandler(handler);
    }

    private void onRefreshRequested() {
        // Treated the same as a sent request: the count goes up and the app row is marked "1".
        onUpdateRequestSent();
    }

    private void refreshDevices() {
        // setDevices hands the adapter the rebuilt list before it is asked to redraw.
        devices = buildDeviceList();
        adapter.setDevices(devices);
        adapter.notifyDataSetChanged();
    }

    private void onUpdateRequestSent() {
        // The app entry is stored under the lowercased username. sendUpdateRequests matches the
        // app with equalsIgnoreCase, so both spellings are recognised as the app.
        pendingCount++;
        updatingStatusMap.put(O2obUserManager.getInstance().getUser().getUsername().toLowerCase(), "1");
        devices.get(1).setIsUpdatingVersion(false);
        adapter.notifyDataSetChanged();
        this.confirmButton.setVisibility(View.VISIBLE);
    }

    private void onUpdateAppFailed() {
        // Reverses the increment from onUpdateRequestSent and clears the app row's update flags.
        pendingCount--;
        devices.get(1).setIsNeedUpdateApp(false);
        devices.get(1).setIsUpdatingVersion(false);
        adapter.notifyDataSetChanged();
    }

    private void applyStatusResponse(JSONObject status) {
        // Clears every pending selection, then marks the device whose ID matches PUID as updating
        // when the status fits its kind. STATUS "1" applies to a row without the firmware flag and
        // "2" to a row with it. Example: STATUS "2" for a firmware row sets updating, while STATUS
        // "1" for that same row leaves it unchanged.
        updatingStatusMap.clear();
        String downLoadingStatus = status.optString("STATUS");
        String puid = status.optString("PUID");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId().equals(puid) && !devices.get(i).getIsNeedUpdateFirmware()
                    && "1".equals(downLoadingStatus)) {
                devices.get(i).setIsUpdatingVersion(true);
            } else if (devices.get(i).getDeviceId().equals(puid) && devices.get(i).getIsNeedUpdateFirmware()
                    && "2".equals(downLoadingStatus)) {
                devices.get(i).setIsUpdatingVersion(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void handleVersionResponse(JSONObject command) {
        // A missing VersionStatus is treated as "0". The PUID is recorded so that later rebuilds
        // do not reset this row to "info not obtained".
        String versionStatusStr = command.optString("VersionStatus", "0");
        final String sendCmdPuid = command.optString("PUID", null);
        notifiedPuids.add(sendCmdPuid);

        // Starts at 1 so the first header is skipped; the app row and every device row are
        // compared against the PUID.
        for (int i = 1; i < devices.size(); i++) {
            // For status "0" the decision rests on the versions. Example: remote code 12 against
            // local code 10 marks the row as needing an update, while 10 against 10 marks it up to
            // date and drops any pending selection for it.
            if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "0".equals(versionStatusStr) 
                    && devices.get(i).getDeviceRemoteVersionCode() > devices.get(i).getDeviceVersionCode()) {
                // Runs before the flags are set; it only sends something for rows whose admin
                // style is "1" or empty.
                queryDeviceVersion(i);
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "0".equals(versionStatusStr) 
                    && devices.get(i).getDeviceRemoteVersionCode() <= devices.get(i).getDeviceVersionCode()) {
                devices.get(i).setIsNeedUpdateApp(false);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                // Drops the row's pending selection and corrects the count and the confirm button.
                removeUpdatingDevice(devices.get(i).getDeviceId());
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "1".equals(versionStatusStr)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "2".equals(versionStatusStr)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "3".equals(versionStatusStr)) {
                devices.get(i).setIsUpdatingVersion(true);
                devices.get(i).setIsObtainedDeviceInfo(true);
                // Status "3" offers a retry only for admin style "1" or empty; status "7" below
                // uses the same rule but changes no row flags.
                if ("1".equals(devices.get(i).getAdminUserStyle()) || "".equals(devices.get(i).getAdminUserStyle())) {
                    showRetryDialog(sendCmdPuid);
                }
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "4".equals(versionStatusStr)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                // Status "4" also clears the shown version name.
                devices.get(i).setDeviceVersionName("");
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "5".equals(versionStatusStr)) {
                devices.get(i).setIsNeedUpdateApp(false);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                // On status "5" the row leaves the pending set and a success toast names the
                // device.
                removeUpdatingDevice(devices.get(i).getDeviceId());
                ToastUtils.showToast(devices.get(i).getDeviceName()
                        + getActivity().getResources().getString(R.string.firmware_update_success));
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "6".equals(versionStatusStr)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                String adminUserStyle = devices.get(i).getAdminUserStyle();
                // The null and empty checks guard parseInt. Any other non-numeric admin style
                // would throw NumberFormatException.
                if (adminUserStyle != null && !"".equals(adminUserStyle) && Integer.parseInt(adminUserStyle) == 1) {
                    showFirmwareFailureDialog(devices.get(i));
                }
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "7".equals(versionStatusStr)) {
                if ("1".equals(devices.get(i).getAdminUserStyle()) || "".equals(devices.get(i).getAdminUserStyle())) {
                    showRetryDialog(sendCmdPuid);
                }
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "8".equals(versionStatusStr)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                devices.get(i).setIsObtainedDeviceInfo(true);
                ToastUtils.showToast(devices.get(i).getDeviceName() + getString(R.string.version_update_failure));
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "9".equals(versionStatusStr)) {
                devices.get(i).setIsNeedUpdateApp(true);
                devices.get(i).setIsRequestingVersion(false);
                devices.get(i).setIsSelectedCheckbox(false);
                devices.get(i).setIsUpdatingVersion(false);
                ToastUtils.showToast(devices.get(i).getDeviceName() 
                        + getString(R.string.cancle_firmware_update_failure));
                devices.get(i).setIsObtainedDeviceInfo(true);
            } else if (devices.get(i).getDeviceId().equals(sendCmdPuid) && "10".equals(versionStatusStr) 
                    && devices.get(i).getDeviceRemoteVersionCode() > AppUtils.getVersionCode(getActivity())) {
                if (!devices.get(i).getIsNeedUpdateFirmware()) {
                    devices.get(i).setIsNeedUpdateApp(true);
                    devices.get(i).setIsRequestingVersion(false);
                    devices.get(i).setIsSelectedCheckbox(false);
                    devices.get(i).setIsUpdatingVersion(false);
                }
                devices.get(i).setIsObtainedDeviceInfo(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the show-update-dialog request through AccountManager, but only for devices whose
     * admin style is "1" or empty.
     */
    private void queryDeviceVersion(int position) {
        if ("1".equals(devices.get(position).getAdminUserStyle())
                || "".equals(devices.get(position).getAdminUserStyle())) {
            AccountManager.getInstance().sendShowUpdateDialog(devices.get(position).getDeviceId());
        }
    }

    private void showFirmwareFailureDialog(Device device) {
        Map<String, String> dialogParams = new HashMap<>();
        dialogParams.put("title", getResources().getString(R.string.message_dialog_system_alert));
        dialogParams.put("content", device.getDeviceName() + getString(R.string.firmware_update_failure));
        // The result of the dialog is ignored, so it serves as a notice only.
        DialogHelper.showConfirmDialog(getActivity(), dialogParams, false, new TimeoutCallback() {
            @Override
            public void onStatus(boolean confirmed) {
                // No action on dismiss
            }
        });
    }

    /**
     * The count is decremented only when the ID was present, so repeated success replies for one
     * device do not push pendingCount down twice.
     */
    private void removeUpdatingDevice(String puid) {
        if (updatingStatusMap.get(puid) != null) {
            updatingStatusMap.remove(puid);
            pendingCount--;
            if (pendingCount > 0) {
                this.confirmButton.setVisibility(View.VISIBLE);
            } else {
                this.confirmButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRetryDialog(final String puid) {
        // A new dialog is built only when none exists or the previous one has been dismissed.
        if (alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
            alertDialog = new MessageDialog(getActivity());
            alertDialog.setMessage(getString(R.string.firmware_download_failure_need_retry));
            alertDialog.setTitle(getString(R.string.message_dialog_system_alert));
            // Each listener gets a fresh BaseDialog built on the application context, used only as
            // the enclosing instance that ClickCallback requires.
            alertDialog.setConfirmButton(getString(R.string.message_dialog_confirm), new RetryConfirmListener(this, 
                    new BaseDialog(O2obApplication.getInstance()), puid))
                    .setCancelButton(getString(R.string.message_dialog_cancle), new RetryCancelListener(this, 
                    new BaseDialog(O2obApplication.getInstance()), puid)).showWithWidth();
        }
    }

    private void markUpdateState(String puid, boolean isFirmwareUpdate, int operation) {
        // Operation 1 selects an entry. Any other value, including the 2 passed by
        // sendUpdateRequests and startAppUpdate, releases it.
        if (operation == 1) {
            // Entry selected for update
            pendingCount = pendingCount > 0 ? pendingCount + 1 : 1;
            String currentStatus = updatingStatusMap.get(puid);
            // An existing entry keeps its value; selecting only fills an empty slot.
            if (currentStatus == null && !isFirmwareUpdate) {
                updatingStatusMap.put(puid, "1");
            } else if (currentStatus == null && isFirmwareUpdate) {
                updatingStatusMap.put(puid, "2");
            }
        } else {
            // Entry released
            pendingCount = pendingCount > 0 ? pendingCount - 1 : 0;
            String currentStatus = updatingStatusMap.get(puid);
            if (currentStatus != null && "2".equals(currentStatus) && isFirmwareUpdate) {
                updatingStatusMap.remove(puid);
            } else if (currentStatus != null && "1".equals(currentStatus) && !isFirmwareUpdate) {
                updatingStatusMap.remove(puid);
            }
        }
        if (pendingCount > 0) {
            this.confirmButton.setVisibility(View.VISIBLE);
        } else {
            this.confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears and refills the shared list. Example: with 2 bound devices the result has 5 rows,
     * with the devices at indices 3 and 4; with none it has 2 rows.
     */
    private List<Device> buildDeviceList() {
        devices.clear();
        // App item
        localDevice.setDeviceName(getResources().getString(R.string.app_name));
        localDevice.setDeviceId(O2obUserManager.getInstance().getUser().getUsername());
        localDevice.setDeviceVersionCode(AppUtils.getVersionCode(getActivity()));
        localDevice.setDeviceVersionName(AppUtils.getVersionName(getActivity()));
        localDevice.setIsObtainedDeviceInfo(true);
        localDevice.setDeviceRemoteVersionCode(user.getRemoteAppVersionCode());
        localDevice.setDeviceRemoteVersionName(user.getRemoteAppVersionName());
        // While connected is set, the app row is shown as updating no matter what the version is.
        if (AppConfig.getInstance().connected) {
            localDevice.setIsNeedUpdateApp(true);
            localDevice.setIsRequestingVersion(false);
            localDevice.setDeviceVersionName(remoteVersionName);
            localDevice.setIsSelectedCheckbox(false);
            localDevice.setIsUpdatingVersion(true);
        } else {
            // Newer version not yet downloaded: the row needs an update and starts unticked. Newer
            // version already downloaded: the row is ticked and marked as not needing an update,
            // which lets a tap install it.
            if (user.getRemoteAppVersionCode() > localVersionCode && !FileUploadUtil.isApkDownloaded(remoteVersionName)) {
                localDevice.setIsNeedUpdateApp(true);
                localDevice.setIsRequestingVersion(false);
                localDevice.setDeviceVersionName(remoteVersionName);
                localDevice.setIsSelectedCheckbox(false);
                localDevice.setIsUpdatingVersion(false);
            } else if (user.getRemoteAppVersionCode() > localVersionCode 
                    && FileUploadUtil.isApkDownloaded(remoteVersionName)) {
                localDevice.setIsNeedUpdateApp(false);
                localDevice.setIsRequestingVersion(false);
                localDevice.setDeviceVersionName(remoteVersionName);
                localDevice.setIsSelectedCheckbox(true);
                localDevice.setIsUpdatingVersion(false);
            } else {
                localDevice.setIsNeedUpdateApp(false);
                localDevice.setIsRequestingVersion(false);
                localDevice.setIsUpdatingVersion(false);
            }
            localDevice.setIsObtainedDeviceInfo(true);
        }
        // Header row
        devices.add(0, new Device());
        devices.add(1, localDevice);
        // Header row for bound devices
        devices.add(2, new Device());

        List<Device> boundDevices = DeviceManager.getInstance().findDevicesByUser(username);
        // On the first load every bound device waits for a reply (desc flag 0). On later loads
        // only devices named in lastPuid that have not replied yet are reset, with desc flag 1.
        if (firstLoad) {
            for (int i = 0; i < boundDevices.size(); i++) {
                boundDevices.get(i).setIsObtainedDeviceInfo(false);
                boundDevices.get(i).setIsUpdatingVersion(false);
                boundDevices.get(i).setIsObtainedDeviceInfoDescFlag(0);
                devices.add(boundDevices.get(i));
            }
            firstLoad = false;
        } else {
            for (int i = 0; i < boundDevices.size(); i++) {
                if (!notifiedPuids.contains(boundDevices.get(i).getDeviceId()) 
                        && lastPuid.contains(boundDevices.get(i).getDeviceId())) {
                    boundDevices.get(i).setIsObtainedDeviceInfo(false);
                    boundDevices.get(i).setIsObtainedDeviceInfoDescFlag(1);
                }
                devices.add(boundDevices.get(i));
            }
        }
        // Index 2 is the second header at this point, so removing it leaves only the first header
        // and the app row.
        if (boundDevices.size() == 0) {
            // No bound devices - remove header row
            devices.remove(2);
        }
        return devices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_version_info, container, false);
        initViews();
        bindListeners();
        // Stored here because onResume's loadVersionInfo and buildDeviceList dereference it.
        user = O2obUserManager.getInstance().getUser();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVersionInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts the cancel action that pairs with the checkStatus request sent in
        // loadVersionInfo.
        getActivity().sendBroadcast(new Intent("com.galberex.hp.action.CANCLE_CHECK_STATUS"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_title_button_left:
            // Closes the host activity with a slide-out animation.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;
        case R.id.common_title_img_edit_text:
            // Nothing happens when getNetworkType returns -1.
            if (AppConfig.getInstance().getNetworkType() != -1) {
                runAfterUpdateCheck(new UpdateCallback() {
                    @Override
                    public void onReady() {
                        sendUpdateRequests();
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * When any pending entry is a firmware update ("2"), one confirm dialog is shown and the
     * callback runs only on confirm. The early return keeps it to a single dialog even if several
     * entries are "2". With no firmware entries the callback runs straight away.
     */
    private void runAfterUpdateCheck(final UpdateCallback callback) {
        for (String puid : updatingStatusMap.keySet()) {
            String status = updatingStatusMap.get(puid);
            if ("2".equals(status)) {
                Map<String, String> dialogParams = new HashMap<>();
                dialogParams.put("title", getResources().getString(R.string.message_dialog_system_alert));
                dialogParams.put("content", getResources().getString(R.string.message_dialog_update_firmware_prompt));
                DialogHelper.showConfirmDialog(getActivity(), dialogParams, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean confirmed) {
                        if (confirmed) {
                            callback.onReady();
                        }
                    }
                });
                return;
            }
        }
        callback.onReady();
    }

    private void sendUpdateRequests() {
        // The count is rebuilt from scratch, adding 1 for each entry in the map.
        this.pendingCount = 0;
        Map<String, String> updatedStatusMap = new HashMap<String, String>();
        Iterator<String> iterator = updatingStatusMap.keySet().iterator();

        while (iterator.hasNext()) {
            pendingCount++;
            String puidKey = (String) iterator.next();
            String puidValue = updatingStatusMap.get(puidKey);
            // equalsIgnoreCase matches the app entry whether it was stored lowercased or as the
            // raw username.
            if (puidKey.equalsIgnoreCase(O2obUserManager.getInstance().getUser().getUsername())) {
                // The app itself
                updatedStatusMap.put(puidKey, puidValue);
            } else {
                // A bound device
                Device device = DeviceManager.getInstance().findDevice(
                        O2obUserManager.getInstance().getUser().getUsername(), puidKey);
                // An offline device aborts the whole batch. Commands already sent stay sent, and
                // the release loop below never runs, so no entry is released.
                if (device.getDeviceState() == 0) {
                    ToastUtils.showToast(getActivity().getString(R.string.device_offline_disable_update));
                    return;
                }
                JSONObject statusObj = new JSONObject();
                try {
                    statusObj.put("status", puidValue);
                } catch (JSONException e) {
                    Logger.logThrowable("VersionInfoFragment", e);
                }
                // Command byte 35 carries a JSON payload of the form {"status": value}, where
                // value is "1" or "2".
                OpenFireManager.sendMessage(puidKey, 
                    DeviceCommandDispatcher.buildCommand((byte) 35, statusObj));
                updatedStatusMap.put(puidKey, puidValue);
            }
        }
        
        // Iterates over the copy because markUpdateState removes keys from updatingStatusMap;
        // iterating that map directly while removing would throw ConcurrentModificationException.
        for (String updatePuid : updatedStatusMap.keySet()) {
            String status = updatedStatusMap.get(updatePuid);
            if (updatePuid.equalsIgnoreCase(O2obUserManager.getInstance().getUser().getUsername())) {
                startAppUpdate();
            } else {
                // Operation 2 takes the release branch, which removes the entry and lowers the
                // count.
                markUpdateState(updatePuid, "2".equals(status), 2);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void startAppUpdate() {
        // Does nothing when the APK is already downloaded or when connected is set. Both branches
        // mark the app row as updating and drop its entry under the lowercased and the raw
        // username.
        if (!FileUploadUtil.isApkDownloaded(remoteVersionName) && !AppConfig.getInstance().connected) {
            // When logged in, a broadcast starts the update. Otherwise UpdateAppService is given
            // the download URL and version name.
            if (AppConfig.getInstance().loggedIn) {
                pendingCount--;
                devices.get(1).setIsUpdatingVersion(true);
                updatingStatusMap.remove(O2obUserManager.getInstance().getUser().getUsername().toLowerCase());
                adapter.notifyDataSetChanged();
                markUpdateState(O2obUserManager.getInstance().getUser().getUsername(), false, 2);
                getActivity().sendBroadcast(new Intent("com.galberex.hp.action.update_control"));
            } else {
                pendingCount--;
                devices.get(1).setIsUpdatingVersion(true);
                updatingStatusMap.remove(O2obUserManager.getInstance().getUser().getUsername().toLowerCase());
                adapter.notifyDataSetChanged();
                markUpdateState(O2obUserManager.getInstance().getUser().getUsername(), false, 2);
                Intent serviceIntent = new Intent(getActivity(), UpdateAppService.class);
                serviceIntent.putExtra("url", appDownloadAddress);
                serviceIntent.putExtra("versionName", remoteVersionName);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startService(serviceIntent);
            }
        }
    }

    /**
     * Continuation that runAfterUpdateCheck invokes once any firmware prompt has been confirmed.
     */
    public interface UpdateCallback {
        void onReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
