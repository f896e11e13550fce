/*
 * Shows a five-page swipeable guide, each page built once in createPageViews with a step number, a
 * picture and a description, plus a row of radio-button dots that follow the selected page.
 * onCreateView inflates the layout, then runs bindViews, setupTitleBar and setupPager in that
 * order, all reading the shared rootView. The title bar's left button pops the back stack. The
 * right button asks for confirmation and, when the dialog's callback reports true, clears the
 * in-pairing flag and finishes the whole activity. On every resume after the first, the fragment
 * replaces itself with PairingConnectProductFragment and passes its own arguments along.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 配对介绍步骤3Fragment
 */
public class HotspotIntroFragment extends BaseFragment {
    /**
     * Set in onCreateView; every later view lookup in this class searches it, so the bind and
     * setup methods only work after inflation.
     */
    private View rootView;

    // 标题栏
    private ImageView rightButton;
    private ViewPager pager;
    /**
     * The five prebuilt page views; the adapter hands these same objects to the pager instead of
     * creating new ones for each position.
     */
    private View[] pageViews;
    private RadioGroup dotGroup;
    private RadioButton dotRadio1, dotRadio2, dotRadio3, dotRadio4, dotRadio5;
    private String TAG = "PairingIntroduction3Fragment";
    /**
     * Counts onResume calls since the last hand-off to the next step; onResume reads and resets
     * it.
     */
    private int resumeCount = 0;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_pairing_connect_wireless_hotspot_introduce, container, false);
        bindViews();
        // Must follow bindViews: bindViews hides the right title button and setupTitleBar makes it
        // visible again, so this order leaves it shown.
        setupTitleBar();
        setupPager();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume is the initial display and does nothing. Any later resume, from a count
        // of 2 upward, moves on to PairingConnectProductFragment with this fragment's arguments.
        // The count lives on the instance and starts again on moving on, so popping back here does
        // not advance at once.
        resumeCount++;
        if (resumeCount > 1) {
            resumeCount = 0;
            PairingConnectProductFragment pairingConnectProductFragment = new PairingConnectProductFragment();
            // The next step gets the same Bundle this fragment received, so whatever the earlier
            // step stored there is carried forward.
            pairingConnectProductFragment.setArguments(getArguments());
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
            ft.replace(R.id.fragment_container, pairingConnectProductFragment);
            ft.addToBackStack(null);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state, at the risk of the transaction not surviving a restore.
            ft.commitAllowingStateLoss();
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public void bindViews() {
        pager = (ViewPager) rootView.findViewById(R.id.viewpager_pairing_wireless_hotspot_introduce);
        rootView.findViewById(R.id.common_title_button_right).setVisibility(View.GONE);

        TextView titleName;
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(getResources().getString(R.string.menu_add_dev));

        dotGroup = (RadioGroup) rootView.findViewById(R.id.rg_pairing_wireless_hotspot_introduce);
        dotRadio1 = (RadioButton) rootView.findViewById(R.id.mRadioButton1);
        dotRadio2 = (RadioButton) rootView.findViewById(R.id.mRadioButton2);
        dotRadio3 = (RadioButton) rootView.findViewById(R.id.mRadioButton3);
        dotRadio4 = (RadioButton) rootView.findViewById(R.id.mRadioButton4);
        dotRadio5 = (RadioButton) rootView.findViewById(R.id.mRadioButton5);

        // Keeps the dots in step with the pager: page index 0 to 4 checks dot 1 to 5, so swiping
        // to page 2 checks dotRadio3; any other index leaves the current dot checked.
        pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        dotGroup.check(dotRadio1.getId());
                        break;
                    case 1:
                        dotGroup.check(dotRadio2.getId());
                        break;
                    case 2:
                        dotGroup.check(dotRadio3.getId());
                        break;
                    case 3:
                        dotGroup.check(dotRadio4.getId());
                        break;
                    case 4:
                        dotGroup.check(dotRadio5.getId());
                        break;
                }
            }
        });
    }

    public View[] createPageViews() {
        // The count 5 matches the five dots and the five switch cases; an index outside 0 to 4
        // would get only its number and no picture or text.
        View[] views = new View[5];
        for (int i = 0; i < 5; i++) {
            // Inflated with a null parent, so the view is not attached here; instantiateItem adds
            // it to the pager later.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_connect_wireless_hotspot, null);
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_introduce_pic_view);
            TextView number = (TextView) view.findViewById(R.id.prompt_number);
            TextView desc = (TextView) view.findViewById(R.id.prompt_content);
            // Pages show 1-based step numbers: index 0 shows "1" and index 4 shows "5".
            number.setText(String.valueOf(i + 1));
            switch (i) {
                case 0:
                    rl.setBackground(getResources().getDrawable(R.drawable.click_me_part1));
                    desc.setText(getResources().getString(R.string.click_me_part1_desc));
                    break;
                case 1:
                    rl.setBackground(getResources().getDrawable(R.drawable.click_me_part2));
                    desc.setText(getResources().getString(R.string.click_me_part2_desc));
                    break;
                case 2:
                    rl.setBackground(getResources().getDrawable(R.drawable.click_me_part3));
                    desc.setText(getResources().getString(R.string.click_me_part3_desc));
                    break;
                case 3:
                    rl.setBackground(getResources().getDrawable(R.drawable.click_me_part4));
                    desc.setText(getResources().getString(R.string.click_me_part4_desc));
                    break;
                case 4:
                    rl.setBackground(getResources().getDrawable(R.drawable.click_me_part5));
                    desc.setText(getResources().getString(R.string.click_me_part5_desc));
                    break;
            }

            views[i] = view;
        }
        return views;
    }

    public void setupTitleBar() {
        rootView.findViewById(R.id.common_title_button_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The immediate pop returns to the previous step at once and keeps the activity
                // running.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
                headerMap.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // 取消这个配对动作
                DialogHelper.showConfirmDialog(getActivity(), headerMap, true, new TimeoutCallback() {
                            @Override
                            public void onStatus(boolean isTimeout) {
                                if (isTimeout) {
                                    AppConfig.getInstance().inPairing = false;
                                    getActivity().finish();
                                    // Called right after finish so the closing screen uses the
                                    // right-slide animations.
                                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                }
                            }
                        }
                );
            }
        });
    }

    public void setupPager() {
        // The pages must exist before the adapter is set, because the pager reads getCount, and so
        // pageViews.length, as soon as it has an adapter.
        pageViews = createPageViews();
        pager.setAdapter(new HotspotPagerAdapter());
    }

    /**
     * Serves the prebuilt views without recycling; each view serves as its own page key.
     */
    public class HotspotPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the view itself as the key.
            return view == object;
        }

        /**
         * Removes the stored view for this position from the pager. For positions 0 to 4 the
         * modulo leaves the index unchanged (3 % 5 = 3). The view stays in pageViews, so it can be
         * added again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews[position % pageViews.length]);
        }

        /**
         * Adds the stored view for this position to the pager and returns that same view as the
         * key that isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews[position]);
            return pageViews[position];
        }
    }
}
