package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for a feeder in pairing mode, not the real device: the TCP server on port 15241 that
 * the app reaches on the feeder's own Wi-Fi. It hands out its Wi-Fi list in chunks
 * (SOCKET_CLIENT_READY,n,host -> {"type":"SOCKET_SERVER_READY","isEnd":..,"data":..}), takes the
 * home Wi-Fi (the AccessPointInfo JSON -> START_WIFI_SETTING), closes, then joins XMPP and reports
 * the outcome to the user as command 66 {"STATUS":0} (or 1 when the SSID is not in its list or
 * the password is "wrong"; it then goes back to pairing mode).
 */
class PairingServer {
    private static final int CHUNK = 120;

    private final Feeder feeder;
    private final String bindHost;
    private final int port;
    private volatile ServerSocket server;
    private Thread acceptThread;
    private volatile String serverHost;
    /** Set when another feeder took over pairing mode: this one no longer goes back to it. */
    private volatile boolean replaced;
    private final JsonArray wifiList = new JsonArray();

    PairingServer(Feeder feeder, String bindHost, int port) {
        this.feeder = feeder;
        this.bindHost = bindHost;
        this.port = port;
        this.serverHost = bindHost;
        addWifi("HomeNet", -45, "[WPA2-PSK-CCMP][ESS]");
        addWifi("Office-5G", -61, "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]");
        addWifi("GuestOpen", -70, "[ESS]");
        addWifi("Neighbour", -84, "[WEP][ESS]");
    }

    private void addWifi(String ssid, int level, String capabilities) {
        JsonObject ap = new JsonObject();
        ap.addProperty("SSID", ssid);
        ap.addProperty("LEVEL", level);
        ap.addProperty("capabilities", capabilities);
        wifiList.add(ap);
    }

    /** The Wi-Fi name the feeder's own access point has (AppUtils.buildWifiApConfig). */
    String accessPointName() {
        String reverse = new StringBuilder(feeder.id).reverse().toString();
        return "CONTOSO_" + reverse.substring(Math.max(0, reverse.length() - 6)).toLowerCase();
    }

    /** The text of the QR code on the feeder. */
    String qrText() {
        JsonObject qr = new JsonObject();
        qr.addProperty("WIFI_AP_TAG", accessPointName());
        qr.addProperty("PRODUCT_ENTRY_KEY", "");
        qr.addProperty("SECURITY_TYPE", 0);
        qr.addProperty("DEVICE_USER", feeder.id.toLowerCase());
        return qr.toString();
    }

    synchronized void open() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(bindHost), port));
        server = socket;
        Thread accept = new Thread(() -> acceptLoop(socket), "pairing-" + feeder.id);
        accept.setDaemon(true);
        accept.start();
        acceptThread = accept;
    }

    synchronized void replace() {
        replaced = true;
        close();
    }

    synchronized void close() {
        if (server != null) {
            try {
                server.close();
                // The port is free only once the thread blocked in accept has left it.
                acceptThread.join(2000);
            } catch (IOException | InterruptedException e) {
                System.err.println("pairing " + feeder.id + ": " + e);
            }
            server = null;
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread session = new Thread(() -> serve(client), "pairing-client-" + feeder.id);
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String message = new String(buffer, 0, n, StandardCharsets.UTF_8).trim();
                String answer;
                try {
                    answer = answer(message);
                } catch (RuntimeException e) {
                    System.err.println("pairing " + feeder.id + ": unreadable " + message);
                    continue;
                }
                if (answer != null) {
                    out.write(answer.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.err.println("pairing " + feeder.id + ": " + e);
        }
    }

    private String answer(String message) {
        if (message.startsWith("SOCKET_CLIENT_READY")) {
            String[] parts = message.split(",");
            if (parts.length < 2) {
                return "SOCKET_SERVER_READY";
            }
            if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                serverHost = parts[2].trim();
            }
            String list = wifiList.toString();
            int index = Math.max(0, Integer.parseInt(parts[1].trim()));
            int start = Math.min(index * CHUNK, list.length());
            int end = Math.min(start + CHUNK, list.length());
            JsonObject chunk = new JsonObject();
            chunk.addProperty("type", "SOCKET_SERVER_READY");
            chunk.addProperty("isEnd", end >= list.length() ? 1 : 0);
            chunk.addProperty("data", list.substring(start, end));
            return chunk.toString();
        }
        if (message.startsWith("TEST_INTERNET_START")) {
            return "CONNECT_NETWORK_SUCCESS";
        }
        if (message.startsWith("{") && message.contains("mSSID")) {
            JsonObject ap = JsonParser.parseString(message).getAsJsonObject();
            String ssid = ap.has("mSSID") ? ap.get("mSSID").getAsString() : "";
            String password = ap.has("mPassword") && !ap.get("mPassword").isJsonNull() ? ap.get("mPassword").getAsString() : "";
            String user = ap.has("mDeviceId") ? ap.get("mDeviceId").getAsString() : "";
            boolean known = false;
            for (int i = 0; i < wifiList.size(); i++) {
                known |= wifiList.get(i).getAsJsonObject().get("SSID").getAsString().equals(ssid);
            }
            int status = known && !"wrong".equals(password) ? 0 : 1;
            String userJid = user.replace("@", "\\40") + "@" + serverHost;
            feeder.later(2000, () -> {
                close();
                Thread join = new Thread(() -> join(status, userJid), "pairing-join-" + feeder.id);
                join.setDaemon(true);
                join.start();
            });
            return "START_WIFI_SETTING";
        }
        return null;
    }

    /** Joins XMPP and reports to the user once the user's app session is back. */
    private void join(int status, String userJid) {
        try {
            feeder.connect();
            long deadline = System.currentTimeMillis() + 180000;
            while (!feeder.userSessionUp(userJid)) {
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
                Thread.sleep(2000);
            }
            // The app takes the report only after its keep-alive announced the new session.
            Thread.sleep(6000);
            String cuid = userJid.substring(0, userJid.indexOf('@'));
            JsonObject content = new JsonObject();
            content.addProperty("STATUS", status);
            if (status == 0) {
                AtomicBoolean subscribed = new AtomicBoolean(false);
                feeder.setOnSubscribed(() -> subscribed.set(true));
                for (int i = 0; i < 24 && !subscribed.get(); i++) {
                    feeder.reply(userJid, 66, cuid, 0, content);
                    Thread.sleep(5000);
                }
                feeder.setOnSubscribed(null);
            } else {
                feeder.reply(userJid, 66, cuid, 0, content);
                Thread.sleep(10000);
                feeder.disconnect();
                if (!replaced) {
                    open();
                }
            }
        } catch (Exception e) {
            System.err.println("pairing " + feeder.id + ": " + e);
        }
    }
}
