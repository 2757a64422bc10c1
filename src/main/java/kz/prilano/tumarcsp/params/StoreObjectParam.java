/*
 * Holds one key-store entry of a profile: serial number, OID, public key, certificate details, key
 * states, algorithm, CA certificate and private key handle. One constructor takes only name, OID,
 * serial, profile and time; the other copies one slot from the parallel lists of a KeyParams.
 * getFullProfile combines the profile with the serial number, and optionally a password, into a
 * profile URL through UtilCM.getUrl.
 */
package kz.prilano.tumarcsp.params;

import java.util.Date;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.X509CertificateInfo;

public class StoreObjectParam {

    @Deprecated
    public Date timeCreate;
    @Deprecated
    public String oid;
    @Deprecated
    public String sn;
    private String pubKey;
    private X509CertificateInfo x509certificate;
    private Integer keyState;
    private Integer keyExpState;
    private Integer keyAlg;
    @Deprecated
    public String dn;
    @Deprecated
    public String profile;
    private byte[] caX509certificate;
    private Number privateKey;

    /**
     * Key, certificate, state and CA fields stay null here, so getters for them return null for
     * entries built this way.
     */
    public StoreObjectParam(String dn, String oid, String sn, String profile, Date timDate) {
        this.timeCreate = timDate;
        this.oid = oid;
        this.sn = sn;

        this.pubKey = null;
        this.x509certificate = null;
        this.keyState = null;
        this.keyExpState = null;
        this.keyAlg = null;

        this.dn = dn;
        this.profile = profile;
        this.caX509certificate = null;
        this.privateKey = null;
    }

    /**
     * index picks the same position in each of the KeyParams lists, and each element is cast to
     * the field type, so the lists must hold those types at that index. ProfileParams passes only
     * indices where the OID, certificate and serial number are all non-null.
     */
    public StoreObjectParam(String profile, KeyParams keyParams, Integer index) {
        this.timeCreate = (Date)keyParams.getCreateTimeList()[index];
        this.oid = (String) keyParams.getSzOIDList()[index];
        this.sn = (String) keyParams.getSerialNumList()[index];
        this.pubKey = (String) keyParams.getPublicKeyList()[index];
        this.x509certificate = (X509CertificateInfo) keyParams.getCertificateList()[index];
        this.keyState =(Integer) keyParams.getKeyStateList()[index];
        this.keyExpState =(Integer) keyParams.getKeyExpStateList()[index];
        this.keyAlg =(Integer) keyParams.getKeyAlgIDList()[index];

        this.dn = null;
        // With a certificate, its subject DN and notBefore replace the creation time from the key
        // list; notBefore falls back to the current time when validFrom does not parse. Without
        // one, dn stays null.
        if (x509certificate != null) {
        this.dn = x509certificate.getDnSubject();
        this.timeCreate = x509certificate.getNotBefore();
        }

        this.profile = profile;
        this.caX509certificate = (byte[]) keyParams.getCaCertificateList()[index];
        this.privateKey = (Number) keyParams.getPrivateKeyList()[index];
    }

    /**
     * Формирование profile из доступных полей.
     *
     * @return profile.
     */
    public String getFullProfile() {
        // The serial number is appended to the profile URL. URL_SN versus URL_PASS tells getUrl
        // the serial number from the password.
        return UtilCM.getUrl(profile, sn, LibraryWrapper.URL_SN);
    }

    /**
     * Формирование profile из доступных полей.
     *
     * @param pass Пароль.
     * @return profile.
     */
    public String getFullProfile(String pass) {
        // The password is attached first and the serial number is then added to that result, so
        // the returned URL carries both.
        String fullProfile = UtilCM.getUrl(profile, pass, LibraryWrapper.URL_PASS);
        return UtilCM.getUrl(fullProfile, sn, LibraryWrapper.URL_SN);
    }

    @Override
    public String toString() {
        // Fields are joined by a comma and two spaces; the byte array and the certificate object
        // print as their default object strings, not their contents.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(profile).append(",  ").
                append(dn).append(",  ").
                append(sn).append(",  ").
                append(oid).append(",  ").
                append(timeCreate).append(",  ").
                append(pubKey).append(",  ").
                append(x509certificate).append(",  ").
                append(keyState).append(",  ").
                append(keyExpState).append(",  ").
                append(keyAlg).append(",  ").
                append(caX509certificate).append(",  ").
                append(privateKey);
        return stringBuffer.toString();
    }

    public Date getTimeCreate() {
        return timeCreate;
    }

    public String getOid() {
        return oid;
    }

    public String getSn() {
        return sn;
    }

    public String getPubKey() {
        return pubKey;
    }

    public X509CertificateInfo getX509certificate() {
        return x509certificate;
    }

    public Integer getKeyState() {
        return keyState;
    }

    public Integer getKeyExpState() {
        return keyExpState;
    }

    public Integer getKeyAlg() {
        return keyAlg;
    }

    public String getDn() {
        return dn;
    }

    public String getProfile() {
        return profile;
    }

    public byte[] getCaX509certificate() {
        return caX509certificate;
    }

    public Number getPrivateKey() {
        return privateKey;
    }
}
