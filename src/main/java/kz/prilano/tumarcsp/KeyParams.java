package kz.prilano.tumarcsp;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.DateUtils;
import kz.prilano.tumarcsp.params.StoreObjectParam;

/**
 * Класс для взаимодействия с аметом
 */
public class KeyParams {

    private String pszContainer = "";
    private Number hProv;
    private int length;
    private Object[] createTimeList;
    private Object[] szOIDList;
    private Object[] serialNumList;
    private Object[] publicKeyList;
    private Object[] certificateList;
    private Object[] keyStateList;
    private Object[] keyExpStateList;
    private Object[] keyAlgIDList;
    private Object[] caCertificateList;
    private Object[] privateKeyList;

    @Deprecated
    public static final int PK_CREATETIME = 1;
    @Deprecated
    public static final int PK_SZOID = 2;
    @Deprecated
    public static final int PK_SERIALNUM = 3;
    @Deprecated
    public static final int PK_PUBLICKEY = 4;
    @Deprecated
    public static final int PK_CERTIFICATE = 5;
    @Deprecated
    public static final int PK_KEYSTATE = 6;
    @Deprecated
    public static final int PK_KEY_EXP_STATE = 7;
    @Deprecated
    public static final int PK_KEY_ALGID = 8;
    private CSPUtil cspUtil = new CSPUtil();

    /**
     * Получение списка уникальных id аметов(имён контейнеров). Для использования
     * с get*List()
     *
     * @param hProv - Хэндл провайдера, у которого получаем амет.
     * @throws ParseException
     */
    public KeyParams(Number hProv) throws ParseException {
        this.hProv = hProv;
        byte[] len = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_CNT_KEYS_COUNT, 1, 0);
        length = UtilCM.byteToInt(len, 0, 1);
        byte[] pszContainerBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_CONTAINER, 0, 0);
        pszContainer = new String(pszContainerBytes, 0, DataConverter.getSizeWithoutNulls(pszContainerBytes, 0));
        createTimeList = new Object[length];
        szOIDList = new Object[length];
        serialNumList = new Object[length];
        publicKeyList = new Object[length];
        certificateList = new Object[length];
        keyStateList = new Object[length];
        keyExpStateList = new Object[length];
        keyAlgIDList = new Object[length];
        caCertificateList = new Object[length];
        privateKeyList = new Object[length];
        setCreateTimeList();
        setSzOIDList();
        setSerialNumList();
        setPublicKeyList();
        setCertificateList();
        setKeyStateList();
        setKeyExpStateList();
        setKeyAlgIDList();
        // CA certificates and private keys look up by serial number and key algorithm, so they
        // must run after serial numbers and algorithm ids are filled.
        setCaCertificateList();
        setPrivateKeyList();
    }

    /**
     * Case-insensitive match over serial numbers; a null entry never matches. Throws if none is
     * found.
     */
    public Integer getIndexSN(String sn) throws Exception {
        for (int i = 0; i < serialNumList.length; i++) {
            if (sn.equalsIgnoreCase((String) serialNumList[i])) {
                return i;
            }
        }
        throw new Exception("Certificate with serial number \"" + sn + "\" not found");
    }

    /**
     * Массив дат создания ключей
     *
     * @return массив дат
     */
    public Object[] getCreateTimeList() {
        return createTimeList;
    }

    /**
     * Запись в массив дат
     *
     * @throws ParseException
     */
    private void setCreateTimeList() throws ParseException {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_CREATETIME);
            String str = new String(result);
            Date dt = getDate(str);
            createTimeList[i] = dt;
            dwFlags = 0;
        }
    }

    /**
     * Массив OID ключа
     *
     * @return массив OID
     */
    public Object[] getSzOIDList() {
        return szOIDList;
    }

    /**
     * Запись в массив OID ключа
     */
    private void setSzOIDList() {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_SZOID);
            szOIDList[i] = new String(result);
            dwFlags = 0;
        }
    }

    /**
     * Массив серийных номеров ключей
     *
     * @return массив серийных номеров
     */
    public Object[] getSerialNumList() {
        return serialNumList;
    }

    /**
     * Запись в массив серийных номеров
     */
    private void setSerialNumList() {
        byte[] serialNumBytes;
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            serialNumBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_SERIALNUM);
            if (serialNumBytes != null) {
                // Stored as upper-case hex; a null reply leaves the entry null, and that key gets
                // no CA certificate or private key.
                serialNumList[i] = UtilCM.array2hex(serialNumBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }

    /**
     * Массив открытых ключей
     *
     * @return массив открытых ключей
     */
    public Object[] getPublicKeyList() {
        return publicKeyList;
    }

    /**
     * Запись в массив открытых ключей
     */
    private void setPublicKeyList() {
        byte[] publicKeyBytes;
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            publicKeyBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_PUBLICKEY);
            if (publicKeyBytes != null) {
                // Stored as an upper-case hex string, not as raw bytes.
                publicKeyList[i] = UtilCM.array2hex(publicKeyBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }

    /**
     * Массив сертификатов
     *
     * @return массив сертификатов
     */
    public Object[] getCertificateList() {
        return certificateList;
    }

    /**
     * Запись в массив сертификатов
     */
    private void setCertificateList() {
        byte[] certBytes;
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            certBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_CERTIFICATE);
            // An empty or null reply stores null for that key.
            if ((certBytes != null) && (certBytes.length > 0)) {
                X509CertificateInfo cert = new X509CertificateInfo(certBytes, hProv);
                certificateList[i] = cert;
            } else {
                certificateList[i] = null;
            }
            dwFlags = 0;
        }
    }

    /**
     * Массив состояния ключей
     *
     * @return массив состояния ключей
     */
    public Object[] getKeyStateList() {
        return keyStateList;
    }

    /**
     * Запись в массив состояния ключей
     */
    private void setKeyStateList() {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEYSTATE);
            keyStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    /**
     * Массив срока действия ключей
     *
     * @return массив срока действия ключей
     */
    public Object[] getKeyExpStateList() {
        return keyExpStateList;
    }

    /**
     * Запись в массив срока действия ключей
     */
    private void setKeyExpStateList() {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEY_EXP_STATE);
            keyExpStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    /**
     * Массив типов алгоритмов у ключей
     *
     * @return массив типов алгоритмов у ключей
     */
    public Object[] getKeyAlgIDList() {
        return keyAlgIDList;
    }

    /**
     * Запись в массив типов алгоритмов
     */
    private void setKeyAlgIDList() {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for (int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEY_ALGID);
            keyAlgIDList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    /**
     * Массив сертификатов ЦС
     *
     * @return массив сертификатов ЦС
     */
    public Object[] getCaCertificateList() {
        return caCertificateList;
    }

    /**
     * Запись в массив сертификатов ЦС
     */
    private void setCaCertificateList() {
        for (int i = 0; i < length; i++) {
            caCertificateList[i] = serialNumList[i] == null ? null : getCaCertificate((String) serialNumList[i]);
        }
    }

    /**
     * Запрос сертификата ЦС
     *
     * @param alias - серийный номер ключа
     * @return сертификат
     */
    public Object getCaCertificate(String alias) {
        // Throws when the serial number is blank; every other failure is printed and gives null.
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException("CA Certificate not found. Alias is null or empty. Alias: " + alias);
        }
        Number hProvKey;
        Number hKey;
        byte[] bs;
        try {
            int keySpec;
            // The key type (signature or exchange) is derived from the stored algorithm id, then
            // used to pick the user key inside a context opened on a URL for this serial.
            keySpec = cspUtil.getTypeKey(((Integer) keyAlgIDList[getIndexSN(alias).intValue()]).intValue());
            String urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String) serialNumList[getIndexSN(alias).intValue()], LibraryWrapper.URL_SN, hProv);
            hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
            hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            bs = TumarCspFunctions.cpGetKeyParamData(hProvKey, hKey, LibraryWrapper.KP_CERTIFICATE_CA, 0);
            TumarCspFunctions.cpDestroyKey(hProvKey, hKey);
            TumarCspFunctions.cpReleaseContext(hProvKey, 0);
            return bs;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Массив приватных ключей
     *
     * @return массив приватных ключей
     */
    public Object[] getPrivateKeyList() {
        return privateKeyList;
    }

    /**
     * Запись в массив приватных ключей
     */
    private void setPrivateKeyList() {
        for (int i = 0; i < length; i++) {
            privateKeyList[i] = serialNumList[i] == null ? null : getPrivateKey((String) serialNumList[i]);
        }
    }

    /**
     * Запрос приватного ключа
     *
     * @param alias - серийный номер ключа
     * @return приватный ключ
     */
    public Object getPrivateKey(String alias) {
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
        }
        Number hProvKey;
        Number hKey;
        try {
            int keySpec;
            keySpec = cspUtil.getTypeKey(((Integer) keyAlgIDList[getIndexSN(alias).intValue()]).intValue());
            String urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String) serialNumList[getIndexSN(alias).intValue()], LibraryWrapper.URL_SN, hProv);
            hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
            hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            // Returns the key handle itself, not key bytes; the handle belongs to the context
            // opened above.
            return hKey;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Получить количество ключей на носителе
     *
     * @return количество ключей в возвращаемом Enumeration
     */
    public int getLength() {
        return length;
    }

    /**
     * Из строки получения даты создания ключа сделать Date
     *
     * @param time - Дата и время ключа в виде String
     * @return Дату и время ключа в Date
     * @throws ParseException
     */
    public Date getDate(String time) throws ParseException {
        return DateUtils.getInstance().stringToDate(time);
    }

    /**
     * Перевод массива в Enumeration
     *
     * @param obj - массив объектов
     * @return Enumeration
     */
    public static Enumeration makeEnumeration(final Object obj) {
        Class type = obj.getClass();
        if (!type.isArray()) {
            throw new IllegalArgumentException(obj.getClass().toString());
        }
        return new Enumeration() {

            int cursor;
            int size = Array.getLength(obj);

            public boolean hasMoreElements() {
                return cursor < size;
            }

            public Object nextElement() {
                // Past the end, Array.get throws ArrayIndexOutOfBoundsException rather than
                // NoSuchElementException.
                return Array.get(obj, cursor++);
            }
        };
    }

    /**
     * Получить список дат создания ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getCreateTime() {
        return makeEnumeration(createTimeList);
    }

    /**
     * Получить список OID ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getSzOID() {
        return makeEnumeration(szOIDList);
    }

    /**
     * Получить список серийных номеров ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getSerialNum() {
        return makeEnumeration(serialNumList);
    }

    /**
     * Получить список открытых ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getPublicKey() {
        return makeEnumeration(publicKeyList);
    }

    /**
     * Получить список сертификатов ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getCertificate() {
        return makeEnumeration(certificateList);
    }

    /**
     * Получить список состояния ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getKeyState() {
        return makeEnumeration(keyStateList);
    }

    /**
     * Получить список сроков действия ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getKeyExpState() {
        return makeEnumeration(keyExpStateList);
    }

    /**
     * Получить список типов алгоритмов ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getKeyAlgID() {
        return makeEnumeration(keyAlgIDList);
    }

    /**
     * Получить список параметров объектов ключей на носителе
     *
     * @return Enumeration
     */
    public Enumeration getObjectParam() {
        List<StoreObjectParam> lst = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            StoreObjectParam prm = new StoreObjectParam(pszContainer, this, i);
            lst.add(prm);
        }
        return makeEnumeration(lst.toArray());
    }
}
