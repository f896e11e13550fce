/*
 * Shows a device's feed plans in a swipeable list and lets the user edit each plan's time, portion
 * count and on/off switch inline. Each change goes to the local store through FeedPlanManager and
 * to the device as a JSON command sent through OpenFireManager. getView binds each row and, when
 * editable, attaches listeners that call commitEdit, addPlanToDevice, updatePlanOnDevice or
 * deletePlan, all of which change the shared plans list by position. addPlan greys out the
 * existing rows while a new plan is edited. refreshList re-enables every row, re-sorts the list
 * and stretches the list view to its full content height.
 */
package com.galberex.hp.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.comparator.FeedPlanComparator;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.ConfirmDialogCallbacks;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.FeedCountDialog;
import com.galberex.hp.view.dialog.TimeInputDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class FeedPlanListAdapter extends BaseAdapter {
	
	/**
	 * The same list object as the fragment's feedPlans, not a copy, so changes made here are seen
	 * by the fragment. A row's position is its index here, and a removal shifts every later row
	 * down by one.
	 */
	private	List<FeedPlan>	plans;
	private Activity activity;
	private FeedPlanManager planManager;
	private LayoutInflater inflater;
	private SwipeListView swipeListView;
	/**
	 * When false, rows only display their plans: the detail panel is hidden and no edit, delete or
	 * switch listeners are attached.
	 */
	private boolean editable = false;
	/**
	 * Read once at construction; each row's right-hand part is given exactly this width.
	 */
	private int rightViewWidth = 0;
	public FeedPlanListAdapter(SwipeListView listView,
			VideoPageSlidingMenu m,boolean editable) {
		this.swipeListView=listView;
		this.plans=m.feedPlans;
		this.activity= m.getActivity();
		this.editable = editable;
		this.rightViewWidth=listView.getRightViewWidth();
		planManager = FeedPlanManager.getInstance();
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return this.plans.size();
	}

	@Override
	public Object getItem(int position) {
		return this.plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes for later rows after a removal or re-sort.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.newplan_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder finalHolder = holder;
		// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag 
		LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The row is inflated without a parent, so the two halves get explicit params: the left
		// part fills the row and the right part is exactly the width the SwipeListView reports for
		// its right view.
		holder.leftLayout.setLayoutParams(leftParam);

		LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(rightViewWidth, LinearLayout.LayoutParams.MATCH_PARENT);

		holder.rightLayout.setLayoutParams(rightParam);
		final FeedPlan plan=plans.get(position);

		holder.timeText.setText(plan.getFeedTime());
		// Clears the listener before setChecked, so binding a recycled row does not fire the
		// previous row's listener, which would save and send a plan update.
		holder.switchBox.setOnCheckedChangeListener(null);
		// Status 0 draws the row in the low-light style; any other value is treated as switched
		// on.
		if (plan.getPlanStatus() == 0) {
			holder.switchBox.setChecked(false);
			holder.picView.setBackgroundResource(R.drawable.device_select_normal);
			holder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
			holder.numText.setBackgroundResource(R.drawable.numright_low_light);
			holder.numText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
			holder.timeText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));

		} else {
			holder.switchBox.setChecked(true);
			holder.picView.setBackgroundResource(R.drawable.device_select_press_plan);
			holder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
			holder.numText.setBackgroundResource(R.drawable.numright_high_light);
			holder.numText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
			holder.timeText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
		}
		// Appending "" turns the int into a String; setText with a bare int would be taken as a
		// resource id.
		holder.numText.setText(plan.getFeedScore() + "");
		holder.setTimeText.setText(plan.getFeedTime());
		holder.numSetText.setText(plan.getFeedScore() + "");
		// The shown number is the 1-based position after sorting, not a stored plan id.
		holder.planNumText.setText((position + 1) + "");
		if (editable) {
			// Copies the edited time, count and switch state into the plan and collapses it. Only
			// a plan still flagged as needing add is then saved and sent, via addPlanToDevice. If
			// the count text is not a number, parseInt throws, the error is logged and refreshList
			// rebinds the rows from the stored values.
			holder.confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String time = finalHolder.setTimeText.getText().toString();
						String num  = finalHolder.numSetText.getText().toString();
						boolean enable = finalHolder.switchBox.isChecked();

						finalHolder.timeText.setText(time);
						plans.get(position).setPlanStatus(enable ? 1 : 0);
						plans.get(position).setFeedScore(Integer.parseInt(num));
						plans.get(position).setIsDetail(false);
						plans.get(position).setFeedTime(time);
						if (plans.get(position).getIsNeedAdd()) {
							addPlanToDevice(plans.get(position), position);
						}
					} catch (Exception x) {
						Logger.logThrowable("FeedPlanListAdapter", x);
						refreshList();
					}
				}
			});

			// The position was captured at bind time and may be stale after a removal, hence the
			// bounds check. An unsent plan is deleted from the store and dropped; an existing plan
			// just closes its detail panel.
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position < plans.size()) {
						if (plans.get(position).getIsNeedAdd()) {
							FeedPlanManager.getInstance().deleteById(plans.get(position).getPlanId());
							plans.remove(position);
						} else {
							plans.get(position).setIsDetail(false);
						}
						refreshList();
					}
				}
			});

			// Tapping the right-hand part asks for confirmation, quoting the row's time, and
			// deletes the plan only if the user accepts.
			holder.rightLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Map<String, String> conntent = new HashMap<>();
					conntent.put("title", activity.getString(R.string.message_dialog_system_alert));
					conntent.put("content", activity.getString(R.string.message_dialog_delete)
							+ " " + finalHolder.timeText.getText()
							+ " " + activity.getString(R.string.message_dialog_intended));

					DialogHelper.showConfirmDialog(activity, conntent, true, new ConfirmDialogCallbacks.TimeoutCallback() {
						@Override
						public void onStatus(boolean status) {
							if (status) {
								deletePlan(position);
							}
						}
					});
				}
			});
			holder.setTimeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 时间设置框
					final String time = finalHolder.setTimeText.getText().toString();
					// The dialog starts from the current time text.
					final TimeInputDialog timeDialog = new TimeInputDialog(activity, time, R.style.Dialog);
					timeDialog.setTitle(activity.getResources().getString(R.string.feed_plan_time));
					timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							String set_time = timeDialog.getTime();
							// Only a 4-character result is accepted and split into hours and
							// minutes, e.g. "0730" becomes "07:30". Any other result leaves the
							// row unchanged.
							if (!"".equals(set_time) && set_time.length() == 4) {
								String shi = set_time.substring(0, 2);
								String fen = set_time.substring(2, 4);
								set_time = shi + ":" + fen;

								finalHolder.setTimeText.setText(set_time);
								commitEdit(finalHolder, position);
							}
						}
					});
					timeDialog.show();

				}
			});
			// The chosen index is used directly as the portion count, e.g. which = 3 shows "3".
			// Cancel only logs and changes nothing.
			holder.numSetLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new FeedCountDialog(activity, finalHolder.numSetText.getText().toString())
							.setTitle(activity.getString(R.string.shoose_feed_count))
							.setConfirmButton(activity.getString(R.string.message_dialog_confirm), Objects.requireNonNull(new BaseDialog(activity)).new ClickCallback() {
								@Override
								public void onIndexClicked(Dialog dialog, View view, int which) {
									finalHolder.numSetText.setText(which + "");
									commitEdit(finalHolder, position);
								}
							})
							.setCancelButton(activity.getString(R.string.no), Objects.requireNonNull(new BaseDialog(activity)).new ClickCallback() {
								@Override
								public void onIndexClicked(Dialog dialog, View view, int which) {
									Logger.logError("FeedPlanListAdapter", "5onClick5:" + dialog + "--" + view.getId() + "--" + which);
								}
							}).showWithSize();
				}
			});
			// Starts disabled and is re-enabled below only for a plan whose enableStatus is true,
			// so rows greyed out by addPlan cannot be toggled.
			holder.switchBox.setEnabled(false);
			holder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						finalHolder.picView.setBackgroundResource(R.drawable.device_select_press_plan);
						finalHolder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_highlight));
					} else {
						finalHolder.picView.setBackgroundResource(R.drawable.device_select_normal);
						finalHolder.planNumText.setTextColor(activity.getResources().getColor(R.color.color_feedplan_sn_lowlight));
					}
					// Copies the row's displayed time and count into the plan, then commitEdit
					// reads the edit fields and switch state again, saves them and sends an
					// update.
					String time = finalHolder.timeText.getText().toString();
					String num = finalHolder.numText.getText().toString();

					plans.get(position).setPlanStatus(isChecked ? 1 : 0);
					plans.get(position).setFeedScore(Integer.parseInt(num));
					plans.get(position).setFeedTime(time);

					commitEdit(finalHolder, position);
				}
			});
			// The delete area follows the same enable flag as the switch.
			if (plans.get(position).getEnableStatus()) {
				holder.switchBox.setEnabled(true);
				holder.rightLayout.setEnabled(true);
			} else {
				holder.rightLayout.setEnabled(false);
			}

			// The detail panel opens for a plan being edited. The confirm/cancel bar is shown only
			// for a plan not yet sent to the device.
			if (plan.getIsDetail() && !plan.getIsNeedAdd()) {
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.addPlanLayout.setVisibility(LinearLayout.GONE);
			} else if (plan.getIsDetail() && plan.getIsNeedAdd()) {
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.addPlanLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				holder.detailLayout.setVisibility(View.GONE);
			}
		} else {
			holder.detailLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the row's child views, looked up once per inflated row and stored in its tag.
	 */
	private static class ViewHolder {
		public LinearLayout addPlanLayout;
		public View detailLayout;
		public ImageView picView;
		public TextView timeText;
		public TextView numText;
		public CheckBox switchBox;
		public RelativeLayout leftLayout;
		public RelativeLayout rightLayout;
		public TextView planNumText;

		public TextView setTimeText;
		public TextView numSetText;
		public RelativeLayout setTimeLayout;
		public RelativeLayout numSetLayout;

		public Button confirmButton;
		public Button cancelButton;

		ViewHolder(View convertView) {
			picView = (ImageView) convertView.findViewById(R.id.imageView_planPic);
			timeText = (TextView) convertView.findViewById(R.id.showtime);
			switchBox = (CheckBox) convertView.findViewById(R.id.upSwitchBox);
			numText = (TextView) convertView.findViewById(R.id.num);
        
           setTimeText = (TextView) convertView.findViewById(R.id.settime);
           setTimeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_settime);
           numSetLayout = (RelativeLayout) convertView.findViewById(R.id.layout_numset);
           numSetText = (TextView) convertView.findViewById(R.id.numset);
           detailLayout = convertView.findViewById(R.id.ll_plan_detail);
           rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_right);
           leftLayout = (RelativeLayout) convertView.findViewById(R.id.item_left);
           planNumText = (TextView) convertView.findViewById(R.id.txt_plan_num);
           addPlanLayout = (LinearLayout) convertView.findViewById(R.id.mLin_add_plan);
           confirmButton = (Button) convertView.findViewById(R.id.mBtn_confirm_modify);
           cancelButton = (Button) convertView.findViewById(R.id.mBtn_cancle_modify);
		}
	}
	
	/**
	 * Copies the edit fields into the plan at this position. For a plan already on the device it
	 * collapses the panel, saves the plan, sends the update and re-sorts, since a new time can
	 * move the row. For a plan not yet sent, the changes stay in memory until the confirm button
	 * sends it.
	 */
	private void commitEdit(ViewHolder finalHolder, int position) {
		String time = finalHolder.setTimeText.getText().toString();
		String num  = finalHolder.numSetText.getText().toString();
		boolean enable = finalHolder.switchBox.isChecked();

		finalHolder.timeText.setText(time);
		plans.get(position).setPlanStatus(enable ? 1 : 0);
		plans.get(position).setFeedScore(Integer.parseInt(num));
		plans.get(position).setFeedTime(time);
		if(!plans.get(position).getIsNeedAdd())
		{
			plans.get(position).setIsDetail(false);
			updatePlanOnDevice(position);
			refreshList();
		}
	}
	
	/**
	 * tmp is the same object as plans.get(position) when called from the confirm button. The
	 * payload sent is {"PlanDesc": {time, num, puId, isOpened, planId, deviceIdentifer}} with
	 * command code 23.
	 */
	private void addPlanToDevice(FeedPlan tmp,int position)
	{
		try {
			// Lifts the greying applied by addPlan, since the new plan is now committed.
			for (FeedPlan plan : plans) {
				plan.setEnableStatus(true);
			}
			
			plans.get(position).setIsNeedAdd(false);
			planManager.savePlan(plans.get(position));
			notifyDataSetChanged();

			JSONObject result = new JSONObject();
			result.put("time", tmp.getFeedTime());
			result.put("num", tmp.getFeedScore());
			result.put("puId", tmp.getDeviceId());
			result.put("isOpened", tmp.getPlanStatus());
			result.put("planId", tmp.getPlanId());
			result.put("deviceIdentifer",tmp.getDeviceIdentifer());
			Logger.logError("FeedPlanListAdapter", result.toString());
			JSONObject json = new JSONObject();
			try {
				json.put("PlanDesc", result);
			} catch (Exception x) {
				Logger.logThrowable("FeedPlanListAdapter",x);
			}

			// If saving or building the command throws, the error is logged and nothing is sent,
			// but the list is still refreshed below.
			OpenFireManager.sendMessage(tmp.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 23, json));
		} catch (Exception e) {
			Logger.logThrowable("FeedPlanListAdapter", e);
		}
		refreshList();
	}
	
	
	/**
	 * Clears the needs-add flag, saves the plan and sends its current values under "PlanDesc" with
	 * command code 13. This payload has no puId. No refresh happens here; commitEdit refreshes
	 * after calling it.
	 */
	public void updatePlanOnDevice(int position)
	{
		try {
			plans.get(position).setIsNeedAdd(false);
			planManager.savePlan(plans.get(position));

			JSONObject result = new JSONObject();
			result.put("time", plans.get(position).getFeedTime());
			result.put("num", plans.get(position).getFeedScore());
			result.put("deviceIdentifer",plans.get(position).getDeviceIdentifer());
			result.put("isOpened", plans.get(position).getPlanStatus());
			result.put("planId", plans.get(position).getPlanId());
			JSONObject json = new JSONObject();
			try {
				json.put("PlanDesc", result);
			} catch (Exception x) {
				Logger.logThrowable("FeedPlanListAdapter",x);
			}

			OpenFireManager.sendMessage(plans.get(position).getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 13, json));
		} catch (Exception e) {
			Logger.logThrowable("FeedPlanListAdapter", e);
		}
	}
	
	/**
	 * Sorts the given list in place and returns the same list object.
	 */
	public static List<FeedPlan> sortPlans(List<FeedPlan> plans) {

		FeedPlanComparator comparator = new FeedPlanComparator();

		// reverse is a static field of the comparator, so setting it here also affects every other
		// sort that uses FeedPlanComparator.
		FeedPlanComparator.reverse = false;
		Collections.sort(plans, comparator);
		return plans;
	}
	
	/**
	 * Re-enables every row, restores the sorted order, rebinds the rows and then sets the list's
	 * maximum height to its measured full height.
	 */
	public void refreshList() {
		for (FeedPlan plan : plans) {
			plan.setEnableStatus(true);
		}
		sortPlans(plans);
		notifyDataSetChanged();
		int height=measureListHeight(swipeListView);
		swipeListView.setMaxHeight(height);
		
	}
	
	/**
	 * Greys out every existing row before appending, so only the new plan can be edited. The plan
	 * is saved to the store at once; the cancel button deletes it by id if it is never confirmed.
	 */
	public void addPlan(FeedPlan plan)
	{
		for (FeedPlan p : plans) {
			p.setEnableStatus(false);
		}
		this.plans.add(plan);
		planManager.savePlan(plan);
		notifyDataSetChanged();
		int height=measureListHeight(swipeListView);
		swipeListView.setMaxHeight(height);
	}
	
	/**
	 * Does nothing on an empty list. The plan is removed from the store before anything is sent.
	 */
	public void deletePlan(int position) {
		if (plans != null && plans.size() > 0) {
			this.planManager.deletePlan(plans.get(position));

			JSONObject result = new JSONObject();
			try {
				result.put("planId", plans.get(position).getPlanId());
			} catch (Exception x) {
				Logger.logThrowable("FeedPlanListAdapter",x);
			}

			// A plan that was never sent to the device only needs the local delete. Otherwise a
			// command with just its planId is sent with code 25.
			if(!plans.get(position).getIsNeedAdd())
				OpenFireManager.sendMessage(plans.get(position).getDeviceId(),DeviceCommandDispatcher.buildCommand((byte) 25, result));

			// Closes any swiped-open row before removal, since rows shift positions afterwards.
			swipeListView.closeAll();
			plans.remove(position);
			refreshList();
		}
	}

	// Resizes the list to fit all of its rows and returns the resulting height.
	public static int measureListHeight(ListView listView) {
		// Each row is built through getView with no recycled view and measured with unspecified
		// size. The height is the sum of the rows plus the gaps between them, e.g. 3 rows of 100
		// px with a 2 px divider give 300 + 2 × 2 = 304. The list's params must be
		// MarginLayoutParams, or the cast below throws.
		int height = 0;
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, listView);
				item.measure(0, 0);
				totalHeight = item.getMeasuredHeight() + totalHeight;
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = (adapter.getCount() - 1) * listView.getDividerHeight() + totalHeight;
			((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
			listView.setLayoutParams(params);
			height = params.height;
		}
		return height;
	}

}
