/*
 * Keeps process-wide app state in one lazily created singleton: connection, login and call flags,
 * the current WebRTC audio manager, room client and peer client, a registry of activities, and a
 * notification manager. markNotReady clears three RTC readiness flags. Each RTC setter turns its
 * flag back to true when given null, and isAllReady reports whether all three are set.
 * releaseRtcResources tears down the RTC objects, and reset restores the session flags and cancels
 * notifications. The class also answers network questions through ConnectivityManager, derives
 * avatar file names from the stored user, and runs the authentication check and push alias removal
 * on background threads.
 */
package com.galberex.hp.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;
import com.org.appspot.apprtc.AppRTCAudioManager;
import com.org.appspot.apprtc.AppRTCClient;
import com.org.appspot.apprtc.PeerConnectionClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    /**
     * Created on the first getInstance call and reused afterwards; the constructor is public, so
     * other instances can still exist.
     */
    private static AppConfig instance;

    /**
     * Keyed by the name the caller passes to registerActivity; registering a name again replaces
     * the earlier activity without finishing it.
     */
    private Map<String, Activity> activities;

    private long startTime;
    private String lastUserName;
    /**
     * reset returns this to 0.
     */
    public int status = 0;

    public int sequence = 15241;

    public boolean connected = false;

    public boolean loggedIn = false;

    public boolean callActive = false;

    public boolean videoEnabled = false;

    public boolean audioEnabled = true;

    public boolean muted = false;

    public boolean autoReconnect = true;

    /**
     * Unlike most flags, busy, speakerOn, inPairing and sequence are not restored by reset.
     */
    public boolean busy = false;

    public boolean speakerOn = false;
    //Rtc相关
    private AppRTCAudioManager audioManager = null;
    /**
     * These three RTC objects stay referenced until releaseRtcResources or a setter replaces them.
     */
    private AppRTCClient rtcClient;
    private PeerConnectionClient peerClient = null;
    private String roomId;

    private NotificationManager notificationManager;

    /**
     * Start true, meaning no RTC component is pending; markNotReady and reset clear them, and only
     * markReady or a setter passed null sets them again.
     */
    public boolean audioReady = true;
    public boolean clientReady = true;
    public boolean sourceReady = true;

    /**
     * reset sets this back to the empty string.
     */
    public String pendingMessage = "";

    public boolean inPairing = false;

    public static AppConfig getInstance(){
        if (null == instance){
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Stops the video source before closing the peer client, and nulls each field so a repeated
     * call does nothing. It assigns the fields directly rather than through the setters, so the
     * readiness flags are left unchanged.
     */
    public void releaseRtcResources(){
        Logger.logError("Config", "Config 释放RTC资源咯");
        if (null != this.audioManager){
            audioManager.close();
            this.audioManager = null;
        }
        if (null != this.rtcClient){
            rtcClient.disconnectFromRoom();
            this.rtcClient = null;
        }
        if (null != this.peerClient){
            peerClient.stopVideoSource();
            peerClient.close();
            this.peerClient = null;
        }
    }

    public void setAudioManager(AppRTCAudioManager audioManager){
        // Writes the flag on the singleton, which is not necessarily this instance; a non-null
        // manager leaves the flag untouched.
        if (null == audioManager) AppConfig.getInstance().audioReady = true;
        this.audioManager = audioManager;
    }

    public void setRtcClient(AppRTCClient client){
        if (null == client) AppConfig.getInstance().clientReady = true;
        this.rtcClient = client;
    }

    public void setPeerClient(PeerConnectionClient peerClient){
        if (null == peerClient) AppConfig.getInstance().sourceReady = true;
        this.peerClient = peerClient;
    }

    public void markNotReady(){
        this.audioReady = false;
        this.clientReady = false;
        this.sourceReady = false;
    }

    public void markReady(){
        this.audioReady = true;
        this.clientReady = true;
        this.sourceReady = true;
    }

    /**
     * True only when audio, client and source are all ready, e.g. after markNotReady followed by
     * setRtcClient(null) it is still false until the other two are set.
     */
    public boolean isAllReady(){
        return this.audioReady && this.clientReady && this.sourceReady;
    }

    public AppConfig(){
        this.activities = new HashMap<>();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Also sets the readiness flags to false, unlike the initial true, so isAllReady stays false
     * until markReady or the null setters run. Activities, lastUserName and the RTC objects are
     * not touched.
     */
    public void reset(){
        this.status = 0;
        this.connected = false;
        this.loggedIn = false;
        this.callActive = false;
        this.videoEnabled = false;
        this.audioEnabled = true;
        this.muted = false;
        this.autoReconnect = true;
        this.pendingMessage = "";
        this.startTime = System.currentTimeMillis();
        this.resumed = false;
        this.roomId = null;

        this.audioReady = false;
        this.clientReady = false;
        this.sourceReady = false;
        // Drops the notification manager reference as well, so a later setNotificationManager is
        // needed before notifications can be cancelled again.
        cancelNotifications();
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * isAvailable, not isConnected.
     */
    public boolean isNetworkAvailable(Context context){
        if (context != null){
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null){
                return info.isAvailable();
            }
        }
        return false;
    }

    private boolean resumed = false;

    /**
     * Only a true value while not muted has side effects: it clears OpenFireManager.loggingIn,
     * re-enables autoReconnect and starts the XMPP keep-alive if it is not already running.
     * Passing false just stores the flag.
     */
    public void setResumed(boolean resumed){
        this.resumed = resumed;
        if (this.resumed && !muted){
            OpenFireManager.loggingIn = false;
            autoReconnect = true;
            if (!XmppConnecManager.getInstance().isKeepAliveRunning()){
                XmppConnecManager.getInstance().startKeepAlive();
            }
        }
    }

    /**
     * Runs on a new thread, so the callback fires off the caller's thread. A null callback means
     * nothing happens, and any exception is logged with the callback never called.
     */
    public void checkAuthentication(final TimeoutCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != callback){
                    try{
                        boolean connected = XmppConnecManager.getInstance().getConnection().isAuthenticated();
                        callback.onStatus(connected);
                    }catch (Exception e){
                        Logger.logThrowable("Config", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Checks only whether the active network is connected; it does not look at XMPP
     * authentication, and context must be non-null.
     */
    public boolean checkAuthentication(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Finishes every registered activity but leaves them in the map.
     */
    public void finishAllActivities(){
        for(String name: activities.keySet()){
            activities.get(name).finish();
        }
    }

    /**
     * Registering MainActivity first finishes every other registered activity, which stay in the
     * map. Any earlier MainActivity entry is replaced, not finished.
     */
    public void registerActivity(Activity activity, String name){
        if ("MainActivity".equals(name)){
            for (String holderName:activities.keySet()){
                if (!holderName.equals("MainActivity")){
                    activities.get(holderName).finish();
                }
            }
            activities.put(name, activity);
        }else {
            activities.put(name, activity);
        }
    }

    /**
     * On a background thread, removes the push alias for each device of the user, passing the
     * device user as both arguments. A failure on one device is logged and the loop continues, and
     * onAliasesRemoved is called once after the loop.
     */
    public void clearDeviceAliases(final String userName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Device> devices = DeviceManager.getInstance().findDevicesByUser(userName);
                for (int i = 0; i < devices.size(); i++){
                    try{
                        String pushId = devices.get(i).getDeviceUser();
                        O2obApplication.getInstance().getPushAgent().removeAlias(pushId, pushId);
                    }catch (Exception e){
                        Logger.logThrowable("Config", e);
                    }
                }
                O2obApplication.getInstance().onAliasesRemoved();
            }
        }).start();
    }

    public String getAvatarFileName(){
        O2obUser user = O2obUserManager.getInstance().getUser();
        if (!"".equals(user.getUsername())){
            if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(user.getUsertype()) && user.getUsername().contains("@") && user.getUsername().contains(".com")) {
                return user.getUsername().toLowerCase() +"_"+PlatfromSupport.EMAIL.toString()+".png";
            }
            if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(user.getUsertype())){
                return user.getUsername().toLowerCase() +"_"+PlatfromSupport.PHONE.toString()+".png";
            }
            return user.getUsername().toLowerCase() +"_"+user.getUsertype()+".png";
        }
        return null;
    }

    public String buildAvatarFileName(String username, String userType){
        if (username.contains("@")){
            userType = PlatfromSupport.EMAIL.toString();
        }
        return username +"_"+userType+".png";
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile, and -1 when there is no active network or its type is
     * anything else.
     */
    public int getNetworkType(){
        //网络连接判断
        int netType = -1;
        ConnectivityManager cm = (ConnectivityManager) O2obApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null){
            netType = -1;
        }else{
            int nType = info.getType();
            if(nType == ConnectivityManager.TYPE_MOBILE){
                netType = 2;
            }else if(nType == ConnectivityManager.TYPE_WIFI){
                netType = 1;
            }
        }
        return netType;
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public String getLastUserName() {
        return lastUserName;
    }

    /**
     * Calls the callback exactly once on the calling thread. Wi-Fi is checked before mobile, and
     * it reports false only when neither is connected.
     */
    public void checkNetworkConnected(TimeoutCallback callback){
        ConnectivityManager connMgr = (ConnectivityManager) O2obApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo != null && wifiNetInfo.isConnected()){
            callback.onStatus(true);
            return;
        }

        if (mobNetInfo != null && mobNetInfo.isConnected()) {
            callback.onStatus(true);
            return;
        }
        callback.onStatus(false);
    }

    public String getLocale(){
        return O2obApplication.getInstance().getResources().getString(R.string.locale);
    }

    /**
     * A second call is a no-op until setNotificationManager supplies a manager again.
     */
    public void cancelNotifications(){
        if (null != notificationManager){
            notificationManager.cancelAll();
            notificationManager = null;
        }
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }
}
