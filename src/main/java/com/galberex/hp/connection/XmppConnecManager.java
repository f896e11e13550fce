/*
 * Keeps one lazily created Smack XMPPConnection and attaches listeners to it. Roster presence
 * changes update the stored Device online state and send refresh and status broadcasts. A
 * connection error containing "conflict" drops the connection and announces the forced logout, and
 * subscription presences post a message to the HandlerHolder handler. getConnection reconnects
 * whenever the connection is null or not connected, so any caller may trigger a fresh connect. A
 * keep-alive thread polls every five seconds and calls OpenFireManager.login when the connection
 * is not authenticated. File receipt, offline-message deletion and status checks each run on their
 * own short-lived thread and report through broadcasts or TimeoutCallback.
 */
package com.galberex.hp.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.b.chat.ChatCreationListener;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.Logger;

import java.io.File;
import java.util.Collection;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/** Manages our XMPP connection state and logic. */
public class XmppConnecManager {
    private static String TAG = XmppConnecManager.class.getSimpleName();

    /**
     * Set on the first getInstance call and never cleared in this class, so every caller shares
     * the same connection and flags.
     */
    private static XmppConnecManager instance;

    /**
     * Null until connect reaches the constructor, and reset to null by disconnect;
     * getCurrentConnection hands it out as is, while getConnection may replace it.
     */
    private XMPPConnection connection;

    /**
     * Read by the keep-alive loop before each pass; stop clears it and the starter sets it.
     */
    public boolean running = false;

    public static XmppConnecManager getInstance() {
        if (instance == null) {
            instance = new XmppConnecManager();
        }
        return instance;
    }

    /**
     * Only clears the flag, without interrupting or disconnecting. If the loop is already
     * sleeping, that pass's body still runs once before the loop condition is checked again.
     */
    public void stop() {
        running = false;
    }


    private RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> strings) {
        }

        @Override
        public void entriesUpdated(Collection<String> strings) {

        }

        @Override
        public void entriesDeleted(Collection<String> strings) {
        }

        // Each event gets its own thread, so the database update and broadcasts run off the roster
        // callback thread; any exception in that work is only logged.
        @Override
        public void presenceChanged(final Presence presence) {
            //设备上下线
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Logger.logError(TAG, "Presence changed: " + presence.getFrom() + " 在线状态：" + presence.isAvailable());
                        // For a sender like lamp01@host/res the device name becomes lamp01. A
                        // sender without '@' makes substring(0, -1) throw, and the catch below
                        // just logs it.
                        String from = presence.getFrom();
                        boolean available = presence.isAvailable();

                        // from: device@host/resource
                        String deviceName = from.substring(0, from.indexOf("@"));
                        O2obUser user = O2obUserManager.getInstance().getUser();
                        Device device = DeviceManager.getInstance().findDevice(user.getUsername(), deviceName);
                        if (device != null) {
                            //更新设备在线状态
                            device.setDeviceState(available ? 1 : 0);
                            DeviceManager.getInstance().updateDevice(device);

                            // The list refresh goes out for every known device whose presence
                            // changes, while the status broadcast below is limited to the device
                            // whose name equals the current room id.
                            O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.refresh_device_list"));

                            //在线状态广播
                            String roomId = AppConfig.getInstance().getRoomId();
                            if (roomId != null && roomId.equals(deviceName)) {
                                DeviceManager.getInstance().updateDevice(device);

                                Intent intent = new Intent("com.galberex.action.changed_device_status");
                                // The branches are tested in order, and each one re-reads network
                                // availability. Example: network up, device unavailable,
                                // connection authenticated gives -3. getConnection here may itself
                                // open a new connection if the current one is down.
                                if (!AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance())) {
                                    //无网络
                                    intent.putExtra("status", -1);
                                } else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && available) {
                                    //网络正常，设备在线
                                    intent.putExtra("status", 0);
                                } else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && !getConnection().isAuthenticated()) {
                                    //有网络，未登錄xmpp
                                    intent.putExtra("status", -2);
                                } else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && getConnection().isAuthenticated() && !available) {
                                    //有网络，已登录，但是设备离线中
                                    intent.putExtra("status", -3);
                                }
                                O2obApplication.getInstance().sendBroadcast(intent);
                            }
                        }

                    } catch (Exception ex) {
                        Logger.logThrowable(TAG, ex);
                    }
                }
            }).start();
        }
    };
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connectionClosedOnError(Exception e) {
            // On a conflict error, the connection is dropped and loggedIn is set. The keep-alive
            // loop requires loggedIn to be false, so this also stops its re-login attempts.
            if (e.getMessage().contains("conflict")) {
                Logger.logError(TAG, "被挤掉线啦");
                disconnect();
                O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.crowded_offline"));
                O2obLoginManager.getInstance().loggedIn = true;
            }
            //链接超时
            else if (e.getMessage().contains("Connection timed out")) {
            }
        }

        @Override
        public void connectionClosed() {
            Logger.logError(TAG, "connectionClosed");
        }

        // Reconnection callbacks only log; connect() builds its connections with reconnection
        // disallowed.
        @Override
        public void reconnectingIn(int arg0) {
            Logger.logError(TAG, "reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
            Logger.logError(TAG, "reconnectionFailed");
        }

        @Override
        public void reconnectionSuccessful() {
            Logger.logError(TAG, "reconnectionSuccessful");
        }
    };
    /**
     * Registered by registerPresenceListener for every Presence packet. It only logs, except for
     * the subscribed case.
     */
    private PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(final Packet packet) {
            if (packet instanceof Presence) {
                Logger.logInfo("Presence", packet.toXML());
                Presence presence = (Presence) packet;

                String from = presence.getFrom();//发送方
                String to = presence.getTo();

                // The message goes out only if a handler is currently held; otherwise the
                // subscription is just logged.
                if (presence.getType().equals(Presence.Type.subscribed)) {
                    Logger.logError(TAG, "添加好友成功:"+from);

                    //通知好友添加成功
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 946;
                        handler.sendMessage(msg);
                    }
                } else if (presence.getType().equals(Presence.Type.unsubscribed)) {
                    Logger.logError(TAG, "删除好友：" + from+ "成功");
                } else if (presence.getType().equals(Presence.Type.unavailable)) {
                    Logger.logError(TAG, "好友下线了:" + from);
                } else {
                    Logger.logError(TAG, "好友上线了:" + from);
                }
            }
        }
    };

    /**
     * All failures are logged and swallowed. If construction fails, the previous connection value
     * stays; if connect() fails, the field holds a new, unconnected object. Callers must check
     * isConnected themselves.
     */
    private void connect() {
        try {
            ServerConfig serverConfig = ServerConfig.getInstance();
            ConnectionConfiguration config = new ConnectionConfiguration(serverConfig.serverHost, serverConfig.serverSocketPort);
            config.setSendPresence(true);
            config.setReconnectionAllowed(false);
            config.setDebuggerEnabled(false);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setCompressionEnabled(false);
            config.setSelfSignedCertificateEnabled(false);
            config.setSASLAuthenticationEnabled(true);
            config.setVerifyChainEnabled(false);

            // This is a static Smack call, so placing PLAIN at index 0 affects SASL mechanism
            // preference for every connection in the process, not just this one.
            SASLAuthentication.supportSASLMechanism("PLAIN", 0);

            connection = new XMPPConnection(config);

            connection.connect();
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    /**
     * The reconnect happens synchronously on the caller's thread. Because connect swallows errors,
     * the result can still be unconnected, or null if the very first attempt failed before
     * construction.
     */
    public XMPPConnection getConnection() {
        if ((connection == null) || (!connection.isConnected())) {
            connect();
        }
        return connection;
    }

    /**
     * Has no side effects; the keep-alive loop uses it so that checking status never starts a
     * connect.
     */
    public XMPPConnection getCurrentConnection() {
        return connection;
    }

    /**
     * The field is cleared even when the socket was already down, so the next getConnection builds
     * a new object. Listeners added to the old object do not carry over, so the register methods
     * must be called again.
     */
    public void disconnect() {
        try {
            if ((connection != null) && (connection.isConnected())) {
                connection.disconnect();
            }

            connection = null;
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    /**
     * Disconnects whenever a connection object exists, whether or not it is still connected.
     */
    public void resetIfDisconnected() {

        if (!isConnectionNull()) {
            disconnect();
        }
    }

    public boolean isConnectionNull() {
        return connection == null;
    }

    /**
     * Attaches to the roster obtained from OpenFireManager rather than to the connection field
     * held here.
     */
    public void registerRosterListener() {
        OpenFireManager.getRoster().addRosterListener(rosterListener);
    }

    public void registerConnectionListener() {
        OpenFireManager.getConnection().addConnectionListener(connectionListener);
    }

    /**
     * All existing chat listeners are removed first, so repeated calls leave exactly one
     * ChatCreationListener active.
     */
    public void registerChatListener() {
        ChatManager chatManager = OpenFireManager.getChatManager();

        for (ChatManagerListener cml : chatManager.getChatListeners()) {
            chatManager.removeChatListener(cml);
        }

        chatManager.addChatListener(new ChatCreationListener());
    }

    public void registerPresenceListener() {
        // An AndFilter with a single member passes exactly the packets the Presence type filter
        // passes.
        AndFilter packetFilter = new AndFilter(new PacketTypeFilter(Presence.class));
        getConnection().addPacketListener(packetListener, packetFilter);
    }

    /**
     * At most one live keep-alive thread is kept; a new one is created only after the previous one
     * has died.
     */
    private Thread keepAliveThread = null;

    private interface Starter {
        void start();
    }

    public synchronized boolean isKeepAliveRunning() {
        return keepAliveThread != null
                && keepAliveThread != null
                && keepAliveThread.isAlive();
    }

    /**
     * running is set even when a live thread already exists. A stop followed quickly by a start
     * then keeps the old loop going instead of creating a second thread.
     */
    private Starter starter = new Starter() {
        @Override
        public void start() {
            running = true;
            if ((keepAliveThread == null) || (
                    keepAliveThread != null
                    && !keepAliveThread.isAlive()
            )) {
                keepAliveThread = new Thread() {
                    @Override
                    public void run() {
                        // The loop ends once login is no longer in progress, running is cleared,
                        // or loggedIn becomes true; any one of these stops it at the next check.
                        while (
                                O2obLoginManager.getInstance().loginInProgress
                                && running && !O2obLoginManager.getInstance().loggedIn) {
                            try {
                                // The sleep comes first, so the first check happens five seconds
                                // after start.
                                sleep(5 * 1000);
                                if (!AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance())) {
                                    Logger.logError(TAG, "当前无网络:" + Thread.currentThread().getId());
                                    continue;
                                }
                                // Skipping here returns to the loop condition, which then exits
                                // because loggedIn is true.
                                if (O2obLoginManager.getInstance().loggedIn) {
                                    Logger.logError(TAG, "您的账号在其它地方登陆");
                                    continue;
                                }

                                // Each login callback below clears this flag, so a new attempt
                                // waits until the previous one reports back.
                                if (OpenFireManager.loggingIn) {
                                    Logger.logError(TAG, "正在登陆xmpp");
                                    continue;
                                }

                                // Muted without auto-reconnect skips the pass entirely. Muted with
                                // auto-reconnect only logs and falls through to the connection
                                // check.
                                if (AppConfig.getInstance().muted
                                        && !AppConfig.getInstance().autoReconnect
                                        ) {
                                    Logger.logError(TAG, "添加设备状态");
                                    continue;
                                }
                                if (AppConfig.getInstance().muted
                                        && AppConfig.getInstance().autoReconnect
                                        ) {
                                    Logger.logError(TAG, "添加设备状态，允许断线重连");
                                }

                                //有网络，xmpp异常离线，需要重新登录
                                O2obUser user = O2obUserManager.getInstance().getUser();

                                XMPPConnection connection = getCurrentConnection();
                                // Because && binds tighter than ||, this reads as (connection
                                // non-null and authenticated) or the username check. Either case
                                // counts as online: it broadcasts and skips the login.
                                if (connection != null
                                        && (connection == null || connection.isAuthenticated())
                                        || "".equals(user.getUsername())) {
                                    if (AppConfig.getInstance().muted) {
                                        Intent intent = new Intent("com.galberex.action.xmpp_connected");
                                        O2obApplication.getInstance().sendBroadcast(intent);
                                    } else {
                                        Intent intent = new Intent("com.galberex.action.changed_user_status");
                                        intent.putExtra("status", 0);
                                        O2obApplication.getInstance().sendBroadcast(intent);
                                    }
                                    Logger.logError(TAG, "xmpp状态：在线" + Thread.currentThread().getId());
                                    continue;
                                }
                                Logger.logError(TAG, "xmpp离线，进行登录");
                                //执行登录
                                OpenFireManager.login(new OpenFireManager.LoginCallback() {
                                    @Override
                                    public void onLoginSuccess() {
                                        OpenFireManager.loggingIn = false;
                                        Intent intent = new Intent("com.galberex.action.xmpp_connected");
                                        O2obApplication.getInstance().sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onLoginError() {
                                        OpenFireManager.loggingIn = false;
                                    }

                                    @Override
                                    public void onAuthFailure() {
                                        OpenFireManager.loggingIn = false;
                                    }
                                });
                            } catch (Exception ex) {
                                // An InterruptedException from sleep is also caught here, so
                                // interrupting the thread logs it and the loop keeps running.
                                Logger.logThrowable(TAG, ex);
                            }
                        }
                    }
                };

                keepAliveThread.start();
            }
        }
    };

    public void startKeepAlive() {
        starter.start();
    }

    /**
     * 广播文件路径
     */
    private void broadcastFilePath(Context context, String filePath) {
        // Called only after a transfer finishes with complete status; receivers read the absolute
        // file location from the "path" extra.
        Intent intent = new Intent();
        intent.setAction("file_receiver");
        intent.putExtra("path", filePath);
        context.sendBroadcast(intent);
    }

    /**
     * 删除离线消息
     */
    public void deleteOfflineMessages() {
        // Runs on a new thread because getConnection may connect and the deletion needs a server
        // round trip; failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logError(TAG, "删除离线消息!");
                try {
                    OfflineMessageManager offlineMessageManager = new OfflineMessageManager(getInstance().getConnection());
                    offlineMessageManager.deleteMessages();
                } catch (Exception e) {
                    Logger.logThrowable(TAG, e);
                }
            }
        }).start();
    }

    /**
     * An inner class so the polling thread can call the outer broadcastFilePath with the Context
     * given at construction.
     */
    class FileReceiver implements FileTransferListener {
        Context context;

        public FileReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void fileTransferRequest(FileTransferRequest fileTransferRequest) {
            // 本地保存路径
            try {
                String fileName = fileTransferRequest.getFileName();
                // keep only the last path segment so the sender cannot write outside the storage root
                if (fileName != null) {
                    fileName = new File(fileName).getName();
                }
                // The file goes directly under the external storage root, so x/y/photo.jpg is
                // saved as photo.jpg there. A null name concatenates to the literal "null".
                String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
                final File file = new File(filePath);

                // Accepting and calling recieveFile starts the transfer. The call returns without
                // waiting, which is why completion is polled below.
                final IncomingFileTransfer ift = fileTransferRequest.accept();
                //开始保存文件,保存到本地
                ift.recieveFile(file);

                // Polls every 500 ms until the transfer is done. Only complete status broadcasts;
                // cancelled or failed transfers end silently, and an interrupt ends the thread
                // without a broadcast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!ift.isDone()) {
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (ift.getStatus() == FileTransfer.Status.complete) {
                            broadcastFilePath(context, file.getAbsolutePath());
                        }
                    }
                }).start();
            } catch (XMPPException e) {
                // A failed accept or receive is only logged, and the sender's request is left
                // without a local file.
                Logger.logThrowable(TAG, e);
            }
        }
    }

    /**
     * The manager is bound to whatever connection getConnection returns at call time; after a
     * disconnect, the new connection needs another call.
     */
    public void listenFileTransfers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileTransferManager manager = new FileTransferManager(getConnection());
                    manager.addFileTransferListener(new FileReceiver(O2obApplication.getInstance()));
                } catch (Exception ex) {
                    Logger.logThrowable(TAG, ex);
                }
            }
        }).start();
    }
    
    /**
     * 后台监测登录状态
     * @param callback receives whether the connection is authenticated
     */
    public void checkAuthenticated(final TimeoutCallback callback) {
        // Any exception, including one from a null connection, is reported as false, so a failed
        // connect reads the same as not authenticated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onStatus(getConnection().isAuthenticated());
                } catch (Exception ex) {
                    Logger.logThrowable(TAG, ex);
                    callback.onStatus(false);
                }
            }
        }).start();
    }
    
    /**
     * 检查登录状态: -1 无网络, 0 已登录, -2 未登录
     * @param callback receives the status code
     */
    public void checkLoginStatus(final TimeoutCallback callback) {
        

        // With no network the callback fires synchronously on the caller's thread. Otherwise the
        // code arrives later from checkAuthenticated's thread, e.g. authenticated gives 0 and not
        // authenticated gives -2.
        if (AppConfig.getInstance().getNetworkType() == -1) {
            callback.onCode(-1);
        } else {
            getInstance().checkAuthenticated(new TimeoutCallback() {
                @Override
                public void onStatus(boolean status) {
                    if ( status) {
                        callback.onCode(0);
                    } else {
                        callback.onCode(-2);
                    }
                }
            });
        }
    }
}
