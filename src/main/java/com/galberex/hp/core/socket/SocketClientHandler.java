/*
 * Bridges SocketClient to an Android Handler. Each callback becomes a Message, with what 0 for
 * data and 1 for failure, sent to the handler given through setHandler. setHandler must be called
 * before setupClient connects, because the callbacks read uiHandler when they fire on MINA's
 * threads. The callbacks also set the connected flag: true on any message, false on failure.
 */
package com.galberex.hp.core.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;

public class SocketClientHandler {

    private Context context;
    private Handler uiHandler;
    private SocketClient client;
    //标识是否连接
    private boolean connected = false;
    private final int messageWhat = 0;
    private final int failureWhat = 1;

    public SocketClientHandler(Context context) {
        this.context = context;
    }

    public void setHandler(Handler h) {
        this.uiHandler = h;
    }

    public void setupClient(String host) {
        Logger.logDebug("SocketClientHandler", "setupClient " + host);
        // The port comes from AppConfig's sequence field, and each setup creates a fresh client
        // through createClient.
        client = SocketClient.createClient(host, AppConfig.getInstance().sequence, new SocketClient.SocketCallback() {

            private Message message = null;

            @Override
            public void onFailure(String msg) {
                connected = false;
                // obtainMessage() binds the Message to this handler, so sendMessage delivers it on
                // the handler's looper thread.
                message = SocketClientHandler.this.uiHandler.obtainMessage();
                message.obj = msg;
                message.what = failureWhat;
                SocketClientHandler.this.uiHandler.sendMessage(message);
            }

            @Override
            public void onMessage(String msg) {
                connected = true;
                message = SocketClientHandler.this.uiHandler.obtainMessage();
                message.obj = msg;
                message.what = messageWhat;
                SocketClientHandler.this.uiHandler.sendMessage(message);
            }

            @Override
            public void onPhotoReceived(String... msg) {
                // Joins every part with a trailing comma, so ("{json}", "/dir/photo.jpg") becomes
                // "{json},/dir/photo.jpg,". The result is sent with the same what as text
                // messages.
                int length = msg.length;
                StringBuffer jsonbuffer = new StringBuffer();
                for (int i = 0; i < length; i++) {
                    jsonbuffer.append(msg[i]);
                    jsonbuffer.append(",");
                }
                connected = true;
                message = SocketClientHandler.this.uiHandler.obtainMessage();
                message.obj = jsonbuffer.toString();
                message.what = messageWhat;
                SocketClientHandler.this.uiHandler.sendMessage(message);
            }
        });
        client.connect();
    }

    public void sendMessage(String message) {
        // Requires setupClient to have run, since client is assigned only there.
        client.send(message);
    }

    public void close() {
        if (client != null) {
            client.disconnect();
            // Resets the shared status field only when a client existed.
            AppConfig.getInstance().status = 0;
        }
    }
}
