/*
 * Serves certificate requests over two local HTTP servers, with requests and answers in Blob's
 * tag-length-value layout rather than the DER-encoded messages of CMP (RFC 4210) and OCSP (RFC
 * 6960), except for the fixed OCSP error replies. Issued, revoked, answered and deposited data
 * lives only in memory for the life of the process.
 */
package stubs.ca;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the certification authority the TumarCSP sample talks to: CMP over HTTP on
 * 127.0.0.1:62295 and OCSP on 127.0.0.1:62265. It reads the request blobs of the crypto provider
 * stand-in (format: see {@link Blob}) and answers IR with IP, CR with CP, RR with RP, GENM with
 * GENP (key deposit out / in), a poll request with the transaction's answer, and an OCSP request
 * with an OCSP response. Answers to MAC-protected requests carry a MAC keyed with the user's
 * secret from the users file; the others are signed by the authority's own key. Any request it
 * cannot accept gets a CMP error message (type 23) or, for OCSP, the 5-byte OCSPResponse with
 * only an error status.
 */
public class CaServer {
    public static final int CMP_PORT = 62295, OCSP_PORT = 62265;
    static final String DEPOSIT = "1.3.6.1.5.5.7.4.50.1", RETRIEVE = "1.3.6.1.5.5.7.4.50.2";
    private static final Charset DN = Charset.forName("windows-1251");

    private final Properties users = new Properties();
    private final SecureRandom random = new SecureRandom();
    private final byte[] caPub = new byte[32];
    private final byte[] caCert;
    private final Map<String, byte[]> issued = new HashMap<String, byte[]>();
    private final Map<String, int[]> revoked = new HashMap<String, int[]>();
    private final Map<String, byte[]> answered = new HashMap<String, byte[]>();
    private final Map<String, String> depositUser = new HashMap<String, String>();
    private final Map<String, byte[]> deposits = new HashMap<String, byte[]>();
    private HttpServer cmp, ocsp;

    public CaServer(File usersFile) throws IOException {
        InputStream in = new FileInputStream(usersFile);
        try {
            users.load(in);
        } finally {
            in.close();
        }
        random.nextBytes(caPub);
        caCert = certificate("CN=Stand-in CA, O=stubs", 43578, caPub);
    }

    public static void main(String[] args) throws IOException {
        CaServer ca = new CaServer(new File(args.length > 0 ? args[0] : "stubs/ca/users.properties"));
        ca.start(CMP_PORT, OCSP_PORT);
        System.out.println("CA stand-in: CMP http://127.0.0.1:" + CMP_PORT + ", OCSP http://127.0.0.1:" + OCSP_PORT);
    }

    public void start(int cmpPort, int ocspPort) throws IOException {
        cmp = serve(cmpPort, false);
        ocsp = serve(ocspPort, true);
    }

    public void stop() {
        cmp.stop(0);
        ocsp.stop(0);
    }

    private HttpServer serve(int port, final boolean isOcsp) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] req = x.getRequestBody().readAllBytes();
                byte[] resp = isOcsp ? answerOcsp(req) : answerCmp(req);
                x.getResponseHeaders().set("Content-Type", isOcsp ? "application/ocsp-response" : "application/pkixcmp");
                x.sendResponseHeaders(200, resp.length);
                OutputStream out = x.getResponseBody();
                out.write(resp);
                out.close();
            }
        });
        s.start();
        return s;
    }

    private static String now(long shiftMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + shiftMs));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private byte[] certificate(String subject, int alg, byte[] pub) {
        byte[] serial = new byte[8];
        random.nextBytes(serial);
        serial[0] &= 0x7F;
        byte[] cert = new Blob().addInt(Blob.KIND, 2).add(52, serial).add(107, subject.getBytes(DN))
                .add(106, "CN=Stand-in CA, O=stubs".getBytes(DN)).addStr(104, now(0))
                .addStr(105, now(365L * 24 * 3600 * 1000)).addInt(7, alg).add(Blob.PUB, pub).bytes();
        issued.put(hex(serial), cert);
        return cert;
    }

    /** The public value of a certificate this authority issued and has not revoked, else null. */
    private byte[] trustedKey(byte[] cert) {
        Blob c = Blob.parse(cert);
        if (c == null || c.get(52) == null) return null;
        String sn = hex(c.get(52));
        return Arrays.equals(issued.get(sn), cert) && !revoked.containsKey(sn) ? c.get(Blob.PUB) : null;
    }

    private byte[] close(Blob b, String secret) {
        // The MAC is an HMAC-SHA256 keyed directly with the user's secret, with none of the salt
        // or iteration count of CMP's password-based MAC.
        if (secret != null) return b.protect(Blob.MAC, secret.getBytes(Charset.forName("UTF-8")));
        b.add(26, caCert);
        // The signature is an HMAC keyed with the public value inside caCert, not a public-key
        // signature.
        return b.protect(Blob.SIG, caPub);
    }

    private byte[] error(String tid, int fail, String secret) {
        Blob e = new Blob().addInt(Blob.KIND, 1).addInt(80, 23);
        if (tid != null) e.addStr(81, tid);
        return close(e.addInt(77, 2).addInt(75, fail).addStr(78, now(0)), secret);
    }

    synchronized byte[] answerCmp(byte[] raw) {
        Blob m = Blob.parse(raw);
        if (m == null || m.kind() != 1 || m.getInt(80) == null) return error(null, 5, null);
        int type = m.getInt(80);
        String tid = m.str(81), uid = m.str(86), secret = null, subject;
        if (m.lastTag() == Blob.MAC) {
            secret = uid == null ? null : users.getProperty(uid);
            if (secret == null || !m.verify(raw, secret.getBytes(Charset.forName("UTF-8")))) return error(tid, 1, null);
            subject = "CN=" + uid;
        } else {
            Blob signer = m.lastTag() == Blob.SIG ? Blob.parse(m.get(26)) : null;
            if (signer == null || !m.verify(raw, trustedKey(m.get(26)))) return error(tid, 1, null);
            subject = new String(signer.get(107), DN);
        }
        Blob r = new Blob().addInt(Blob.KIND, 1);
        switch (type) {
            case 0:
            case 2: {
                r.addInt(80, type + 1).addStr(81, tid).addInt(77, 0).addStr(78, now(0));
                for (byte[] k : m.all(Blob.REQ_KEY)) {
                    Blob key = Blob.parse(k);
                    r.add(Blob.CERT, certificate(subject, key.getInt(7), key.get(Blob.PUB)));
                }
                r.add(Blob.CA_CERT, caCert);
                byte[] resp = close(r, secret);
                answered.put(tid, resp);
                return resp;
            }
            case 11: {
                int n = 0;
                for (byte[] sn : m.all(52)) {
                    if (issued.containsKey(hex(sn))) {
                        revoked.put(hex(sn), new int[] {m.getInt(95)});
                        n++;
                    }
                }
                if (n == 0) return error(tid, 4, secret);
                return close(r.addInt(80, 12).addStr(81, tid).addInt(77, 0).addStr(78, now(0)), secret);
            }
            case 21: {
                String oid = m.str(90);
                r.addInt(80, 22).addStr(81, tid).addStr(90, oid).addInt(77, 0).addStr(78, now(0));
                if (DEPOSIT.equals(oid) && m.get(91) != null && uid != null) {
                    deposits.put(tid, m.get(91));
                    depositUser.put(tid, uid);
                    System.out.println("CA stand-in: key of " + uid + " deposited under transaction " + tid);
                } else if (RETRIEVE.equals(oid) && deposits.containsKey(tid) && depositUser.get(tid).equals(uid)) {
                    r.add(91, deposits.get(tid));
                } else {
                    return error(tid, 4, secret);
                }
                return close(r, secret);
            }
            case 25: {
                byte[] done = answered.get(tid);
                return done != null ? done : error(tid, 4, secret);
            }
            default:
                return error(tid, 2, secret);
        }
    }

    synchronized byte[] answerOcsp(byte[] raw) {
        Blob m = Blob.parse(raw);
        if (m == null || m.kind() != 3 || m.get(52) == null || m.lastTag() != Blob.SIG) return new byte[] {0x30, 3, 0x0A, 1, 1};
        if (!m.verify(raw, trustedKey(m.get(26)))) return new byte[] {0x30, 3, 0x0A, 1, 6};
        String sn = hex(m.get(52));
        Blob r = new Blob().addInt(Blob.KIND, 4).add(122, m.get(52)).addStr(121, now(0)).addStr(126, now(0));
        int[] rev = revoked.get(sn);
        r.addInt(123, rev != null ? 1 : issued.containsKey(sn) ? 0 : 2);
        if (rev != null) r.addInt(125, rev[0]);
        return close(r, null);
    }
}
