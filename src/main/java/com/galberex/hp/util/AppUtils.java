/*
 * Groups static helpers for app version info, Wi-Fi addresses, foreground and keyboard handling,
 * device hotspot config, padding on older SDKs, animation, locale checks and random values. The
 * only shared state is cachedLogo. The resource-based helpers reach resources through
 * O2obApplication.getInstance() or ContextHolder.appContext, so those must be set up before the
 * helpers are called.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.ContextHolder;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.chart.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AppUtils {

    /**
     * A soft reference lets the system reclaim the logo bitmap under memory pressure.
     * getLogoBitmap rebuilds the bitmap once it has been cleared.
     */
    private static SoftReference<Bitmap> cachedLogo;

    public static int getVersionCode(Context activity) {
        int versionCode = 0;
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;
        // Looks up this app's own package with no flags, so only basic PackageInfo fields such as
        // versionCode are read.
        try {
            pi = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logThrowable("O2obUtil", e);
        }
        versionCode = pi.versionCode;
        return versionCode;
    }

    public static String getVersionName(Activity activity) {
        String versionName = "";
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logThrowable("O2obUtil", e);
        }
        versionName = pi.versionName;
        return versionName;
    }

    /**
     * Reads the int lowest byte first. For example, 0x0101A8C0 gives 192.168.1.1. Masking after
     * each shift keeps the sign bits of a negative int out of the octets.
     */
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }


    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top activity of the most recent task is checked. A null or empty task list
        // returns false.
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
        if (runningTaskInfoList != null && !runningTaskInfoList.isEmpty()) {
            ComponentName componentInfo = runningTaskInfoList.get(0).topActivity;
            Logger.logInfo("O2obUtil", "topActivity:"+componentInfo.flattenToString());
            if (componentInfo.getPackageName().equals(context.getPackageName())){
                return true;
            }
        }
        return false;
    }

    public static String getServerIp(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the DHCP server address of the current Wi-Fi connection as dotted text, via
        // intToIp.
        return intToIp(wm.getDhcpInfo().serverAddress);
    }

    public static List<String> getDefaultIconNames() {
        List<String> ret = new ArrayList<>();
        ret.add("default_device_icon");
        return ret;
    }

    public static void hideKeyboard(Context context) {
        // The context must be an Activity. Any exception, including a ClassCastException from a
        // different context type, is caught and logged rather than thrown.
        try {
            // peekDecorView does not create the decor view, so with no window shown yet there is
            // nothing to hide and the call does nothing.
            View view = ((Activity) context).getWindow().peekDecorView();
            if (view != null && view.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.logThrowable("O2obUtil", e);
        }
    }


    public static String buildWifiApConfig(String sn) {
        // The SSID suffix is the last six characters of the reversed serial, which are the first
        // six characters of sn in reverse, lowercased. For example, sn AB12CD34 reverses to
        // 43DC21BA and gives dc21ba. sn must have at least six characters, or substring throws.
        String reverse = StringUtils.reverse(sn);
        int len = reverse.length();
        String ssid = "CONTOSO_" + reverse.substring(len - 6, len).toLowerCase();

        JSONObject jsonObject = new JSONObject();
        // JSONObject.put declares JSONException. If one occurs, it is logged and the partly filled
        // object is still returned. DEVICE_USER carries the whole serial in lowercase.
        try {
            jsonObject.put("WIFI_AP_TAG", ssid);
            jsonObject.put("PRODUCT_ENTRY_KEY", "");
            jsonObject.put("SECURITY_TYPE", 0);
            jsonObject.put("DEVICE_USER", sn.toLowerCase());
        } catch (Exception e) {

            Logger.logThrowable("O2obUtil", e);
        }
        return jsonObject.toString();
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void setDrawablePadding(View textView, Drawable icon, int padding, int minSdkVersion) {
        // Acts only below minSdkVersion. It sets the left padding to padding plus the icon's
        // intrinsic width, for example 8 + 24 = 32 px, and sets the other three sides to zero. At
        // or above minSdkVersion the view is left unchanged.
        if (getSdkVersion() < minSdkVersion) {
            int width = padding + icon.getIntrinsicWidth();
            Logger.logError("supportLowApi", "drawable-padding>>" + width);
            textView.setPadding(width, 0, 0, 0);
        }
    }

    public static void setDrawablePaddingFromRes(View textView, int resId, int padding, int minSdkVersion) {
        Drawable icon = O2obApplication.getInstance().getResources().getDrawable(resId);
        setDrawablePadding(textView, icon, padding, minSdkVersion);
    }

    /**
     * Applies the same rule as setDrawablePadding to a whole array, loading the drawable once and
     * only when the SDK is below minSdkVersion.
     */
    public static void setDrawablePaddingAll(View[] textViews, int resId, int padding, int minSdkVersion) {
        if (getSdkVersion() < minSdkVersion) {
            Drawable icon = O2obApplication.getInstance().getResources().getDrawable(resId);
            int width = padding + icon.getIntrinsicWidth();
            for (int i = 0; i < textViews.length; i++) {
                View v = textViews[i];
                v.setPadding(width, 0, 0, 0);
            }

        }
    }

    public static Bitmap getLogoBitmap() {
        // Builds the bitmap from the drawable resource only when nothing is cached yet or the soft
        // reference has been cleared.
        if (cachedLogo == null || cachedLogo.get() == null) {
            Bitmap videoIcon = ImageUtil.drawableToBitmap(ContextCompat.getDrawable(ContextHolder.appContext, R.drawable.room_video_small_logo));
            cachedLogo = new SoftReference<Bitmap>(videoIcon);
        }
        return cachedLogo.get();
    }

    public static String stackTraceToString(Exception e) {
        // Prints the stack trace into an in-memory stream and returns it as text in the platform
        // default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PrintStream ps = new PrintStream(baos);

        e.printStackTrace(ps);

        return baos.toString();
    }

    public static Animation createRotateAnimation() {
        // Spins the view about its own centre: one full turn every 1000 ms at constant speed,
        // repeating without end from the first drawn frame. The caller must cancel or clear the
        // animation to stop it.
        RotateAnimation mRotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
        return mRotateAnimation;
    }

    public static void startSlideAnimation(Activity activity, ImageView imageView, boolean upDown,TimeoutCallback callback){
        Animation mAnimation;
        // Plays push_up when upDown is true and push_up_t otherwise. callback.onComplete runs 100
        // ms after the animation ends, posted to the looper of the thread that delivers
        // onAnimationEnd, and callback must be non-null.
        if (upDown){
            mAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_up);
        } else {
            mAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_up_t);
        }
        mAnimation .setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                }, 100);

            }
        });
        imageView.startAnimation(mAnimation);
    }

    public static boolean isChineseLocale(){
        // These checks read the app's own R.string.locale resource, so the answer follows
        // whichever localized value Android resolved. For example, zh_TW makes isChineseLocale and
        // isTaiwanLocale true, and isChinaLocale is true only for values ending in CN.
        String locale = O2obApplication.getInstance().getResources().getString(R.string.locale);
        return locale.startsWith("zh");
    }

    public static boolean isEnglishLocale(){
        String locale = O2obApplication.getInstance().getResources().getString(R.string.locale);
        return locale.startsWith("en");
    }

    public static boolean isChinaLocale(){
        String locale = O2obApplication.getInstance().getResources().getString(R.string.locale);
        return locale.endsWith("CN");
    }

    public static boolean isTaiwanLocale(){
        String locale = O2obApplication.getInstance().getResources().getString(R.string.locale);
        return locale.equals("zh_TW");
    }

    public static boolean isPortugalLocale(){
        String locale = O2obApplication.getInstance().getResources().getString(R.string.locale);
        return locale.equals("pt_PT");
    }


    /**
     * 0(包括) 到 maxRange(不包括)之间的随机数
     */
    public static int randomInt(int maxRange){
        // maxRange must be positive, or nextInt throws IllegalArgumentException. A new Random is
        // created on every call.
        Random random = new Random();
        return random.nextInt(maxRange);
    }
}
