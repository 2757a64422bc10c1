/*
 * Exercises the library's parts apart from the CMP/OCSP flow on the crypto provider: profile
 * creation and password change, reference generation, key and certificate listing, algorithm
 * tables, signing, polling, encryption and error reporting. setUp starts a CaServer and creates a
 * password-protected profile "user" in a class-wide temporary folder. It then certifies that
 * profile through an initialization request, so the container holds the keys and certificates that
 * several tests read. Other tests create their own profiles in the same folder, so code that scans
 * every container filters to the one it checks. Failures are asserted through the numeric error
 * carried by CSPException.errorRes.
 */
package kz.prilano.tumarcsp;

import static kz.prilano.tumarcsp.TumarCspFunctions.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.SampleTumarCSPLibFunction;
import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.exception.CSPException;
import kz.prilano.tumarcsp.params.StoreObjectParam;
import stubs.ca.CaServer;

/** The library's purposes besides the CMP/OCSP flow, on the crypto provider stand-in. */
public class TumarCspLibraryTest {
    /**
     * Every cpAcquireContext call in this class passes this same provider type.
     */
    private static final Number PV = LibraryWrapper.PV_TABLE;
    /**
     * WRONG_PASSWORD is the error the provider gives for a wrong password. BAD_KEYSET is what it
     * gives both for a file that is not a container and for a missing file, as the keytool test
     * checks.
     */
    private static final int WRONG_PASSWORD = 0x8010006B, BAD_KEYSET = 0x80090016;
    /**
     * The folder lives for the whole class and holds every profile the tests create.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static CaServer ca;
    private static String profile;
    private final CSPUtil util = new CSPUtil();
    private final SampleTumarCSPLibFunction sample = new SampleTumarCSPLibFunction();

    @BeforeClass
    public static void setUp() throws Exception {
        SampleTumarCSPLibFunction.initTumarCSP();
        ca = new CaServer(new File("stubs/ca/users.properties"));
        ca.start(CaServer.CMP_PORT, CaServer.OCSP_PORT);
        profile = new CSPUtil().createProfile("user", dir.getRoot().getPath(), "secret12");
        // This certification is what puts the two keys, checked later, into the profile.
        assertTrue(SampleTumarCSPLibFunction.verifyCMPSetIRResponce(profile, "qwerty01", cmp(
                SampleTumarCSPLibFunction.generateCMPIRRequest(profile, "qwerty01", "qwerty01"))));
    }

    @AfterClass
    public static void tearDown() {
        ca.stop();
    }

    private static byte[] cmp(byte[] req) {
        return SampleTumarCSPLibFunction.sendRequest("http://127.0.0.1:" + CaServer.CMP_PORT, req);
    }

    /**
     * The fail() call inside the try throws an AssertionError, which the CSPException catch does
     * not swallow, so an open that succeeds is reported.
     */
    private static void assertOpenFails(String url, int error) {
        try {
            cpAcquireContext(url, 0, PV);
            fail("opened " + url);
        } catch (CSPException e) {
            assertEquals(error, e.errorRes.getError());
        }
    }

    /**
     * Reads parameter 26 of the user key with the given spec, and the tests use the returned bytes
     * as that key's certificate. The finally block releases the context even when the read throws,
     * so a failure does not leak a handle.
     */
    private static byte[] userCert(String profile, int keySpec) {
        Number h = cpAcquireContext(profile, 0, PV);
        try {
            return cpGetKeyParamData(h, cpGetUserKey(h, keySpec), 26, 0);
        } finally {
            cpReleaseContext(h, 0);
        }
    }

    /**
     * Imports the CMP answer as a key and reads its parameter 81 as text.
     * pollingRequestGetsTheTransactionsAnswer then uses that text as the transaction id to poll.
     */
    private static String transactionId(String profile, byte[] resp) {
        Number h = cpAcquireContext(profile, 0, PV);
        try {
            return new String(cpGetKeyParamData(h, cpImportKey(h, resp, resp.length, 0, 0), 81, 0));
        } finally {
            cpReleaseContext(h, 0);
        }
    }

    @Test
    public void createProfileMakesAPasswordProtectedContainer() {
        String url = util.createProfile("made", dir.getRoot().getPath(), "pass1234");
        assertTrue(new File(dir.getRoot(), "made.p12").isFile());
        cpReleaseContext(cpAcquireContext(url, 0, PV), 0);
        // A wrong password in the URL has to be refused with WRONG_PASSWORD, so the container
        // really is protected.
        assertOpenFails(UtilCM.getUrl(url, "wrong-pass", 0), WRONG_PASSWORD);
    }

    @Test
    public void changePasswdChecksBothPasswords() {
        String url = util.createProfile("pw", dir.getRoot().getPath(), "old-pass");
        try {
            // A new password that is not acceptable is refused with IllegalArgumentException even
            // when the old password is right. A wrong old password then fails in the provider with
            // WRONG_PASSWORD.
            util.changePasswd(url, "old-pass", " short ");
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            util.changePasswd(url, "bad-pass", "new-pass");
            fail();
        } catch (CSPException e) {
            assertEquals(WRONG_PASSWORD, e.errorRes.getError());
        }
        util.changePasswd(url, "old-pass", "new-pass");
        cpReleaseContext(cpAcquireContext(UtilCM.getUrl(url, "new-pass", 0), 0, PV), 0);
        assertOpenFails(UtilCM.getUrl(url, "old-pass", 0), WRONG_PASSWORD);
    }

    @Test
    public void genReferenceGives16CharactersOfItsAlphabet() {
        String ref = util.genReference();
        // The pattern allows 16 characters from the digits and capital letters other than I, L, O
        // and Q. A second call must give a different string.
        assertTrue(ref, ref.matches("[0-9A-HJKMNPR-Z]{16}"));
        assertNotEquals(ref, util.genReference());
    }

    @Test
    public void profileParamsListsTheKeysOfEachContainer() throws Exception {
        ProfileParams params = new ProfileParams();
        KeyParams keys = params.profileList.get(profile);
        assertEquals(2, keys.getLength());
        for (int i = 0; i < 2; i++) {
            X509CertificateInfo cert = (X509CertificateInfo) keys.getCertificateList()[i];
            assertEquals(keys.getSerialNumList()[i], cert.getSerialNumber());
            assertEquals("qwerty01", cert.getSubjectDNAttrib("CN"));
            // Creation time and the certificate's notBefore are compared in whole seconds and may
            // differ by up to 5.
            assertEquals(cert.getNotBefore().getTime() / 1000, ((java.util.Date) keys.getCreateTimeList()[i]).getTime() / 1000, 5);
            assertNotNull(keys.getCaCertificateList()[i]);
            assertEquals(0, keys.getKeyStateList()[i]);
        }
        // The algorithm ids are compared as sets, so the order of the two keys does not matter.
        assertEquals(new HashSet<Object>(Arrays.asList(43578, 41029)), new HashSet<Object>(Arrays.asList(keys.getKeyAlgIDList())));
        HashSet<Object> sns = new HashSet<>();
        for (StoreObjectParam prm : params.lst) {
            // Containers made by other tests sit in the same folder, so only entries of the setup
            // profile are counted.
            if (!profile.equals(prm.getProfile())) continue;
            sns.add(prm.getSn());
            assertTrue(prm.getDn().contains("qwerty01"));
            assertEquals(prm.getSn(), prm.getX509certificate().getSerialNumber());
        }
        assertEquals(new HashSet<Object>(Arrays.asList(keys.getSerialNumList())), sns);
        assertEquals(2, java.util.Collections.list(keys.getObjectParam()).size());
        // a lookup that kept its context and key would use up the stand-in's 4096 handles
        Number h = cpAcquireContext(profile, 0, PV);
        KeyParams open = new KeyParams(h);
        // With two handles per lookup, 2100 lookups would need 4200 handles, more than 4096. The
        // loop therefore fails if any single lookup leaks its handles.
        for (int i = 0; i < 2100; i++) {
            assertNotNull(open.getCaCertificate((String) open.getSerialNumList()[0]));
        }
        cpReleaseContext(h, 0);
    }

    @Test
    public void keyContainerMadeElsewhereOpensWithItsPassword() throws Exception {
        File p12 = new File(dir.getRoot(), "keytool.p12");
        // Uses keytool from the running JDK to write an EC PKCS#12 file with one self-signed key.
        // The subject and issuer therefore both carry CN=Test User and O=Org, and the process is
        // given 60 seconds to finish.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "k", "-dname", "CN=Test User, O=Org", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "store-pass", "-keypass", "store-pass").inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        String url = UtilCM.getUrl("file://" + p12.getPath(), "store-pass", 0);
        Number h = cpAcquireContext(url, 0, PV);
        KeyParams keys = new KeyParams(h);
        assertEquals(1, keys.getLength());
        X509CertificateInfo cert = (X509CertificateInfo) keys.getCertificateList()[0];
        assertEquals("Test User", cert.getSubjectDNAttrib("CN"));
        assertEquals("Org", cert.getIssuerDNAttrib("O"));
        assertEquals(keys.getSerialNumList()[0], cert.getSerialNumber());
        cpReleaseContext(h, 0);
        assertOpenFails(UtilCM.getUrl(url, "bad-pass", 0), WRONG_PASSWORD);
        File junk = dir.newFile("junk.p12");
        Files.write(junk.toPath(), "not a container".getBytes());
        // A file of plain text and a path with no file both fail with BAD_KEYSET, not with a
        // password error.
        assertOpenFails(UtilCM.getUrl("file://" + junk.getPath(), "store-pass", 0), BAD_KEYSET);
        assertOpenFails(UtilCM.getUrl("file://" + dir.getRoot() + "/missing.p12", "store-pass", 0), BAD_KEYSET);
    }

    @Test
    public void certificateInfoReadsACertificateTheContainerHolds() {
        Number h = cpAcquireContext("", 0xF0000000, PV);
        // The context is released right after construction and the getters below still answer, so
        // they work from what the constructor read.
        X509CertificateInfo info = new X509CertificateInfo(userCert(profile, 2), h);
        cpReleaseContext(h, 0);
        assertEquals("qwerty01", info.getSubjectDNAttrib("CN"));
        assertEquals("Stand-in CA", info.getIssuerDNAttrib("CN"));
        assertEquals(43578, info.getAlgID());
        assertEquals(16, info.getSerialNumber().length());
        assertTrue(info.getNotBefore().before(info.getNotAfter()));
    }

    @Test
    public void algParamUtilFillsItsTables() {
        AlgParamUtil algs = new AlgParamUtil();
        // The tables map an OID to an algorithm id, a name to an OID, and a key algorithm's OID
        // back to its id; getOID and algKey must round-trip for both key algorithms.
        assertEquals(Integer.valueOf(32797), algs.alg.get("2.16.840.1.101.3.4.2.1"));
        assertEquals("2.16.840.1.101.3.4.2.1", algs.algName.get("SHA-256"));
        assertEquals(Integer.valueOf(43578), algs.algKey.get(algs.getOID(43578)));
        assertEquals(Integer.valueOf(41029), algs.algKey.get(algs.getOID(41029)));
        assertEquals("HMAC-SHA256 sign key", algs.algKeyName2.get(43578));
    }

    @Test
    public void signTextIsVerifiedRawAndAsPkcs7() {
        byte[] text = "текст для подписи".getBytes(), cert = userCert(profile, 2);
        // Each form is checked three ways: the signature must verify for the signed text and the
        // key-spec-2 certificate, and fail for other text or for the certificate of key spec 1.
        for (boolean pkcs7 : new boolean[] {false, true}) {
            byte[] sign = SampleTumarCSPLibFunction.signText(profile, text, pkcs7);
            assertTrue(SampleTumarCSPLibFunction.verifySign(text, sign, cert, pkcs7));
            assertFalse(SampleTumarCSPLibFunction.verifySign("другой текст".getBytes(), sign, cert, pkcs7));
            assertFalse(SampleTumarCSPLibFunction.verifySign(text, sign, userCert(profile, 1), pkcs7));
        }
    }

    @Test
    public void pollingRequestGetsTheTransactionsAnswer() {
        // A separate profile gives this test its own initialization transaction, whose id is read
        // from the answer.
        String poll = util.createProfile("poll", dir.getRoot().getPath(), "secret12");
        byte[] ip = cmp(SampleTumarCSPLibFunction.generateCMPIRRequest(poll, "qwerty01", "qwerty01"));
        assertTrue(SampleTumarCSPLibFunction.verifyCMPSetIRResponce(poll, "qwerty01", ip));
        String ir = transactionId(poll, ip);
        sample.verifyPoolingResponse(poll, cmp(sample.createPoolingRequest(poll, ir, "qwerty01", "qwerty01")), "qwerty01");
        try {
            // Polling the same transaction with a wrong secret has to fail in the provider with
            // error 0x80090006.
            sample.verifyPoolingResponse(poll, cmp(sample.createPoolingRequest(poll, ir, "qwerty01", "qwerty01")), "wrong");
            fail();
        } catch (CSPException e) {
            assertEquals(0x80090006, e.errorRes.getError());
        }
        String cr = transactionId(poll, cmp(SampleTumarCSPLibFunction.generateCMPCRRequest(poll)));
        // The certification transaction is polled with null reference and secret, and its answer
        // verifies with a null secret.
        sample.verifyPoolingResponse(poll, cmp(sample.createPoolingRequest(poll, cr, null, null)), null);
        try {
            // For an id the server never issued, the answer is an error message, which surfaces in
            // the exception text.
            sample.verifyPoolingResponse(poll, cmp(sample.createPoolingRequest(poll, "NOSUCHTRANSACTN", null, null)), null);
            fail();
        } catch (CSPException e) {
            assertTrue(e.getMessage().contains("Error Message"));
        }
    }

    @Test
    public void encryptThenDecryptGivesTheDataBack() {
        Number h = cpAcquireContext("", 0xF0000000, PV);
        // Two keys from the same context: one encrypts, and the other must fail to decrypt with
        // error 0x80090005.
        Number key = cpGenKey(h, LibraryWrapper.CALG_GOST, 0), other = cpGenKey(h, LibraryWrapper.CALG_GOST, 0);
        byte[] data = "данные".getBytes();
        byte[] enc = cpEncrypt(h, key, 0, 1, 0, data, data.length, data.length);
        // Only the first data.length bytes of the output are compared, showing they differ from
        // the plain text.
        assertFalse(Arrays.equals(data, Arrays.copyOf(enc, data.length)));
        assertArrayEquals(data, cpDecrypt(h, key, 0, 1, 0, enc, enc.length));
        try {
            cpDecrypt(h, other, 0, 1, 0, enc, enc.length);
            fail();
        } catch (CSPException e) {
            assertEquals(0x80090005, e.errorRes.getError());
        }
        cpReleaseContext(h, 0);
    }

    @Test
    public void errorResolverGivesTheProvidersLastError() {
        try {
            cpAcquireContext("no such profile", 0, PV);
            fail();
        } catch (CSPException e) {
            // A failed open leaves the provider's last error, which ErrorResolver prints as eight
            // hex digits; the exception message ends with the same digits in brackets.
            assertEquals("80090016", e.errorRes.toString());
            assertTrue(e.getMessage().endsWith("[80090016]"));
        }
        Number h = cpAcquireContext("", 0xF0000000, PV);
        // A context with no failed call reports error 0 and an empty text.
        assertEquals(0, new ErrorResolver(h).getError());
        assertEquals("", new ErrorResolver(h).toString());
        cpReleaseContext(h, 0);
    }
}
