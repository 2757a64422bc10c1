package stubs.ca;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in blob format of the crypto provider stand-in (stubs/cptumar/cptumar.c), the same layout
 * on both sides:
 * <pre>
 *   blob  = "TSB1" field*
 *   field = tag (2 bytes, big-endian) | length (4 bytes, big-endian) | value
 * </pre>
 * Integers are 4 bytes big-endian, strings are bytes without a terminating zero. Tag 1 is the
 * kind (1 CMP message, 2 certificate, 3 OCSP request, 4 OCSP response, 5 key, 6 signed data);
 * the other tags are the wrapper's KP_ numbers (80 type, 81 transaction id, 77 status, 75 fail
 * info, 78 time, 86 sender, 90/91 general OID/value, 95 reason, 26 signer certificate, 150 issued
 * certificate, 151 CA certificate, 52 serial, 104/105 validity, 106/107 issuer/subject DN,
 * 7 algorithm, 121-126 OCSP answer), 200 a key to certify and 1001 MAC / 1002 signature: an
 * HMAC-SHA256 over all bytes before that last field, keyed with the shared secret (MAC) or with
 * the signer's public value 1004 (signature).
 */
final class Blob {
    static final int KIND = 1, MAC = 1001, SIG = 1002, PUB = 1004, REQ_KEY = 200, CERT = 150, CA_CERT = 151;

    final List<Integer> tags = new ArrayList<Integer>();
    final List<byte[]> values = new ArrayList<byte[]>();
    private int lastOffset;

    static Blob parse(byte[] b) {
        if (b == null || b.length < 4 || !"TSB1".equals(new String(b, 0, 4, StandardCharsets.ISO_8859_1))) return null;
        Blob r = new Blob();
        ByteBuffer in = ByteBuffer.wrap(b, 4, b.length - 4);
        while (in.hasRemaining()) {
            if (in.remaining() < 6) return null;
            int at = in.position();
            int tag = in.getShort() & 0xFFFF;
            int len = in.getInt();
            if (len < 0 || len > in.remaining()) return null;
            byte[] v = new byte[len];
            in.get(v);
            r.add(tag, v);
            r.lastOffset = at;
        }
        return r;
    }

    Blob add(int tag, byte[] v) { tags.add(tag); values.add(v); return this; }
    Blob addInt(int tag, int v) { return add(tag, ByteBuffer.allocate(4).putInt(v).array()); }
    Blob addStr(int tag, String s) { return add(tag, s.getBytes(StandardCharsets.UTF_8)); }

    byte[] get(int tag) { int i = tags.indexOf(tag); return i < 0 ? null : values.get(i); }
    List<byte[]> all(int tag) {
        List<byte[]> r = new ArrayList<byte[]>();
        for (int i = 0; i < tags.size(); i++) if (tags.get(i) == tag) r.add(values.get(i));
        return r;
    }
    Integer getInt(int tag) { byte[] v = get(tag); return v == null || v.length != 4 ? null : ByteBuffer.wrap(v).getInt(); }
    String str(int tag) { byte[] v = get(tag); return v == null ? null : new String(v, StandardCharsets.UTF_8); }
    int kind() { Integer k = getInt(KIND); return k == null ? 0 : k; }
    int lastTag() { return tags.isEmpty() ? 0 : tags.get(tags.size() - 1); }

    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('T'); out.write('S'); out.write('B'); out.write('1');
        for (int i = 0; i < tags.size(); i++) {
            byte[] v = values.get(i);
            out.writeBytes(ByteBuffer.allocate(6).putShort((short) (int) tags.get(i)).putInt(v.length).array());
            out.writeBytes(v);
        }
        return out.toByteArray();
    }

    /** The blob closed with a MAC (tag 1001) or signature (tag 1002) keyed with key. */
    byte[] protect(int tag, byte[] key) {
        add(tag, hmac(key, bytes()));
        return bytes();
    }

    /** Whether raw (this blob's bytes) ends with a MAC or signature made with key. */
    boolean verify(byte[] raw, byte[] key) {
        if (key == null || tags.isEmpty()) return false;
        byte[] head = new byte[lastOffset];
        System.arraycopy(raw, 0, head, 0, lastOffset);
        return MessageDigest.isEqual(values.get(values.size() - 1), hmac(key, head));
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
