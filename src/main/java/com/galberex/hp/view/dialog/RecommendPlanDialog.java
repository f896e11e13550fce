/*
 * Dialog that asks the user to pick one of three eating-amount options, backed by an inflated
 * layout held in contentView. Tapping an option resets all three icons and labels to their normal
 * look, highlights the tapped one, replaces the message text and records its index 0 to 2 in the
 * inherited inputState. The title, message and button setters return the dialog so calls can be
 * chained before showing it. Each button stores its callback as the view tag and shares the
 * inherited clickHandler. showAtScreenWidth styles the window, shows it and then widens it to four
 * fifths of the display.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;

/**
 * 询问用户选取饮食习惯，根据用户选择推荐饮食计划
 * 
 */
public class RecommendPlanDialog extends BaseDialog {

	/**
	 * Inflated layout; every view lookup in this class searches it, so it must be set before any
	 * binding or setter runs.
	 */
	private View contentView;
	/**
	 * Kept for resource lookups and for the window manager used to measure the display.
	 */
	private Activity activity;
	private TextView titleView, messageView;
	private Button confirmButton, cancelButton;
	

	public RecommendPlanDialog(Activity context) {
		super(context);
		Logger.logDebug("RecommendPlanDialog", "RecommendPlanDialog构造参数");
		// Created before the listeners are bound, so a click always finds a holder to write
		// selectedIndex into.
		inputState = new InputHolder();
		this.activity = context;
		// Inflated with no parent and set as content before bindListeners, which looks its views
		// up by id.
		contentView = inflater.inflate(R.layout.layout_dialog_tjjh, null);
		this.setContentView(contentView);
		bindListeners();
	}
	
	/**
	 * 绑定三个基本View的点击事件
	 */
	private void bindListeners() {
		// The three option containers; their ids are the cases matched in updateSelection.
		View view_shuihuo = contentView.findViewById(R.id.mLinear_shuihuo);
		View view_zhengchang = contentView.findViewById(R.id.mLinear_zhengchang);
		View view_chichang = contentView.findViewById(R.id.mLinear_chichang);
		
		view_shuihuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the container's own id, which is one of the three switch cases.
				updateSelection(v.getId());
			}
		});
		view_zhengchang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(v.getId());
			}
		});
		view_chichang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelection(v.getId());
			}
		});
	}
		
	/**
	 * 更新选择状态
	 * @param viewId
	 */
	private void updateSelection(int viewId) {
		// All three icons and labels go back to normal first, so only the latest choice appears
		// pressed.
		ImageView img_low = (ImageView)contentView.findViewById(R.id.mImg_food_aoumt_low);
		ImageView img_middle = (ImageView)contentView.findViewById(R.id.mImg_food_aoumt_middle);
		ImageView img_high = (ImageView)contentView.findViewById(R.id.mImg_food_aoumt_high);
		img_low.setImageResource(R.drawable.food_aoumt_low_normal);
		img_middle.setImageResource(R.drawable.food_aoumt_middle_normal);
		img_high.setImageResource(R.drawable.food_aoumt_high_normal);
		
		TextView txt_low = (TextView)contentView.findViewById(R.id.mTxt_food_aoumt_low);
		TextView txt_middle = (TextView)contentView.findViewById(R.id.mTxt_food_aoumt_middle);
		TextView txt_high = (TextView)contentView.findViewById(R.id.mTxt_food_aoumt_high);
		txt_low.setTextColor(activity.getResources().getColor(R.color.text_color));
		txt_middle.setTextColor(activity.getResources().getColor(R.color.text_color));
		txt_high.setTextColor(activity.getResources().getColor(R.color.text_color));

		// Any other id leaves all three in the normal state and selectedIndex unchanged; tapping
		// mLinear_zhengchang, for example, presses the middle icon, shows the medium message and
		// sets selectedIndex to 1.
		switch(viewId) {
			case R.id.mLinear_shuihuo :
				img_low.setImageResource(R.drawable.food_aoumt_low_press);
				txt_low.setTextColor(activity.getResources().getColor(R.color.theme_color));
				// Overwrites the same message view that setMessage fills, so a selection replaces
				// any text set earlier.
				TextView tv = (TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message);
				tv.setText(activity.getResources().getText(R.string.dialog_msg_eat_less));
				inputState.selectedIndex = 0;
				break;
			case R.id.mLinear_zhengchang :
				img_middle.setImageResource(R.drawable.food_aoumt_middle_press);
				txt_middle.setTextColor(activity.getResources().getColor(R.color.theme_color));
				TextView tv2 = (TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message);
				tv2.setText(activity.getResources().getText(R.string.dialog_msg_eat_medium));
				inputState.selectedIndex = 1;
				break;
			case R.id.mLinear_chichang :
				img_high.setImageResource(R.drawable.food_aoumt_high_press);
				txt_high.setTextColor(activity.getResources().getColor(R.color.theme_color));
				TextView tv3 = (TextView)contentView.findViewById(R.id.layout_tjjh_dialog_message);
				tv3.setText(activity.getResources().getText(R.string.dialog_msg_eat_many));
				inputState.selectedIndex = 2;
				break;
		}
	}
	
	
	/**
	 * The callback travels as the button's tag and the button is made visible here, so a dialog
	 * that never calls this keeps the layout's own visibility for it.
	 */
	public RecommendPlanDialog setConfirmButton(String text, ClickCallback callback) {
		confirmButton = (Button) contentView
				.findViewById(R.id.layout_tjjh_confirm);
		confirmButton.setText(text);
		confirmButton.setTag(callback);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}

	public RecommendPlanDialog setCancelButton(String text, ClickCallback callback) {
		cancelButton = (Button) contentView
				.findViewById(R.id.layout_tjjh_cancle);
		cancelButton.setText(text);
		cancelButton.setTag(callback);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}

	/**
	 * Looks the view up on every call; a later option tap replaces this text.
	 */
	public RecommendPlanDialog setMessage(String msg) {
		messageView = (TextView) contentView.findViewById(R.id.layout_tjjh_dialog_message);
		messageView.setText(msg);
		return this;
	}
	
	public RecommendPlanDialog setTitle(String msg) {
		titleView = (TextView) contentView.findViewById(R.id.layout_tjjh_dialog_title);
		titleView.setText(msg);
		return this;
	}
	
	/**
	 * 显示对话框，宽度占据屏幕4/5
	 */
	public void showAtScreenWidth() {
		// The style is applied before show(), and the width is set only after show(), once the
		// window is displayed.
		applyWindowStyle();
		show();
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Multiplying before dividing keeps integer precision; a 1080 px wide display gives 1080 *
		// 4 / 5 = 864 px.
		lp.width = display.getWidth() * 4 / 5;
		window.setAttributes(lp);
	}
	
	public void applyWindowStyle() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim); // 添加动画
		// A transparent window background leaves only the inflated layout visible.
		window.setBackgroundDrawableResource(R.color.transparent); // 背景透明
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1f; // 透明度
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}

}
