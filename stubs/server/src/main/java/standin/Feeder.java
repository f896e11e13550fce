/*
 * Connects one XMPP account through Smack with manual subscription handling and presence sent by
 * hand, passes chat messages with a body to FeederCommands and subscribe requests to onPresence,
 * and starts a 15-second plan timer only on the first successful connect. Every outgoing packet
 * goes through send, which silently drops it while there is no connected session. Replies are JSON
 * envelopes carrying COMMAND_TYPE, PUID, CUID, RESULT_CODE and CONTENT, and replyAll also reaches
 * each roster entry of type both or from. Pushed messages and the reboot sequence run later on the
 * shared timer rather than on the caller's thread. Until connect succeeds, users() is empty,
 * userSessionUp is false and replies go nowhere.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.DiscoverInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for one of the app's feeders, not the real device: the XMPP account
 * {@code <id>@yixin} (any password; the server runs with insecure sign-in). It accepts every
 * user's subscription, binds that user to itself on the server and subscribes back, stays
 * available, answers each chat command through FeederCommands and runs its feed plans on its own
 * clock.
 */
class Feeder {
    static final String DOMAIN = "yixin";

    final String id;
    final FeederState state;
    private final String host;
    private final int port;
    private final ScheduledExecutorService timer;
    private final FeederCommands commands;
    private XMPPConnection connection;
    private volatile boolean available;
    private ScheduledFuture<?> planTask;
    /** Set while pairing: called when a user subscribes to this feeder. */
    private volatile Runnable onSubscribed;

    Feeder(String id, String host, int port, ScheduledExecutorService timer) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.timer = timer;
        this.state = new FeederState(id);
        this.commands = new FeederCommands(this, state);
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String domain(String jid) {
        String bare = bare(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    String host() {
        return host;
    }

    boolean isOnline() {
        XMPPConnection c = connection;
        return available && c != null && c.isAuthenticated();
    }

    synchronized void connect() throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setCompressionEnabled(false);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        c.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                if (message.getBody() != null && message.getType() != Message.Type.error
                        && message.getType() != Message.Type.groupchat) {
                    commands.handle(message.getFrom(), message.getBody());
                }
            }
        }, new PacketTypeFilter(Message.class));
        c.login(id, "feeder", "feeder");
        c.sendPacket(new Presence(Presence.Type.available));
        connection = c;
        available = true;
        if (planTask == null) {
            planTask = timer.scheduleAtFixedRate(this::runPlans, 15, 15, TimeUnit.SECONDS);
        }
    }

    synchronized void disconnect() {
        available = false;
        if (connection != null) {
            connection.disconnect(new Presence(Presence.Type.unavailable));
            connection = null;
        }
    }

    void stop() {
        if (planTask != null) {
            planTask.cancel(false);
            planTask = null;
        }
        disconnect();
    }

    /**
     * Leaves {@code username} (on the server's host {@code userDomain}) and this feeder subscribed
     * to each other, roster type "both", as pairing does: a short session of that user subscribes,
     * this feeder subscribes back (onPresence) and the session accepts. Skipped while the user's
     * app is signed in: the server would close the app's session for the short one.
     */
    void befriend(String username, String userDomain) throws XMPPException, InterruptedException {
        if (userSessionUp(username.replace("@", "\\40") + "@" + userDomain)) {
            return;
        }
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, userDomain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        try {
            c.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            c.login(username.replace("@", "\\40"), "standin", "standin");
            String jid = id + "@" + DOMAIN;
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(jid);
            c.sendPacket(subscribe);
            for (int i = 0; i < 50; i++) {
                RosterEntry entry = c.getRoster().getEntry(jid);
                if (entry != null && entry.getType() == RosterPacket.ItemType.both) {
                    return;
                }
                Thread.sleep(100);
            }
            System.err.println("feeder " + id + ": no mutual subscription with " + username);
        } finally {
            c.disconnect();
        }
    }

    void setOnSubscribed(Runnable onSubscribed) {
        this.onSubscribed = onSubscribed;
    }

    private void onPresence(Presence presence) {
        String from = bare(presence.getFrom());
        if (presence.getType() == Presence.Type.subscribe && from.indexOf('@') > 0) {
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(from);
            send(subscribed);
            RosterEntry entry = connection == null ? null : connection.getRoster().getEntry(from);
            if (entry == null || entry.getType() == RosterPacket.ItemType.none || entry.getType() == RosterPacket.ItemType.from) {
                Presence subscribe = new Presence(Presence.Type.subscribe);
                subscribe.setTo(from);
                send(subscribe);
            }
            HttpPlugins.bindDevice(from.substring(0, from.indexOf('@')).replace("\\40", "@"), id);
            Runnable callback = onSubscribed;
            if (callback != null) {
                callback.run();
            }
        }
    }

    private synchronized void send(Packet packet) {
        if (connection != null && connection.isConnected()) {
            connection.sendPacket(packet);
        }
    }

    static String envelope(String id, int type, String cuid, int result, Object content) {
        JsonObject json = new JsonObject();
        json.addProperty("COMMAND_TYPE", type);
        json.addProperty("PUID", id);
        json.addProperty("CUID", cuid);
        json.addProperty("RESULT_CODE", result);
        json.add("CONTENT", content instanceof JsonElement ? (JsonElement) content : new JsonPrimitive(String.valueOf(content)));
        return json.toString();
    }

    /** Sends one device message to a user (full or bare JID). */
    void reply(String to, int type, String cuid, int result, Object content) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(envelope(id, type, cuid, result, content));
        send(message);
    }

    /** Sends to the asking user and, with the same envelope, to every other user of this feeder. */
    void replyAll(String from, int type, String cuid, int result, Object content) {
        reply(from, type, cuid, result, content);
        for (String user : users()) {
            if (!user.equalsIgnoreCase(bare(from))) {
                reply(user, type, cuid, result, content);
            }
        }
    }

    /** Users subscribed to this feeder's presence. */
    synchronized List<String> users() {
        List<String> users = new ArrayList<>();
        if (connection != null && connection.isAuthenticated()) {
            for (RosterEntry entry : connection.getRoster().getEntries()) {
                if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from) {
                    users.add(entry.getUser());
                }
            }
        }
        return users;
    }

    /**
     * A pushed message for the user's message list (pushmessage?method=load), kept by the HTTP
     * stand-in. It is handed over on the timer thread: the HTTP stand-in asks for info() while it
     * holds its own lock, so no feeder may call it while holding the state.
     */
    void message(String username, String type, Map<String, Object> extra) {
        later(0, () -> {
            Map<String, Object> content = new LinkedHashMap<>();
            synchronized (state) {
                content.put("deviceName", state.deviceName);
                content.put("versionName", state.versionName);
            }
            content.putAll(extra);
            HttpPlugins.addMessage(username.replace("\\40", "@"), id, type, content);
        });
    }

    void later(long millis, Runnable task) {
        timer.schedule(task, millis, TimeUnit.MILLISECONDS);
    }

    /** Goes offline, comes back five seconds later, then runs {@code after}. */
    void reboot(Runnable after) {
        later(1000, () -> {
            disconnect();
            later(5000, () -> {
                try {
                    connect();
                    after.run();
                } catch (XMPPException e) {
                    System.err.println("feeder " + id + ": reconnect failed: " + e);
                }
            });
        });
    }

    /**
     * Whether the user's app session is up: Smack binds resource "Smack" when the app logs in
     * without one, and the server answers for an absent session itself with an error.
     */
    boolean userSessionUp(String userJid) {
        XMPPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            return false;
        }
        DiscoverInfo probe = new DiscoverInfo();
        probe.setType(IQ.Type.GET);
        probe.setTo(userJid + "/Smack");
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(probe.getPacketID()));
        try {
            c.sendPacket(probe);
            Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            return answer instanceof IQ && ((IQ) answer).getType() == IQ.Type.RESULT;
        } finally {
            collector.cancel();
        }
    }

    private void runPlans() {
        try {
            List<FeederState.Plan> due;
            synchronized (state) {
                due = state.duePlans();
            }
            for (FeederState.Plan plan : due) {
                JsonObject content;
                boolean fed;
                boolean low;
                synchronized (state) {
                    int before = state.foodLeft;
                    fed = state.feed(plan.num);
                    content = state.feedResultJson(fed ? plan.num : 0, fed ? 0 : 1);
                    low = before >= FeederState.LOW_FOOD_GRAMS && state.foodLeft < FeederState.LOW_FOOD_GRAMS;
                }
                for (String user : users()) {
                    String node = user.substring(0, user.indexOf('@'));
                    reply(user, 58, node, fed ? 0 : -1, content);
                    if (fed) {
                        message(node, "feedPet", Collections.singletonMap("msg", "Fed " + plan.num + " portions at " + plan.time));
                    }
                    if (low) {
                        message(node, "foodSurplusLow", Collections.singletonMap("msg", "Food is running low"));
                    }
                }
            }
        } catch (RuntimeException e) {
            System.err.println("feeder " + id + ": plan run failed: " + e);
        }
    }
}
