/*
 * Receives push messages from the Umeng SDK and turns each JSON body into a UMessage. It posts a
 * system notification when the app is not in the foreground, then broadcasts an action so open
 * screens can react. Whether a notification appears depends on the nested JSON in the message
 * text: only the listed types whose content carries a non-empty deviceName produce one. The
 * notification shows the message title and opens MainActivity.
 */
package com.galberex.hp.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.Logger;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
    private static final String logTag = MyPushIntentService.class.getName();

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        try {
            // Any failure here, such as a body that is not valid JSON, goes to the catch below, so
            // both the notification and the broadcast are skipped.
            String message = intent.getStringExtra("body");
            Log.e(logTag, "收到推送消息:" + message);
            UMessage msg = new UMessage(new JSONObject(message));
            // 推送消息展示通知
            notifyIfBackground(msg);
            // 发出通知活动页面消息
            Intent broadcastIntent = new Intent("com.galberex.action.accept_umeng_msg");
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            Logger.logThrowable(logTag, e);
        }

    }

    // 应用不在前台时才显示通知
    protected void notifyIfBackground(UMessage msg) {
        Context app = O2obApplication.getInstance();
        if(!AppUtils.isAppInForeground(app)) {
            Intent intent = new Intent(this, MainActivity.class);
            showNotification(this, msg, intent);
        }
    }


    public void showNotification(Context context, UMessage msg, Intent intent) {
        String title = msg.title;

        // 解析信息
        String typeName = "";
        try {
            // msg.text holds a JSON object whose content field is itself a JSON string, hence the
            // second parse. Example: {"type":"feedPet","content":"{\"deviceName\":\"Feeder\"}"}
            // gives typeName Feeder.
            JSONObject finalVal = new JSONObject(msg.text);
            Logger.logError(logTag, finalVal.toString());
            String type = finalVal.getString("type");
            JSONObject content = new JSONObject(finalVal.getString("content"));

            if("feedPet".equals(type)) {
                typeName = content.getString("deviceName");
            } else if("versionUpdate".equals(type)) {
                typeName = content.getString("deviceName");
            }else if("versionUpdateFailure".equals(type)) {
                typeName = content.getString("deviceName");
            }else if("otaUpdate".equals(type)) {
                // optString yields "" for a missing name, so an otaUpdate without one shows
                // nothing. The other branches use getString, which throws instead, and the catch
                // leaves typeName empty with the same result.
                typeName =  content.optString("deviceName");
            }
            else if("otaUpdateSuccess".equals(type)) {
                typeName =  content.getString("deviceName");
            }else if("otaUpdateFailure".equals(type)) {
                typeName =  content.getString("deviceName");
            }else if("foodSurplusLow".equals(type)) {
                typeName =  content.getString("deviceName");
            }

            else if("sharingDevice".equals(type)) {
                typeName =  content.getString("deviceName");
            }
            else if("properFeeding".equals(type)) {
                typeName =  content.getString("deviceName");
            }
            else if("overmuchFeeding".equals(type)) {
                typeName =  content.getString("deviceName");
            }
        } catch(Exception ex) {
            Logger.logThrowable(logTag, ex);
        }

        // typeName only decides whether to notify. An unknown type, a missing field or a parse
        // failure all leave it empty, and then nothing is posted.
        if(typeName != null && !"".equals(typeName)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true);
                Notification notification = builder.build();// 获取构建好的Notification

                notification.icon = R.drawable.ic_launcher;
                // These fields are set on the built Notification, not through the builder; the
                // defaults add the system sound and vibration.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
                remoteViews.setImageViewResource(R.id.notification_large_icon, R.drawable.ic_launcher);
                remoteViews.setTextViewText(R.id.notification_title, title);
                notification.contentView = remoteViews;
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent to MainActivity, updated in place.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Plain assignment replaces any flags the builder set, leaving only auto-cancel.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.contentIntent = contentIntent;
                // A fresh id for each push keeps notifications side by side; a push replaces an
                // earlier one only when the ids collide.
                notificationManager.notify(AppUtils.randomInt(1000), notification); // 通过通知管理器发布通知
            } catch (Exception ex) {
                Logger.logThrowable(logTag, ex);
                // On failure, cancelAll removes every notification this app is showing, not just
                // this one.
                notificationManager.cancelAll(); // 出错时清除所有通知
            }

        }

    }


}
