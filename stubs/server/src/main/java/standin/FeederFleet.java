package standin;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the app's feeders, not the real devices: one XMPP account {@code <id>@yixin} per
 * feeder id, each with its own state, and optionally one feeder in pairing mode that listens on
 * TCP 15241 (MessageKeys.SETUP_PORT) and joins XMPP only when its Wi-Fi setting succeeds.
 */
public class FeederFleet implements Devices {
    private static final int SETUP_PORT = 15241;

    private final String xmppHost;
    private final int xmppPort;
    private final List<String> deviceIds;
    private final String pairingId;
    private final Map<String, Feeder> feeders = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "feeders");
        thread.setDaemon(true);
        return thread;
    });
    private PairingServer pairing;

    public FeederFleet(String xmppHost, int xmppPort, List<String> deviceIds, String pairingId) {
        this.xmppHost = xmppHost;
        this.xmppPort = xmppPort;
        this.deviceIds = deviceIds;
        this.pairingId = pairingId;
    }

    public void start() throws Exception {
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        for (String id : deviceIds) {
            Feeder feeder = new Feeder(id, xmppHost, xmppPort, timer);
            feeder.connect();
            feeders.put(id, feeder);
        }
        if (pairingId != null) {
            Feeder feeder = new Feeder(pairingId, xmppHost, xmppPort, timer);
            feeders.put(pairingId, feeder);
            pairing = new PairingServer(feeder, xmppHost, SETUP_PORT);
            pairing.open();
            System.out.println("pairing feeder " + pairingId + ": access point " + pairing.accessPointName()
                    + ", QR " + pairing.qrText() + ", setup port " + SETUP_PORT);
        }
    }

    @Override
    public void add(String deviceId) throws Exception {
        Feeder feeder = new Feeder(deviceId, xmppHost, xmppPort, timer);
        feeder.connect();
        feeders.put(deviceId, feeder);
    }

    @Override
    public void befriend(String deviceId, String username) throws Exception {
        find(deviceId).befriend(username, xmppHost);
    }

    @Override
    public void firmware(String deviceId, int versionCode) {
        Feeder feeder = find(deviceId);
        synchronized (feeder.state) {
            feeder.state.versionCode = versionCode;
            feeder.state.versionName = "1.0." + versionCode;
            feeder.state.availableVersionCode = Math.max(feeder.state.availableVersionCode, versionCode);
        }
    }

    @Override
    public synchronized String pair(String deviceId) throws Exception {
        if (pairing != null) {
            pairing.replace();
        }
        Feeder feeder = new Feeder(deviceId, xmppHost, xmppPort, timer);
        feeders.put(deviceId, feeder);
        pairing = new PairingServer(feeder, xmppHost, SETUP_PORT);
        pairing.open();
        return pairing.qrText();
    }

    public void stop() {
        if (pairing != null) {
            pairing.close();
        }
        for (Feeder feeder : feeders.values()) {
            feeder.stop();
        }
        timer.shutdownNow();
    }

    private Feeder find(String deviceId) {
        Feeder feeder = feeders.get(deviceId);
        if (feeder == null) {
            for (Feeder candidate : feeders.values()) {
                if (candidate.id.equalsIgnoreCase(deviceId)) {
                    return candidate;
                }
            }
        }
        return feeder;
    }

    @Override
    public boolean isOnline(String deviceId) {
        Feeder feeder = find(deviceId);
        return feeder != null && feeder.isOnline();
    }

    @Override
    public Map<String, Object> info(String deviceId) {
        Feeder feeder = find(deviceId);
        if (feeder == null) {
            return null;
        }
        synchronized (feeder.state) {
            return feeder.state.info();
        }
    }
}
