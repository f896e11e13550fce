/*
 * Binds Message records to swipeable rows for ServiceMessageActivity, showing an unread marker, a
 * title, the date and the details. An unread "sharingDevice" row shows accept and reject buttons.
 * Accept asks OpenFireManager to add the sender as a friend and, on success, waits two seconds
 * before hiding the buttons, marking the message read and broadcasting a device-list update.
 * Tapping the left part of any other row marks it read, saves it through MessageManager, lowers
 * the unread count and opens MessageDetailActivity. The swiped-open right part sends a server
 * delete, and one shared swipe listener closes the open row when another touch begins.
 */
package com.galberex.hp.adapter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.MessageManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.dao2.UnreadMessageManager;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.activity.MessageDetailActivity;
import com.galberex.hp.activity.ServiceMessageActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter implements OnClickListener {
	private LayoutInflater inflater;
	private ServiceMessageActivity activity;
	/**
	 * Deletions and read flags change this same list object, so they are seen by any caller
	 * holding the reference passed in.
	 */
	private List<Message> messages;

	public MessageListAdapter(List<Message> messages,
			ServiceMessageActivity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a message is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rootView;
		if (convertView == null) {
			rootView = inflater.inflate(R.layout.information_list_element, null);
			ViewHolder newHolder = new ViewHolder();
			// The layout's root view must be a SwipeLayout; the delete handler and swipe listener
			// below rely on this cast.
			newHolder.swipeLayout = (SwipeLayout) rootView;
			newHolder.leftLayout = (LinearLayout) rootView
					.findViewById(R.id.information_listenelent_item_left);
			newHolder.rightLayout = (RelativeLayout) rootView
					.findViewById(R.id.information_listenelent_item_right);
			newHolder.unreadIcon = (ImageView) rootView
					.findViewById(R.id.img_message_prompt);
			newHolder.titleText = (TextView) rootView
					.findViewById(R.id.formmationlistenelent_mTxt_service_title);
			newHolder.dateText = (TextView) rootView
					.findViewById(R.id.mTxt_service_date);
			newHolder.contentText = (TextView) rootView
					.findViewById(R.id.mTxt_service_content);
			newHolder.acceptLayout = (RelativeLayout) rootView
					.findViewById(R.id.select_item_1);
			newHolder.rejectLayout = (RelativeLayout) rootView
					.findViewById(R.id.select_item_2);
			newHolder.checkBox = (CheckBox) rootView
					.findViewById(R.id.checkbox_message);
			rootView.setTag(newHolder);
		} else {
			rootView = convertView;
		}
		// A recycled row reuses its holder, so every field below is set again on each bind to
		// clear values left from the row's earlier position.
		final ViewHolder holder = (ViewHolder) rootView.getTag();

		// 标识为已读，未读
		if ("0".equals(messages.get(position).getMsg_read())) {
			holder.unreadIcon.setVisibility(View.VISIBLE);
		} else {
			// Any value other than "0", including null, counts as read.
			holder.unreadIcon.setVisibility(View.INVISIBLE);
		}

		// Listeners are replaced on every bind so that the captured position matches the message
		// this row now shows.
		holder.acceptLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opened here stays up until DialogHelper.dismissDialog runs, on the
				// failure path below or after the delay in acceptSharingDelayed.
				DialogHelper.showTakePhotoDialog(activity);
				OpenFireManager.addFriendWithCallback(
						messages.get(position).getMsg_from_user(),
						new TimeoutCallback() {
							@Override
							public void onStatus(boolean status) {
								if (status) {
									acceptSharingDelayed(holder, position);
								} else {
									// Failure dismisses the dialog through the main looper so it
									// happens on the UI thread whatever thread delivers the
									// callback.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											DialogHelper.dismissDialog();
										}
									});
								}
							}
						});

			}
		});
		holder.rejectLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reject hides the buttons at once, then sets the local read flag and sends the
				// read request, and the rebind keeps them hidden.
				holder.acceptLayout.setVisibility(View.GONE);
				holder.rejectLayout.setVisibility(View.GONE);
				messages.get(position).setMsg_read("1");
				markRead(messages.get(position).getMsg_id());
				notifyDataSetChanged();
			}
		});

		// Only an unread sharingDevice message shows the buttons. Every other case hides them,
		// which also clears buttons left visible on a recycled row.
		if (messages.get(position).getMsg_type().equals("sharingDevice")
				&& messages.get(position).getMsg_read().equals("0")) {
			holder.acceptLayout.setVisibility(View.VISIBLE);
			holder.rejectLayout.setVisibility(View.VISIBLE);
		} else if (messages.get(position).getMsg_type()
				.equals("sharingDevice")
				&& messages.get(position).getMsg_read().equals("1")) {
			holder.acceptLayout.setVisibility(View.GONE);
			holder.rejectLayout.setVisibility(View.GONE);
		} else {
			holder.acceptLayout.setVisibility(View.GONE);
			holder.rejectLayout.setVisibility(View.GONE);
		}
		if ("sharingDevice".equals(messages.get(position).getMsg_type())) {
			holder.titleText.setText("[ "
					+ messages.get(position).getMsg_sharing_user() + " ]");
		} else if ("acceptSharing".equals(messages.get(position).getMsg_type())) {
			// acceptSharing rows get an empty title, sharingDevice rows show the sharing user in
			// brackets, and all other rows show the message name.
			holder.titleText.setText("");
		} else {
			holder.titleText.setText("[ "
					+ messages.get(position).getMsg_name() + " ]");
		}
		holder.dateText.setText(messages.get(position).getMsg_full_date());
		holder.contentText.setText(messages.get(position).getMsg_details());

		holder.leftLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sharing requests are handled only by accept and reject, so a tap on their left
				// part does nothing.
				if (messages.get(position).getMsg_type()
						.equals("sharingDevice")) {
					return;
				}
				Message msg = messages.get(position);
				String messageContent = msg.getMsg_details();
				String messageTime = msg.getMsg_full_date();
				String messageID = msg.getMsg_id();
				String fromUser = msg.getMsg_from_user();

				// The old read state is captured before it is overwritten, so the unread count
				// drops once per message and not on later taps.
				boolean wasUnread = "0".equals(msg.getMsg_read());
				msg.setMsg_read("1");
				MessageManager.getInstance().updateMessage(msg);
				notifyDataSetChanged();

				// 查看消息后更新"服务消息"的未读消息数
				String username = O2obUserManager.getInstance().getUser()
						.getUsername();
				if (wasUnread) {
					UnreadMessageManager.getInstance()
							.decrementSystemUnreadCount(username);
				}
				// MessageDetailActivity receives the details, date, id and sender under these
				// extra keys.
				Intent service = new Intent();
				service.putExtra("action", "MessageDetail");
				service.putExtra("content", messageContent);
				service.putExtra("time", messageTime);
				service.putExtra("msgId", messageID);
				service.putExtra("deviceId", fromUser);
				service.setClass(activity, MessageDetailActivity.class);
				activity.startActivity(service);
				activity.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

		// The final reference lets the delete handler close this row's swipe panel once the server
		// replies.
		final SwipeLayout layout = (SwipeLayout) rootView;
		holder.rightLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteMessage(layout, position);
			}
		});
		// All rows share one listener instance, so openedLayout tracks the open row across the
		// whole list.
		layout.setOnSwipeListener(swipeListener);
		return rootView;
	}

	public static class ViewHolder {
		public TextView titleText, dateText, contentText;
		public ImageView unreadIcon;
		public LinearLayout leftLayout;
		public SwipeLayout swipeLayout;
		public RelativeLayout rightLayout;
		// 分享设备消息的接受、拒绝布局
		public RelativeLayout acceptLayout, rejectLayout;
		public CheckBox checkBox;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private void deleteMessage(final SwipeLayout layout, final int position) {
		// 请求服务器删除消息
		final Message message = messages.get(position);
		String msgId = message.getMsg_id();
		Map<String, String> params = new HashMap<String, String>();
		// The server takes the id under "ids" at the pushmessage delete endpoint.
		params.put("ids", msgId);
		VolleyInterface volleyInterface = new VolleyInterface(activity,
				activity.getString(R.string.message_delete_msg)) {

			@Override
			public void onSuccess(JSONObject jsonObj) {
				try {
					int statusCode = jsonObj.optInt("statusCode");
					if (statusCode == 0) {
						Logger.logError("MessageListViewAdapter2", "删除成功");
					} else {
						Logger.logError("MessageListViewAdapter2", "删除失败");
					}
				} catch (Exception e) {
					Logger.logThrowable("MessageListViewAdapter2", e);
				} finally {
					// The finally block closes the row and removes the message when statusCode is
					// non-zero or parsing throws, as well as on success.
					layout.close();
					messages.remove(message);
					notifyDataSetChanged();
					// After removal, fewer than 10 remaining items together with activity.pageSize
					// == 15 makes the activity load the next page.
					if (messages.size() < 10
							&& activity.pageSize == 15) {
						activity.reloadMessages();
					}
				}
			}

			@Override
			public void onError(VolleyError volleyError) {
				Logger.logThrowable("MessageListViewAdapter2", volleyError);
			}
		};
		VolleyRequest.request("pushmessage?method=delete", params, volleyInterface);
	}

	/**
	 * Holds the row last reported opened. It is null once that row closes.
	 */
	private SwipeLayout openedLayout;
	private SwipeLayout.OnSwipeListener swipeListener = new SwipeLayout.OnSwipeListener() {

		@Override
		public void onOpened(SwipeLayout swipeLayout) {
			openedLayout = swipeLayout;
		}

		@Override
		public void onClosed(SwipeLayout swipeLayout) {
			// It clears only when the same row closes, so a late close of an older row does not
			// drop a newer open one.
			if (swipeLayout == openedLayout) {
				openedLayout = null;
			}
		}

		@Override
		public void onDown(SwipeLayout swipeLayout) {
			// A touch on any row, the open one included, closes the row that is currently open.
			if (openedLayout != null) {
				openedLayout.close();
			}
		}

	};

	/**
	 * 延时两秒后进行相关处理
	 */
	private void acceptSharingDelayed(final ViewHolder holder,
			final int position) {
		// The runnable runs on the main thread 2000 ms later, using the holder and position
		// captured at click time.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				holder.acceptLayout.setVisibility(View.GONE);
				holder.rejectLayout.setVisibility(View.GONE);
				messages.get(position).setMsg_read("1");
				DialogHelper.dismissDialog();
				activity.sendBroadcast(new Intent(
						"com.galberex.action.update_device_list"));
				notifyDataSetChanged();
				// The local flag is set and the list rebound before the server read request is
				// sent.
				markRead(messages.get(position).getMsg_id());
			}
		}, 2000L);
	}

	/**
	 * The request is sent and its reply is only logged. No local message or count is changed, so
	 * callers must update their own state.
	 */
	public static void markRead(String messageId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ids", messageId);
		VolleyRequest.request("pushmessage?method=read", params, new VolleyInterface() {

			@Override
			public void onSuccess(JSONObject jsonObj) {
				try {
					Logger.logError("MessageListViewAdapter2", jsonObj.toString());
					int statusCode = jsonObj.optInt("statusCode");
					if (statusCode == 0) {
						Logger.logError("MessageListViewAdapter2", "阅读成功");
					} else {
						Logger.logError("MessageListViewAdapter2", "阅读失败");
					}
				} catch (Exception e) {
					Logger.logThrowable("MessageListViewAdapter2", e);
				}

			}

			@Override
			public void onError(VolleyError volleyError) {
				Logger.logThrowable("MessageListViewAdapter2", volleyError);
			}
		});
	}
}
