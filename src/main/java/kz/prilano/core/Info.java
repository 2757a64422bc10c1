package kz.prilano.core;

public class Info {

    /**
     * Turns a numeric message-body type into a readable name for logs. Numbers without a case give
     * "Unknown", so values such as 4-6 or 9-10 are not an error.
     */
    public static String codeToResponseType(int responseType) {
        String result = "Unknown";
         // The names are text only. Changing them changes log output, not behaviour.
         switch (responseType) {
            case 0: result = "Initialization Req";
                break;
            case 1: result = "Initialization Resp";
                break;
            case 2: result = "Certification Req";
                break;
            case 3: result = "Certification Resp";
                break;
            case 7: result = "Key Update Request";
                break;
             case 8: result = "Key Update Response";
                break;
            case 11: result = "Revocation Request";
                break;
            case 12: result = "Revocation Response";
                break;
            case 13: result = "Cross-Cert.  Request";
                break;
            case 14: result = "Cross-Cert.  Resp";
                break;
            case 19: result = "Confirmation";
                break;
            case 21: result = "General Message";
                break;
            case 22: result = "General Response";
                break;
            case 23: result = "Error Message";
                break;
            case 24: result = "Certificate confirm";
                break;
            case 25: result = "Polling request";
                break;
            case 26: result = "Polling response";
                break;
        }

        return result;
    }

    /**
     * Turns a failure code into its text. The code is an index number, not a bit mask, so combined
     * flags come back as "Unknown". Negative values and values above 26 also give "Unknown".
     */
    public static String codeToFail(int failCode) {
        String result = "Unknown";
         switch (failCode) {
            case 0: result = "unrecognized or unsupported Algorithm Identifier";
                break;
            case 1: result = "integrity check failed (e.g., signature did not verify)";
                break;
            case 2: result = "transaction not permitted or supported";
                break;
            case 3: result = "messageTime was not sufficiently close to the system time, as defined by local policy";
                break;
            case 4: result = "no certificate could be found matching the provided criteria";
                break;
            case 5: result = "the data submitted has the wrong format";
                break;
            case 6: result = "the authority indicated in the request is different from the one creating the response token";
                break;
            case 7: result = "the requester's data is incorrect (for notary services)";
                break;
            case 8: result = "when the timestamp is missing but should be there (by policy)";
                break;
            case 9: result = "the proof-of-possession failed";
                break;
            case 10: result = "the certificate has already been revoked";
                break;
            case 11: result = "the certificate has already been confirmed";
                break;
            case 12: result = "invalid integrity, password based instead of signature or vice versa";
                break;
            case 13: result = "invalid recipient nonce, either missing or wrong value";
                break;
            case 14: result = "the TSA's time source is not available";
                break;
            case 15: result = "the requested TSA policy is not supported by the TSA";
                break;
            case 16: result = "the requested extension is not supported by the TSA";
                break;
            case 17: result = "the additional information requested could not be understood or is not available";
                break;
            case 18: result = "invalid sender nonce, either missing or wrong size";
                break;
            case 19: result = "invalid certificate template or missing mandatory information";
                break;
            case 20: result = "signer of the message unknown or not trusted";
                break;
            case 21: result = "the transaction identifier is already in use";
                break;
            case 22: result = "the version of the message is not supported";
                break;
            case 23: result = "not authorised";
                break;
            case 24: result = "the request cannot be handled due to system unavailability";
                break;
            case 25: result = "the request cannot be handled due to system failure";
                break;
            case 26: result = "certificate cannot be issued because a duplicate certificate already exists";
                break;
        }

        return result;
    }


}
