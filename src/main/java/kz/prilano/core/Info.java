/*
 * Maps integer codes defined as constants in LibraryWrapper to readable English text: one method
 * names the kind of PKI CMP message, the other describes a PKI failure-info code. Both methods are
 * static, share no state and can be called in any order. Because the constants are used as switch
 * case labels, Java requires them to be compile-time constants with distinct values, so each code
 * matches at most one text. Any code not listed gets "Unknown" rather than an exception.
 */
package kz.prilano.core;

import kz.prilano.tumarcsp.LibraryWrapper;

public class Info {

    /**
     * Returns the label for a CMP message type code by comparing it for equality with the
     * seventeen LibraryWrapper PKI_CMP_ constants; for example, LibraryWrapper.PKI_CMP_KUR yields
     * "Key Update Request", and a value equal to none of them yields "Unknown".
     */
    public static String codeToResponseType(int responseType) {
        // This default is kept when no case matches, so the method never returns null and never
        // throws for an unexpected code.
        String result = "Unknown";
         switch (responseType) {
            case LibraryWrapper.PKI_CMP_IR: result = "Initialization Req";
                // Each break stops fall-through; without it, result would be overwritten by the
                // label of the next case.
                break;
            case LibraryWrapper.PKI_CMP_IP: result = "Initialization Resp";
                break;
            case LibraryWrapper.PKI_CMP_CR: result = "Certification Req";
                break;
            case LibraryWrapper.PKI_CMP_CP: result = "Certification Resp";
                break;
            case LibraryWrapper.PKI_CMP_KUR: result = "Key Update Request";
                break;
             case LibraryWrapper.PKI_CMP_KUP: result = "Key Update Response";
                break;
            case LibraryWrapper.PKI_CMP_RR: result = "Revocation Request";
                break;
            case LibraryWrapper.PKI_CMP_RP: result = "Revocation Response";
                break;
            case LibraryWrapper.PKI_CMP_CCR: result = "Cross-Cert.  Request";
                break;
            case LibraryWrapper.PKI_CMP_CCP: result = "Cross-Cert.  Resp";
                break;
            // PKI_CONF and CERT_CONF are different codes with different labels: "Confirmation"
            // here and "Certificate confirm" further down.
            case LibraryWrapper.PKI_CMP_PKI_CONF: result = "Confirmation";
                break;
            case LibraryWrapper.PKI_CMP_GENM: result = "General Message";
                break;
            case LibraryWrapper.PKI_CMP_GENP: result = "General Response";
                break;
            case LibraryWrapper.PKI_CMP_ERROR: result = "Error Message";
                break;
            case LibraryWrapper.PKI_CMP_CERT_CONF: result = "Certificate confirm";
                break;
            case LibraryWrapper.PKI_CMP_PR: result = "Polling request";
                break;
            case LibraryWrapper.PKI_CMP_PP: result = "Polling response";
                break;
        }

        return result;
    }

    /**
     * Returns a description for a failure code by comparing it for equality with the twenty-seven
     * LibraryWrapper PKIFAILURE_INFO_ constants. A value built from more than one code is looked
     * up as a whole, not split into parts, so it gets "Unknown" unless it equals one listed
     * constant.
     */
    public static String codeToFail(int failCode) {
        // This has the same fallback as codeToResponseType: an unmatched code gives "Unknown",
        // never null.
        String result = "Unknown";
         switch (failCode) {
            case LibraryWrapper.PKIFAILURE_INFO_BAD_ALG: result = "unrecognized or unsupported Algorithm Identifier";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_MESSAGE_CHECK: result = "integrity check failed (e.g., signature did not verify)";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_REQUEST: result = "transaction not permitted or supported";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_TIME: result = "messageTime was not sufficiently close to the system time, as defined by local policy";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_CERT_ID: result = "no certificate could be found matching the provided criteria";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_DATA_FORMAT: result = "the data submitted has the wrong format";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_WRONG_AUTHORITY: result = "the authority indicated in the request is different from the one creating the response token";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_INCORRECT_DATA: result = "the requester's data is incorrect (for notary services)";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_MISSING_TIME_STAMP: result = "when the timestamp is missing but should be there (by policy)";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_POP: result = "the proof-of-possession failed";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_CERT_REVOKED: result = "the certificate has already been revoked";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_CERT_CONFIRMED: result = "the certificate has already been confirmed";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_WRONG_INTEGRITY: result = "invalid integrity, password based instead of signature or vice versa";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_RECIPIENT_NONCE: result = "invalid recipient nonce, either missing or wrong value";
                break;
            // Several descriptions from here on refer to a TSA, so the same lookup covers
            // timestamp-related failures as well as certificate ones.
            case LibraryWrapper.PKIFAILURE_INFO_TIME_NOT_AVAILABLE: result = "the TSA's time source is not available";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_UNACCEPTED_POLICY: result = "the requested TSA policy is not supported by the TSA";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_UNACCEPTED_EXTENSION: result = "the requested extension is not supported by the TSA";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_ADD_INFO_NOT_AVAILABLE: result = "the additional information requested could not be understood or is not available";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_SENDER_NONCE: result = "invalid sender nonce, either missing or wrong size";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_BAD_CERT_TEMPLATE: result = "invalid certificate template or missing mandatory information";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_SIGNER_NOT_TRUSTED: result = "signer of the message unknown or not trusted";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_TRANSACTION_ID_IN_USE: result = "the transaction identifier is already in use";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_UNSUPPORTED_VERSION: result = "the version of the message is not supported";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_NOT_AUTHORISED: result = "not authorised";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_SYSTEM_UNAVAIL: result = "the request cannot be handled due to system unavailability";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_SYSTEM_FAILURE: result = "the request cannot be handled due to system failure";
                break;
            case LibraryWrapper.PKIFAILURE_INFO_DUPLICATE_CERT_REQ: result = "certificate cannot be issued because a duplicate certificate already exists";
                break;
        }

        return result;
    }


}
