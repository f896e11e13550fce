/*
 * Prepares each test's app state and reaches the local server. point clears the app's cached
 * singletons and ends the previous connection, then aims ServerConfig at the host and ports from
 * system properties. The other helpers make plain HTTP GETs to that server to create feeders, read
 * verification codes and fetch files. point must be called in each test's setup before the app is
 * used, because resetApp nulls fields that would otherwise carry over between tests. Reflective
 * failures and network failures both surface as IllegalStateException.
 */
package com.galberex.hp;

import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.state.O2obLoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Points the app at the stand-in server and feeders that `bash stubs/start.sh` runs on this machine,
 * and starts each test from a fresh app (Robolectric gives each test a new Application and database,
 * but the app's singletons would keep the previous test's connection and database objects).
 */
public final class StandIns {
    /**
     * Each setting can be overridden with a system property, for example -Dstandins.httpPort=9191.
     * Otherwise the defaults are localhost, 9090 and 5222.
     */
    public static final String HOST = System.getProperty("standins.host", "localhost");
    public static final int HTTP_PORT = Integer.getInteger("standins.httpPort", 9090);
    public static final int XMPP_PORT = Integer.getInteger("standins.xmppPort", 5222);

    private StandIns() {
    }

    public static void point() {
        // The reset runs first because it also clears core.ServerConfig's instance. Host and ports
        // written before it would be set on the discarded object.
        resetApp();
        ServerConfig config = ServerConfig.getInstance();
        config.serverHost = HOST;
        config.serverPort = HTTP_PORT;
        config.serverSocketPort = XMPP_PORT;
    }

    /**
     * Names are relative to com.galberex.hp. Each listed class must declare a static field called
     * instance, or resetApp throws.
     */
    private static final String[] SINGLETONS = {
            "SQLiteManager.dao2.DeviceManager", "SQLiteManager.dao2.FeedHistoryManager", "SQLiteManager.dao2.FeedPlanManager",
            "SQLiteManager.dao2.MessageManager", "SQLiteManager.dao2.DownloadInfoManager", "SQLiteManager.dao2.UnreadMessageManager",
            "SQLiteManager.dao2.PetManager", "SQLiteManager.dao2.O2obUserManager", "view.SharePopupManager",
            "connection.XmppConnecManager", "core.event.HandlerHolder", "core.ServerConfig", "core.socket.SocketClient",
            "core.device.AccountManager", "core.AppConfig", "core.state.O2obLoginManager"};

    private static void resetApp() {
        try {
            // The connection is stopped and its thread ended while the old manager is still the
            // one held in its instance field. The loop below nulls that field.
            XmppConnecManager.getInstance().stop();
            O2obLoginManager.getInstance().loginInProgress = false;
            // keepAliveThread is private, so it is read by reflection.
            Field keepAlive = XmppConnecManager.class.getDeclaredField("keepAliveThread");
            keepAlive.setAccessible(true);
            Thread thread = (Thread) keepAlive.get(XmppConnecManager.getInstance());
            if (thread != null) {
                thread.interrupt();
                // The join waits at most three seconds, so a thread that ignores the interrupt
                // cannot stall the setup forever.
                thread.join(3000);
            }
            XmppConnecManager.getInstance().disconnect();
            OpenFireManager.loggingIn = false;
            for (String name : SINGLETONS) {
                Field field = Class.forName("com.galberex.hp." + name).getDeclaredField("instance");
                field.setAccessible(true);
                // For a static field, the target object passed to set is null.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Both reflective errors and an interrupted join are wrapped, so point throws no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** A name no earlier run used, so that each test starts from fresh server and feeder state. */
    public static String unique(String prefix) {
        // Takes eight hex characters of a random UUID. For example, unique("f") gives f followed
        // by something like 3a1c9e07.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Brings a new feeder online at the stand-in, with {@code admin} (may be null) as its admin. */
    public static void feeder(String deviceId, String admin) {
        get("/standin/feeder?id=" + encode(deviceId) + (admin == null ? "" : "&admin=" + encode(admin)));
    }

    /** The last verification code the stand-in sent to an e-mail address or phone number, or null. */
    public static String lastCode(String to) {
        try {
            // get turns any non-200 reply or connection failure into IllegalStateException, and
            // that is read here as "no code".
            return get("/standin/lastcode?to=" + encode(to));
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A GET of a path of the stand-in server; anything but HTTP 200 throws IllegalStateException. */
    public static String get(String path) {
        return new String(getBytes(path), StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String path) {
        try {
            // A non-200 status throws before the body is read. An IOException, such as a refused
            // connection, also becomes IllegalStateException, with a hint on how to start the
            // server.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + ":" + HTTP_PORT + path).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException(path + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server not reachable; start it with bash stubs/start.sh", e);
        }
    }
}
