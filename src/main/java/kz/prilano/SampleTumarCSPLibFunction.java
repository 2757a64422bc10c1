/*
 * Drives a Tumar CSP provider through CMP and OCSP exchanges: each generate method opens a context
 * on a profile, prepares key handles and exports a CMP or OCSP blob as the request, and the
 * matching verify method imports the server's reply as a key to read its fields and check its
 * signature or password MAC. sendRequest carries each blob over HTTP POST. main chains the steps
 * against one profile, so later steps read the keys and certificates that earlier verify steps
 * stored there. Each method keeps its native handles in locals that start at 0 and are set back to
 * 0 once freed, so its catch or finally block frees only handles still open. Most errors are
 * printed and turned into a null or false result, while the instance polling pair throws instead.
 */
package kz.prilano;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;

import kz.prilano.core.Info;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.DataConverter;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.exception.CSPException;

public class SampleTumarCSPLibFunction
{
    /**
     * Runs each step once against local services: CMP messages go to port 62295 and the OCSP
     * request to port 62265. The order matters, because the first verify step stores the response
     * on the profile's signature key, and the later generate steps read certificates and keys back
     * from the profile through cpGetUserKey. A failed step prints false or a stack trace but does
     * not stop the sequence; a null request or response simply makes the next verify return false.
     */
    public static void main(String[] args)
    {
        TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
        String profile = "";
        // userID and secret are both "qwerty01" here; the same secret must be passed to
        // verifyCMPSetIRResponce, since the reply's MAC is checked with a CMP key holding it.
        byte[] req = generateCMPIRRequest(profile, "qwerty01", "qwerty01");
        byte[] resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyCMPSetIRResponce(profile, "qwerty01", resp));
        req = generateCMPCRRequest(profile);
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyCMPSetCRResponce(profile, resp));
        // keyType 0 is passed unchanged to cpGetUserKey inside generateOCSPRequest to pick the
        // stored key whose certificate is queried.
        req = generateOCSPRequest(profile, 0);
        resp = sendRequest("http://127.0.0.1:62265", req);
        System.out.println(verifyOCSPResponce(profile, resp));
        // Revocation reason 3 is written unchanged as an int into the request's KP_CMP_RR_REASON
        // parameter.
        req = generateRevokeRequest(profile, 3);
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyRevokeResponce(profile, resp));
        req = generateDepoOutRequest(profile, "qwerty01", "qwerty01");
        resp = sendRequest("http://127.0.0.1:62295", req);
        System.out.println(verifyDepoOutResponce(profile, "qwerty01", resp));
        // Argument order is secret, transaction id, sender id, so the literal in the middle
        // becomes KP_CMP_TRANS_ID of the request.
        req = generateDepoInRequest(profile, "qwerty01", "5BJZWEHBG0APFE5V", "qwerty01");
        resp = sendRequest("http://127.0.0.1:62295", req);
        // The third argument is the otp that verifyDepoInResponce sets on the parsed reply before
        // reading KP_CMP_GEN_CNT from it.
        System.out.println(verifyDepoInResponce(profile, "qwerty01", "YR4V13FUJYY4ZP5R", resp));
    }
    
    /**
     * Performs the same library initialization that main does on its first line, before any
     * provider call.
     */
    public static void initTumarCSP(){
        TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
    }
    
    /**
     * Builds a profile string through a temporary verify-only context opened with PV_TABLE, whose
     * only role is to supply a provider handle to cpCreateUrl. fName is passed as both the first
     * and third argument, with "file" as storage type, the directory path, the password, "p12" as
     * format and the default exchange and signature algorithms. The context is released before
     * returning, and the returned string is what the other methods accept as profile.
     */
    public static String createProfile(String path, String fName, String pass){
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        String profile = TumarCspFunctions.cpCreateUrl(fName, "file", fName, pass, path, "p12", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, hProvLocal);
        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return profile;
    }
    
    /**
     * Builds a CMP request that carries a freshly generated key pair and is protected by a shared
     * secret rather than by a signature. Three keys are generated: a signature key whose public
     * part is the exported body, an exchange key attached by handle through KP_CMP_ADD_KEY, and a
     * CMP key that holds the protection settings. Returns the request blob, or null after printing
     * the error.
     */
    public static byte[] generateCMPIRRequest(String profile, String userID, String secret) {
        byte[] ret = null;
        // Handles start at 0, the value the catch block reads as never opened or already freed.
        Number hProv = 0;
        Number hKey = 0;
        Number hKey2 = 0;
        Number hExpKey = 0;
        try
        {
            // CRYPT_NEWKEYSET makes the context create its key set, so the keys generated next are
            // created inside this profile rather than in a temporary context.
            hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSET, 0);
            hKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_SIGN, LibraryWrapper.CRYPT_EXPORTABLE);
            hKey2 = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.CRYPT_EXPORTABLE);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            // Key handles reach the CMP key as int bytes from UtilCM.intToByte, so hKey2 must
            // still be open when cpExportKeyData runs; all three keys are destroyed only after the
            // export.
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            // These algorithm settings together with the sender id and secret set next make the
            // request protected by the shared secret; generateCMPCRRequest sets KP_CMP_EXP_KEY
            // instead.
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(LibraryWrapper.CALG_MAC, 0), 0);
            // userID.getBytes() encodes with the platform default charset, while the secret is
            // converted through DataConverter.stringToByteArray.
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SND_KID, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
            // The exported blob is the whole request: hKey supplies the public key and hExpKey
            // supplies the CMP parameters set above.
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            // Each handle is zeroed right after it is destroyed, so if a later destroy or the
            // release throws, the catch block skips what is already freed.
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception  ex)
        {
            // Only non-zero handles are freed, which covers a failure at any step. ret keeps
            // whatever was assigned before the failure: null if the export did not complete, the
            // blob if a later destroy threw.
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Checks the reply to generateCMPIRRequest and, when it is completed, stores it on the
     * profile's signature key. The reply blob is imported as a key so its CMP fields can be read
     * with cpGetKeyParamData. Only type PKI_CMP_IP is accepted; an error reply, a rejection, a
     * wrong type or a failed MAC check throws inside the method and comes back as false. Both the
     * waiting and the completed cases return true.
     */
    public static boolean verifyCMPSetIRResponce(String profile, String secret, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            // cpImportKey parses the response here; a null resp throws a NullPointerException at
            // resp.length, and the catch then releases hProv and returns false.
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            // The message type is read first because it decides whether the error fields or the
            // transaction id and status are read next.
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TYPE, 0), 0, 0);
            String responseType = Info.codeToResponseType(type);
            if (type == LibraryWrapper.PKI_CMP_ERROR){
                byte[] status = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_STATUS, 0);
                // The status code is translated with Info.codeToFail, the same lookup used for the
                // fail code, and both strings go into the exception text.
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                int failInt = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_FAIL, 0), 0, 1);
                String errorCmpFail = null;
                // A fail code of 255 leaves errorCmpFail null, so the message then ends with
                // "Error CMP fail: null"; any other code is translated.
                if (failInt != 255) errorCmpFail = Info.codeToFail(failInt);
                // This CSPException is caught by the method's own catch block, so the caller sees
                // only false and the printed stack trace.
                throw new CSPException(new ErrorResolver(hProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }
            // The transaction id is read for every non-error type before the switch, so a reply
            // without it throws here and also yields false.
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TRANS_ID, 0);
            String transactionId = new String(transId);
            switch (type) {
                case LibraryWrapper.PKI_CMP_IP: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_STATUS, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    // A waiting status still counts as success: the transaction id and server wait
                    // time are printed, the handles freed and true returned, with nothing stored
                    // in the profile.
                    if (status == LibraryWrapper.PKISTATUS_INFO_WAITING) {
                        Date time;
                        // The wait time is optional: if the parameter is missing or DateUtils
                        // cannot parse it, time becomes null and the message prints "[null]".
                        try{
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        }catch (Exception  e){time = null;}
                        System.out.println("запрос " + transactionId + " ожидает обработки [" + time + "]");
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    } else if (status == LibraryWrapper.PKISTATUS_INFO_REJECTION) {
                        throw new CSPException(new ErrorResolver(hProv), "Запрос был отклонен");
                    } else {
                        // For a completed reply a new CMP key holding the shared secret is built
                        // and cpVerifySignature checks the reply's MAC with it; a mismatch throws
                        // and skips the storing steps below.
                        hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
                        TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
                        TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", LibraryWrapper.CRYPT_OBJECT_CMP);
                        // The parsed reply key is freed and hKey reused for the profile's
                        // signature key, so it is zeroed in between in case cpGetUserKey throws.
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        hKey = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE);
                        // The full response blob, not an extracted certificate, is passed for both
                        // KP_CERTIFICATE and KP_CERTIFICATE_CA of the signature key.
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, resp, 0);
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE_CA, resp, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                        hExpKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    }
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception  ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a CMP request for a new key pair that is authenticated by the profile's current
     * signature key instead of a password. The current signature key is set as KP_CMP_EXP_KEY, a
     * newly generated signature key is the exported public key, and a newly generated exchange key
     * is attached through KP_CMP_ADD_KEY. The profile must already hold a signature key; any
     * failure returns null after printing.
     */
    public static byte[] generateCMPCRRequest(String profile) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hKeyNew = 0;
        Number hExpKey = 0;
        Number hKey2 = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE);
            hKeyNew = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_SIGN, LibraryWrapper.CRYPT_EXPORTABLE);
            hKey2 = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.CRYPT_EXPORTABLE);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            // Handles travel as int bytes, so all four keys stay open until cpExportKeyData below
            // and are destroyed only after it.
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.intToByte(hKey.intValue(), 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKeyNew, hExpKey, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKeyNew);
            hKeyNew = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKeyNew.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKeyNew);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Checks the reply to generateCMPCRRequest. It follows verifyCMPSetIRResponce step for step
     * but accepts only PKI_CMP_CP and, for a completed reply, verifies the signature with the
     * certificate carried in the reply instead of a shared secret. The response is then stored
     * only as KP_CERTIFICATE of the signature key. Waiting returns true; an error reply,
     * rejection, wrong type or failed check returns false after printing.
     */
    public static boolean verifyCMPSetCRResponce(String profile, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TYPE, 0), 0, 0);
            String responseType = Info.codeToResponseType(type);
            if (type == LibraryWrapper.PKI_CMP_ERROR){
                byte[] status = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_STATUS, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                byte[] fail = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_FAIL, 0);
                int failInt = UtilCM.byteToInt(fail, 0, 1);
                String errorCmpFail = null;
                if (failInt != 255) errorCmpFail = Info.codeToFail(failInt);
                throw new CSPException(new ErrorResolver(hProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TRANS_ID, 0);
            String transactionId = new String(transId);
            switch (type) {
                case LibraryWrapper.PKI_CMP_CP: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_STATUS, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    if (status == LibraryWrapper.PKISTATUS_INFO_WAITING) {
                        Date time;
                        try{
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        }catch (Exception  e){time = null;}
                        System.out.println("запрос " + transactionId + " ожидает обработки [" + time + "]");
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    } else if (status == LibraryWrapper.PKISTATUS_INFO_REJECTION) {
                        throw new CSPException(new ErrorResolver(hProv), "Запрос был отклонен");
                    } else {
                        // The signer's certificate is read from the parsed reply and imported as a
                        // key; the parsed reply key is freed first because hKey is reused for it.
                        byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0); 
                        TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", LibraryWrapper.CRYPT_OBJECT_CMP);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        // The store comes after the signature check, so an exception from
                        // cpVerifySignature skips it and leaves the signature key untouched.
                        hKey = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE);
                        TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, resp, 0);
                        TumarCspFunctions.cpDestroyKey(hProv, hKey);
                        hKey = 0;
                        TumarCspFunctions.cpReleaseContext(hProv, 0);
                    }
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds a CMP request of type PKI_CMP_PR for a known transaction id. When both uid and
     * userPassword have non-blank text the request is protected by the password with SHA-160 HMAC
     * and exports the signature key; otherwise the signature key is set as KP_CMP_EXP_KEY and the
     * blob is exported with no key and CRYPT_CMP_NO_IMP_CONF. The finally block frees the handles
     * after either return value has been computed.
     */
    public byte[] createPoolingRequest(String profile, String transactionId, String uid, String userPassword) {

        Number handleProv = 0;
        Number handleKey1 = 0;
        Number handleKey2 = 0;
        try{
            // PV_TABLE is passed as the third argument here, as in createProfile, while the static
            // request builders pass 0.
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);
            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, LibraryWrapper.AT_SIGNATURE);
            handleKey2 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TRANS_ID, transactionId.getBytes(), 0);
            // Integers in this method are encoded with LibraryWrapper.SUN_CPU_ENDIAN as the second
            // intToByte argument, where the static methods pass 0.
            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_PR, LibraryWrapper.SUN_CPU_ENDIAN), 0);
            // trim() makes a uid or password of only spaces count as absent, so uid "   " with any
            // password falls through to the signature branch.
            if (uid != null && uid.trim().length() > 0 
                    && userPassword != null && userPassword.trim().length() > 0) {//вход по идентификатору и паролю
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160_HMAC, LibraryWrapper.SUN_CPU_ENDIAN), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SND_KID, uid.getBytes(), 0);
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(userPassword), 0);
                // Returning from inside try still runs the finally block, which destroys
                // handleKey1 and handleKey2 and releases the context after the blob has been
                // produced.
                return TumarCspFunctions.cpExportKeyData(handleProv, handleKey1, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            } else {//подпись ключом пользователя
                TumarCspFunctions.cpSetKeyParam(handleProv, handleKey2, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.intToByte(handleKey1.intValue(), LibraryWrapper.SUN_CPU_ENDIAN), 0);
                // The key argument is 0 in this branch; the user's key takes part only through
                // KP_CMP_EXP_KEY.
                return TumarCspFunctions.cpExportKeyData(handleProv, 0, handleKey2, LibraryWrapper.PUBLICKEYBLOB_CMP, LibraryWrapper.CRYPT_CMP_NO_IMP_CONF);
            }
        } catch (Exception e) {
            // Any exception, including a CSPException from the provider, is replaced by this
            // RuntimeException; finally still frees whatever handles were opened.
            throw new RuntimeException("Запрос получения статуса транзакции не был создан");
        } finally {
            //Освобождение ключей
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }
            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }
            //Освобождение хранилища ключей
            if (handleProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }

    /**
     * Interprets a reply to the polling request. It has no catch block: an error reply, a
     * rejection, an unknown type or a failed MAC check propagates to the caller, while the finally
     * block still frees the open handles. IP and CP replies share the status handling; a completed
     * IP reply has its password MAC checked before the response is stored on the signature key,
     * and a completed CP reply is stored directly. PKI_CMP_PP prints the suggested retry delay and
     * PKI_CMP_GENP is accepted with no action.
     */
    public void verifyPoolingResponse(String profile, byte[] response, String userPassword) {

        Number handleProv = 0;
        Number handleKey1 = 0;
        Number handleKey2 = 0;
        try{
            handleProv = TumarCspFunctions.cpAcquireContext(profile, 0, LibraryWrapper.PV_TABLE);
            // The reply is parsed by importing it as a key; a null response throws before any key
            // is open, and finally releases the context alone.
            handleKey1 = TumarCspFunctions.cpImportKey(handleProv, response, response.length, 0, 0);
            byte[] type = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                    LibraryWrapper.KP_CMP_TYPE, 0);
            int responseTypeCode = UtilCM.byteToInt(type, 0, 0); 
            String responseType = Info.codeToResponseType(responseTypeCode);
            if (responseTypeCode == LibraryWrapper.PKI_CMP_ERROR) {//получены данные об ошибке
                byte[] status = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        LibraryWrapper.KP_CMP_STATUS, 0);
                int statusInt = UtilCM.byteToInt(status, 0, 1);
                String errorCmpStatus = Info.codeToFail(statusInt);
                byte[] fail = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                        LibraryWrapper.KP_CMP_FAIL, 0);
                int failInt = UtilCM.byteToInt(fail, 0, 1); 
                String errorCmpFail = null;
                if (failInt != 255) { //значение по умолчанию
                    errorCmpFail = Info.codeToFail(failInt);
                }
                throw new CSPException(new ErrorResolver(handleProv), 
                        "Проверка ответа на запрос для опроса транзакции завершилась неудачно."
                                + "\nCMP response type: " + responseType 
                                + ".\nError CMP status: " + errorCmpStatus
                                + ".\nError CMP fail: " + errorCmpFail);
            }            
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                    LibraryWrapper.KP_CMP_TRANS_ID, 0);
            String transactionId = new String(transId);
            // Both reply types enter the same block; the type code is checked again inside to
            // choose between the password check and direct storage.
            switch (responseTypeCode) {
                case LibraryWrapper.PKI_CMP_IP:
                case LibraryWrapper.PKI_CMP_CP: {
                    byte[] statusBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                            LibraryWrapper.KP_CMP_STATUS, 0);
                    int status = UtilCM.byteToInt(statusBytes, 0, 1);
                    if (status == LibraryWrapper.PKISTATUS_INFO_WAITING) { //транзакция ожидает выполнения
                        Date time;
                        try {
                            byte[] timeBytes = TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                                    LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                            DateUtils dateUtils = DateUtils.getInstance();
                            time = dateUtils.stringToDate(new String(timeBytes));
                        } catch (Exception e) {
                            time = null; //не установлен
                        }
                        // A waiting transaction only prints the wait time, which is null when the
                        // parameter is missing or cannot be parsed; nothing is stored.
                        System.out.println("time: " + time);
                    } else if (status == LibraryWrapper.PKISTATUS_INFO_REJECTION) { //транзакция отклонена
                        throw new CSPException(new ErrorResolver(handleProv), "Запрос был отклонен");
                    } else { // транзакция успешно выполнена
                        if (responseTypeCode == LibraryWrapper.PKI_CMP_IP) {
                            //проверка подписи ответа по паролю
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            // handleKey1 was zeroed before this reassignment so that, if cpGenKey
                            // throws, finally does not destroy the already freed reply key a
                            // second time.
                            handleKey1 = TumarCspFunctions.cpGenKey(handleProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CMP_SECRET,
                                    DataConverter.stringToByteArray(userPassword), 0);
                            TumarCspFunctions.cpVerifySignature(handleProv, 0,
                                    response, response.length, handleKey1, "", LibraryWrapper.CRYPT_OBJECT_CMP);
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            //сохранение ответа в ключ пользователя
                            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, LibraryWrapper.AT_SIGNATURE);
                            // The response blob is stored as both certificate and CA certificate
                            // of the signature key, the same as verifyCMPSetIRResponce does.
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
                        } else if (responseTypeCode == LibraryWrapper.PKI_CMP_CP) {
                            TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
                            handleKey1 = 0;
                            //сохранение ответа в ключ пользователя
                            handleKey1 = TumarCspFunctions.cpGetUserKey(handleProv, LibraryWrapper.AT_SIGNATURE);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE, response, 0);
                            TumarCspFunctions.cpSetKeyParam(handleProv, handleKey1, LibraryWrapper.KP_CERTIFICATE_CA, response, 0);
                        }
                    }
                    // Reached for the waiting and completed statuses; a rejection has already
                    // thrown.
                    System.out.println("Status: " + Info.codeToFail(status));
                    break;
                }
                case LibraryWrapper.PKI_CMP_PP: { // отправлен запрос для администратора
                    Integer checkAfter;
                    try {
                        // If the check-after parameter cannot be read or converted, checkAfter is
                        // null and the message prints "null" seconds; the Integer type allows
                        // that.
                        checkAfter = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(handleProv, handleKey1,
                                LibraryWrapper.KP_CMP_CHECK_AFTER, 0), 0, 1);
                    } catch (Exception e) {
                        checkAfter = null;
                    }
                    System.out.println("Транзакция ожидает обработку администратором. Попробуйте через "
                            + checkAfter + " секунд");
                    break;
                }
                case LibraryWrapper.PKI_CMP_GENP:
                    break;
                default:
                    // An unexpected type becomes a RuntimeException carrying the numeric code, and
                    // finally still frees the handles.
                    throw new RuntimeException("Unknown polling response type: " + responseTypeCode);
            }
            // Printed for IP, CP, PP and GENP replies alike, after the per-type handling.
            System.out.println("Transaction id: " + transactionId);
         } finally {
            //Освобождение ключей
            if (handleKey1.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey1);
            }
            if (handleKey2.longValue() != 0) {
                TumarCspFunctions.cpDestroyKey(handleProv, handleKey2);
            }
            //Освобождение хранилища ключей
            if (handleProv.longValue() != 0) {
                TumarCspFunctions.cpReleaseContext(handleProv, 0);
            }
        }
    }
    
    /**
     * Builds an OCSP request for the certificate stored on the user key chosen by keyType, which
     * is passed to cpGetUserKey unchecked. The certificate is read from that key and imported as
     * its own key, then cpExportKeyData combines the imported certificate key with the user key
     * into a PUBLICKEYBLOB_OCSP blob. The key must already carry a certificate; any failure
     * returns null after printing.
     */
    public static byte[] generateOCSPRequest(String profile, int keyType) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hExpKey = TumarCspFunctions.cpGetUserKey(hProv, keyType);
            byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, LibraryWrapper.KP_CERTIFICATE, 0);
            // Importing the certificate yields a key handle that can be passed as the exported
            // key, with the user key passed as the second key.
            hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, LibraryWrapper.PUBLICKEYBLOB_OCSP, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Checks an OCSP reply: reads the certificate status, prints the revocation reason when that
     * status equals 1, and verifies the reply's signature with the certificate carried inside it.
     * The result is true whenever the signature check passes, whatever the certificate status, so
     * a revoked certificate in a validly signed reply also gives true.
     */
    public static boolean verifyOCSPResponce(String profile, byte[] resp) {
        Number hProv = 0;
        Number hKey = 0;
        boolean ret;
        try
        {
            // A reply of exactly 5 bytes gives false without opening any context, while a 6-byte
            // reply goes on to be parsed. A null resp throws here and is caught, also giving
            // false.
            if (resp.length == 5)
            {
                ret = false;
            } else {
                hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
                hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
                // Only status value 1 leads to reading KP_OCSP_REP_REV_REASON; for any other
                // status that parameter is not read.
                if (UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_OCSP_REP_CRT_STATUS, 0), 0, 0) == 1)
                {
                    int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_OCSP_REP_REV_REASON, 0), 0, 0);
                    System.out.println("Причина отзыва сертификата - " + type);
                }
                // The responder's certificate is taken from the parsed reply; the parsed key is
                // freed and hKey reused for the imported certificate.
                byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, 0);
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
                hKey = 0;
                hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
                TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", LibraryWrapper.CRYPT_OBJECT_OCSP);        
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
                hKey = 0;        
                TumarCspFunctions.cpReleaseContext(hProv, 0);
                ret = true;
            }            
        }
        catch (Exception ex)
        {
            // ret has no initial value, so every path, this catch included, must assign it for the
            // method to compile.
            ret = false;
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a CMP revocation request from the profile's existing keys. The message type is set
     * explicitly to PKI_CMP_RR and revReason is written as an int; the signature key is both
     * KP_CMP_EXP_KEY and the exported key, and the exchange key is attached through
     * KP_CMP_ADD_KEY. The profile needs both a signature and an exchange key; returns the blob, or
     * null after printing.
     */
    public static byte[] generateRevokeRequest(String profile, int revReason) {
        byte[] ret = null;
        Number hProv = 0;
        Number hKey = 0;
        Number hKey2 = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE);
            hKey2 = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_KEYEXCHANGE);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            // This builder sets KP_CMP_TYPE itself, unlike the IR and CR builders; revReason is
            // not range-checked, so main's 3 is sent as is.
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_TYPE, UtilCM.intToByte(LibraryWrapper.PKI_CMP_RR, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_RR_REASON, UtilCM.intToByte(revReason, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_EXP_KEY, UtilCM.intToByte(hKey.intValue(), 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_ADD_KEY, UtilCM.intToByte(hKey2.intValue(), 0), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            hKey2 = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hKey2.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey2);
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Accepts only a PKI_CMP_RP reply and verifies its signature with the certificate embedded in
     * the reply; nothing is stored in the profile. An error reply throws with a fixed message
     * without reading status or fail codes, and every failure returns false after printing.
     */
    public static boolean verifyRevokeResponce(String profile, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TYPE, 0), 0, 0);
            if (type == LibraryWrapper.PKI_CMP_ERROR) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type) {
                case LibraryWrapper.PKI_CMP_RP: {
                    byte[] cert = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, 0);
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    hKey = TumarCspFunctions.cpImportKey(hProv, cert, cert.length, 0, 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hKey, "", LibraryWrapper.CRYPT_OBJECT_CMP);        
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;        
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a CMP general message whose KP_CMP_GEN_OID is LibraryWrapper.CMP_GENERAL_DEP_KEY,
     * protected with the shared secret under SHA-160 and CALG_MAC, with the profile's signature
     * key as the exported key. After exporting, it reads the transaction id and OTP from the CMP
     * key and prints both; only the request blob is returned.
     */
    public static byte[] generateDepoOutRequest(String profile, String userID, String secret) {
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        // ret has no initial value; the export and the catch both assign it, and the catch forces
        // null even when the export succeeded and a later step threw.
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpGetUserKey(hProv, LibraryWrapper.AT_SIGNATURE);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_DEP_KEY.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(LibraryWrapper.CALG_MAC, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SND_KID, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hKey, hExpKey, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            //check
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, LibraryWrapper.KP_CMP_TRANS_ID, 0);
            byte[] otp = TumarCspFunctions.cpGetKeyParamData(hProv, hExpKey, LibraryWrapper.KP_CMP_OTP, 0);
            // new String decodes with the platform default charset.
            System.out.println(new String(transId));
            System.out.println(new String(otp));
            //release
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        } catch (Exception ex) {
            ret = null;
            if (hKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
            }
            if (hExpKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Checks the reply to the deposit request: only PKI_CMP_GENP is accepted, the server wait
     * parameter is printed as text, and the reply's MAC is verified with a CMP key holding the
     * shared secret. Nothing is stored; true means every step, the MAC check included, succeeded.
     */
    public static boolean verifyDepoOutResponce(String profile, String secret, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TYPE, 0), 0, 0);
            if (type == LibraryWrapper.PKI_CMP_ERROR) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type)
            {
                case LibraryWrapper.PKI_CMP_GENP: {
                    // The wait parameter must be readable here: unlike the IR and CR checks, a
                    // failure to read it is not caught locally and makes the whole method return
                    // false.
                    byte[] time = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_SERVER_WAIT, 0);
                    System.out.println(new String(time));
                    // This CMP key is created with flags 0, unlike the request builders'
                    // CRYPT_EXPORTABLE, and is used only in cpVerifySignature before being
                    // destroyed.
                    hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", LibraryWrapper.CRYPT_OBJECT_CMP);
                    TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                    hExpKey = 0;
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a CMP general message with OID LibraryWrapper.CMP_GENERAL_GET_KEY that names an
     * earlier transaction and is protected with the shared secret. No stored key is used: the
     * context is opened with CRYPT_VERIFYCONTEXT and the CMP key is passed as both the exported
     * key and the protection key. The parameter order is secret, transID, userID; returns the
     * blob, or null after printing.
     */
    public static byte[] generateDepoInRequest(String profile, String secret, String transID, String userID) {
        Number hProv = 0;
        Number hExpKey = 0;
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_VERIFYCONTEXT, 0);
            hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, LibraryWrapper.CRYPT_EXPORTABLE);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_GEN_OID, LibraryWrapper.CMP_GENERAL_GET_KEY.getBytes(), 0);
            // The transaction id goes through DataConverter.stringToByteArray, whereas the sender
            // id below uses getBytes().
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_TRANS_ID, DataConverter.stringToByteArray(transID), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_HASH_ALG, UtilCM.intToByte(LibraryWrapper.CALG_SHA_160, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_MAC_ALG, UtilCM.intToByte(LibraryWrapper.CALG_MAC, 0), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SND_KID, userID.getBytes(), 0);
            TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
            ret = TumarCspFunctions.cpExportKeyData(hProv, hExpKey, hExpKey, LibraryWrapper.PUBLICKEYBLOB_CMP, 0);
            TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            hExpKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        } catch (Exception ex) {
            ret = null;
            if (hExpKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Imports key content returned in a PKI_CMP_GENP reply into a new key set. The context is
     * opened with CRYPT_NEWKEYSET, the reply's MAC is checked with the shared secret, then the
     * secret and otp are set on the parsed reply and the KP_CMP_GEN_CNT content is imported as
     * exportable. Returns true when all steps succeed; any failure, a MAC mismatch included,
     * returns false after printing.
     */
    public static boolean verifyDepoInResponce(String profile, String secret, String otp, byte[] resp) {
        boolean ret = false;
        Number hProv = 0;
        Number hKey = 0;
        Number hExpKey = 0;
        try
        {
            // CRYPT_NEWKEYSET creates the key set that receives the imported content, where the
            // other verify methods open the profile with flags 0.
            hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSET, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, resp, resp.length, 0, 0);
            int type = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_TYPE, 0), 0, 0);
            if (type == LibraryWrapper.PKI_CMP_ERROR) { throw new CSPException(new ErrorResolver(hProv), "Ошибка обработки ответа"); }
            switch (type)
            {
                case LibraryWrapper.PKI_CMP_GENP: {
                    // The GET_KEY OID is set on the parsed reply before its values are read; here
                    // it is converted with DataConverter.stringToByteArray, while
                    // generateDepoInRequest uses getBytes().
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CMP_GEN_OID, DataConverter.stringToByteArray(LibraryWrapper.CMP_GENERAL_GET_KEY), 0);
                    hExpKey = TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.CALG_CMP_KEY, 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hExpKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpVerifySignature(hProv, 0, resp, resp.length, hExpKey, "", LibraryWrapper.CRYPT_OBJECT_CMP);
                    TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_GEN_VAL, 0);
                    // Secret and otp are set on the reply key after the MAC check and before
                    // KP_CMP_GEN_CNT is read, so a mismatched MAC stops the method before the otp
                    // is used.
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CMP_SECRET, DataConverter.stringToByteArray(secret), 0);
                    TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CMP_OTP, DataConverter.stringToByteArray(otp), 0);
                    byte[] pkcs8 = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CMP_GEN_CNT, 0);
                    TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
                    hExpKey = 0;
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    // The content is imported with CRYPT_EXPORTABLE into the new key set, and the
                    // returned handle is destroyed at once without further use.
                    hKey = TumarCspFunctions.cpImportKey(hProv, pkcs8, pkcs8.length, 0, LibraryWrapper.CRYPT_EXPORTABLE);
                    TumarCspFunctions.cpDestroyKey(hProv, hKey);
                    hKey = 0;
                    TumarCspFunctions.cpReleaseContext(hProv, 0);
                    ret = true;
                    break;
                }
                default: throw new CSPException(new ErrorResolver(hProv), "Ответ неправильного типа");
            }
        }
        catch (Exception ex)
        {
            if (hExpKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hExpKey);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Posts the request bytes to urlService with content type application/pkixcmp, used for the
     * OCSP port as well, and returns the whole response body. Output is written and closed before
     * getInputStream, which completes the exchange and gives the reply. Any failure, such as a
     * refused connection, a null req or an HTTP error status that makes getInputStream throw,
     * prints the trace and returns null.
     */
    public static byte[] sendRequest(String urlService, byte[] req) {
        byte[] resp = null;
        try
        {
            URLConnection conn = new URL(urlService).openConnection();
            conn.setRequestProperty("content-type", "application/pkixcmp");
            conn.setDoOutput(true);
            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.write(req);
            printout.flush();
            printout.close();        
            DataInputStream dataInputStream = new DataInputStream(conn.getInputStream());
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int c;
            // read() returns each byte as 0 to 255 and -1 only at end of stream, so a 0xFF byte in
            // the body is not mistaken for the end.
            while ((c = dataInputStream.read()) != -1) {
                byteBuffer.write(c);
            }
            dataInputStream.close();
            resp = byteBuffer.toByteArray();
            return resp;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return resp;
    }
    
    /**
     * Hashes text with CALG_TGR3411 and signs the hash with the profile's AT_SIGNATURE key. With
     * isPKCS7 true the CRYPT_SIGN_PKCS7 flag is passed, otherwise flags 0. An empty text is hashed
     * as zero bytes; any failure returns null after printing.
     */
    public static byte[] signText(String profile, byte[] text, boolean isPKCS7) {
        byte[] ret = null;
        Number hProv = 0;
        Number hHash = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, LibraryWrapper.CALG_TGR3411, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, text, text.length, 0);
            if (isPKCS7)
            {
                ret = TumarCspFunctions.cpSignHashData(hProv, hHash, LibraryWrapper.AT_SIGNATURE, null, LibraryWrapper.CRYPT_SIGN_PKCS7);
            } else {
                ret = TumarCspFunctions.cpSignHashData(hProv, hHash, LibraryWrapper.AT_SIGNATURE, null, 0);
            }
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        }
        catch (Exception ex)
        {
            if (hHash.intValue() != 0) TumarCspFunctions.cpDestroyHash(hProv, hHash);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Verifies sign against text with a certificate supplied by the caller, in a verify-only
     * context, so no profile is needed. The certificate is imported as the key, text is hashed
     * with CALG_TGR3411, and cpVerifyObjectSignature checks the signature; true means no step
     * threw, and false covers both a bad signature and any other failure.
     */
    public static boolean verifySign(byte[] text, byte[] sign, byte[] signCert, boolean isPKCS7) {
        boolean ret = false;
        Number hProv = 0;
        Number hHash = 0;
        Number hKey = 0;
        try
        {
            hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, LibraryWrapper.CALG_TGR3411, 0, 0);
            hKey = TumarCspFunctions.cpImportKey(hProv, signCert, signCert.length, 0, 0);
            // For PKCS#7 input the same sign bytes are given to the hash as HP_PKCS7_BODY before
            // the text is hashed, and passed again to cpVerifyObjectSignature.
            if (isPKCS7) { TumarCspFunctions.cpSetHashParam(hProv, hHash, LibraryWrapper.HP_PKCS7_BODY, sign, 0); }
            TumarCspFunctions.cpHashData(hProv, hHash, text, text.length, 0);
            TumarCspFunctions.cpVerifyObjectSignature(hProv, hHash, sign, sign.length, hKey, null, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpDestroyKey(hProv, hKey);
            hKey = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
            ret = true;
        }
        catch (Exception ex)
        {
            if (hHash.intValue() != 0) TumarCspFunctions.cpDestroyHash(hProv, hHash);
            if (hKey.intValue() != 0) TumarCspFunctions.cpDestroyKey(hProv, hKey);
            if (hProv.intValue() != 0) TumarCspFunctions.cpReleaseContext(hProv, 0);
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Builds a timestamp request for data: the hash receives an OID string through
     * HP_TIME_STAMP_OID before data is hashed, and the HP_TIME_STAMP_REQ parameter read afterwards
     * is the request blob. Returns null after printing on failure.
     */
    private byte[] generateTimeStamp(String profile, byte[] data) {
        Number hProv = 0;
        Number hHash = 0;
        Number hHashTSA = 0;
        byte[] ret;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, LibraryWrapper.CALG_TGR3411, 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, LibraryWrapper.HP_TIME_STAMP_OID, DataConverter.stringToByteArray("1.2.3"), 0);
            TumarCspFunctions.cpHashData(hProv, hHash, data, data.length, 0);
            ret = TumarCspFunctions.cpGetHashParamData(hProv, hHash, LibraryWrapper.HP_TIME_STAMP_REQ, 0);
            TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            hHashTSA = 0;
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        } catch (Exception ex) {
            ret = null;
            if (hHashTSA.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            }
            if (hHash.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Checks a timestamp reply blob for data in a verify-only context. data is hashed first, then
     * tspBlob is set as HP_TSTAMP_BODY on the same hash, and a status of 0 from HP_TSTAMP_STSTUS
     * makes the result true; any other code, such as 1, leaves it false. The time from
     * HP_TSTAMP_TIME is printed in either case.
     */
    private boolean verifyTimeStamp(byte[] data, byte[] tspBlob) {
        boolean ret = false;
        Number hProv = 0;
        Number hHash = 0;
        Number hHashTSA = 0;
        try {
            hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, 0);
            hHash = TumarCspFunctions.cpCreateHash(hProv, LibraryWrapper.CALG_TGR3411, 0, 0);
            TumarCspFunctions.cpHashData(hProv, hHash, data, data.length, 0);
            hHashTSA = TumarCspFunctions.cpCreateHash(hProv, LibraryWrapper.CALG_TGR3411, 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, LibraryWrapper.HP_TSTAMP_BODY, tspBlob, 0);
            int code = UtilCM.byteToInt(TumarCspFunctions.cpGetHashParamData(hProv, hHash, LibraryWrapper.HP_TSTAMP_STSTUS, 0), 0, 0);
            // ret is set before the time is read, so if reading HP_TSTAMP_TIME throws after a
            // status of 0 the method still returns true, with the handles freed in the catch.
            if (code == 0) {
                ret = true;
            }
            byte[] dw = TumarCspFunctions.cpGetHashParamData(hProv, hHash, LibraryWrapper.HP_TSTAMP_TIME, 0);
            System.out.println("time: " + new String(dw));
            TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            hHashTSA = 0;
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
            hHash = 0;
            TumarCspFunctions.cpReleaseContext(hProv, 0);
            hProv = 0;
        } catch (Exception ex) {
            if (hHashTSA.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHashTSA);
            }
            if (hHash.intValue() != 0) {
                TumarCspFunctions.cpDestroyHash(hProv, hHash);
            }
            if (hProv.intValue() != 0) {
                TumarCspFunctions.cpReleaseContext(hProv, 0);
            }
            ex.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Opens the profile and wraps the context handle in a KeyParams object. Only ParseException is
     * caught, which releases the context and returns null; other exceptions propagate. On success
     * the open handle is passed to KeyParams and is not released in this method.
     */
    private KeyParams listProfile(String profile) {
        KeyParams ret = null;
        Number hProv = 0;
        try {
            hProv = TumarCspFunctions.cpAcquireContext(profile, 0, 0);
            ret = new KeyParams(hProv);
        } catch (ParseException ex) {
            if (hProv.intValue() != 0) { TumarCspFunctions.cpReleaseContext(hProv, 0); }
            ex.printStackTrace();
        }
        return ret;
    }
}
