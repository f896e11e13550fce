/*
 * Binds a list of Device records to home-page rows, and each row is sized to the full screen width
 * with a 4:3 height. If the list given to the constructor is empty, a blank Device is appended and
 * showAddButton switches every row to the add-device layout, whose controls reopen the main
 * activity with an addDevice action. A device row shows the pet icon, a last-frame picture, an
 * online badge, the intro text and the name. Tapping the picture or the jump button starts the
 * room screen and then requests today's device info from the server, which is broadcast inside the
 * app a second later. Tapping the icon loads pet info from the server before the pet info screen
 * opens.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.comparator.DeviceStateComparator;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.PetInfoActivity;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtils;
import com.galberex.hp.util.ToastUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {

    private final String logTag = "DeviceListAdapter";

    /**
     * Held by reference, not copied, so the placeholder added by the constructor and the
     * reordering done by sortDevices also change the caller's list.
     */
    private List<Device> devices;
    private Activity activity;
    private LayoutInflater inflater;

    private final int TYPE_DEVICE = 0;
    private final int TYPE_ADD_DEVICE = 1;
    @SuppressWarnings("unused")
    private final int TYPE_RESERVED = 2;

    /**
     * The constructor sets this when the list starts empty. While it is true, getItemViewType
     * reports the add-device type for every position.
     */
    public boolean showAddButton = false;

    /**
     * Overwritten each time a device row is bound, so it holds the icon of the most recently bound
     * row, not of any chosen device.
     */
    private String currentDeviceIcon;

    public DeviceListAdapter(List<Device> devices, Activity activity) {
        this.activity = activity;
        this.devices = devices;
        // An empty list gets one blank Device, so getCount returns 1 and the list shows a single
        // add-device row instead of nothing.
        if (this.devices.size() == 0) {
            showAddButton = true;
            this.devices.add(new Device());
        }
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Common type for both row layouts, so getView can reach either holder through one reference.
     * Each subclass looks up only the views its layout contains and leaves the other fields null.
     */
    public class ItemViewHolder {
        public Button jumpButton;
        public SimpleDraweeView iconImage;
        public ImageView lastFrameLogo;
        public TextView introText;
        public TextView onlineStateText;
        public TextView captureTimeText;
        public TextView nameText;
        public TextView jumpText;
        public SimpleDraweeView lastFrameImage;

        public ItemViewHolder() {

        }
    }

    /**
     * Holder for the device layout. It looks up every field except jumpText, which stays null.
     */
    private class DeviceItemHolder extends ItemViewHolder {

        DeviceItemHolder(View view) {
            jumpButton = (Button) view.findViewById(R.id.img_jump2nextpage);
            iconImage = (SimpleDraweeView) view.findViewById(R.id.img_device_icon);
            lastFrameLogo = (ImageView) view.findViewById(R.id.img_last_frame_logo);
            introText = (TextView) view.findViewById(R.id.txt_device_introduction);
            onlineStateText = (TextView) view.findViewById(R.id.device_list_online_state);
            captureTimeText = (TextView) view.findViewById(R.id.txt_capture_lastframe_time);
            nameText = (TextView) view.findViewById(R.id.txt_device_name);
            lastFrameImage = (SimpleDraweeView) view.findViewById(R.id.img_device_last_frame);
        }
    }

    /**
     * Holder for the add-device layout. Only the jump button, the jump text and the last-frame
     * image are looked up, so iconImage and the other text fields stay null.
     */
    private class DeviceLastFrameHolder extends ItemViewHolder {

        DeviceLastFrameHolder(View view) {
            jumpButton = (Button) view.findViewById(R.id.img_jump2nextpage);
            jumpText = (TextView) view.findViewById(R.id.txt_jump2nextpage);
            lastFrameImage = (SimpleDraweeView) view.findViewById(R.id.img_device_last_frame);
        }

    }

    /**
     * Sorts the shared list in place. reverse is a static field on the comparator, so this
     * assignment is visible to every DeviceStateComparator, and it is set before sorting begins.
     */
    public void sortDevices() {
        DeviceStateComparator deviceStateComparator = new DeviceStateComparator();
        DeviceStateComparator.reverse = true;
        Collections.sort(devices, deviceStateComparator);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    /**
     * Declaring two view types makes the list view keep separate recycled views for device rows
     * and for the add-device row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Ignores position and depends only on showAddButton, so every row has the same type.
        // Example: the constructor gets an empty list, the placeholder is added, showAddButton
        // becomes true, and the single row reports type 1 (add device).
        return showAddButton ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ItemViewHolder holder = null;
        DeviceItemHolder deviceItemHolder = null;
        DeviceLastFrameHolder lastFrameHolder = null;

        int type = getItemViewType(position);

        if (convertView == null) {
            switch (type) {
                case TYPE_DEVICE:
                    convertView = inflater.inflate(R.layout.pagehome_device_list_item, null);
                    deviceItemHolder = new DeviceItemHolder(convertView);
                    convertView.setTag(deviceItemHolder);
                    break;
                case TYPE_ADD_DEVICE:
                    convertView = inflater.inflate(R.layout.pagehome_device_list_item2, null);
                    lastFrameHolder = new DeviceLastFrameHolder(convertView);
                    convertView.setTag(lastFrameHolder);
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case TYPE_DEVICE:
                    deviceItemHolder = (DeviceItemHolder) convertView.getTag();
                    break;
                case TYPE_ADD_DEVICE:
                    lastFrameHolder = (DeviceLastFrameHolder) convertView.getTag();
                    break;
                default:
                    break;
            }
        }

        // holder refers to whichever holder was built or recycled, so fields shared by both types,
        // such as iconImage and lastFrameImage, can be reached the same way.
        if (deviceItemHolder != null) {
            holder = deviceItemHolder;
        } else {
            holder = lastFrameHolder;
        }

        int viewWidth, viewHeight;

        viewWidth = ScreenUtils.getScreenWidth();
        // Height is three quarters of the width. For example, a 1080 px screen gives 810 px rows.
        viewHeight = (int) (viewWidth * 0.75);

        // New layout params are set on every bind, so recycled views also take the current size.
        convertView.setLayoutParams(new AbsListView.LayoutParams(viewWidth, viewHeight));

        switch (type) {
            case TYPE_DEVICE:
                currentDeviceIcon = devices.get(position).getDeviceIcon();
                // The file name is built from the device id. For example, id abc gives
                // abc_lastFrame.jpg, which is used both to check the local directory and to build
                // the image URI.
                String fileName = devices.get(position).getDeviceId() + "_lastFrame.jpg";

                ImageLoader.loadUri(holder.iconImage, FileUploadUtil.getPictureCacheUri() + "/" + currentDeviceIcon);
                final SimpleDraweeView imageView = holder.lastFrameImage;
                // This listener only logs intermediate images and failures. The final-image
                // callback is empty.
                BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        Logger.logDebug(logTag, "Intermediate image received");
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        Logger.logError(logTag, "Error loading " + id);
                        Logger.logThrowable(logTag, throwable);
                    }

                    @Override
                    public void onFinalImageSet(String s, ImageInfo imageInfo, Animatable animatable) {
                    }
                };
                Uri uri;
                // The cached last-frame URI is used when the file exists locally or when the
                // device has a non-empty capture time. Otherwise a res URI built from the video_bg
                // drawable id is shown. The image view's Boolean tag records which branch was
                // taken.
                if (new File(FileUploadUtil.getLastFrameDir() + "/" + fileName).exists()
                        || !"".equals(devices.get(position).getCaptureLastFrameTime())) {
                    imageView.setTag(true);
                    uri = Uri.parse(FileUploadUtil.getLastFrameUri() + "/" + fileName);
                } else {
                    imageView.setTag(false);
                    uri = Uri.parse("res://com.o2ob.hp/" + String.valueOf(R.drawable.video_bg));
                }
                imageView.setController(Fresco.newDraweeControllerBuilder()
                        .setControllerListener(controllerListener).setUri(uri).build());

                // Only state 1 shows the online badge. Every other value shows the offline one.
                if (devices.get(position).getDeviceState() == 1) {
                    deviceItemHolder.onlineStateText.setBackgroundResource(R.drawable.bg_online);
                    deviceItemHolder.onlineStateText.setText(R.string.device_online);
                } else {
                    deviceItemHolder.onlineStateText.setBackgroundResource(R.drawable.bg_offline);
                    deviceItemHolder.onlineStateText.setText(R.string.device_offline);
                }
                deviceItemHolder.introText.setText(devices.get(position).getDeviceIntroduce());
                deviceItemHolder.nameText.setText(formatDeviceName(devices.get(position).getDeviceName()));

                // 点击最后一帧图片，进入房间
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The device is looked up by position when the click happens, so it
                        // reflects the list as it is at that moment, after any sort or change
                        // since the row was bound.
                        loadDeviceInfo(devices.get(position));
                    }
                });

                deviceItemHolder.jumpButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadDeviceInfo(devices.get(position));
                    }
                });

                // 打开宠物信息界面
                holder.iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPetInfo(devices.get(position));
                    }
                });

                break;
            case TYPE_ADD_DEVICE:
                // 没有设备时显示添加设备视图，跳转至添加设备页面
                lastFrameHolder.jumpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddDevice();
                    }
                });

                lastFrameHolder.jumpText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddDevice();
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * 格式化设备名称：如果是英文版，则替换“宠物喂食器”为“Pet feeder”
     */
    private String formatDeviceName(String deviceName) {
        // Only the exact Chinese name is replaced, and only outside a Chinese locale. Any other
        // value, including null, is returned unchanged.
        if (!AppUtils.isChineseLocale() && "宠物喂食器".equals(deviceName)) {
            return "Pet feeder";
        }
        return deviceName;
    }

    /**
     * Opens the main activity rather than a separate screen, and carries the request in an action
     * extra set to addDevice.
     */
    private void openAddDevice() {
        Intent intent = new Intent();
        intent.setClass(activity, HappyPetMainActivity.class);
        intent.putExtra("action", "addDevice");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Starts the room screen first and then sends the request, so the room opens whether or not
     * the request succeeds. The request uses the device identifier and today's date formatted as
     * yyyyMMdd, while openRoom uses the separate device id field.
     */
    private void loadDeviceInfo(final Device currentDevice) {

        openRoom(currentDevice);

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(currentDevice.getDeviceIdentifer()));
        String today = DateUtils.formatToday("yyyyMMdd");
        params.put("date", today);

        String url = "device?method=loadDeviceInfo";
        // On success the raw JSON text is rebroadcast. On error only a toast and a stack trace
        // result.
        VolleyRequest.request(url, params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.logError(logTag, " deviceInfo:" + response.toString());
                broadcastDeviceInfo(response.toString());
            }

            @Override
            public void onError(VolleyError error) {
                showServerError();
                error.printStackTrace();
            }
        });
    }

    private void broadcastDeviceInfo(final String deviceInfo) {
        // Posted to the main looper with a 1000 ms delay, so the broadcast goes out about a second
        // after the response arrives. setPackage limits delivery to receivers in this app's
        // package.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent("com.galberex.action.update_device_info");
                intent.putExtra("deviceInfo", deviceInfo);
                intent.setPackage(O2obApplication.getInstance().getPackageName());
                O2obApplication.getInstance().sendBroadcast(intent);
            }
        }, 1000);
    }

    private void showServerError() {
        // The text is read from the activity's resources, so it follows the current locale.
        String errorMsg = activity.getResources().getString(R.string.message_abnormal_server);
        ToastUtils.showToast(errorMsg);
    }

    private void openRoom(final Device currentDevice) {
        // The room id is stored in AppConfig before the activity starts, and the device id is also
        // passed to it as an extra.
        AppConfig.getInstance().setRoomId(currentDevice.getDeviceId());
        Intent intent = new Intent();
        intent.putExtra("deviceId", currentDevice.getDeviceId());
        intent.setClass(activity, RoomActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Opens the pet screen only after the server returns pet info for the device identifier, and
     * passes both the Device object and the raw JSON. CLEAR_TOP closes activities above an
     * existing PetInfoActivity in the task instead of stacking a new one. On error the failure is
     * only logged.
     */
    public void openPetInfo(final Device currentDevice) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceIdentifer", currentDevice.getDeviceIdentifer().toString());
        String url = "petinfo?method=load";
        VolleyRequest.request(url, params, new VolleyInterface(activity, activity.getString(R.string.load_pet_message)) {
            @Override
            public void onSuccess(JSONObject response) {
                Intent intent = new Intent(activity, PetInfoActivity.class);
                intent.putExtra("device", currentDevice);
                intent.putExtra("petInfo", response.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable(logTag, error);
            }
        });
    }
}
