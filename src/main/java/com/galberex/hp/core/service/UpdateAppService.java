/*
 * Runs an app update as a background service: it downloads a package file in several threads,
 * shows the progress in an ongoing notification, and opens the system installer when the download
 * completes. onStartCommand chooses between a new download and a repeating device-check timer,
 * depending on the "action" extra. A download starts with showNotification and then startDownload,
 * which launches DownloadTask to build a FileDownloader. That downloader reports bytes to
 * progressHandler, which updates the notification and calls onDownloadFinished once the byte count
 * reaches the total. Broadcasts handled by controlReceiver pause, resume, cancel or restart the
 * download, and they share the downloading, progress and AppConfig flags with the handler under a
 * lock on TAG.
 */
package com.galberex.hp.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.DownloadInfoManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.bean.FileDownloader;
import com.galberex.hp.bean.LoadInfo;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ContextHolder;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.timer.RepeatingTask;

import java.io.File;
import java.util.List;

public class UpdateAppService extends Service {
    private static final String TAG = "UpdateAppService";
    private boolean downloading = false;
    /**
     * Total bytes of the file, set from LoadInfo once DownloadTask finishes its background step;
     * progressHandler divides by it.
     */
    private static long totalSize = 0;
    private long downloadedSize = 0;
    private int progress = 0;
    /**
     * Local file that receives the download; it is created in onStartCommand from the version name
     * and deleted whenever a download is cancelled or restarted.
     */
    private static String apkPath;
    private static String downloadUrl;
    /**
     * Passed as a string to DownloadTask, which parses it back to an int for the FileDownloader.
     */
    private int threadCount =  4;
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message with what == 1 carries the number of newly written bytes in arg1, so
            // downloadedSize only grows while downloading is true.
            switch (msg.what) {
                case 1:
                    if (downloading) {
                        downloadedSize += msg.arg1;
                        synchronized (TAG) {
                            // Integer percent, for example 500,000 of 2,000,000 bytes gives
                            // 50,000,000 / 2,000,000 = 25; the notification is redrawn only when
                            // this value changes, which keeps notify calls to at most about one
                            // per percent.
                            int currentPercent = (int) ((downloadedSize * 100) / totalSize);
                            if (currentPercent != progress && AppConfig.getInstance().connected) {
                                progress = currentPercent;
                                remoteViews.setTextViewText(R.id.notificationTitle, appName + " " + getString(R.string.is_downing));
                                remoteViews.setTextViewText(R.id.notificationPercent, progress + "%");
                                remoteViews.setProgressBar(R.id.notificationProgress, 100, progress, false);
                                notification.contentView = remoteViews;
                                notificationManager.notify(R.layout.notification_item, notification);
                            }
                            // Exact equality ends the download, so finishing depends on the summed
                            // chunk sizes matching totalSize byte for byte.
                            if (downloadedSize == totalSize) {
                                onDownloadFinished();
                            }
                        }
                    }
                    break;
            }
        }
    };
    private FileDownloader downloadTask = null;
    private Notification notification;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private RepeatingTask timer;
    private long lastStartTime;
    /**
     * Tags the device-check timer; scheduleTimer keeps ticking only for this type.
     */
    private final int checkCode = 1001;
    /**
     * Message code that timerHandler treats as "restart the check timer", so the check repeats in
     * cycles.
     */
    private final int updateCode = 3001;
    /**
     * Set false only in onDestroy, which makes the next check-timer tick stop the timer.
     */
    private boolean timerEnabled = true;
    private String appName, versionName;
    private PendingIntent pendingIntent;
    /**
     * Receives the message sent from the timer's onFinish and starts a new check cycle on the main
     * thread.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3001:
                    startCheckTimer();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, so broadcasts reach this
        // service for its whole lifetime.
        registerActions();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service; an intent without an "action" extra starts a new
        // download; any other intent only starts the device-check timer.
        if (intent != null) {
            if (intent.getStringExtra("action") == null) {
                AppConfig.getInstance().connected = true;
                appName = getResources().getString(R.string.app_name);
                downloadUrl = intent.getStringExtra("url");
                Logger.logError(TAG, downloadUrl);
                versionName = intent.getStringExtra("versionName");
                apkPath = FileUploadUtil.createBackupFile("hoison_" + versionName);
                // When storage is unavailable, cancelDownload clears the download records and the
                // file, and the service stops without showing a notification.
                if (FileUploadUtil.storageAvailable) {
                    showNotification();
                    startDownload();
                } else {
                    cancelDownload();
                    stopSelf();
                }
            } else {
                startCheckTimer();
            }
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Must run after showNotification, because it writes to remoteViews and notificationManager;
     * calling it earlier throws, and the catch then cancels the download and stops the service.
     */
    public void startDownload() {
        try {
            long nowTime = System.currentTimeMillis();
            // elapsed time is truncated to whole seconds before the comparison
            if (((nowTime - lastStartTime) / 1000L) < 0.5) {
                return;
            }
            // Only reached when at least 1000 ms have passed since the last accepted start: 900 ms
            // gives 0 and returns, while 1500 ms gives 1 and goes on.
            lastStartTime = nowTime;

            String url = downloadUrl;
            String savePath = apkPath;
            // An existing downloader means a resume, so the count comes from its own progress
            // rather than from the database.
            if (downloadTask != null) {
                downloadedSize = downloadTask.getCompleteSize();
            } else {
                // Saved per-thread records are summed to show the bytes already on disk, e.g.
                // threads at 100, 250 and 0 bytes give 350.
                List<DownloadInfo> readLineList = DownloadInfoManager.getInstance().findByUrl(downloadUrl);
                downloadedSize = 0;
                progress = 0;
                if (readLineList != null && readLineList.size() > 0) {
                    for (DownloadInfo info : readLineList) {
                        DownloadInfo mThreadLine = info;
                        downloadedSize += mThreadLine.getCompeleteSize();
                    }
                } else {
                    // With no saved records, stale rows for this URL are cleared before a fresh
                    // download.
                    DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
                }
                new DownloadTask()
                        .execute(new String[]{url, savePath, String.valueOf(threadCount)});
            }

            downloading = true;
            // The two AppConfig flags are the reverse of what pauseDownload sets; the
            // CANCLE_CHECK_STATUS branch of the receiver reads them to decide whether the service
            // may stop.
            AppConfig.getInstance().loggedIn = false;
            AppConfig.getInstance().connected = true;
            remoteViews.setTextViewText(R.id.notificationTitle, appName + " " + getString(R.string.is_downing));
            notificationManager.notify(R.layout.notification_item, notification);
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
            cancelDownload();
            stopSelf();
        }

    }

    private void startCheckTimer() {
        scheduleTimer(checkCode, 10, 1000 * 15, updateCode);
    }

    /**
     * Replaces any running timer, then starts one with maxCount ticks spaced interval ms apart.
     * When onFinish runs, the timer sends `what` to timerHandler.
     */
    private void scheduleTimer(final int type, int maxCount, int interval, final int what) {
        if (timer != null) {
            timer.stop();
        }
        timer = new RepeatingTask() {
            @Override
            public void onTick() {
                boolean flag = true;
                // Timers of any type other than checkCode stop on their first tick; the check
                // timer stops once timerEnabled is false.
                if (type == checkCode) {
                    flag = !timerEnabled;
                }
                if (flag) {
                    stop();
                    Logger.logDebug(TAG, " timerCheck ...end");
                } else {
                    Logger.logDebug(TAG, "timercheck ......");
                    notifyDevices();
                }
            }

            @Override
            public void onFinish() {
                stop();
                Message mes = timerHandler.obtainMessage(what);
                mes.sendToTarget();
            }
        };
        timer.start(maxCount, interval);
    }

    /**
     * Sends the same command to every device of the current user, then posts message 1007 with the
     * comma-joined device IDs.
     */
    private void notifyDevices() {
        String lastbindId = "";
        List<Device> devices = DeviceManager.getInstance().findDevicesByUser(
                O2obUserManager.getInstance().getUser().getUsername());

        for (Device device : devices) {
            lastbindId += device.getDeviceId() + ",";
            OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 0x22, ""));
        }
        // Guarded because with no devices lastIndexOf would return -1 and substring would throw;
        // for IDs "A" and "B" the string "A,B," becomes "A,B".
        if (devices.size() > 0) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 1007;
                msg.obj = lastbindId.substring(0, lastbindId.lastIndexOf(","));
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Swaps the progress notification for an auto-cancelling completion notice under the same ID,
     * launches the installer, posts 938 to the shared handler and stops the service.
     */
    private void onDownloadFinished() {
        AppConfig.getInstance().connected = false;
        DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
        notification = buildNotification(new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(appName).setContentText(getString(R.string.down_sucess)).setContentIntent(pendingIntent));
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.layout.notification_item, notification);
        installApk();
        Handler handler = HandlerHolder.getInstance().getHandler();
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 938;
            handler.sendMessage(message);
        }
        stopSelf();
    }

    /**
     * Undoes all download state: the counters, the downloader, the saved records, the
     * notifications and the partial file. It then posts 944 to the shared handler.
     */
    private void cancelDownload() {
        try {
            downloadedSize = 0;
            this.progress = 0;
            AppConfig.getInstance().connected = false;
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }
            DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            File checkFile = new File(apkPath);
            if (checkFile.exists()) {
                checkFile.delete();
            }

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 944;
                handler.sendMessage(msg);
            }

            // When a check timer exists, the service is left running so the timer can keep
            // ticking.
            if (timer == null) {
                stopSelf();
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 944;
                handler.sendMessage(msg);
            }

            if (notificationManager != null) {
                notificationManager.cancel(R.layout.notification_item);
            }
            stopSelf();
        }
    }

    private void installApk() {
        File f = new File(apkPath);
        // String.replace changes every occurrence of "bak" in the path, not only the extension.
        // The rename result is only logged, and the installer is opened on the new path either
        // way.
        File ft = new File(apkPath.replace("bak", "apk"));
        Logger.logError(TAG, "rename result :" + f.renameTo(ft));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(ft), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logError(TAG, "update Service already exit");
        // Runs the full cancel path on every destroy, including after a completed download, so
        // saved records and notifications are always cleared.
        cancelDownload();
        AppConfig.getInstance().cancelNotifications();
        downloading = false;
        // Makes the next check-timer tick stop that timer.
        timerEnabled = false;
        unregisterReceiver(controlReceiver);
    }

    public void pauseDownload() {
        if (downloadTask != null) {
            downloadTask.pause();
        }
        // The percent and progress bar stay as they were; only the title changes to the paused
        // text.
        remoteViews.setTextViewText(R.id.notificationTitle, getResources()
                .getString(R.string.update_status_pause));
        notificationManager.notify(R.layout.notification_item, notification);
        downloading = false;
        Handler handler = HandlerHolder.getInstance().getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(1008);
        }
        AppConfig.getInstance().loggedIn = true;
        AppConfig.getInstance().connected = false;
    }

    /**
     * Handles all broadcasts listed in registerActions; a tap on the notification sends
     * update_control, which flips between pause and resume.
     */
    BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.hp.action.update_control".equals(intent.getAction())) {
                // Shares the TAG lock with progressHandler, so a toggle cannot interleave with a
                // progress update.
                synchronized (TAG) {
                    if (downloading) {
                        pauseDownload();
                    } else {
                        // A resume happens only when a network is available; otherwise the tap
                        // does nothing.
                        if (AppConfig.getInstance().isNetworkAvailable(UpdateAppService.this))
                            startDownload();
                    }
                }
            } else if ("com.galberex.hp.action.cancle_update".equals(intent.getAction())) {
                cancelDownload();
            } else if ("com.galberex.hp.action.CANCLE_CHECK_STATUS".equals(intent.getAction())) {
                if (timer != null) {
                    timer.stop();
                }
                // Stops the service only when neither a download is active nor one is paused.
                if (!AppConfig.getInstance().connected && !AppConfig.getInstance().loggedIn) {
                    stopSelf();
                }
            } else if ("com.galberex.hp.action.network_change".equals(intent.getAction())) {
                int type = intent.getIntExtra("action", 0);
                // An "action" value of -1 cancels the download only while it is active.
                if (AppConfig.getInstance().connected && type == -1) {
                    cancelDownload();
                }
            } else if ("com.galberex.hp.action.DOWNLOAD_FAIL".equals(intent.getAction())) {
                // Every fourth failure broadcast resets the count, drops the downloader and, after
                // one second, deletes the records and file so startDownload begins from zero; the
                // delay also lets the one-second throttle in startDownload pass.
                failCount++;
                if (failCount == 4) {
                    failCount = 0;
                    if (downloadTask != null) {
                        downloadTask.cancel();
                        downloadTask = null;
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
                            File f = new File(apkPath);
                            if (f.exists()) {
                                f.delete();
                            }
                            downloadedSize = 0;
                            progress = 0;
                            startDownload();
                        }
                    }, 1000);

                }
            }
        }
    };

    /**
     * Counts DOWNLOAD_FAIL broadcasts; it is reset to zero at four.
     */
    private int failCount = 0;

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.hp.action.update_control");
        filter.addAction("com.galberex.hp.action.cancle_update");
        filter.addAction("com.galberex.hp.action.CANCLE_CHECK_STATUS");
        filter.addAction("com.galberex.hp.action.network_change");
        filter.addAction("com.galberex.hp.action.DOWNLOAD_FAIL");
        filter.addAction("com.o2ob.hp.action.update_status");
        registerReceiver(controlReceiver, filter);
    }

    /**
     * Creates the notification, its RemoteViews and the NotificationManager that startDownload,
     * pauseDownload and progressHandler later use. The manager is also handed to AppConfig, so
     * cancelNotifications in onDestroy can reach it.
     */
    public void showNotification() {
        Notification.Builder nBuilder = new Notification.Builder(ContextHolder.appContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(appName + getString(R.string.is_downing))
                .setWhen(System.currentTimeMillis());
        notification = buildNotification(nBuilder);
        // ONGOING_EVENT keeps the progress notification from being swiped away until
        // cancelDownload or onDownloadFinished replaces or removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);
        remoteViews.setTextViewText(R.id.notificationTitle, appName + " " + getString(R.string.is_downing));
        remoteViews.setTextViewText(R.id.notificationPercent, "0%");
        remoteViews.setProgressBar(R.id.notificationProgress, 100, 0, false);
        notification.contentView = remoteViews;
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.galberex.hp.action.update_control"), 0);
        remoteViews.setOnClickPendingIntent(R.id.notification_layout, contentIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.notification_item, notification);
        AppConfig.getInstance().setNotificationManager(notificationManager);
    }

    public Notification buildNotification(Notification.Builder builder) {
        // Uses build() on Jelly Bean and later and falls back to the older getNotification() below
        // that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
    }

    /**
     * Builds the downloader off the main thread, where initLoadInfo runs, and stores the sizes on
     * the main thread in onPostExecute.
     */
    class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {
        String url = null;

        @Override
        protected LoadInfo doInBackground(String... params) {
            return prepareDownload(params);
        }

        @Override
        protected void onPostExecute(LoadInfo loadInfo) {
            onDownloadResult(loadInfo);
        }

        protected LoadInfo prepareDownload(String... params) {
            url = params[0];
            String path = params[1];
            int threadCount = Integer.parseInt(params[2]);
            // The downloader is assigned to the outer field from the background thread; until this
            // runs, a pause or cancel sees null and skips it.
            downloadTask = new FileDownloader(url, path, threadCount, O2obApplication.getInstance(), progressHandler);
            return downloadTask.initLoadInfo();
        }

        protected void onDownloadResult(LoadInfo LoadInfo) {
            // A null LoadInfo leaves totalSize unchanged, so no completion can be detected for
            // this attempt.
            if (LoadInfo != null) {
                totalSize = LoadInfo.getFileSize();
                downloadedSize = LoadInfo.getComplete();
                Logger.logError(TAG, LoadInfo.toString());
                downloadTask.getCompleteSize();
            }
        }
    }
}
