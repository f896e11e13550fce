/*
 * Process-wide singleton that shows a bottom share sheet and shares one image file through
 * ShareSDK to the platform picked in a grid. show stores the file path and rebuilds the popup only
 * on first use, for a different activity, or after a locale change, then shows it at the bottom of
 * the given view. A grid tap shows a progress dialog, reports user operation 5 and passes the
 * position to selectPlatform. selectPlatform checks that WhatsApp is installed for position 2
 * before doShare builds the share parameters. The ShareSDK listener closes the dialog and toasts
 * the outcome, while measureGridHeight sizes the grid so the popup height fits its rows.
 */
package com.galberex.hp.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.whatsapp.WhatsApp;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.adapter.SharePlatformAdapter;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtils;
import com.galberex.hp.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class SharePopupManager {
    /**
     * The single instance holds state across calls: the last activity, the built popup, the file
     * path and the locale it was built for.
     */
    private static SharePopupManager instance;
    private Activity activity;
    private PopupWindow popupWindow;
    /**
     * Holds the grid position of the last tap and stays -1 until the first tap. doShare maps it to
     * a platform.
     */
    private int platformType = -1;
    private String sharePath;
    private String lastLocale = null;
    private String locale = null;

    /**
     * Lazily creates the instance on the first call. Later calls get the same object together with
     * its stored state.
     */
    public static SharePopupManager getInstance() {
        if (instance == null)
            instance = new SharePopupManager();
        return instance;
    }

    public void show(Activity activity, View attachView, String shareFile) {
        Logger.logError("SharePopWindowManager", "shareFilePath:" + sharePath);
        this.sharePath = shareFile;

        Configuration config = O2obApplication.getInstance().getResources().getConfiguration();
        // The locale string, for example "en_US", is compared as plain text with lastLocale.
        locale = config.locale.toString();

        // 第一次进来 popupWindow为null；
        if (lastLocale == null || activity != this.activity) {
            lastLocale = locale;
            createPopup(activity);
        } else {
            // 非第一次进来，如果语言有变化；则重新创建popuwindow;
            if (!locale.equals(lastLocale)) {
                lastLocale = locale;
                createPopup(activity);
            }
        }
        // The popup is reused across calls and rebuilt only when the locale changes, because its
        // labels come from localized string arrays, or when another activity shows it.
        popupWindow.showAtLocation(attachView, Gravity.BOTTOM, 0, 0);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void createPopup(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View parentView = inflater.inflate(R.layout.layout_share_photo, null, true);
        // The three arrays feed the adapter in parallel, and a grid position is an index into
        // them. doShare treats positions 0, 1 and 2 as Facebook, Twitter and WhatsApp, so the
        // order of the arrays must match that mapping.
        String[] iconIds = this.activity.getResources().getStringArray(R.array.us_envir_share_platform_id_array);
        String[] iconNames = this.activity.getResources().getStringArray(R.array.us_envir_share_platform_iconname_array);
        String[] iconTexts = this.activity.getResources().getStringArray(R.array.us_envir_share_platform_name_array);
        parentView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        GridView gridView = (GridView) parentView.findViewById(R.id.share_pop_gridview);
        gridView.setAdapter(new SharePlatformAdapter(this.activity, iconIds, iconNames, iconTexts));
        // The grid is sized before the popup is created because the popup's fixed height is built
        // from it.
        int gridviewHeight = measureGridHeight(gridView);
        int cancleHeight = ScreenUtils.measureHeight(parentView.findViewById(R.id.cancle));
        gridView.requestFocus();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress dialog is skipped when the activity is finishing, but the share
                // still goes ahead.
                if (SharePopupManager.this.activity != null && !SharePopupManager.this.activity.isFinishing()) {
                    DialogHelper.showDialog(SharePopupManager.this.activity, SharePopupManager.this.activity.getString(R.string.share_in_the_background_to_share));
                }
                selectPlatform(position);
                AccountManager.getInstance().reportUserOperation(5);
            }
        });
        // The height is the grid plus the cancel button plus 70 px. For example, a 240 px grid and
        // a 120 px button give 430 px. The focusable flag passed here is switched off again two
        // lines below.
        popupWindow = new PopupWindow(parentView, ViewGroup.LayoutParams.MATCH_PARENT, gridviewHeight + cancleHeight + 70, true);
        popupWindow.setAnimationStyle(R.style.share_pop_anima);
        popupWindow.setFocusable(false);
        // A non-null background together with outside-touchable makes a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
    }

    /** 检测是否安装指定的APK应用 */
    private boolean isPackageInstalled(String packagename) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent. Every
            // exception is mapped to "not installed".
            activity.getPackageManager().getApplicationInfo(packagename,
                    android.content.pm.PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 检测是否安装WhatsApp应用 */
    private boolean isWhatsAppInstalled() {
        boolean isInstalled = false;
        String packagename = "com.whatsapp";
        isInstalled = isPackageInstalled(packagename);
        return isInstalled;
    }

    private void selectPlatform(int position) {
        platformType = position;
        // Only position 2 is checked. When WhatsApp is missing, a toast is shown, the progress
        // dialog is closed and nothing is shared.
        if (platformType == 2) {
            boolean wp_installed = isWhatsAppInstalled();
            if (!wp_installed) {
                ToastUtils.showToast(activity.getResources().getString(R.string.share_not_install_whatsapp));
                DialogHelper.dismissDialog();
                return;
            }
        }
        // Shares the path stored by the most recent show.
        doShare(sharePath, null, null);
    }

    /**
     * 分享文件[分享]
     */
    private void doShare(String imgPath, String shareContent, String imgUrl) {
        String platformName = null;
        Platform.ShareParams sp = new Platform.ShareParams();
        // Facebook and Twitter get a title, text and image, while WhatsApp gets only a title and
        // image. Twitter closes the popup right away; for the other platforms the popup closes
        // only in onComplete. A position outside 0..2 leaves platformName null.
        switch (platformType) {
            case 0:
                platformName = Facebook.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setShareType(Platform.SHARE_IMAGE);
                sp.setText(activity.getString(R.string.share_text_default));
                sp.setImagePath(imgPath);
                break;
            case 1:
                platformName = Twitter.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setText(activity.getString(R.string.share_text_default));
                sp.setShareType(Platform.SHARE_IMAGE);
                sp.setImagePath(imgPath);
                dismiss();
                break;
            case 2:
                platformName = WhatsApp.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setShareType(Platform.SHARE_IMAGE);
                sp.setImagePath(imgPath);
                break;
            default:
                break;
        }
        // The platform is looked up by its ShareSDK name. The listener must be attached before
        // share is called so that the callbacks reach it.
        Platform plat = ShareSDK.getPlatform(platformName);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform arg0, int arg1, Throwable t) {
                // 失败的回调，arg:平台对象，arg1:表示当前的动作，arg2:异常信息
                Logger.logError("SharePopWindowManager", t.toString());
                DialogHelper.dismissDialog();
                ToastUtils.showToast(activity.getResources().getString(R.string.share_failed));
            }

            @Override
            public void onComplete(Platform plat, int action,
                    final HashMap<String, Object> res) {
                // 成功的回调
                Logger.logError("SharePopWindowManager", "onComplete 用户信息:" + res.toString());
                DialogHelper.dismissDialog();
                // The toast and the popup dismissal are posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(activity.getResources().getString(R.string.share_success));
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                Logger.logError("SharePopWindowManager", "onCancel");
                // A cancel closes only the progress dialog and leaves the share sheet open.
                DialogHelper.dismissDialog();
            }
        });

        plat.share(sp);
    }

    /**
     * Computes rows as the ceiling of item count over column count, adds each row's measured item
     * height and the spacing between rows, and writes the total into the grid's layout params. For
     * example, 5 items in 3 columns give 5 % 3 = 2 > 0, so 5 / 3 + 1 = 2 rows, and the height is
     * h0 + h1 + spacing × 1. With no adapter it returns 0 and leaves the params untouched.
     */
    public int measureGridHeight(GridView gridView) {
        Class<? extends GridView> gridViewClass = gridView.getClass();
        Field field;
        int mRequestedNumColumns = 0;
        int mRequestedHorizontalSpacing = 0;

        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }
        try {
            // Reflection reads GridView's private requested column count and spacing.
            // getDeclaredField on the runtime class only finds fields declared by that exact
            // class, here GridView itself. If the column count is read but the spacing fails, the
            // column count read is kept.
            field = gridViewClass.getDeclaredField("mRequestedNumColumns");
            field.setAccessible(true);
            mRequestedNumColumns = (Integer) field.get(gridView);
            field = gridViewClass.getDeclaredField("mRequestedHorizontalSpacing");
            field.setAccessible(true);
            mRequestedHorizontalSpacing = (Integer) field.get(gridView);
        } catch (Exception e) {
            Logger.logThrowable("SharePopWindowManager", e);
            // Falls back to one column when the column count could not be read.
            if (mRequestedNumColumns <= 0) {
                mRequestedNumColumns = 1;
            }
        }
        int line = listAdapter.getCount() % mRequestedNumColumns > 0 ?
                listAdapter.getCount() / mRequestedNumColumns + 1 :
                listAdapter.getCount() / mRequestedNumColumns;
        int totalHeight = 0;
        for (int h = 0; h < line; h++) {
            // measure(0, 0) passes UNSPECIFIED specs of size 0, so each item reports its natural
            // height.
            View listItem = listAdapter.getView(h, null, gridView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        // The grid must already have layout params, which it gets from the inflated layout,
        // because the height is written into them.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // 注意---每项item之间的间隔
        params.height = totalHeight + mRequestedHorizontalSpacing * (line - 1);
        gridView.setLayoutParams(params);
        return params.height;

    }

    public void dismiss() {
        // The popup is only hidden, not released, so show can reuse it unless the locale or
        // activity changed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

}
