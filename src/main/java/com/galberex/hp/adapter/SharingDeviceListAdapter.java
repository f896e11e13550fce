/*
 * Lists the accounts a device is shared with in a SwipeListView, each row showing a name, optional
 * passport text and an avatar. The right panel is sized to the list's right-view width. Tapping it
 * opens a confirm dialog, and on confirmation a device command carrying the stored sharing
 * password and the row's username is sent through OpenFireManager. Avatars whose built file name
 * is one of the default icon names use a bundled drawable, and others load from the picture cache.
 * A static helper sizes any ListView to fit all of its rows.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SharingDeviceListAdapter extends BaseAdapter {
    /**
     * Read once in the constructor, so later changes to the list's right-view width are not
     * applied.
     */
    private int rightViewWidth = 0;
    private SwipeListView listView;
    private List<SharingAccount> accounts;
    /**
     * Built avatar file names are checked against these default names to choose between a bundled
     * drawable and a cached picture.
     */
    private List<String> availableIcons = AppUtils.getDefaultIconNames();
    private LayoutInflater inflater = null;
    private String deviceId;
    private Activity activity;

    public SharingDeviceListAdapter(SwipeListView listView, List<SharingAccount> accounts, String deviceId, Activity activity) {
        this.listView = listView;
        this.accounts = accounts;
        rightViewWidth = listView.getRightViewWidth();
        this.deviceId = deviceId;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Returns null when there are no accounts. getCount is then 0, so the list does not ask
        // for rows.
        if (accounts.size() == 0) {
            convertView = null;
        } else {
            DeviceViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sharing_device_list_item, parent, false);
                viewHolder = new DeviceViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }
            // The left part fills the row and the right panel gets the fixed right-view width, set
            // again on every bind.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            viewHolder.leftLayout.setLayoutParams(lp1);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(rightViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            viewHolder.rightLayout.setLayoutParams(lp2);

            SharingAccount account = (SharingAccount) getItem(position);
            // Third-party accounts show their type name instead of the username.
            if (!account.isThirdParty()) {
                viewHolder.nameText.setText(accounts.get(position).getUsername());
            } else {
                viewHolder.nameText.setText(account.getUserTypeName());
            }

            // The passport text is wrapped in parentheses, so "abc" shows as "(abc)". Null or
            // empty hides the view.
            if (!TextUtils.isEmpty(account.getUserPass())) {
                String passport = "(" + account.getUserPass() + ")";
                viewHolder.passportText.setText(passport);
                viewHolder.passportText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.passportText.setVisibility(View.GONE);
            }

            // The avatar file name is built from the account's username and user type and is used
            // by both icon branches below.
            String filename = AppConfig.getInstance().buildAvatarFileName(accounts.get(position).getUsername(), accounts.get(position).getUserType());

            // The listener is set again on each bind so the captured position matches the account
            // this recycled row shows.
            viewHolder.rightLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("title", activity.getResources().getString(R.string.message_dialog_system_alert));
                    params.put("content", activity.getResources().getString(R.string.message_dialog_unbind_user_alert));
                    DialogHelper.showConfirmDialog(activity, params, true, new TimeoutCallback() {

                        @Override
                        public void onStatus(boolean status) {
                            if (status) {
                                try {
                                    DialogHelper.showTakePhotoDialog(activity);
                                    // The password is read from preferences keyed by the current
                                    // user and this device.
                                    String oldPassword = AppPreferences.getSharingPassword(O2obUserManager.getInstance().getUser().getUsername(), deviceId);
                                    // 发送取消分享的指令
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("sharingPsd", oldPassword);
                                    jsonObject.put("username", accounts.get(position).getUsername());
                                    // Any failure while building or sending the command, including
                                    // a JSON error, is only logged.
                                    OpenFireManager.sendMessage(deviceId, DeviceCommandDispatcher.buildCommand((byte) 41, jsonObject));
                                } catch (Exception e) {
                                    Logger.logThrowable("SharingDeviceListAdapter", e);
                                }
                            }
                        }

                    });
                }
            });
            if (availableIcons.contains(filename)) {
                // 默认自带图标
                viewHolder.iconView.setImageURI((Uri) null);
                viewHolder.iconView.setBackgroundResource(getIconResId(filename));
            } else {
                // 自定义图片
                ImageLoader.loadUri(viewHolder.iconView, FileUploadUtil.getPictureCacheUri() + "/" + filename);
            }
        }

        return convertView;
    }

    public void closeAllItems() {
        // Closes every swiped row, then rebinds so the rows are redrawn.
        listView.closeAll();
        notifyDataSetChanged();
    }

    private int getIconResId(String iconName) {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        // Returns 0 when no drawable has that name.
        return activity.getResources().getIdentifier(iconName, "drawable", appInfo.packageName);
    }

    /**
     * 设置ListView高度为全部item总和
     *
     * @param listView
     * @return 返回height
     */
    public static int setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // Without an adapter the layout is left unchanged and 0 is returned.
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
            // Each item is built fresh with no recycled view and measured with unspecified width
            // and height, so it reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 60 px with a 2 px divider give 180 + 2 * 2 = 184 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        mlp.setMargins(0, 0, 0, 0);

        listView.setLayoutParams(params);
        return params.height;
    }

    private static class DeviceViewHolder {
        TextView nameText = null;
        SimpleDraweeView iconView = null;
        LinearLayout leftLayout;
        RelativeLayout rightLayout;
        TextView passportText;

        DeviceViewHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.mEquipment_Name);
            iconView = (SimpleDraweeView) convertView.findViewById(R.id.mEquipment_Icon);
            leftLayout = (LinearLayout) convertView.findViewById(R.id.sharing_device_list_item_left);
            rightLayout = (RelativeLayout) convertView.findViewById(R.id.sharing_device_list_item_right);
            passportText = (TextView) convertView.findViewById(R.id.tv_passport);
        }
    }
}
