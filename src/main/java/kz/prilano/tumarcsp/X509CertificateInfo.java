/*
 * Imports a certificate blob into the given provider as a key handle and reads its validity
 * strings, subject and issuer DNs, serial number and algorithm id as key parameters, then destroys
 * the handle. The results are kept as plain fields filled once by the constructor. parseDN turns
 * each DN string into a map keyed by upper-cased attribute names, which getSubjectDNAttrib and
 * getIssuerDNAttrib query. getNotBefore and getNotAfter turn the stored validity strings into
 * dates on each call.
 */
package kz.prilano.tumarcsp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import kz.prilano.core.UtilCM;

/*
 Чтение содержимого сертификата для интроспекции.
*/
public class X509CertificateInfo {

    String dnSubject = "";
    String dnIssuer = "";
    String serialNumber = "";
    int algID = 0;
    String validFrom = "";
    String validTo = "";
    byte[] certBlob = null;
    Map<String, String> dnSubj;
    Map<String, String> dnIssu;

    /**
     * Any failure is printed, which leaves the remaining fields at their defaults. dnSubj and
     * dnIssu stay null when the failure comes before they are parsed.
     */
    public X509CertificateInfo(byte[] blob, Number hProv) {
        // hKey stays 0 until cpImportKey returns, so the catch block destroys a key only if the
        // import produced one.
        Number hKey = 0;
        try {
            certBlob = blob;
            hKey = TumarCspFunctions.cpImportKey(hProv, blob, blob.length, 0, 0);
            byte[] dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CRT_VFROM, 0);
            validFrom = new String(dw);
            dw = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CRT_VTO, 0);
            validTo = new String(dw);
            // DN bytes are decoded as CP1251 after null bytes are dropped, and the raw string is
            // parsed into a map right after, so dnSubj and dnSubject come from the same data.
            dnSubject = DataConverter.byteArrayToStringWithoutNulls(
                    TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CRT_SUBJ_DN, 0), "CP1251");
            dnSubj = parseDN(dnSubject);
            dnIssuer = DataConverter.byteArrayToStringWithoutNulls(
                    TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CRT_ISSU_DN, 0), "CP1251");
            dnIssu = parseDN(dnIssuer);
            serialNumber = UtilCM.array2hex(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_KEY_SN, 0));
            algID = UtilCM.byteToInt(TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_ALGID, 0), 0, 1);
            TumarCspFunctions.cpDestroyKey(hProv, hKey);

        } catch (Exception e) {
            if (hKey.intValue() != 0) {
                TumarCspFunctions.cpDestroyKey(hProv, hKey);
            }
            e.printStackTrace();
        }
    }

    /**
     * @return the dnSubject
     */
    public String getDnSubject() {
        return dnSubject;
    }

    /**
     * @return the dnIssuer
     */
    public String getDnIssuer() {
        return dnIssuer;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return the algID
     */
    public int getAlgID() {
        return algID;
    }

    /**
     * @return the validFrom
     */
    public String getValidFrom() {
        return validFrom;
    }

    /**
     * @return the validTo
     */
    public String getValidTo() {
        return validTo;
    }

    /**
     * @return the notAfter
     */
    public Date getNotAfter() {
        // Starts from the current time, so a validTo that does not match the pattern, including
        // the empty default, yields the current time rather than an exception.
        Date dt = new Date();
        SimpleDateFormat sdfdt = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        // A zero offset makes the literal trailing Z mean UTC, so the result does not shift with
        // the local time zone.
        sdfdt.setTimeZone(new SimpleTimeZone(0, "Z"));
        try {
            dt = sdfdt.parse(validTo);
        } catch (ParseException e) {

        }
        return dt;
    }

    /**
     * @return the notBefore
     */
    public Date getNotBefore() {
        Date dt = new Date();
        SimpleDateFormat sdfdt = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        sdfdt.setTimeZone(new SimpleTimeZone(0, "Z"));
        try {
            dt = sdfdt.parse(validFrom);
        } catch (ParseException e) {

        }
        return dt;
    }

    public static Map<String, String> parseDN(String txt) {

        // разделитель атрибутов: ';' если он есть в строке, иначе ','
        String delim;
        // The delimiter is chosen once for the whole string: "CN=Test; O=A, B" splits on ';' and
        // keeps "A, B" as one value, while "CN=Test, O=A" splits on ','.
        if (txt.indexOf(';', 0) != -1) {
            delim = ";";
        } else {
            delim = ",";
        }

        String xs[] = txt.split(delim);
        Map<String, String> m = new TreeMap<String, String>();
        for (String x : xs) {
            // Only the first '=' splits a part, so values may contain '='; parts without '=' are
            // skipped, and a repeated attribute keeps its last value.
            int pos = x.indexOf('=');
            if (pos != -1) {
                String key = x.substring(0, pos);
                String value = x.substring(pos + 1, x.length());
                // Keys are trimmed and upper-cased, so " cn = Test " is stored as CN to Test; the
                // TreeMap keeps keys sorted.
                m.put(key.trim().toUpperCase(), value.trim());
            }
        }
        return m;

    }

    public String getSubjectDNAttrib(String attr) {
        // attr must be upper-case to match the stored keys; an absent attribute gives null.
        return dnSubj.get(attr);
    }

    public String getIssuerDNAttrib(String attr) {
        return dnIssu.get(attr);
    }

    /**
     * @return the certBlob
     */
    public byte[] getCertBlob() {
        return certBlob;
    }

}
