/*
 * Extends Application to keep one process-wide instance, set in onCreate and reached through
 * getInstance. That instance serves a shared Volley RequestQueue, a greenDAO DaoSession, the
 * PushAgent and at most one SocketClientHandler. The queue and session are built on first request
 * and then reused. The socket client is replaced by startSocketClient, and every stop, reset,
 * finish and clear method ends in stopSocketClient.
 */
package com.galberex.hp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.galberex.hp.SQLiteManager.DaoMaster;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.core.ContextHolder;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.core.service.MyPushIntentService;
import com.galberex.hp.core.socket.SocketClientHandler;
import com.umeng.message.PushAgent;

/* 应用入口：全局单例、数据库、请求队列、推送和配对用的设备 socket
 *
 */
public class O2obApplication extends Application {

    /**
     * Null until onCreate runs; getInstance only returns this field and never creates an instance.
     */
    private static O2obApplication instance;

    private RequestQueue requestQueue;
    private DaoSession daoSession;
    private SocketClientHandler socketClientHandler;

    public int currentPage = 0;

    public static O2obApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.init(this);
        ImageLoader.initialize(this);
        getPushAgent().setPushIntentServiceClass(MyPushIntentService.class);
        AccountManager.getInstance().checkDaemonService();
    }

    public RequestQueue getRequestQueue() {
        // Created on the first call; every later call returns the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public DaoSession getDaoSession() {
        // Opens hoison_pet.db writable only once and keeps the single session it yields, so every
        // caller shares the same session.
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "hoison_pet.db", null);
            daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        }
        return daoSession;
    }

    public PushAgent getPushAgent() {
        // Not cached: each call asks PushAgent.getInstance for the agent tied to this context.
        return PushAgent.getInstance(this);
    }

    public void enablePush() {
        getPushAgent().enable();
    }

    public void disablePush() {
        getPushAgent().disable();
    }

    /* 登出时所有设备别名都已移除，这里无需再做什么 */
    public void onAliasesRemoved() {
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public void setupClient(Activity activity, String serverIp, Handler handler) {
        startSocketClient(activity, serverIp, handler);
    }

    public void startSocketClient(Context context, String serverIp, Handler handler) {
        // Stopping first closes any earlier client, so at most one SocketClientHandler is held.
        // The Handler is attached before setupClient runs.
        stopSocketClient();
        socketClientHandler = new SocketClientHandler(context);
        socketClientHandler.setHandler(handler);
        socketClientHandler.setupClient(serverIp);
    }

    public SocketClientHandler getMessageClient() {
        return socketClientHandler;
    }

    public SocketClientHandler getSocketClientHandler() {
        return socketClientHandler;
    }

    public void resetMessageClient() {
        stopSocketClient();
    }

    public void stopSocketClient() {
        // Clearing the field after close makes repeated calls do nothing, and makes both getters
        // return null until the next start.
        if (socketClientHandler != null) {
            socketClientHandler.close();
            socketClientHandler = null;
        }
    }

    public void finishPairing() {
        stopSocketClient();
    }

    public void clearConnectionState() {
        stopSocketClient();
    }
}
