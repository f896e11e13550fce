/*
 * Shows and changes a remote device's clock and time zone. A ViewFlipper holds a settings page
 * (child 0) and a sortable city list (child 1). The Device comes from the activity intent in
 * onCreate, and onResume sends command 47 to it. JSON time info posted to the handler goes through
 * handleTimeInfo into updateTimeUi, which fills the auto-time checkbox, the city name and the
 * formatted time. User choices go out through OpenFireManager: a picked city goes to sendTimeZone
 * (devices below version 8 see a confirm dialog instead), a picked date and time go to sendTime,
 * and the checkbox sends command 46. onCreateView runs initViews, bindListeners and initData in
 * that order, because the listeners and the city list need the views.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.bean.ValueBean;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.LanguageUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.xml.XmlParser;
import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PinyinComparator;
import com.galberex.hp.view.sortlistview.SideBar;
import com.galberex.hp.view.sortlistview.SortAdapter;
import com.galberex.hp.view.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own row and button clicks and auto-time checkbox changes, so both listener
 * interfaces are registered with this instance in bindListeners.
 */
public class DeviceSystemTimeFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * 城市列表展示
     */
    private ListView timeZoneList;
    /**
     * 选择的城市
     */
    private String selectedCity = "";
    /**
     * Key into cityMap and the id passed to TimeZone.getTimeZone; it is set from a device reply in
     * updateTimeUi or from cityKeyMap when a list row is clicked.
     */
    private String selectedTimeZoneId = "";
    /**
     * Position in the sorted cityItems of the last clicked city; it is restored if the confirm
     * dialog is declined.
     */
    private int selectedIndex = 0;
    /**
     * Last timestamp reported by the device; it stays 0 until updateTimeUi runs and is reformatted
     * whenever the checkbox is toggled.
     */
    private long timeMillis = 0;
    private TextView letterDialog;
    private SortAdapter cityAdapter;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private Context context3;
    private ViewFlipper timeFlipper;
    private Device device;
    /**
     * Created in onCreateView and given the localized city name each time updateTimeUi runs.
     */
    private ValueBean cityStore;
    /**
     * 发送时间给设备
     */
    public int pickedYear;
    /**
     * The picked fields are written by the date and time dialog callbacks and read by sendTime;
     * pickedMonth is already 1-based.
     */
    public int pickedMonth;
    public int pickedDay;
    public int pickedHour;
    public int pickedMinute;
    /**
     * 设备版本
     */
    private int deviceVersion;

    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 自动获取本地时间 CheckBox
     */
    private CheckBox autoTimeCheckBox;
    /**
     * 时区展示
     */
    private TextView cityView;
    /**
     * 设备时间展示
     */
    private TextView timeView;
    /**
     * 时间栏
     */
    private View systimeLayout;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 时区栏
     */
    private View timeZoneLayout;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the Toast, the picker dialogs and SortAdapter have a Context.
        context3 = activity;
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true tells the caller the back press is consumed; goBack decides between
        // leaving the city list and finishing the activity.
        goBack();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must put a serializable Device under "device"; without it device is
        // null and the next line throws.
        device = (Device) (getActivity().getIntent().getSerializableExtra("device"));
        deviceVersion = device.getDeviceVersionCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Normally a no-op after initData, because refreshCityList rebuilds only when the UI
        // language differs from the last build.
        refreshCityList();
        // Sends command 47 with an empty payload to the device on every resume.
        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 47, ""));
    }

    /**
     * Expects the keys time (long), city and status; a missing key throws JSONException, which is
     * logged, and the UI stays as it was.
     */
    public void handleTimeInfo(JSONObject content) {
        try {
            Long time = content.getLong("time");
            String cityTimeZone = content.getString("city");
            updateTimeUi(content.getInt("status"), time, cityTimeZone);
        } catch (JSONException e) {
            Logger.logThrowable("DeviceSystemTimeSet", e);
        }
    }

    public void bindFlipper(View rootView) {
        // Looks the flipper up again and makes it visible; the handler calls this for message 953
        // before handling the time info.
        timeFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper_devicetime_Set);
        timeFlipper.setVisibility(View.VISIBLE);
    }

    /**
     * 更新界面
     */
    @SuppressWarnings("deprecation")
    private void updateTimeUi(int status, Long time, String cityTimeZone) {
        timeMillis = time;
        selectedTimeZoneId = cityTimeZone;
        // The listener is detached so the setChecked calls below do not reach onCheckedChanged and
        // send command 46 back to the device.
        autoTimeCheckBox.setOnCheckedChangeListener(null);
        // Status 1 means automatic: the time text is dimmed and the row is not clickable, so the
        // manual pickers cannot open; any other value is treated as manual.
        if (status == 1) {
            autoTimeCheckBox.setChecked(true);
            ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setTextColor(getResources().getColor(R.color.time_txt_low_color));
            systimeLayout.setClickable(false);
        } else {
            autoTimeCheckBox.setChecked(false);
            ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setTextColor(getResources().getColor(R.color.time_txt_high_color));
            systimeLayout.setClickable(true);
        }
        // Re-attached so later user toggles are sent again.
        autoTimeCheckBox.setOnCheckedChangeListener(this);
        // Picks the localized name field for the reported zone; every language other than
        // simplified or traditional Chinese uses city_en.
        if (LanguageUtils.isSimplifiedChinese()) {
            selectedCity = cityMap.get(selectedTimeZoneId).get("city_cn");
        } else if (LanguageUtils.isTraditionalChinese()) {
            selectedCity = cityMap.get(selectedTimeZoneId).get("city_tw");
        } else if (LanguageUtils.isEnglish()) {
            selectedCity = cityMap.get(selectedTimeZoneId).get("city_en");
        } else {
            selectedCity = cityMap.get(selectedTimeZoneId).get("city_en");
        }
        cityStore.setValue(selectedCity);
        cityView.setText(selectedCity);
        // The pattern is built from the localized year, month and day unit strings around the
        // yyyy, MM and dd fields.
        final String format = "yyyy" + getResources().getString(R.string.year) + "MM" + getResources().getString(R.string.month) + "dd" + getResources().getString(R.string.day) + " HH:mm";
        // Formatted in the device's reported zone, not the phone's, so it shows the device's local
        // clock.
        String dateString = DateUtils.formatTimestampInZone(timeMillis, TimeZone.getTimeZone(selectedTimeZoneId), format);
        ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setText(dateString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment's handler with HandlerHolder.getInstance() so messages 953, 100
        // and 101 from elsewhere reach it.
        HandlerHolder.getInstance().setHandler(handler);
        rootView = inflater.inflate(R.layout.activity_device_systime, container, false);
        // Created before initViews and initData so that updateTimeUi always has somewhere to store
        // the city name.
        cityStore = new ValueBean();
        initViews();
        bindListeners();
        initData();
        // Devices below version 7 only get a warning Toast; the page is still built and returned.
        if (deviceVersion < 7) {
            Toast.makeText(context3, getResources().getString(R.string.deviceNotSuppoted), Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    public void initViews() {
        timeFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper_devicetime_Set);
        titleView = (TextView) rootView.findViewById(R.id.common_title_name);
        titleView.setText(R.string.device_systime_set);
        backButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        timeZoneLayout = rootView.findViewById(R.id.relativeLayout_timeZone);
        autoTimeCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_Automatically_set);
        systimeLayout = rootView.findViewById(R.id.relativeLayout_systime);
        timeView = (TextView) rootView.findViewById(R.id.textView_systimeDis);
        cityView = (TextView) rootView.findViewById(R.id.textView_timezongDis);
        timeZoneList = (ListView) rootView.findViewById(R.id.listview_timezong);
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        letterDialog = (TextView) rootView.findViewById(R.id.dialog);
        // The sidebar shows the currently touched letter in this TextView.
        sideBar.setTextView(letterDialog);
    }

    public void bindListeners() {
        autoTimeCheckBox.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
        timeZoneLayout.setOnClickListener(this);
        systimeLayout.setOnClickListener(this);
        timeZoneLayout.setOnClickListener(this);
        // Touching a sidebar letter scrolls the list to the first city with that sort letter; -1
        // means no city has it, so the list stays put.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = cityAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    timeZoneList.setSelection(position);
                }
            }
        });
        timeZoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps a single selection: the clicked row is marked and every other row is
                // cleared before the adapter redraws.
                if (!cityItems.get(position).isSelected()) {
                    cityItems.get(position).setSelected(true);
                }
                for (int i = 0; i < cityItems.size(); i++) {
                    if (position != i) {
                        cityItems.get(i).setSelected(false);
                    }
                }
                cityAdapter.notifyDataSetChanged();
                // The previous selection is captured in finals so the dialog callback can restore
                // it if the user declines.
                final int previousIndex = selectedIndex;
                final String previousCity = selectedCity;
                final String previousTimeZoneId = selectedTimeZoneId;
                selectedIndex = position;
                selectedCity = cityItems.get(position).getName();
                // cityKeyMap turns the localized display name back into the zone key that is sent
                // to the device.
                selectedTimeZoneId = cityKeyMap.get(selectedCity);
                try {
                    // Devices below version 8 require the user to confirm that their feed plans
                    // will be deleted before the zone change goes ahead.
                    if (deviceVersion < 8) {
                        final Map<String, String> map = new HashMap<>();
                        map.put("title", getResources().getString(R.string.message_dialog_system_alert));
                        map.put("content", getResources().getString(R.string.message_dialog_deletePlan_CheckUpdateCity));
                        DialogHelper.showConfirmDialog(getActivity(), map, true, new TimeoutCallback() {
                            @Override
                            public void onStatus(boolean value) {
                                if (value) {
                                    // On confirm, local feed plans for this device are deleted, a
                                    // refresh broadcast is sent, and command 24 carries an empty
                                    // newPlan array with the device identifier.
                                    FeedPlanManager.getInstance().deleteByDevice(device.getDeviceId());
                                    getActivity().sendBroadcast(new Intent("com.galberex.action.refresh_feedplan_list"));
                                    try {
                                        JSONObject sendContent = new JSONObject();
                                        JSONArray newPlan = new JSONArray();
                                        try {
                                            sendContent.put("newPlan", newPlan);
                                            sendContent.put("deviceIdentifer", device.getDeviceIdentifer());
                                        } catch (Exception e) {
                                            Logger.logThrowable("DeviceSystemTimeSet", e);
                                        }
                                        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 24, sendContent));
                                    } catch (Exception e) {
                                        Logger.logThrowable("DeviceSystemTimeSet", e);
                                    }
                                } else {
                                    // On decline, the index, name and zone id revert and the city
                                    // row shows the previous name again.
                                    selectedIndex = previousIndex;
                                    selectedCity = previousCity;
                                    selectedTimeZoneId = previousTimeZoneId;
                                    cityView.setText(selectedCity);
                                }
                            }
                        });
                    } else {
                        // Version 8 and later send the new zone straight away.
                        sendTimeZone();
                    }
                } catch (Exception e) {
                    Logger.logThrowable("DeviceSystemTimeSet", e);
                }
            }
        });
    }

    /**
     * 为ListView填充数据
     */
    private List<SortModel> cityItems = new ArrayList<>();
    /**
     * Message 953 makes the flipper visible and then applies the time info; 100 only applies the
     * time info; 101 resends the currently selected zone.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 953:
                    if (rootView != null) {
                        bindFlipper(rootView);
                    }
                    handleTimeInfo((JSONObject) msg.obj);
                    break;
                case 100:
                    handleTimeInfo((JSONObject) msg.obj);
                    break;
                case 101:
                    sendTimeZone();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds cityItems in place from the given names, gives each one a sort letter, sorts them,
     * then attaches or refreshes the adapter.
     */
    private void setCityList(String[] datas) {
        cityItems.clear();
        for (int i = 0; i < datas.length; i++) {
            SortModel cityItem = new SortModel();
            cityItem.setName(datas[i]);
            String pinyin = characterParser.getPinyin(datas[i]);
            // The sort letter is the first pinyin character in upper case, so pinyin "beijing"
            // gives "B"; anything outside A-Z falls into "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                cityItem.setSortLetters(sortString.toUpperCase());
            } else {
                cityItem.setSortLetters("#");
            }
            cityItems.add(cityItem);
        }
        Collections.sort(cityItems, pinyinComparator);
        // The adapter is created once over this same cityItems list; later calls refill that list
        // in place, so notifyDataSetChanged is enough.
        if (cityAdapter == null) {
            cityAdapter = new SortAdapter(context3, cityItems);
            timeZoneList.setAdapter(cityAdapter);
        } else {
            cityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 城市数据及城市名到时区ID的映射
     */
    HashMap<String, HashMap<String, String>> cityMap = new HashMap<>();
    HashMap<String, String> cityKeyMap = new HashMap<>();

    public void initData() {
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        // cityMap must be loaded before refreshCityList, which reads its keys and names.
        cityMap = loadCityMap(getResources());
        refreshCityList();
    }

    public static HashMap<String, HashMap<String, String>> loadCityMap(Resources resources) {
        // Parses the raw timezone XML, using its "TimeZone" elements, into a map from zone key to
        // a map of per-language city names.
        HashMap<String, HashMap<String, String>> cityMap = XmlParser.parseXml(resources.openRawResource(R.raw.timezone), "TimeZone");
        Logger.logError("DeviceSystemTimeSet", cityMap.toString());
        return cityMap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_button_left:
                goBack();
                break;
            case R.id.relativeLayout_timeZone:
                showTimeZonePage();
                break;
            case R.id.relativeLayout_systime:
                // Both pickers start from the phone's current date and time at the moment of the
                // click.
                final Calendar c = Calendar.getInstance();
                new DateDialog(context3, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker arg0, int year, int month, int day) {
                         DeviceSystemTimeFragment.this.pickedYear = year;
                         // DatePicker months are zero-based, so January arrives as 0 and is stored
                         // as 1.
                         DeviceSystemTimeFragment.this.pickedMonth = month + 1;
                         DeviceSystemTimeFragment.this.pickedDay = day;
                        new TimeDialog(context3, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker arg0, int hour, int minute) {
                                 DeviceSystemTimeFragment.this.pickedHour = hour;
                                 DeviceSystemTimeFragment.this.pickedMinute = minute;
                                // The time is sent only after both the date and the time have been
                                // set; the date dialog's listener is what opens the time dialog.
                                sendTime();
                            }
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    /**
     * Date picker whose onStop does not call super, so the listener runs only through the normal
     * set path.
     */
    public class DateDialog extends DatePickerDialog {
        public DateDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // 跳过 super.onStop()，避免 onDateSet() 被再次回调
        }
    }

    /**
     * Time picker with the same onStop override; its other overrides only delegate to super.
     */
    public class TimeDialog extends TimePickerDialog {
        public TimeDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected void onStop() {
            // 跳过 super.onStop()，避免 onTimeSet() 被再次回调
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * Updates the city row straight away, without waiting for a device reply, then sends command
     * 44 with {"city": zone id}.
     */
    public void sendTimeZone() {
        try {
            JSONObject data = new JSONObject();
            data.put("city", selectedTimeZoneId);
            cityView.setText(selectedCity);
            OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 44, data));
        } catch (JSONException e1) {
            Logger.logThrowable("DeviceSystemTimeSet", e1);
        }
    }

    public void sendTime() {
        // The display string is zero-padded: month 3, day 7, hour 9 and minute 5 give "03", "07"
        // and "09:05", joined by the localized unit strings.
        StringBuffer timeStr = new StringBuffer().append(pickedYear + getResources().getString(R.string.year)).append(((pickedMonth < 10) ? "0" + pickedMonth : pickedMonth) + getResources().getString(R.string.month)).append(((pickedDay < 10) ? "0" + pickedDay : pickedDay) + getResources().getString(R.string.day) + " ").append(((pickedHour < 10) ? "0" + pickedHour : pickedHour) + ":").append((pickedMinute < 10) ? "0" + pickedMinute : pickedMinute);
        timeView.setText(timeStr.toString());
        // The wire format is not padded: the same values give "<year>-3-7-9-5".
        String dateTime = pickedYear + "-" + pickedMonth + "-" + pickedDay + "-" + pickedHour + "-" + pickedMinute;
        JSONObject data = new JSONObject();
        try {
            data.put("newtime", dateTime);
            // The currently selected zone id goes along with the new time in the same command 44
            // payload.
            data.put("city", selectedTimeZoneId);
            Logger.logError("DeviceSystemTimeSet", "发送修改设备时间" + data);
            OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 44, data));
        } catch (JSONException e1) {
            Logger.logThrowable("DeviceSystemTimeSet", e1);
        }
    }

    public void showTimeZonePage() {
        // Slides to the city list (child 1) with left-push animations.
        timeFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
        timeFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
        timeFlipper.setDisplayedChild(1);
    }

    int lastLanguage = -1;

    public void refreshCityList() {
        // Language codes: 0 simplified Chinese, 1 traditional Chinese, 2 English (also the
        // default), 3 other.
        int language = 2;
        if (LanguageUtils.isSimplifiedChinese()) {
            language = 0;
        } else if (LanguageUtils.isTraditionalChinese()) {
            language = 1;
        } else if (LanguageUtils.isEnglish()) {
            language = 2;
        } else if (LanguageUtils.isOtherLanguage()) {
            language = 3;
        }
        // The first call always proceeds because lastLanguage starts at -1; later calls rebuild
        // only after a language change.
        if (lastLanguage != language) {
            lastLanguage = language;
        } else {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (String city : cityMap.keySet()) {
            keys.add(city);
        }
        String[] city = new String[keys.size()];
        // The city_map_key resource names which inner-map field holds the city name for the
        // current locale.
        String key2 = getString(R.string.city_map_key);
        int index = 0;
        for (String key : keys) {
            String cityName = cityMap.get(key).get(key2);
            // Each display name maps back to its zone key for the reverse lookup done on list
            // clicks.
            cityKeyMap.put(cityName, key);
            city[index++] = cityName;
        }
        setCityList(city);
    }

    public void goBack() {
        // From the city list, back slides to the settings page; from the settings page it finishes
        // the activity with right-push animations.
        if (timeFlipper.getDisplayedChild() == 1) {
            timeFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
            timeFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
            timeFlipper.setDisplayedChild(0);
        } else {
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            getActivity().finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBox_Automatically_set:
                // Runs only for user toggles, because updateTimeUi detaches this listener; it
                // sends command 46 with {"status": 1 or 0}.
                int status = 0;
                // 自动设置
                if (isChecked) {
                    ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setTextColor(getResources().getColor(R.color.time_txt_low_color));
                    systimeLayout.setClickable(false);
                    status = 1;
                } else {
                    ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setTextColor(getResources().getColor(R.color.time_txt_high_color));
                    systimeLayout.setClickable(true);
                    status = 0;
                }
                final String format = "yyyy" + getResources().getString(R.string.year) + "MM" + getResources().getString(R.string.month) + "dd" + getResources().getString(R.string.day) + " HH:mm";
                // Redraws the last device timestamp in the selected zone after the text color
                // changes.
                String dateString = DateUtils.formatTimestampInZone(timeMillis, TimeZone.getTimeZone(selectedTimeZoneId), format);
                ((TextView) rootView.findViewById(R.id.textView_systimeDis)).setText(dateString);
                JSONObject data = new JSONObject();
                try {
                    data.put("status", status);
                } catch (JSONException e) {
                    Logger.logThrowable("DeviceSystemTimeSet", e);
                }
                OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 46, data));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
