/*
 * Adapts Volley string callbacks to two abstract hooks: onSuccess gets a parsed JSON object and
 * onError gets a VolleyError. A caller subclasses it, optionally passing an activity and a message
 * so a cancelable progress dialog is shown on the main thread. It then hands getResponseListener
 * and getErrorListener to a request, and both dismiss the dialog before calling a hook. A body
 * containing "Permission denied" is turned into an error and also triggers OpenFireManager.logout.
 */
package com.galberex.hp.core.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;
import com.galberex.hp.view.dialog.HttpRequestDialog;
import com.orhanobut.logger.Printer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VolleyInterface {

    /**
     * Shared by every instance: each call to getResponseListener replaces it, so it holds only the
     * most recently created listener.
     */
    public static Response.Listener<String> successListener = null;

    public static Response.ErrorListener errorListener = null;

    private HttpRequestDialog dialog = null;

    public VolleyInterface() {

    }

    /**
     * Dialog creation is posted to the main looper, so this constructor may run on any thread. A
     * null or empty message shows no dialog and leaves dialog null, and a failure while showing it
     * is only logged.
     */
    public VolleyInterface(final Activity activity, final String message) {

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    public void run() {
                        try {
                            if (!StringUtils.isEmpty(message)) {
                                dialog = new HttpRequestDialog(activity);
                                dialog.setMessage(message);
                                dialog.setCancelable(true);
                                dialog.show();
                            }
                        } catch (Exception e) {
                            Logger.logThrowable("VolleyInterface", e);
                        }
                    }
                });
    }

    public abstract void onSuccess(JSONObject response);

    public abstract void onError(VolleyError error);

    public Response.Listener<String> getResponseListener() {
        successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // A null or empty body reaches neither hook; only a debug line is logged.
                    if (response != null && !"".equals(response)) {
                        // This is a substring match on the raw body, so it runs before any parsing
                        // and wins even when the body is valid JSON.
                        if (response.contains("Permission denied")) {
                            getLogger().e(response, new Object[0]);
                            getLogger().e("Login again!", new Object[0]);
                            String message = "Permission denied";
                            onError(new VolleyError(message));
                            //退出登录
                            OpenFireManager.logout();
                        } else {
                            // A body that is not a JSON object throws here. The catch below takes
                            // it and reports it through onError.
                            onSuccess(new JSONObject(response));
                            getLogger().json(response);
                        }
                    } else {
                        getLogger().d("empty response", new Object[0]);
                    }
                } catch (JSONException e) {
                    getLogger().e(e, response);
                    onError(new VolleyError(e));
                }
            }
        };
        return successListener;
    }

    public Response.ErrorListener getErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                onError(error);
            }
        };
        return errorListener;
    }

    private Printer getLogger() {
        return com.orhanobut.logger.Logger.t("VolleyInterface", 0);
    }
}
