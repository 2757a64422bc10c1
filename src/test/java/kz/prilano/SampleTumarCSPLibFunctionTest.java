/*
 * Runs the sample's certificate-management flow against a CaServer that the class starts once on
 * its CMP and OCSP ports and stops at the end. JUnit runs the tests in name order, so the step
 * numbers fix the order, and later steps depend on what earlier ones leave behind. Steps 1 and 2
 * certify the key, step 3 checks its status, and step 4 revokes it. Step 5 passes the deposit-out
 * transaction id and one-time password to step 6 through two static fields. Step 8 checks
 * sendRequest on its own HTTP server.
 */
package kz.prilano;

import static kz.prilano.SampleTumarCSPLibFunction.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import stubs.ca.CaServer;

/** The sample's CMP/OCSP flow, step by step in the sample's order, against the authority stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SampleTumarCSPLibFunctionTest {
    /**
     * sendRequest posts to these addresses, so the server started in startAuthority has to listen
     * on exactly these two ports.
     */
    private static final String CMP = "http://127.0.0.1:62295", OCSP = "http://127.0.0.1:62265", P = "";
    private static CaServer ca;
    private static String depositTid, depositOtp;

    @BeforeClass
    public static void startAuthority() throws Exception {
        // The library is initialised before any request is generated, because every step below
        // calls into it.
        initTumarCSP();
        ca = new CaServer(new File("stubs/ca/users.properties"));
        ca.start(CaServer.CMP_PORT, CaServer.OCSP_PORT);
    }

    @AfterClass
    public static void stopAuthority() {
        // Stopping the server frees both ports for any later class that starts a CaServer on the
        // same ports.
        ca.stop();
    }

    @Test
    public void step1InitializationRequest() {
        // The request and its verification both use "qwerty01" as the reference and secret that
        // the server's users file is expected to hold.
        assertTrue(verifyCMPSetIRResponce(P, "qwerty01", sendRequest(CMP, generateCMPIRRequest(P, "qwerty01", "qwerty01"))));
    }

    @Test
    public void step2CertificationRequest() {
        assertTrue(verifyCMPSetCRResponce(P, sendRequest(CMP, generateCMPCRRequest(P))));
    }

    @Test
    public void step3Ocsp() {
        assertTrue(verifyOCSPResponce(P, sendRequest(OCSP, generateOCSPRequest(P, 0))));
    }

    @Test
    public void step4Revocation() {
        assertTrue(verifyRevokeResponce(P, sendRequest(CMP, generateRevokeRequest(P, 3))));
        // the revoked key may no longer sign: the authority answers the 5-byte OCSP error status
        byte[] answer = sendRequest(OCSP, generateOCSPRequest(P, 0));
        assertEquals(5, answer.length);
        assertFalse(verifyOCSPResponce(P, answer));
    }

    @Test
    public void step5DepositOut() {
        // Running the initialization again gives this step a newly certified key, not the one step
        // 4 revoked.
        step1InitializationRequest();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // generateDepoOutRequest prints the transaction id and one-time password instead of
        // returning them. Standard output is captured here and restored in the finally block, so a
        // failure does not leave it redirected.
        System.setOut(new PrintStream(printed, true));
        byte[] req;
        try {
            req = generateDepoOutRequest(P, "qwerty01", "qwerty01");
        } finally {
            System.setOut(out);
        }
        // The printed text is split on whitespace: the first token is the transaction id and the
        // second is the one-time password.
        String[] lines = printed.toString().trim().split("\\s+");
        depositTid = lines[0];
        depositOtp = lines[1];
        assertTrue(depositTid.matches("[0-9A-Z]{16}") && depositOtp.matches("[0-9A-Z]{16}"));
        assertTrue(verifyDepoOutResponce(P, "qwerty01", sendRequest(CMP, req)));
    }

    @Test
    public void step6DepositIn() {
        byte[] resp = sendRequest(CMP, generateDepoInRequest(P, "qwerty01", depositTid, "qwerty01"));
        // The same answer fails with a one-time password that differs from the one step 5 printed
        // and passes with that one, so the check really depends on the password.
        assertFalse(verifyDepoInResponce(P, "qwerty01", "YR4V13FUJYY4ZP5R", resp));
        assertTrue(verifyDepoInResponce(P, "qwerty01", depositOtp, resp));
        // the sample's own fixed ids: no deposit-out made them, the authority answers an error
        resp = sendRequest(CMP, generateDepoInRequest(P, "qwerty01", "5BJZWEHBG0APFE5V", "qwerty01"));
        assertFalse(verifyDepoInResponce(P, "qwerty01", "YR4V13FUJYY4ZP5R", resp));
    }

    @Test
    public void step7ResponseOfWrongTypeOrSecret() {
        // One initialization answer is fed to each verifier of another message type and to the
        // right verifier with a wrong secret. The last assertion shows that the same answer still
        // verifies, so the earlier failures come from type or secret and not from a bad answer.
        byte[] ip = sendRequest(CMP, generateCMPIRRequest(P, "qwerty01", "qwerty01"));
        assertFalse(verifyCMPSetCRResponce(P, ip));
        assertFalse(verifyRevokeResponce(P, ip));
        assertFalse(verifyDepoOutResponce(P, "qwerty01", ip));
        assertFalse(verifyCMPSetIRResponce(P, "wrong-secret", ip));
        byte[] cp = sendRequest(CMP, generateCMPCRRequest(P));
        assertFalse(verifyCMPSetIRResponce(P, "qwerty01", cp));
        // a request keyed with a secret the authority does not hold: an error message comes back
        assertFalse(verifyCMPSetIRResponce(P, "qwerty01", sendRequest(CMP, generateCMPIRRequest(P, "qwerty01", "wrong-secret"))));
        assertTrue(verifyCMPSetIRResponce(P, "qwerty01", ip));
    }

    @Test
    public void step8AnswerLongerThan8192BytesArrivesWhole() throws Exception {
        // 10000 bytes is more than one 8192-byte read, so a reader that stopped after a single
        // buffer would return a truncated answer. The seed 1 makes the bytes the same on every
        // run.
        byte[] big = new byte[10000];
        new Random(1).nextBytes(big);
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, big.length);
            x.getResponseBody().write(big);
            x.close();
        });
        server.start();
        try {
            assertArrayEquals(big, sendRequest("http://127.0.0.1:" + server.getAddress().getPort(), new byte[] {1}));
        } finally {
            server.stop(0);
        }
    }
}
