package kz.selmetor.mtrade.protocol;

import android.content.Context;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A packet of the app's protocol: a JSON object whose "type" names it, sent as a 4-byte
 * big-endian length followed by that many bytes of UTF-8 JSON text.
 *
 * Client to server: "registration" (login, password; registration port), "login" (login,
 * password, version, real), "subscribe" (instruments: ids), "quoteSubscribe" (instrId), "order"
 * (instrId, code, side, ordType, expired, price, qty), "reject" (transSerial), "arcDeals" (instrId).
 * Server to client: "registration" (status), "login" (flag: a ProtocolFlag number), "account"
 * (code), and "instruments", "positions", "orders", "deals", "quotes", "chart", "arcDeals", each
 * with "list" of entity maps (keys as the db entities' fields) and, for quotes, chart and arcDeals,
 * the "instrId" they belong to.
 */
public class Message {
    /** Set once by CoreHelper.initSettings; CDInstrObject reads its strings through it. */
    public static Context context;

    /** Protocol version sent with a login. */
    public static final int VERSION = 1;

    /**
     * The packet's members; put, get and writeDelimitedTo all work on this one map.
     */
    private final Map<String, Object> json;

    public Message(String type) {
        json = new JSONObject();
        // Every packet carries its "type"; getType reads it back.
        json.put("type", type);
    }

    private Message(Map<String, Object> json) {
        this.json = json;
    }

    public static Message getRegistration(String login, String password) {
        return new Message("registration").put("login", login).put("password", password);
    }

    public static Message getLogin(String login, String password, boolean isRealTrade) {
        return new Message("login").put("login", login).put("password", password)
                .put("version", VERSION).put("real", isRealTrade);
    }

    public Message put(String key, Object value) {
        json.put(key, value);
        return this;
    }

    public Object get(String key) {
        return json.get(key);
    }

    public String getType() {
        return getString("type");
    }

    public String getString(String key) {
        Object value = json.get(key);
        return value != null ? value.toString() : null;
    }

    /** A missing number gives 0. */
    public int getInteger(String key) {
        // Narrows the long to int; a value beyond the int range wraps.
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = json.get(key);
        // json-simple parses whole numbers as Long. A missing key or a non-number value, such as
        // the string "5", gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** The "list" style member as maps; a missing one gives an empty list. */
    public List<Map<String, Object>> getList(String key) {
        Object value = json.get(key);
        // Only the list itself is type-checked; its elements are cast to maps unchecked.
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
    }

    public void writeDelimitedTo(OutputStream out) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters; for example, "é" counts as 2.
        byte[] data = JSONObject.toJSONString(json).getBytes("UTF-8");
        DataOutputStream stream = new DataOutputStream(out);
        // Holding the stream's lock keeps one packet's length and body together when two threads
        // write to the same stream.
        synchronized (out) {
            stream.writeInt(data.length);
            stream.write(data);
            stream.flush();
        }
    }

    /** Reads one packet; null when the stream ends before it. */
    public static Message parseDelimitedFrom(InputStream in) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        int length;
        try {
            // An end of stream exactly between packets is a normal close. An end inside a body
            // makes readFully throw EOFException, which is passed on.
            length = stream.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] data = new byte[length];
        stream.readFully(data);
        try {
            return new Message((Map<String, Object>) new JSONParser().parse(new String(data, "UTF-8")));
        } catch (Exception e) {
            // Any parse failure becomes an IOException, including a top-level array that fails the
            // cast to Map.
            throw new IOException("Bad packet", e);
        }
    }
}
