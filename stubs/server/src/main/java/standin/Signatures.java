package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's server side, not the real one: the key and secret that the XMPP stand-in
 * (prosody/mod_standin_plugins.lua) hands out in the jabber:iq:security reply, and the check of
 * the auth_signature the app computes with them (util/crypto/HmacSigner). key is the hex of the
 * account's node as signed in (e.g. "test\40example.com"), secret the md5 hex of SALT + node, so
 * the user is read back from auth_key without shared storage.
 */
public class Signatures {

    /** The same value as standin_key_salt in prosody.cfg.lua.in. */
    public static final String SALT = "happypet-standin";

    public static String key(String node) {
        StringBuilder sb = new StringBuilder();
        for (byte b : node.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String secret(String node) {
        return hex(digest("MD5", (SALT + node).getBytes(StandardCharsets.UTF_8)));
    }

    /** The node behind a key, or null when the key is not hex. */
    public static String node(String key) {
        if (key == null || key.isEmpty() || key.length() % 2 != 0 || !key.matches("[0-9a-fA-F]+")) {
            return null;
        }
        byte[] bytes = new byte[key.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The user name the app knows, from a node: "\40" stands for "@". */
    public static String username(String node) {
        return node.replace("\\40", "@");
    }

    public static String sign(String key, String nonce, String timestamp, String secret) {
        JsonObject json = new JsonObject();
        json.addProperty("auth_timestamp", timestamp);
        json.addProperty("auth_key", key);
        json.addProperty("auth_nonce", nonce);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(digest("MD5", mac.doFinal(json.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in user name, or null when the signature does not match the key. */
    public static String check(String key, String nonce, String timestamp, String signature) {
        String node = node(key);
        if (node == null || nonce == null || timestamp == null || signature == null) {
            return null;
        }
        if (!sign(key, nonce, timestamp, secret(node)).equals(signature)) {
            return null;
        }
        return username(node);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
