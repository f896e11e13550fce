/*
 * Runs the detail screen for one feeding device: it loads the device record, puts a video area and
 * a bottom menu into fixed slots, and shows the last and next feeding plus a chart of recent feed
 * history. Device updates arrive as broadcasts; updateDeviceInfo parses the JSON, stores the
 * device, its plans and its history, then onWifiReady re-renders from local storage. A Handler
 * registered in onResume takes message 947 to refresh permission-driven controls and 950 to ask
 * about over-feeding. A right-side drawer, locked closed unless opened by a button, and a
 * two-button pop-out menu animated along 60-degree paths complete the screen.
 */
package com.galberex.hp.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.FeedHistoryManager;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.StateCallback;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FeedingManager;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.fragment.RoomMenuFragment;
import com.galberex.hp.fragment.VideoAreaFragment;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtils;
import com.galberex.hp.util.VibrationUtils;
import com.galberex.hp.util.chart.ChartDataUtils;
import com.galberex.hp.util.timer.TimeFormatUtils;
import com.galberex.hp.view.chart.LineView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详细界面类
 */
public class RoomActivity extends NetworkBaseActivity implements View.OnClickListener, StateCallback {

    /**
     * 引导图显示步骤
     */
    private int indicateStep;
    /**
     * Looked up in initViews from the "deviceId" intent extra; almost every later method reads it,
     * so it must be set before initData, listeners or broadcasts run.
     */
    private Device device;

    /**
     * 视频组件类
     */
    private VideoAreaFragment petFragment;
    /**
     * 中底部栏类
     */
    private RoomMenuFragment feedFragment;
    /**
     * Swapped between full-screen and a 4:3 box under the title bar by onSpeakerTestOver and
     * onMotorTestOver.
     */
    private FrameLayout surfaceFrame;
    private DrawerLayout drawerLayout;

    /**
     * 保存引导图是否已显示
     */
    private SharedPreferences prefs;

    /**
     * 屏幕快照显示控件
     */
    private SimpleDraweeView picShow;

    /**
     * 动画快照显示控件
     */
    private SimpleDraweeView animPicShow;

    /**
     * 上次喂食信息Detail 控件
     */
    private ImageView lastCopiesIcon;

    /**
     * 预计喂食信息控控件
     */
    private ImageView nextCopiesIcon;
    private TextView feedDetailLine2;
    private TextView lastFeedingCopiesText;
    private TextView lastFeedingTimeText;
    private TextView nextFeedingTimeText;
    private TextView feedDetailLine3;
    private TextView nextFeedingCopiesText;
    /**
     * 进食时间Chart 控件
     */
    private HorizontalScrollView chartScrollView;
    /**
     * Hidden by onNetworkEnd, and shown again after a delay by onWifiSettingStart or by the second
     * delayed step in scrollChartAndShow.
     */
    private LineView chartView;
    /**
     * 是否正在加载数据
     */
    private boolean loadingData = false;
    /**
     * 数据加载时，加载数据的操作进入待机
     */
    private boolean pendingReload = false;
    /**
     * Set in initViews so that the first completed chart render calls petFragment.initRtc exactly
     * once; renderFeedChart clears it.
     */
    private boolean firstLoad = false;
    /**
     * Set in loadExtras to true only when the device state equals 1.
     */
    private boolean deviceOnline = false;
    /**
     * Preference key recording whether the three-step guide overlay has been shown; it defaults to
     * true, meaning not yet shown.
     */
    private final String indicatePrefKey = "indicate_activity";
    /**
     * 用户权限模式
     */
    private String adminStyle = "";
    /// use to anim button bottom ;

    private int slideDistance = 0;
    private Button cgButton;
    private Button dgButton;
    /**
     * Parents of the two pop-out buttons; they, not the buttons, are moved, scaled and rotated,
     * and their visibility is switched at the start and end of the dg animation.
     */
    private RelativeLayout cgParent;
    private RelativeLayout dgParent;
    private List<RelativeLayout> buttonParents = new ArrayList<RelativeLayout>();
    /**
     * Target state of the pop-out menu, not its current look: onSocketReady flips it before
     * starting the animations, and the evaluators and playRevealAnimation read it to choose
     * expanding or collapsing values.
     */
    private boolean menuCollapsed = true;
    /**
     * False from the start of a menu toggle until the dg animator ends; onSocketReady ignores taps
     * while it is false, so a second toggle cannot start halfway through and reverse the menu.
     */
    private boolean animationIdle = true;
    /**
     * 处理权限刷新与过量喂食提示
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 947 reruns the permission checks against the current device flags, and 950
            // opens the over-feed confirmation; any other code is ignored. Other components reach
            // this handler through HandlerHolder and AudioMessageManager, which receive it in
            // onResume.
            switch (msg.what) {
                case 947:

                    updatePermissionViews();
                    break;
                case 950:
                    showOverFeedDialog();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Lays a full-screen image over the drawer layout and steps it through three guide pictures.
     * Each tap advances indicateStep from 1 to 2 to 3, and the tap at step 3 removes the overlay.
     * Further taps do nothing because the view is gone.
     */
    public void showOfflineDialog() {
        indicateStep = 1;

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.videopage_drawerLayout);
        final ImageView indicator = new ImageView(this);
        indicator.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        indicator.setScaleType(ImageView.ScaleType.FIT_XY);
        indicator.setImageDrawable(getResources().getDrawable(
                R.drawable.indicate_1));
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indicateStep is reset to 1 on each call, so the sequence always starts at the
                // first picture.
                if (indicateStep == 1) {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.indicate_2));
                    indicateStep = 2;
                } else if (indicateStep == 2) {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.indicate_3));
                    indicateStep = 3;
                } else if (indicateStep == 3) {
                    drawer.removeView(indicator);
                }

            }
        });
        // Added as the last child of the drawer layout, so it draws above the content and the
        // drawer until the final tap removes it.
        drawer.addView(indicator);


    }

    @Override
    public void initViews() {
        super.initViews();
        firstLoad = true;
        // No null check follows, so the device must already exist locally for this user; otherwise
        // reading its admin style throws.
        device = DeviceManager.getInstance().findDevice(username, getIntent().getStringExtra("deviceId"));
        adminStyle = device.getAdminUserStyle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Sends command 50 with an empty payload as soon as the screen opens. Any reply arrives
        // later through the broadcasts registered in onInitFinished.
        OpenFireManager.sendMessage(device.getDeviceId(),
                DeviceCommandDispatcher.buildCommand((byte) 50, ""));
    }

    /**
     * 初始化view
     */
    @Override
    public void initData() {
        // Depends on prefs and device, which initViews sets, so initViews must have run first. The
        // two fragment commits are cross-wired right after creation, before either is attached.
        setContentView(R.layout.activity_room_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        petFragment = new VideoAreaFragment();
        feedFragment = new RoomMenuFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.surfaceframe, petFragment)
                .commit();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.room_footbar, feedFragment)
                .commit();
        feedFragment.setIntercomController(petFragment);
        petFragment.setVideoCallback(feedFragment);
        // Shows the guide only while the preference is still unset or true and the locale is not
        // ru_RU, then writes false at once so it appears a single time per install.
        if (prefs.getBoolean(indicatePrefKey, true) && !AppConfig.getInstance().getLocale().equals("ru_RU")) {
            showOfflineDialog();
            prefs.edit().putBoolean(indicatePrefKey, false).apply();
        }
        setupDrawer();
        surfaceFrame = (FrameLayout) findViewById(R.id.surfaceframe);
        picShow = (SimpleDraweeView) findViewById(R.id.picshow);
        animPicShow = (SimpleDraweeView) findViewById(R.id.anim_picshow);
        lastCopiesIcon = (ImageView) findViewById(R.id.img_last_feeding_copies);
        nextCopiesIcon = (ImageView) findViewById(R.id.img_next_feeding_copies);
        feedDetailLine2 = (TextView) findViewById(R.id.feedingDetail_desc_line2);
        lastFeedingCopiesText = (TextView) findViewById(R.id.last_feeding_copies);
        lastFeedingTimeText = (TextView) findViewById(R.id.last_feeding_time);
        feedDetailLine3 = (TextView) findViewById(R.id.feedingDetail_desc_line3);
        nextFeedingTimeText = (TextView) findViewById(R.id.next_feeding_time);
        nextFeedingCopiesText = (TextView) findViewById(R.id.next_feeding_copies);
        chartScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        chartView = (LineView) findViewById(R.id.ll_acharView);
        ((TextView) findViewById(R.id.mTxt_device_name)).setText(device.getDeviceName());
        ((TextView) findViewById(R.id.mTxt_menu_title)).setText(getResources().getString(R.string.seting));
        // Sizes the snapshot animation view to a 4:3 box at full screen width; for a 1080 px
        // screen that is 1080 by 810.
        animPicShow.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (int) (0.75 * screenWidth)));
        loadPicShow();

        // The buttons get listeners only while the menu is expanded; the dg animator's start and
        // end callbacks attach and detach them.
        cgButton = (Button) findViewById(R.id.btn_cg);
        dgButton = (Button) findViewById(R.id.btn_dg);
        cgParent = (RelativeLayout) findViewById(R.id.btn_cg_parent);
        dgParent = (RelativeLayout) findViewById(R.id.btn_dg_parent);
        buttonParents.add(cgParent);
        buttonParents.add(dgParent);
    }

    private void loadPicShow() {
        // Builds the thumbnail path from the album base URI plus the device's album icon name and
        // requests a 100 by 100 resize. onKeyTestOver calls this again after a snapshot animation
        // so the thumbnail shows the new picture.
        ImageLoader.loadResized(picShow, FileUploadUtil.getAlbumPicUri() + "/" + device.getDeviceAlbumIcon(), 100, 100);
    }

    /**
     * 初始化监听器
     */
    @Override
    public void initListeners() {

        // Back, thumbnail and share clicks all go through onClick in this activity.
        findViewById(R.id.room_detail_backtoRoomList).setOnClickListener(this);
        findViewById(R.id.picshow).setOnClickListener(this);
        findViewById(R.id.mBtn_share_photo).setOnClickListener(this);
        // An admin style of "0" hides the side-menu button. Any other number, or a null or empty
        // value, wires it up. A non-numeric string makes Integer.parseInt throw here.
        if (adminStyle != null && !"".equals(adminStyle)) {
            if (Integer.parseInt(adminStyle) == 0) {
                findViewById(R.id.openSlidingMenu).setVisibility(View.GONE);
            } else {
                findViewById(R.id.openSlidingMenu).setOnClickListener(this);
            }
        } else {
            findViewById(R.id.openSlidingMenu).setOnClickListener(this);
        }
        picShow.setOnClickListener(this);

    }

    @Override
    public void loadExtras() {
        // slideDistance is 75 dp in pixels. Both pop-out buttons travel that far sideways and
        // tan(60°) ≈ 1.732 times that far vertically on each toggle.
        deviceOnline = device.getDeviceState() == 1 ? true : false;
        slideDistance = ScreenUtils.dpToPx(75);
    }

    /**
     * 解析并保存设备信息
     */
    private void updateDeviceInfo(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing statusCode defaults to -1. Any non-zero code leaves the device and the
            // local tables untouched.
            int statusCode = jsonObject.optInt("statusCode", -1);
            if (statusCode == 0) {
                JSONObject deviceObject = jsonObject.getJSONObject("device");
                String lastFeedingTime = deviceObject.optString("lastFeedTime");
                // Feed amounts are integer-divided by 25 before being stored as copies: 100
                // becomes 4, 30 becomes 1, and a missing field becomes 0.
                int lastFeedingAmount = deviceObject.optInt("lastFeedAmount",
                        0) / 25;
                String nextFeedingTime = deviceObject.optString("nextFeedTime");
                int nextFeedingAmount = deviceObject.optInt("nextFeedAmount", 0) / 25;

                device.setDeviceAudioVolume(deviceObject
                        .optInt("volume", 0));
                device.setDeviceAudioType(deviceObject
                        .optInt("audioType", 0));
                device.setDeviceModel(deviceObject
                        .optString("deviceModel"));
                device.setDeviceIpAddress(deviceObject
                        .optString("ipAddress"));
                device.setDeviceSerialNumber(deviceObject
                        .optString("serialNumber"));
                device.setDeviceMacAddress(deviceObject
                        .optString("macAddress"));
                device.setDeviceVersionCode(deviceObject
                        .optInt("sysVersion", 0));
                device.setDeviceTimeCity(deviceObject
                        .optString("timezone"));
                device.setDeviceFirmwareVersion(deviceObject
                        .optString("firmwareVersion"));
                device.setLastFeedingTime(lastFeedingTime);
                device.setNextFeedingTime(nextFeedingTime);
                device.setLastFeedingCopies(String.valueOf(lastFeedingAmount));
                device.setNextFeedingCopies(String.valueOf(nextFeedingAmount));
                // The device row is saved before plans and history are read. If "feedPlans" or
                // "feedRecordsPreviousOneMonth" is missing, getJSONArray throws after the device
                // is saved, and history saving and the refresh are skipped.
                DeviceManager.getInstance().updateDevice(device);
                saveFeedPlans(jsonObject.getJSONArray("feedPlans"));
                FeedingManager.saveFeedHistory(jsonObject.getJSONArray("feedRecordsPreviousOneMonth"),
                        device.getDeviceId());
                // Re-renders the feed summary and chart from local storage, which now holds the
                // newly saved device and history.
                onWifiReady();
            }
        } catch (JSONException e) {
            Logger.logThrowable("RoomActivity", e);
        }

    }

    /**
     * 加载本地喂食信息
     */
    @Override
    public void onWifiReady() {
        try {
            // Reads everything from local storage rather than the network: feed history by device
            // id, converted to a JSON array, and the last and next feed fields on the device
            // record. Any exception from formatting or lookup is logged and the screen keeps its
            // previous state.
            List<FeedHistory> feedHistoryList = FeedHistoryManager
                    .getInstance().findByDevice(
                            device.getDeviceId());
            JSONArray historyJarray = FeedHistoryManager.getInstance().toJson(
                    feedHistoryList);
            // An empty history skips calculateFeedTimes and shows 0.
            int feedTimes = historyJarray.length() > 0 ? FeedHistoryManager
                    .getInstance().calculateFeedTimes(
                            historyJarray) : 0;
            ((TextView) findViewById(R.id.mTxt_feeding_copies))
                    .setText(String.valueOf(feedTimes));

            // Both times are formatted as HH:mm in the device's stored timezone. The null checks
            // below treat a null result as "no such feeding".
            String lastFeedingTime = TimeFormatUtils.formatTimestamp(
                    device.getDeviceTimeCity(),
                    device.getLastFeedingTime(), "HH:mm");
            String nextFeedingTime = TimeFormatUtils.formatTimestamp(
                    device.getDeviceTimeCity(),
                    device.getNextFeedingTime(), "HH:mm");
            String lastFeedingCopies = device.getLastFeedingCopies();
            String nextFeedingCopies = device.getNextFeedingCopies();
            // Chooses among four layouts by which times exist. With neither, one "no plan" line
            // replaces both rows. With only the last time, the next row shows the no-history text
            // without icon or time. With only the next time, the last row does the same. With
            // both, both rows show their copies, time and icon.
            if (lastFeedingTime == null && nextFeedingTime == null) {
                feedDetailLine2.setVisibility(View.VISIBLE);
                feedDetailLine2.setText(getResources().getString(
                        R.string.noFeedPlan));
                lastFeedingCopiesText.setVisibility(View.GONE);
                lastFeedingTimeText.setVisibility(View.GONE);
                lastCopiesIcon.setVisibility(View.GONE);
                feedDetailLine3.setVisibility(View.GONE);
                nextFeedingCopiesText.setVisibility(View.GONE);
                nextFeedingTimeText.setVisibility(View.GONE);
                nextCopiesIcon.setVisibility(View.GONE);
            } else if (lastFeedingTime != null && nextFeedingTime == null) {
                feedDetailLine2.setVisibility(View.VISIBLE);
                feedDetailLine2.setText(getResources().getString(
                        R.string.room_detail_feed_lastfeedTime));
                lastFeedingCopiesText.setText(lastFeedingCopies);
                lastFeedingTimeText.setText(lastFeedingTime);
                lastFeedingCopiesText.setVisibility(View.VISIBLE);
                lastFeedingTimeText.setVisibility(View.VISIBLE);
                lastCopiesIcon.setVisibility(View.VISIBLE);
                feedDetailLine3.setVisibility(View.VISIBLE);
                feedDetailLine3.setText(getResources().getString(
                        R.string.room_detail_feed_nextfeedTime));
                nextFeedingTimeText.setVisibility(View.GONE);
                nextFeedingCopiesText
                        .setText(R.string.no_feed_history);
                nextFeedingCopiesText.setVisibility(View.VISIBLE);
                nextCopiesIcon.setVisibility(View.GONE);
            } else if (lastFeedingTime == null && nextFeedingTime != null) {
                feedDetailLine2.setVisibility(View.VISIBLE);
                feedDetailLine2.setText(getResources().getString(
                        R.string.room_detail_feed_lastfeedTime));
                lastFeedingCopiesText
                        .setText(R.string.no_feed_history);
                lastFeedingCopiesText.setVisibility(View.VISIBLE);
                lastFeedingTimeText.setVisibility(View.GONE);
                lastCopiesIcon.setVisibility(View.GONE);
                feedDetailLine3.setVisibility(View.VISIBLE);
                feedDetailLine3.setText(getResources().getString(
                        R.string.room_detail_feed_nextfeedTime));
                nextFeedingTimeText.setVisibility(View.VISIBLE);
                nextFeedingCopiesText.setVisibility(View.VISIBLE);
                nextFeedingCopiesText.setText(nextFeedingCopies);
                nextFeedingTimeText.setText(nextFeedingTime);
                nextCopiesIcon.setVisibility(View.VISIBLE);
            } else if (lastFeedingTime != null && nextFeedingTime != null) {
                feedDetailLine2.setVisibility(View.VISIBLE);
                feedDetailLine2.setText(getResources().getString(
                        R.string.room_detail_feed_lastfeedTime));
                lastFeedingCopiesText.setVisibility(View.VISIBLE);
                lastFeedingTimeText.setVisibility(View.VISIBLE);
                lastFeedingCopiesText.setText(lastFeedingCopies);
                lastFeedingTimeText.setText(lastFeedingTime);
                lastCopiesIcon.setVisibility(View.VISIBLE);
                feedDetailLine3.setVisibility(View.VISIBLE);
                feedDetailLine3.setText(getResources().getString(
                        R.string.room_detail_feed_nextfeedTime));
                nextFeedingTimeText.setVisibility(View.VISIBLE);
                nextFeedingCopiesText.setVisibility(View.VISIBLE);
                nextFeedingCopiesText.setText(nextFeedingCopies);
                nextFeedingTimeText.setText(nextFeedingTime);
                nextCopiesIcon.setVisibility(View.VISIBLE);
            }
            // Passes the same array object on, so the placeholder that renderFeedChart adds to an
            // empty history lands in historyJarray.
            renderFeedChart(historyJarray);

        } catch (Exception e) {
            Logger.logThrowable("RoomActivity", e);
        }

    }

    /**
     * 切换喂食按钮菜单
     */
    @Override
    public void onSocketReady() {
        // Toggles the pop-out menu. It also runs when the dimmed root view is tapped and 500 ms
        // after each feed command, which collapses the menu again.
        if (animationIdle) {
            menuCollapsed = !menuCollapsed;
            animationIdle = false;
            animateDgButtons();
            animateCgButtons();
        }

    }

    /**
     * 加载喂食Chart值
     */
    private void renderFeedChart(JSONArray feedHistoryList) {

        // Guards against overlapping renders. A call made while loadingData is true only sets
        // pendingReload, and scrollChartAndShow replays onWifiReady once when its delayed step
        // finishes, so many overlapping requests collapse into one extra render.
        if (!loadingData) {
            loadingData = true;
            JSONArray jsonHistoryList = feedHistoryList;
            // 生成 X轴 渲染数据
            if (jsonHistoryList.length() == 0) {
                // An empty history gets one placeholder row for today with zero amount and zero
                // feed times, so the chart still has one x label and one value.
                try {
                    String todayString = DateUtils.formatNow("yyyy-MM-dd");
                    JSONObject jObject = new JSONObject();
                    jObject.put("feedAmount", "0");
                    jObject.put("feedDate", "" + todayString);
                    jObject.put("feedTimes", "0");
                    jObject.put("device_id", device.getDeviceId());
                    jsonHistoryList.put(jsonHistoryList.length(), jObject);
                } catch (Exception e) {
                    Logger.logThrowable("RoomActivity", e);
                }
            }
            // X labels come from the history dates and y values from the amounts; both lists come
            // from the same array, so their lengths match.
            ArrayList<String> xAxisValues = ChartDataUtils
                    .getDateLabels(jsonHistoryList);
            // Y轴 渲染数据
            ArrayList<Integer> values = ChartDataUtils
                    .getAmountValues(jsonHistoryList);
            chartView.setBottomTextList(xAxisValues);
            chartView.setShowPopup(1);
            chartView.setDataList(values);
            final ArrayList<Integer> dataList = values;
            scrollChartAndShow(dataList, chartScrollView, chartView);
            // Video setup waits for the first chart render and happens once per activity instance.
            if (firstLoad) {
                firstLoad = false;
                petFragment.initRtc();
            }
        } else {
            pendingReload = true;
        }

    }

    /**
     * 图表拉伸与显示
     */
    public void scrollChartAndShow(final ArrayList<Integer> dataList,
                                   final View horizontalsv, final View chart) {
        // After 500 ms, to let layout measure the chart, scrolls the container to the chart's
        // measured width, which moves it to the far end, and sets the data again. A second step
        // 1000 ms later makes the chart visible.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (horizontalsv != null && chart != null) {
                    // A negative width from measureWidth is clamped to 0, which leaves the scroll
                    // position at the start.
                    int c = ScreenUtils.measureWidth(chart);
                    if (c < 0) {
                        c = 0;
                    }
                    horizontalsv.scrollTo(c, 0);
                    chartView.setDataList(dataList);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            chartView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                    // Releases the renderFeedChart guard. If a render was requested meanwhile, it
                    // runs onWifiReady once, which starts a new render cycle.
                    loadingData = false;
                    if (pendingReload) {
                        pendingReload = false;
                        onWifiReady();
                    }
                }
            }
        }, 500);

    }

    /**
     * Asks for confirmation before a forced feed. Only a true callback value sends command 18 with
     * forceFeeding set to the integer 1 and starts progress display mode 2; a false value does
     * nothing.
     */
    private void showOverFeedDialog() {
        Map<String, String> alertData = new HashMap<String, String>();

        alertData.put("title", getResources().getString(
                R.string.message_dialog_system_alert));
        alertData.put("content",
                getResources().getString(R.string.message_dialog_pet_over_feed));
        DialogHelper.showConfirmDialog(activity, alertData, true,
                new TimeoutCallback() {

                    @Override
                    public void onStatus(boolean forceUpgrade) {

                        if (forceUpgrade) {
                            JSONObject feedCommand = new JSONObject();
                            try {
                                feedCommand.put("deviceIdentifer", device.getDeviceIdentifer());
                                feedCommand.put("forceFeeding", 1);
                            } catch (JSONException e) {
                                Logger.logThrowable("RoomActivity", e);
                            }

                            OpenFireManager.sendMessage(
                                    device.getDeviceId(),
                                    DeviceCommandDispatcher.buildCommand((byte) 18, feedCommand));
                            feedFragment.showFeedPetProgress(2);
                        }
                    }
                });


    }

    @Override
    public void onWifiSettingStart() {
        // Posts on the current thread's looper, so it must be called from a thread that has one,
        // or Handler construction fails.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                chartView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onNetworkEnd() {
        // Hides the chart immediately; onWifiSettingStart and scrollChartAndShow are the only
        // paths that show it again.
        chartView.setVisibility(View.GONE);
    }

    @Override
    public void onEvent(String url) {
        // Shows a local image file at full width and 4:3 height. onKeyTestOver later animates this
        // view away and clears it. A null path leaves the view as it was.
        if (url != null) {
            ImageLoader.loadProgressive(animPicShow, "file://" + url, screenWidth, (int) (screenWidth * 0.75));
            animPicShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新权限界面元素状态
     */
    private void updatePermissionViews() {
        // A closed device (open status false) disables intercom, feeding and capture and drops
        // video, whatever the individual flags say. Otherwise each control follows its own
        // permission, and controls that are allowed are re-enabled.
        if (!device.getOpenStatus()) {
            feedFragment.disableIntercomForPermission();
            feedFragment.disableFeedPetForPermission();
            feedFragment.disableCaptureForPermission();
            petFragment.onPermissionLost();
        } else {
            if (!device.getCallPermission()) {
                feedFragment.disableIntercomForPermission();
            } else {
                feedFragment.refreshIntercomState();
            }
            if (!device.getFeedPermission()) {
                feedFragment.disableFeedPetForPermission();
            } else {
                feedFragment.enableFeedPet();
            }
            if (!device.getPhotoPermission()) {
                feedFragment.disableCaptureForPermission();
            } else {
                feedFragment.enableCapture();
            }
            if (!device.getVideoPermission()) {
                petFragment.onPermissionLost();
            } else {
                petFragment.onPermissionGranted();
            }

        }
    }

    @Override
    public void onInitFinished() {
        // The receiver is registered here, not when the activity is created, so broadcasts sent
        // before this call are not delivered. onDestroy unregisters it.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter
                .addAction("com.galberex.action.refresh_device_info");
        intentfilter.addAction("com.galberex.action.execute_feedanima");
        intentfilter.addAction("com.galberex.action.update_device_info");
        intentfilter
                .addAction("com.galberex.action.canceled_device_sharing");
        intentfilter
                .addAction("com.galberex.action.changed_device_status");
        registerReceiver(receiver, intentfilter);
    }

    /**
     * Replaces the device's stored feed plans. Entries that fail to parse are logged and skipped.
     * All existing plans for the device are deleted, the parsed ones are saved in sorted order,
     * and a refresh_feedplan_list broadcast tells list screens to reload. An empty array leaves
     * the device with no plans.
     */
    protected void saveFeedPlans(JSONArray plans) {
        List<FeedPlan> feedPlans = new ArrayList<FeedPlan>();

        for (int i = 0; i < plans.length(); i++) {
            try {
                JSONObject planObject = plans.getJSONObject(i);
                // Plans built here are always stored as non-detail entries, tied to the current
                // device id.
                FeedPlan plan = new FeedPlan();
                plan.setDeviceId(device.getDeviceId());
                plan.setPlanId(planObject.optString("planId"));
                plan.setIsDetail(false);
                plan.setFeedTime(planObject.optString("feedTime"));
                plan.setPlanStatus(planObject.optInt("planStatus"));
                plan.setFeedScore(planObject.optInt("feedScore"));
                plan.setDeviceIdentifer(planObject.optInt("deviceIdentifer"));
                feedPlans.add(plan);
            } catch (Exception e) {
                Logger.logThrowable("RoomActivity", e);
            }
        }
        // Deletion runs after parsing, so even if every entry failed, the old plans are still
        // removed.
        FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
        FeedPlanManager.getInstance().saveAll(
                FeedPlanListAdapter.sortPlans(feedPlans));

        sendBroadcast(new Intent("com.galberex.action.refresh_feedplan_list"));

    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Thumbnail and share button lead to the same picture share screen.
        switch (v.getId()) {

            case R.id.room_detail_backtoRoomList:
                goBackToList();
                break;
            case R.id.picshow:
                openPictureShare();
                break;
            case R.id.openSlidingMenu:
                openSideMenu();
                break;
            case R.id.mBtn_share_photo:
                openPictureShare();
                break;
            // The root view listener exists only while the menu is expanded, so this tap collapses
            // it.
            case R.id.root_view:
                onSocketReady();
                break;
            case R.id.btn_cg:
                // Device version 15 swaps the commands behind the two buttons: cg sends 18 and dg
                // sends 10 on other versions, and the reverse on version 15.
                if (device.getDeviceVersionCode() != 15) {
                    forceFeedCode18();
                } else {
                    forceFeedCode10();
                }
                break;
            case R.id.btn_dg:
                if (device.getDeviceVersionCode() != 15) {
                    forceFeedCode10();
                } else {
                    forceFeedCode18();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends command 10 with the device identifier and forceFeeding as the integer 1. After 500 ms
     * it collapses the menu and shows progress mode 1. It vibrates for 500 ms at once and reports
     * user operation 2.
     */
    private void forceFeedCode10() {
        JSONObject feedCommand = new JSONObject();
        try {
            feedCommand.put("deviceIdentifer", device.getDeviceIdentifer());
            feedCommand.put("forceFeeding", 1);
        } catch (JSONException e) {
            Logger.logThrowable("RoomActivity", e);
        }

        OpenFireManager.sendMessage(
                device.getDeviceId(),
                DeviceCommandDispatcher.buildCommand((byte) 10, feedCommand));
        // A local main-looper handler is used, not the field, so this delayed step runs on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onSocketReady();
                feedFragment.showFeedPetProgress(1);
            }
        }, 500);

        VibrationUtils.vibrate(activity, 500);
        AccountManager.getInstance().reportUserOperation(2);
    }

    /**
     * Matches forceFeedCode10 except for command 18, forceFeeding sent as the string "1", progress
     * mode 2 and user operation 3.
     */
    private void forceFeedCode18() {
        JSONObject feedCommand = new JSONObject();
        try {
            feedCommand.put("deviceIdentifer", device.getDeviceIdentifer());
            feedCommand.put("forceFeeding", "1");
        } catch (JSONException e) {
            Logger.logThrowable("RoomActivity", e);
        }
        OpenFireManager.sendMessage(
                device.getDeviceId(),
                DeviceCommandDispatcher.buildCommand((byte) 18, feedCommand));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onSocketReady();
                feedFragment.showFeedPetProgress(2);
            }
        }, 500);

        VibrationUtils.vibrate(activity, 500);
        AccountManager.getInstance().reportUserOperation(3);
    }

    /**
     * Opens the main activity with extras asking it to show the picture folder in share mode; this
     * screen stays on the back stack.
     */
    private void openPictureShare() {
        Intent intent = new Intent(activity,
                HappyPetMainActivity.class);
        intent.putExtra("action", "PictureFolder");
        intent.putExtra("extra", "share");
        startActivity(intent);
    }

    /**
     * 全屏显示视频区域
     */
    @Override
    public void onSpeakerTestOver() {
        // Makes the video area full-screen by hiding the title and bottom bar and making the frame
        // match its parent in both directions.
        findViewById(R.id.room_detail_roomTitle)
                .setVisibility(View.GONE);
        findViewById(R.id.room_footbar).setVisibility(
                View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        surfaceFrame.setLayoutParams(params);

    }

    /**
     * 恢复视频区域布局
     */
    @Override
    public void onMotorTestOver() {
        // Undoes onSpeakerTestOver: the title and bottom bar return, and the frame sits below the
        // title at full width.
        findViewById(R.id.room_detail_roomTitle)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.room_footbar).setVisibility(
                View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.room_detail_roomTitle);
        // The explicit height overrides WRAP_CONTENT and keeps the same 4:3 ratio as the snapshot
        // view.
        params.height = (int) (0.75 * screenWidth);
        surfaceFrame.setLayoutParams(params);
    }

    @Override
    public void onKeyTestOver() {
        // Plays the snapshot animation on the overlay image. When it ends, the overlay is hidden,
        // its bitmap cleared, and the thumbnail reloaded.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.take_snapshot_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animPicShow.setVisibility(View.GONE);
                animPicShow.setImageBitmap(null);
                loadPicShow();
            }
        });
        animPicShow.startAnimation(animation);
    }

    public void openSideMenu() {
        // Opening unlocks the right drawer so it can be swiped closed. onDrawerClosed locks it
        // again, so it cannot be opened by swiping.
        drawerLayout.openDrawer(Gravity.RIGHT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.videopage_drawerLayout);
        // Locked closed from the start, so only the side-menu button can open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);
        drawerLayout.setScrimColor(0x40000000);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {


            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {


                // Pushes the main content left as the right drawer opens; the drawer must carry
                // the tag "RIGHT" for this to happen.
                View mContent = drawerLayout.getChildAt(0);
                View mMenu = drawerView;
                if (drawerView.getTag().equals("RIGHT")) {

                    // Shift equals menu width times offset: a 300 px menu at offset 0.5 moves the
                    // content 150 px left. Scale stays at 1, so the pivot settings have no visible
                    // effect.
                    ViewHelper.setTranslationX(mContent,
                            -mMenu.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, 1.0F);
                    ViewHelper.setScaleY(mContent, 1.0F);

                }
            }

            /**
             * A Drawer has ended opening.
             *
             * @param drawerView The child view that was moved
             */

            @Override
            public void onDrawerOpened(View drawerView) {
                // Marks the app busy while the menu is open, and ends an active or pending video
                // connection so the stream does not run behind the menu.
                AppConfig.getInstance().busy = true;
                if (petFragment.iceConnecting || VideoAreaFragment.iceConnected) {
                    petFragment.hangUp();
                    petFragment.cancelTimerCheck();
                }

            }

            /**
             * A Drawer has ended closing.
             *
             * @param drawerView The child view that was moved
             */

            @Override
            public void onDrawerClosed(View drawerView) {
                // Clears the busy flag and re-locks the drawer, so the next open must come from
                // the button again.
                AppConfig.getInstance().busy = false;
                drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

            }
        });
    }

    private void animateDgButtons() {
        // Moves the dg parent from its current position along a fixed line. The evaluator ignores
        // the animator's start and end values and computes each point from the captured start, the
        // fraction and menuCollapsed. This animator's listener also manages the overlay,
        // clickability and visibility for both buttons, and resets animationIdle.
        final float startX = dgParent.getX();
        final float startY = dgParent.getY();

        ValueAnimator positionAnimator = new ValueAnimator();
        positionAnimator
                .setObjectValues(new PointF(startX, startY));
        positionAnimator.setInterpolator(new LinearInterpolator());
        positionAnimator
                .setEvaluator(new TypeEvaluator<PointF>() {

                    @Override
                    public PointF evaluate(float fraction,
                                           PointF startValue, PointF endValue) {
                        PointF fractionPoint = interpolatePoint(
                                fraction, startValue, endValue);
                        return fractionPoint;
                    }


                    // When expanding, x decreases and y decreases, moving up and left; when
                    // collapsing, the path is mirrored back. With slideDistance 150 px, fraction 1
                    // moves it 150 px sideways and 150 × 1.732 ≈ 259.8 px vertically.
                    public PointF interpolatePoint(float fraction,
                                                   PointF startPoint, PointF endPoint) {

                        PointF interpolationPoint = new PointF();
                        if (!menuCollapsed) {
                            interpolationPoint.x = startX - slideDistance * fraction;

                            interpolationPoint.y = (float) (startY - Math.tan(Math.toRadians(60)) * slideDistance
                                    * fraction);

                        } else {
                            interpolationPoint.x = startX + slideDistance * fraction;

                            interpolationPoint.y = (float) (startY + Math.tan(Math.toRadians(60)) * slideDistance
                                    * fraction);
                        }

                        return interpolationPoint;
                    }
                });

        positionAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(
                            ValueAnimator valueAnimator) {
                        moveView(dgParent, valueAnimator);
                    }
                });
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On expand, the root view is dimmed and made to catch taps, and both button
                // parents appear before they move.
                if (!menuCollapsed) {
                    final View rootView = findViewById(R.id.root_view);
                    rootView.setBackgroundColor(getResources().getColor(R.color.bg_transparent_50));
                    dgParent.setVisibility(View.VISIBLE);
                    cgParent.setVisibility(View.VISIBLE);
                    rootView.setOnClickListener(RoomActivity.this);
                    cgButton.setOnClickListener(RoomActivity.this);
                    dgButton.setOnClickListener(RoomActivity.this);
                    rootView.setClickable(true);
                    cgButton.setClickable(true);
                    dgButton.setClickable(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On collapse end, the dim is removed, the root view and buttons stop taking
                // clicks, and both parents are hidden. animationIdle is reset here for both
                // animators, which share the same 500 ms duration.
                animationIdle = true;
                if (menuCollapsed) {
                    final View rootView = findViewById(R.id.root_view);
                    rootView.setBackgroundColor(getResources().getColor(R.color.bg_transparent_100));
                    rootView.setOnClickListener(null);
                    rootView.setClickable(false);
                    dgParent.setVisibility(View.GONE);
                    cgParent.setVisibility(View.GONE);
                    cgButton.setOnClickListener(null);
                    dgButton.setOnClickListener(null);
                    cgButton.setClickable(false);
                    dgButton.setClickable(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });
        playRevealAnimation(dgParent, positionAnimator);
    }

    /**
     * Mirror of animateDgButtons along the opposite diagonal, with no lifecycle listener of its
     * own; it relies on the dg animator for overlay, click and visibility changes.
     */
    private void animateCgButtons() {
        final float startX = cgParent.getX();
        final float startY = cgParent.getY();

        ValueAnimator positionAnimator = new ValueAnimator();
        positionAnimator
                .setObjectValues(new PointF(startX, startY));
        positionAnimator.setInterpolator(new LinearInterpolator());
        positionAnimator
                .setEvaluator(new TypeEvaluator<PointF>() {

                    @Override
                    public PointF evaluate(float fraction,
                                           PointF startValue, PointF endValue) {
                        PointF fractionPoint = interpolatePoint(
                                fraction, startValue, endValue);
                        return fractionPoint;
                    }


                    public PointF interpolatePoint(float fraction,
                                                   PointF startPoint, PointF endPoint) {

                        PointF interpolationPoint = new PointF();
                        if (!menuCollapsed) {
                            // When expanding, it moves right and up; when collapsing, left and
                            // down, by the same 60-degree slope.
                            interpolationPoint.x = startX + slideDistance * fraction;

                            interpolationPoint.y = (float) (startY - Math.tan(Math.toRadians(60)) * slideDistance
                                    * fraction);

                        } else {
                            interpolationPoint.x = startX - slideDistance * fraction;

                            interpolationPoint.y = (float) (startY + Math.tan(Math.toRadians(60)) * slideDistance
                                    * fraction);
                        }

                        return interpolationPoint;
                    }
                });

        positionAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(
                            ValueAnimator valueAnimator) {
                        moveView(cgParent, valueAnimator);
                    }
                });
        playRevealAnimation(cgParent, positionAnimator);
    }

    /**
     * Applies the animator's current point as absolute layout coordinates, which is why the
     * evaluator works from getX and getY read before the animation.
     */
    private void moveView(View viewToMove, ValueAnimator valueAnimator) {
        PointF pointF;

        pointF = (PointF) valueAnimator
                .getAnimatedValue();

        viewToMove.setX(pointF.x);
        viewToMove.setY(pointF.y);
    }

    /**
     * Runs position, scale and rotation together for 500 ms. When expanding, the view grows from
     * almost zero and spins a full turn. When collapsing, it shrinks to 5% and rotates through
     * -360 to -180 degrees.
     */
    private void playRevealAnimation(View viewToAnimate,
                                     ValueAnimator positionAnimator) {

        // so the data required for animating the transition has been //
        // collected start the reveal animation
        new AnimatorSet();
        Animator scaleXAnimator;
        Animator scaleYAnimator;

        Animator animRotate;
        if (!menuCollapsed) {

            scaleXAnimator = ObjectAnimator.ofFloat(viewToAnimate,
                    "scaleX", 0.005f, 1f);

            scaleYAnimator = ObjectAnimator.ofFloat(viewToAnimate,
                    "scaleY", 0.005f, 1f);
            animRotate = ObjectAnimator.ofFloat(viewToAnimate, "rotation",
                    0f, 180f, 360f);


        } else {

            scaleXAnimator = ObjectAnimator.ofFloat(viewToAnimate,
                    "scaleX", 1f, 0.05f);

            scaleYAnimator = ObjectAnimator.ofFloat(viewToAnimate,
                    "scaleY", 1f, 0.05f);
            animRotate = ObjectAnimator.ofFloat(viewToAnimate, "rotation",
                    0f, -360f, -180f);
        }


        AnimatorSet animatorSet = new AnimatorSet();
        // Both plays tie their scale animator to the same position animator, so all four start
        // together in one set under one duration.
        animatorSet.play(scaleXAnimator).with(positionAnimator).with(animRotate);
        animatorSet.play(scaleYAnimator).with(positionAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permissions are re-applied on every resume, and this activity's handler is re-registered
        // so messages 947 and 950 reach this screen.
        updatePermissionViews();
        HandlerHolder.getInstance().setHandler(handler);
        AudioMessageManager.setHandler(handler);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError("RoomActivity", "onDestroy");
        if (receiver != null) {
            // unregisterReceiver needs the earlier registration from onInitFinished.
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back always closes the open drawer first; only a second back leaves the screen. Other
        // keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                goBackToList();
            } else {
                drawerLayout.closeDrawers();
            }

            return true;
        }
        return flag;
    }

    private void goBackToList() {
        // In landscape, back only leaves landscape; the screen closes on a later back in portrait.
        if (petFragment.isLandscape) {
            petFragment.toggleOrientation();
        } else {
            // A video connection still being set up gets command 22 before this screen goes back
            // to MainActivity with a slide transition and finishes.
            if (petFragment.iceConnecting) {
                OpenFireManager.sendMessage(device.getDeviceId(),
                        DeviceCommandDispatcher.buildCommand((byte) 22, ""));
            }
            startActivity(new Intent(activity, MainActivity.class));
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
            finish();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sharing cancelled for this device turns audio back on and leaves, but only if in
            // portrait; in landscape goBackToList just rotates.
            if ("com.galberex.action.canceled_device_sharing".equals(intent
                    .getAction())) {
                AppConfig.getInstance().audioEnabled = true;
                goBackToList();
            } else if ("com.galberex.action.execute_feedanima".equals(intent
                    .getAction())) {

                // The feed progress display is triggered by broadcast only for devices below
                // version 15.
                if (device.getDeviceVersionCode() < 15) {
                    feedFragment.showFeedPetProgress(2);
                }
            } else if ("com.galberex.action.update_device_info".equals(intent
                    .getAction())) {
                String data = intent.getStringExtra("deviceInfo");

                if (data != null) {
                    updateDeviceInfo(data);
                }

            } else if ("com.galberex.action.refresh_device_info"
                    .equals(intent.getAction())) {
                // The changed_device_status action is registered but falls into an empty branch.
                onWifiReady();
            } else if ("com.galberex.action.changed_device_status"
                    .equals(intent.getAction())) {
            }

        }

    };

}
