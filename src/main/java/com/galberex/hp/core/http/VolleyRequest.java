/*
 * Builds POST requests and adds them to the application's shared Volley queue, and also downloads
 * images to disk. request picks the host from the text before the first '?' in path and adds
 * signature parameters from O2obLoginManager unless the path is listed as unencrypted. It then
 * wires the caller's VolleyInterface listeners to the request. The static requestQueue field holds
 * the request most recently built, not a queue.
 */
package com.galberex.hp.core.http;

import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.chart.ImageUtil;

import java.util.Map;

/**
 * 网络请求初始化类
 */
public class VolleyRequest {

    public static StringRequest requestQueue;

    public static void request(String path, final Map<String, String> params, VolleyInterface vif) {
        // path must contain '?'. "put?..." goes to the report host, and anything else, including
        // "ams?...", goes to the base host; the whole path is appended to the chosen host.
        int pathIndex = path.indexOf("?");
        String apiName = path.substring(0, pathIndex);
        String url = null;
        if ("ams".equals(apiName)) {
            url = ServerConfig.getInstance().getBaseUrl() + path;
        } else if ("put".equals(apiName)) {
            url = ServerConfig.getInstance().getReportUrl() + path;
        } else {
            url = ServerConfig.getInstance().getBaseUrl() + path;
        }

        // The same nonce and timestamp passed to sign are also sent, so the four values belong
        // together; they are written into the caller's map in place.
        if (needsAuth(path)) {
            String nonce = O2obLoginManager.getInstance().generateNonce();
            String ts = O2obLoginManager.getInstance().generateTimestamp();
            String auth_key = O2obLoginManager.getInstance().getKey();
            String auth_signature = O2obLoginManager.getInstance().sign(nonce, ts);
            params.put("auth_key", auth_key);
            params.put("auth_timestamp", ts);
            params.put("auth_nonce", nonce);
            params.put("auth_signature", auth_signature);
        }
        Logger.logError("VolleyRequest", "request:" + url);

        requestQueue = new StringRequest(StringRequest.Method.POST, url, vif.getResponseListener(), vif.getErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // The first timeout is 10 s, with one retry and a backoff multiplier of 2, so the retry
        // waits 10000 + 10000 × 2 = 30000 ms.
        requestQueue.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 2));
        // Tagging with the path lets every request for one path be cancelled together through the
        // queue.
        requestQueue.setTag(path);
        O2obApplication.getInstance().getRequestQueue().add(requestQueue);
    }

    private static boolean needsAuth(String path) {
        return !ServerConfig.getInstance().getNoEncryptPaths().contains(path);
    }

    /**
     * Decodes the image without a size limit (max width and height 0) as RGB_565 and passes it to
     * ImageUtil.saveBitmap with the callback. A failed download reports onStatus(false).
     */
    public static void loadBitmap(String url, final String fileName, final TimeoutCallback callback) {
        Logger.logError("VolleyRequest", "request:" + url);
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap response) {
                        ImageUtil.saveBitmap(response, fileName, callback);
                    }
                }, 0, 0, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        callback.onStatus(false);
                    }
                });

        O2obApplication.getInstance().getRequestQueue().add(request);
    }
}
