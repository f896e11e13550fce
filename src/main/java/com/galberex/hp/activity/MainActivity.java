package com.galberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.DeviceListAdapter;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.state.O2obLoginManager;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 登录后的主界面：当前账号的设备列表，左侧菜单进入各功能页，右侧菜单添加设备
 */
public class MainActivity extends NetworkBaseActivity implements View.OnClickListener {
    public static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;
    private ListView deviceListView;
    private TextView statusText;
    private DeviceListAdapter adapter;

    @Override
    public void initViews() {
        super.initViews();
        AppConfig.getInstance().registerActivity(activity, TAG);
    }

    @Override
    public void initData() {
        super.initData();
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        deviceListView = (ListView) findViewById(R.id.main_device_list);
        statusText = (TextView) findViewById(R.id.main_status_text);
        ((TextView) findViewById(R.id.common_title_name)).setText(R.string.app_name);
        findViewById(R.id.common_title_button_right).setVisibility(View.VISIBLE);
        loadDevices();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        findViewById(R.id.common_title_button_left).setOnClickListener(this);
        findViewById(R.id.common_title_button_right).setOnClickListener(this);
        // 左侧菜单的各项，视图由 MenuLeftFragment 填充
        findViewById(R.id.menu_account).setOnClickListener(this);
        findViewById(R.id.menu_equipment).setOnClickListener(this);
        findViewById(R.id.menu_service_message).setOnClickListener(this);
        findViewById(R.id.menu_version_info).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
        findViewById(R.id.menu_help_feedback).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.action.refresh_device_list");
        filter.addAction("com.galberex.action.update_device_list");
        filter.addAction("com.galberex.action.changed_user_status");
        registerReceiver(receiver, filter);
    }

    @Override
    public void loadExtras() {
        super.loadExtras();
        // 引导页直接进入（本地保存了账号，尚未登录）时，在这里登录 xmpp；没有网络时同登录界面，本地设备显示离线
        if (getIntent().getBooleanExtra("isInit", false)
                && !O2obLoginManager.getInstance().loginInProgress) {
            if (AppConfig.getInstance().isNetworkAvailable(activity)) {
                login();
            } else {
                DeviceManager.getInstance().saveDevicesOffline(username);
                loadDevices();
            }
        }
    }

    private void login() {
        OpenFireManager.loggingIn = false;
        OpenFireManager.login(new OpenFireManager.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                OpenFireManager.loggingIn = false;
                O2obLoginManager.getInstance().loginInProgress = true;
                AppConfig.getInstance().autoReconnect = true;
                AccountManager.getInstance().clearNoShowUpdatePrompts();
                if (!XmppConnecManager.getInstance().isKeepAliveRunning()) {
                    XmppConnecManager.getInstance().startKeepAlive();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDevices();
                    }
                });
                refreshDeviceStatuses();
            }

            @Override
            public void onLoginError() {
                OpenFireManager.loggingIn = false;
            }

            @Override
            public void onAuthFailure() {
                OpenFireManager.loggingIn = false;
            }
        });
    }

    /**
     * 登录时设备的上线通知可能早于花名册监听的注册，这里向服务器查询一次各设备的在线状态
     */
    private void refreshDeviceStatuses() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = XmppConnecManager.getInstance().getCurrentConnection();
                if (connection != null && connection.isAuthenticated()) {
                    AccountManager.getInstance().refreshDeviceStatuses();
                }
            }
        }).start();
    }

    /**
     * 设备列表有变化时，以 loginInProgress 为 false 重新登录：登录后的 syncData 保存服务器上的设备并清除
     * audioEnabled，login() 成功后重新加载列表。只在 xmpp 已登录且没有其它登录进行时开始，返回是否开始
     */
    private boolean syncDevices() {
        XMPPConnection connection = XmppConnecManager.getInstance().getCurrentConnection();
        if (connection == null || !connection.isAuthenticated() || OpenFireManager.loggingIn
                || !O2obLoginManager.getInstance().loginInProgress) {
            return false;
        }
        O2obLoginManager.getInstance().loginInProgress = false;
        login();
        return true;
    }

    private void loadDevices() {
        List<Device> devices = DeviceManager.getInstance().findDevicesByUser(username);
        adapter = new DeviceListAdapter(devices, activity);
        adapter.sortDevices();
        deviceListView.setAdapter(adapter);
    }

    /**
     * 0 在线；-1 网络不可用；-2 连接断开，正在重连
     */
    private void showUserStatus(int status) {
        if (status == 0) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setText(status == -1 ? R.string.network_unable_checknetwork
                    : R.string.message_abnormal_network_connection);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.action.changed_user_status".equals(intent.getAction())) {
                showUserStatus(intent.getIntExtra("status", 0));
            } else if (!"com.galberex.action.update_device_list".equals(intent.getAction()) || !syncDevices()) {
                loadDevices();
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_button_left:
                drawerLayout.openDrawer(Gravity.LEFT);
                return;
            case R.id.common_title_button_right:
                drawerLayout.openDrawer(Gravity.RIGHT);
                return;
            case R.id.menu_account:
                intent.setClass(activity, AccountManagementActivity.class);
                break;
            case R.id.menu_equipment:
                intent.setClass(activity, EquipmentManagementActivity.class);
                break;
            case R.id.menu_service_message:
                intent.setClass(activity, ServiceMessageActivity.class);
                break;
            case R.id.menu_version_info:
                intent.setClass(activity, HappyPetMainActivity.class);
                intent.putExtra("action", "versionInfo");
                break;
            case R.id.menu_about:
                intent.setClass(activity, HappyPetMainActivity.class);
                intent.putExtra("action", "aboutHappyPet");
                break;
            case R.id.menu_help_feedback:
                intent.setClass(activity, HappyPetMainActivity.class);
                intent.putExtra("action", "helpFeedBack");
                break;
            default:
                return;
        }
        drawerLayout.closeDrawers();
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppConfig.getInstance().audioEnabled || !syncDevices()) {
            refreshDeviceStatuses();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
