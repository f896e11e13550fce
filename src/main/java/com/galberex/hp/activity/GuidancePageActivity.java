/*
 * Acts as the launch gate: on a first run it shows a four-page swipeable guide whose last page has
 * an enter button, and otherwise it forwards straight to login or the main screen based on the
 * stored user. The guide path must run initView, initPages and setListeners in that order, since
 * each uses a field the previous one fills (viewPager, then enterButton). Pressing enter stores a
 * preference flag so later launches skip the guide.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;

/**
 *用户第一次使用app时，引导用户去引导界面.
 */
public class GuidancePageActivity extends Activity{
	// 引导界面的ViewPager
	private ViewPager viewPager;
	// 引导界面的进入按钮
	private ImageButton enterButton;
	// 引导界面上显示的图片
	private int[] guideImageIds;
	// 当前引导页
	private View currentPage;
	// 引导页数组
	private View[] pageViews;

	private String logTag = "GuidancePageActivity";
	// 用于存放是否是第一次使用app的标志
	final String guideActivityKey = "guide_activity";
	// 用于获取Preferences嘛
	SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the system only brought an existing task to the front, finishing here stops a
		// second copy of the launch flow from running.
		boolean isOtherOnTop = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
		if (isOtherOnTop) {
			// 解决重复拉起activity
			Logger.logDebug(logTag, "有相同程序在后台");
			finish();
		} else {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String username,password;
			//读取标志位,判断用户是否是第一次使用app.
			if (preferences.getBoolean(guideActivityKey, true) && !AppConfig.getInstance().getLocale().equals("ru_RU")) {
				// The guide shows only while the flag is still true and the app locale is not
				// ru_RU; otherwise the stored user decides the next screen.
				initView();
				initPages();
				setListeners();
			} else {
				O2obUser user = O2obUserManager.getInstance().getUser();
				username = user.getUsername();
				password = user.getPassword();
				// An empty username or password, or a user not marked logged in, goes to login;
				// only a complete logged-in record reaches MainActivity with isInit true. Both
				// branches finish this activity so Back does not return here.
				if ("".equals(username)||"".equals(password)|| !user.getIsLogined()) {
					Intent intent = new Intent();
					intent.setClass(GuidancePageActivity.this,LoginActivity.class);
					startActivity(intent);
					GuidancePageActivity.this.finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(GuidancePageActivity.this, MainActivity.class);
					intent.putExtra("isInit", true);
					startActivity(intent);
					GuidancePageActivity.this.finish();
				}
			}
		}
	}

	public void initView() {
		setContentView(R.layout.activity_guidance_page);
		viewPager = (ViewPager)findViewById(R.id.viewpager_guidePages);
	}

	private void initPages(){
		guideImageIds = new int[] {R.drawable.guidance_1,R.drawable.guidance_2,R.drawable.guidance_3,R.drawable.guidance_4};
		pageViews = new View[guideImageIds.length];
		//遍历加载引导界面图片资源
		for (int i = 0; i< guideImageIds.length; i++) {
			currentPage = LayoutInflater.from(this).inflate(R.layout.viewpager_item, null);
			currentPage.setBackgroundResource(guideImageIds[i]);
			// enterButton is overwritten on every pass, so after the loop it holds the last page's
			// button, the only one made visible, which is the button setListeners wires up.
			enterButton = (ImageButton) currentPage.findViewById(R.id.imageButton_guideEnter);
			if (i == guideImageIds.length-1) {
				currentPage.findViewById(R.id.imageButton_guideEnter).setVisibility(View.VISIBLE);;
			}

			pageViews[i] = currentPage;
		}
		// The adapter reads pageViews directly, so it is set only after every slot is filled.
		viewPager.setAdapter(new GuidePagerAdapter());
	}

	public void setListeners() {
		//设置引导界面按钮监听事件,按钮点击处理事件
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 存入标志位，下次无需进入引导界面
				preferences.edit().putBoolean(guideActivityKey, false).commit();
				// 转入登陆界面
				Intent intent = new Intent(GuidancePageActivity.this,LoginActivity.class);
				startActivity(intent);
				GuidancePageActivity.this.finish();
			}
		});
		//设置引导界面左右滑动事件
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int pos) {
		}
	};

	//引导界面PagerAdatper
	public class GuidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pageViews[position % pageViews.length]);
		}

		@Override
			public Object instantiateItem(ViewGroup container, int position) {
			Logger.logError("page_instantiateItem_p:", ""+position);
			((ViewPager) container).addView(pageViews[position]);
			return pageViews[position];
		}
	}
}
