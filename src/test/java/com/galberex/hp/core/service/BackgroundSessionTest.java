/*
 * Tests how the background session is kept alive: the heartbeat that the daemon's repeating alarm
 * drives, and network loss shown on the main screen. The first test sends XMPP traffic through
 * FreezingProxy by changing the server port before signing in, then fires the alarm by hand with
 * beat, which starts DaemonService again as the receiver would. AppConfig.speakerOn is read as the
 * flag that a heartbeat is outstanding: true once one is sent, false once it is answered or given
 * up. Freezing the proxy silences the link without closing it, so only missed heartbeats can
 * reveal it.
 */
package com.galberex.hp.core.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSessionTest {
    private String user;
    /**
     * Counts start commands so that every beat gets a new start id.
     */
    private int starts = 0;

    @Before
    public void setUp() {
        StandIns.point();
        user = StandIns.unique("bg") + "@example.com";
    }

    @Test
    public void threeLostHeartbeatRepliesDropTheSessionAndKeepAliveSignsInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FreezingProxy proxy = new FreezingProxy(StandIns.HOST, StandIns.XMPP_PORT)) {
            // The port must be changed before sign-in, so that the session goes through the proxy.
            ServerConfig.getInstance().serverSocketPort = proxy.port();
            AppDriver.signIn(user, "secret1");
            // the application started its daemon when it was created
            Intent daemon = shadowOf(app).getNextStartedService();
            assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
            // The daemon is only created here; each beat then delivers a start command to this
            // same instance.
            ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class, daemon).create();
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                    .getNextScheduledAlarm();
            // The daemon's alarm repeats every 30 seconds.
            assertEquals(30 * 1000, alarm.getIntervalMs());

            beat(app, alarm, service);
            // With the link working, the first heartbeat is answered, and the flag clears.
            AppDriver.waitUntil("the heartbeat answered", 5000, () -> !AppConfig.getInstance().speakerOn);
            // The current connection is kept so that a later session can be told apart from it.
            XMPPConnection before = XmppConnecManager.getInstance().getCurrentConnection();
            assertTrue(before.isAuthenticated());

            // the connection dies silently: nothing passes any more, and nothing tells the app
            proxy.freeze();
            // Each beat must send a heartbeat, setting the flag, and the flag must clear within 6
            // seconds with no reply; after the third miss the session is expected to drop.
            for (int miss = 1; miss <= 3; miss++) {
                beat(app, alarm, service);
                assertTrue("heartbeat " + miss + " sent", AppConfig.getInstance().speakerOn);
                AppDriver.waitUntil("heartbeat " + miss + " missed", 6000, () -> !AppConfig.getInstance().speakerOn);
            }
            // Recovery means a different connection object that is authenticated, not the frozen
            // one coming back.
            AppDriver.waitUntil("a new session", 15000, () -> {
                XMPPConnection now = XmppConnecManager.getInstance().getCurrentConnection();
                return now != null && now != before && now.isAuthenticated();
            });
        }
    }

    @Test
    public void networkLossOnAPhoneWithoutMobileRadioIsShownOnTheMainScreen() {
        MainActivity main = AppDriver.signIn(user, "secret1");
        TextView status = main.findViewById(R.id.main_status_text);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A phone without a mobile radio: no active network, no mobile entry, and Wi-Fi present
        // but disconnected.
        connectivity.setActiveNetworkInfo(null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Changing the shadow does not broadcast anything, so the connectivity change is announced
        // by hand.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String unavailable = main.getString(R.string.network_unable_checknetwork);
        AppDriver.waitUntil("the network loss shown", 3000,
                () -> status.getVisibility() == View.VISIBLE && unavailable.equals(status.getText().toString()));
    }

    /** The alarm goes off: MyReceiver starts the running daemon again. */
    private void beat(Application app, ShadowAlarmManager.ScheduledAlarm alarm, ServiceController<DaemonService> service)
            throws Exception {
        // Firing the alarm's PendingIntent runs its receiver; the short pause lets it start the
        // daemon.
        alarm.operation.send();
        AppDriver.idle(100);
        Intent start;
        // Other services may be queued too, so started intents are discarded until the daemon's
        // turns up.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !DaemonService.class.getName().equals(start.getComponent().getClassName()));
        assertTrue("the daemon started again", start != null);
        // The start is given to the existing service instance, with a new start id each time.
        service.withIntent(start).startCommand(0, ++starts);
    }

    /** A TCP relay to the XMPP server whose open connections can be made to stop passing data. */
    private static final class FreezingProxy implements Closeable {
        /**
         * Port 0 lets the system choose a free port, which port() reports; the server is bound to
         * the upstream host's address.
         */
        private final ServerSocket server;
        /**
         * open holds both sockets of each relayed connection; frozen holds the sockets that
         * freeze() captured, and the relays look up only the client socket.
         */
        private final List<Socket> open = new CopyOnWriteArrayList<>();
        private final Set<Socket> frozen = ConcurrentHashMap.newKeySet();

        FreezingProxy(String host, int port) throws IOException {
            server = new ServerSocket(0, 50, InetAddress.getByName(host));
            Thread accept = new Thread(() -> {
                // Closing the server makes accept throw, which ends this loop by returning.
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        Socket upstream = new Socket(host, port);
                        open.add(client);
                        open.add(upstream);
                        // Each connection gets one relay for each direction; both are keyed by the
                        // client socket, so freezing stops traffic both ways.
                        relay(client, upstream, client);
                        relay(upstream, client, client);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /**
         * Only connections open now are frozen; any opened later still pass data.
         */
        void freeze() {
            frozen.addAll(open);
        }

        private void relay(Socket from, Socket to, Socket client) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // read returns -1 at end of stream, which ends the loop; while frozen, data is
                    // read and dropped, so the sender sees no error and the socket stays open.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (!frozen.contains(client)) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    // closed
                } finally {
                    // When either direction ends, both sockets are closed, so the opposite relay
                    // ends as well.
                    quietly(from);
                    quietly(to);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private static void quietly(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server stops the accept loop, and closing the sockets ends every relay.
            server.close();
            for (Socket socket : open) {
                quietly(socket);
            }
        }
    }
}
