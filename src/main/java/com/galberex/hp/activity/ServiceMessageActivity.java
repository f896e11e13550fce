/*
 * Shows the current username's service messages in a refreshable list backed by a local message
 * store. loadExtras fills the list from the store and marks a full reload, which onResume starts
 * with loadPage at index 0; each successful page is parsed, appended and the held list is written
 * back to the store. onMessagesLoaded refreshes the adapter and keeps requesting pages while fewer
 * than 15 messages are held. The title buttons close the screen or clear every message through the
 * server, a checkbox toggles push delivery, and tapping a row marks it read and opens its details.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.MessageManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.dao2.UnreadMessageManager;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.adapter.MessageListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is its own click, row-click and refresh listener; initListView and initListeners
 * register this instance for each.
 */
public class ServiceMessageActivity extends NetworkBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, RefreshListView.OnRefreshListener {
    private RefreshListView listView;
    private MessageListAdapter adapter;
    private View leftButton;
    private TextView titleView;
    private TextView rightButton;
    private CheckBox upSwitch;
    /**
     * Start index of the next page request; reloadMessages sets it and it moves forward as each
     * page's messages are appended.
     */
    private int globalIndex = 0;
    /**
     * True from loadExtras until the first successful page; while set, reloadMessages starts from
     * 0 and that page replaces both the list and the stored messages.
     */
    private boolean reload_data = false;
    /**
     * Shared with the adapter: loadExtras replaces it with the stored messages before
     * initListView, and after that it is only cleared or appended to, so the adapter keeps showing
     * this same list object.
     */
    private List<Message> messageList = new ArrayList<Message>();
    // 获取消息每页从服务器拿的page
    public int pageSize = 15;
    public static final String TAG = "ServiceMessageActivity2";
    //消息推送设置
    private boolean pushPreferenceLoaded = false;
    /**
     * False once a page comes back with no messages; passed to the list to tell it whether more
     * pages exist.
     */
    private boolean loadMoreData = true;
    // Rows of types this screen does not list; the server still counts them in startIndex.
    private int droppedRows = 0;

    @Override
    public void initViews() {
        super.initViews();
        // Registers this screen under TAG with the app-wide config.
        AppConfig.getInstance().registerActivity(activity, TAG);
    }

    private void initListView() {
        listView = (RefreshListView) findViewById(R.id.mXListView);
        adapter = new MessageListAdapter(messageList, this);
        listView.setAdapter(adapter);
        // A cache color hint of 0 is transparent, so scrolled rows draw over the layout's own
        // background.
        listView.setCacheColorHint(0);
        View v = findViewById(R.id.ll_nomsg);
        // The no-message view replaces the list whenever the adapter is empty, including before
        // the first page arrives when the store holds nothing.
        listView.setEmptyView(v);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the pending first load runs here; once a page succeeds reload_data is cleared and
        // later resumes do nothing.
        if (reload_data) {
            reloadMessages();
        }
    }

    public void reloadMessages() {
        // A full reload restarts from index 0; otherwise the next page starts after what is
        // already held or dropped, for example startIndex 30 when 28 messages are loaded and 2
        // were dropped.
        if (reload_data) {
            globalIndex = 0;
        } else {
            globalIndex = messageList.size() + droppedRows;
        }
        loadPage(globalIndex);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        switch (id) {
            case R.id.common_title_button_left: {
                finishWithAnimation();
            }
            break;
            case R.id.common_title_img_edit_text: {
                // The confirm dialog appears only when messages are held; with an empty list a
                // toast is shown instead and no request is made.
                if (messageList.size() > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("title", activity.getString(R.string.message_dialog_system_alert));
                    params.put("content", activity.getString(R.string.clear_all_the_messages));
                    DialogHelper.showConfirmDialog(activity, params, true, new TimeoutCallback() {
                        @Override
                        public void onStatus(boolean confirmed) {
                            // Nothing is deleted unless the user confirms.
                            if (confirmed) {
                                deleteAllMessages();
                            }
                        }
                    });
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.deviceManager_msg));
                }
            }
            break;
        }
    }

    private void finishWithAnimation() {
        // The transition override must follow finish so it applies to this screen's exit.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    // 删除信息接口进行删除
    private void deleteAllMessages() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messageList.size(); i++) {
            sb.append(messageList.get(i).getMsg_id() + ",");
        }
        Logger.logError(TAG, "sb:" + sb.toString());
        Map<String, String> params = new HashMap<String, String>();
        // The request identifies the account only by username.
        params.put("username", O2obUserManager.getInstance().getUser().getUsername());
        VolleyRequest.request("pushmessage?method=delete", params, new VolleyInterface(activity, activity.getString(R.string.message_delete_msg)) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Local rows are removed only after the server reports statusCode 0; on any
                    // other code the list and store stay unchanged.
                    if (result.optInt("statusCode") == 0) {
                        Logger.logError(TAG, "删除成功");
                        ToastUtils.showToast(activity.getString(R.string.Delete_the_success));

                        // Each held message is removed from the store one at a time, then the list
                        // is emptied and droppedRows reset, so the next incremental load restarts
                        // at index 0.
                        for (int i = 0; i < messageList.size(); i++) {
                            MessageManager.getInstance().deleteMessage(messageList.get(i));
                            Logger.logError(TAG, "messageList总数" + messageList.size());
                        }
                        messageList.clear();
                        droppedRows = 0;
                    } else {
                        Logger.logError(TAG, "删除失败");
                        ToastUtils.showToast(activity.getString(R.string.Delete_the_failed));
                    }
                } catch (Exception e) {
                    Logger.logThrowable(TAG, e);
                } finally {
                    // The adapter is notified on success, failure and exceptions alike, so the
                    // empty view appears as soon as the list is cleared.
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable(TAG, error);
            }
        });
    }

    /**
     * Requests the messages from startIndex for the current username; the server decides how many
     * rows come back, and that count is kept in pageSize for onMessagesLoaded.
     */
    public void loadPage(final int startIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("startIndex", startIndex + "");
        VolleyRequest.request("pushmessage?method=load", params, new VolleyInterface() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // pageSize is zeroed first so a non-zero statusCode leaves it at 0 and stops
                    // onMessagesLoaded from chaining another page.
                    pageSize = 0;
                    Logger.logError(TAG, result.toString());
                    if (result.optInt("statusCode") == 0) {
                        List<Message> messages = new ArrayList<>();
                        // optJSONArray returns null when messages is missing; the length call then
                        // throws, which the catch below turns into pageSize 0.
                        JSONArray jsonArray = result.optJSONArray("messages");
                        // An empty page marks the end of the list; any non-empty page allows more.
                        if (jsonArray.length() <= 0) {
                            loadMoreData = false;
                        } else {
                            loadMoreData = true;
                        }
                        // pageSize counts raw rows, including rows of unlisted types that are
                        // dropped below.
                        pageSize = jsonArray.length();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject messageObject = jsonArray.getJSONObject(i);
                            String status = messageObject.optString("status");
                            String msgId = messageObject.optString("id");
                            // A missing creatTime reads as 0 through optLong and is still
                            // formatted.
                            String date = DateUtils.formatTimestamp(messageObject.optLong("creatTime"), "yyyy-MM-dd HH:mm");
                            String fromUserDeviceId = messageObject.optString("fromUser");
                            // The account is the current username, not a field of the row.
                            String fromUsername = username;
                            // text and content are JSON strings nested inside the row; getString
                            // throws if text, type or content is missing, which aborts the whole
                            // page in the catch below, so no row of that page is added, even ones
                            // parsed before it.
                            String text = messageObject.getString("text");
                            JSONObject textObject = new JSONObject(text);
                            String type = textObject.getString("type");
                            String content = textObject.getString("content");
                            JSONObject contentObject = new JSONObject(content);
                            // details falls back to an empty string when content has no msg.
                            String details = contentObject.optString("msg", "");
                            Message message = new Message();
                            message.setMsg_from_user(fromUserDeviceId);
                            String deviceName = contentObject.optString("deviceName");
                            if ("northwind".equals("brightpaw") && deviceName.equals("Northwind")) {
                                deviceName = "BrightPaw";
                            }
                            // Every listed type fills the same fields; feedPet shows a fixed
                            // resource string instead of details, versionUpdate appends
                            // versionName to details, and sharingDevice also records the sharer's
                            // nickname. A row of any other type builds a Message that is never
                            // added, so it counts as a dropped row.
                            if ("feedPet".equals(type)) {
                                String feedSuccessText = getResources().getString(R.string.feed_success);
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(feedSuccessText);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("versionUpdate".equals(type)) {
                                String versionName = contentObject.optString("versionName");
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                // The two strings are joined with no separator, for example
                                // details A and versionName B give AB.
                                message.setMsg_details(details + versionName);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("versionUpdateFailure".equals(type)) {
                                contentObject.optString("versionName");
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("otaUpdate".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("otaUpdateSuccess".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("otaUpdateFailure".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("foodSurplusLow".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("sharingDevice".equals(type)) {
                                String sharingUser = contentObject.optString("cuNickname");

                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                // Only sharingDevice rows carry the sharer's nickname; rows of
                                // this type also open nothing when tapped.
                                message.setMsg_sharing_user(sharingUser);
                                messages.add(message);
                            } else if ("properFeeding".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("overmuchFeeding".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            } else if ("acceptSharing".equals(type)) {
                                message.setMsg_account(fromUsername);
                                message.setMsg_date(date);
                                message.setMsg_full_date(date);
                                message.setMsg_read(status);
                                message.setMsg_details(details);
                                message.setMsg_name(deviceName);
                                message.setMsg_id(msgId);
                                message.setMsg_type(type);
                                messages.add(message);
                            }
                        }

                        // The cached list is replaced only when the first reload page succeeds, so
                        // after a failure the stored messages stay on screen; clearing the store
                        // here is followed by the full write below.
                        if (reload_data) {
                            messageList.clear();
                            reload_data = false;
                            MessageManager.getInstance().deleteAll();
                        }
                        // Example: 15 rows of which 13 have listed types add 2 to droppedRows, so
                        // after appending 13 to an empty list globalIndex is 13 + 2 = 15.
                        droppedRows += jsonArray.length() - messages.size();
                        for (int i = 0; i < messages.size(); i++) {
                            // globalIndex follows the list size and the dropped rows so the next
                            // incremental load starts right after the last message received.
                            messageList.add(messages.get(i));
                            globalIndex = messageList.size() + droppedRows;
                        }
                        // The whole held list, not just this page, is passed to the store after
                        // each successful page.
                        MessageManager.getInstance().insertOrReplaceAll(messageList);
                    }
                } catch (final Exception e) {
                    // A parse failure also zeroes pageSize so no further page is chained.
                    pageSize = 0;
                    Logger.logThrowable(TAG, e);
                }finally {
                    // These run after success, a bad statusCode and a parse failure alike, so the
                    // adapter is refreshed whenever a response arrives.
                    onMessagesLoaded();
                    listView.setHasMore(loadMoreData);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a network error onMessagesLoaded is not called, so no further page is chained
                // and the push preference is not requested; the list only receives the previous
                // loadMoreData.
                Logger.logThrowable(TAG, error);
                listView.setHasMore(loadMoreData);
            }
        });
    }

    /**
     * Refreshes the adapter, chains the next page while the screen is short of messages, and
     * requests the push preference until one request succeeds.
     */
    private void onMessagesLoaded() {
        adapter.notifyDataSetChanged();
        // Requests another page only while fewer than 15 messages are held and the latest page set
        // pageSize to exactly 15; pageSize starts at 15 and is 0 after a response that is not
        // statusCode 0 or fails to parse.
        if (messageList.size() < 15 && pageSize == 15) {
            // pageSize can only be 15 after a page reached the reload check, so reload_data is
            // already false and this continues from messageList.size() + droppedRows, for example
            // 15 after the trace above, instead of restarting at 0.
            reloadMessages();
        }
        // The result is only logged and the flag set; the checkbox state comes from local
        // preferences, not from this response. The request repeats after each loaded page until
        // one succeeds.
        if (!pushPreferenceLoaded) {
            Map<String, String> params = new HashMap<String, String>();
            // This reads the username from the user manager rather than the inherited username
            // field used by loadPage.
            params.put("username", O2obUserManager.getInstance().getUser().getUsername());
            VolleyRequest.request("userpreference?method=getPushMessage", params, new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject result) {
                    pushPreferenceLoaded = true;
                    Logger.logError(TAG, "loadServiceMessge:" + result.toString());
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.logThrowable(TAG, error);
                }
            });
        }
    }

    @Override
    public void initData() {
        // The layout must be set before the findViewById calls below, and initListView looks up
        // its views in this same layout.
        setContentView(R.layout.information_main);
        leftButton = findViewById(R.id.common_title_button_left);
        titleView = (TextView) findViewById(R.id.common_title_name);

        rightButton = (TextView) findViewById(R.id.common_title_img_edit_text);
        // The right title button is the clear-all control handled in onClick.
        rightButton.setVisibility(View.VISIBLE);

        upSwitch = (CheckBox) findViewById(R.id.information_main_upSwitchBox);

        leftButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.common_title_name1);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // A stored status of 1 means push is on; any other value leaves the box unchecked.
        int status = AppPreferences.getMessagePushStatus(username);
        // The state is set before the listener is attached, so loading it does not call enablePush
        // or disablePush.
        upSwitch.setChecked(status == 1);
        upSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle changes push delivery in the application and saves the choice for
                // this username, so the box starts in the same state next time.
                if (isChecked) {
                    O2obApplication.getInstance().enablePush();
                    AppPreferences.setMessagePushStatus(username, 1);
                } else {
                    O2obApplication.getInstance().disablePush();
                    AppPreferences.setMessagePushStatus(username, 0);
                }
            }
        });

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void loadExtras() {
        // Flags the first network load as a full replacement of the stored messages shown now.
        reload_data = true;
        // The stored messages for this username are shown at once, before any server response.
        messageList = MessageManager.getInstance().findByAccount(username);
        initListView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The list has no header, so positions match messageList; the footer row and
        // sharingDevice rows open nothing on click.
        if (position < messageList.size() && !messageList.get(position).getMsg_type().equals("sharingDevice")) {
            Message message = messageList.get(position);
            String content = message.getMsg_details();
            String time = message.getMsg_full_date();
            String msgId = message.getMsg_id();
            String deviceId = message.getMsg_from_user();
            // Only a read flag of "0" counts as unread, so the unread counter drops at most once
            // per message; the flag is set to "1" and stored before the counter changes.
            boolean wasUnread = "0".equals(message.getMsg_read());
            message.setMsg_read("1");
            MessageManager.getInstance().updateMessage(message);
            adapter.notifyDataSetChanged();
            if (wasUnread) {
                UnreadMessageManager.getInstance().decrementSystemUnreadCount(O2obUserManager.getInstance().getUser().getUsername());
            }
            // The detail screen gets the row's text, full date, id and sending device as string
            // extras.
            Intent intent = new Intent();
            intent.putExtra("action", "MessageDetail");
            intent.putExtra("content", content);
            intent.putExtra("time", time);
            intent.putExtra("msgId", msgId);
            intent.putExtra("deviceId", deviceId);
            intent.setClass(activity, MessageDetailActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onRefresh() {
        reloadMessages();
    }

}
