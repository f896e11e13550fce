/*
 * A started service that asks the server for version information with clientType "2". When the
 * reply has statusCode 0, it copies versionCode, versionName and appDownloadAddress onto the
 * current O2obUser and saves it through O2obUserManager. The request is asynchronous, so
 * onStartCommand returns at once and the service stops itself from either the success or the error
 * callback.
 */
package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/* 登录后取服务器上的应用版本信息，存到当前用户上（版本信息页读取）
 *
 */
public class SyncUserDataService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("clientType", "2");
        VolleyRequest.request(ServerConfig.getInstance().versionGetPath, params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("statusCode") == 0) {
                    O2obUser user = O2obUserManager.getInstance().getUser();
                    user.setRemoteAppVersionCode(response.optInt("versionCode"));
                    user.setRemoteAppVersionName(response.optString("versionName"));
                    user.setAppDownloadAddress(response.optString("appDownloadAddress"));
                    O2obUserManager.getInstance().saveUser(user);
                }
                // Runs for every reply, including one whose statusCode is not 0, so the service
                // ends as soon as the request completes.
                stopSelf();
            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable("SyncUserDataService", error);
                stopSelf();
            }
        });
        // START_NOT_STICKY: if the process is killed before the reply arrives, the system does not
        // restart the service, so the request is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
