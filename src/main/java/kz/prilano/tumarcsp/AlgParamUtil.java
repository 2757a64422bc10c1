/*
 * Builds lookup tables of the algorithms and key algorithms a provider reports, using throwaway
 * verify contexts. The constructor fills the general algorithm tables with setAlgoritm and then
 * the key tables with setKey. Every enumeration follows one pattern: acquire a context, ask first
 * with CRYPT_FIRST, keep asking with flags 0 until the provider returns null, then release the
 * context.
 */
package kz.prilano.tumarcsp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;

/**
 * Класс для определения доступных алгоритмов и типов ключей.
 */
public class AlgParamUtil {

    /**
     * Keyed by OID string; the value is what UtilCM.byteToInt reads from offset 0 of each
     * enumerated record.
     */
    public Hashtable<String, Integer> alg;
    /**
     * Maps display name to OID, so a name reaches its id through alg.
     */
    public Hashtable<String, String> algName;
    /**
     * Filled only by setKey, from both signature and exchange key enumerations; getOID searches it
     * in reverse.
     */
    public Hashtable<String, Integer> algKey;
    public Hashtable<String, String> algKeyName;
    public Hashtable<Integer, String> algKeyName2;
    /**
     * Only holds the id of the record parsed most recently.
     */
    private int halg;

    public AlgParamUtil() {
        alg = new Hashtable<String, Integer>();
        algName = new Hashtable<String, String>();
        algKey = new Hashtable<String, Integer>();
        algKeyName = new Hashtable<String, String>();
        algKeyName2 = new Hashtable<Integer, String>();
        setAlgoritm();
        setKey();
    }

    public void setAlgoritm() {
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        byte[] data;
        // CRYPT_FIRST restarts the enumeration; after the first non-null record the flag drops to
        // 0 so later calls continue it.
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        do {
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, LibraryWrapper.PP_ENUMALGS_EX, dwFlags, 0);
            if (data != null) {
                dwFlags = 0;
                halg = UtilCM.byteToInt(data, 0, 1);
                // Name starts at byte 24 and OID at byte 48, each ending at the first zero byte or
                // the record end, decoded with the default charset.
                String name = new String(data, 24, DataConverter.getSizeWithoutNulls(data, 24));
                String oid = new String(data, 48, DataConverter.getSizeWithoutNulls(data, 48));
                // A repeated OID or name overwrites the earlier entry.
                alg.put(oid, halg);
                algName.put(name, oid);
            }
        } while (data != null);

        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
    }

    @Deprecated
    public int getSize(byte[] data, int offset) {
        return DataConverter.getSizeWithoutNulls(data, offset);
    }

    /**
     * Linear scan for an OID whose id equals algID; returns "" when none matches, and with
     * duplicate ids the winner depends on Hashtable iteration order.
     */
    public String getOID(int algID) {
        String oid = "";

        for (Map.Entry<String, Integer> entry : algKey.entrySet()) {
            if (entry.getValue() == algID) {
                oid = entry.getKey();
                break;
            }
        }

        return oid;
    }

    /**
     * field selects which provider list to enumerate and param is passed as the last argument of
     * each query; records are kept in provider order and the list is empty if the first query
     * returns null.
     */
    public List<byte[]> getAttribute(int param, int field) {
        byte[] data;
        List<byte[]> ret = new ArrayList<byte[]>();
        Number hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        do {
            data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, field, dwFlags, param);
            if (data != null) {
                dwFlags = 0;
                ret.add(data);
            }
        } while (data != null);

        TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
        return ret;
    }

    /**
     * Relies on the three sign lists, and the three exchange lists, being index-aligned: entry i
     * of oid, algID and name must describe one key algorithm, and the loop is bounded by the OID
     * list size.
     */
    public void setKey() {
        List<byte[]> oid = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
        List<byte[]> algID = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
        List<byte[]> name = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);

        List<byte[]> oidEX = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
        List<byte[]> algIDEX = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
        List<byte[]> nameEX = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);

        int i;
        for (i = 0; i < oid.size(); i++) {
            // Converts the whole returned arrays, without the zero trimming applied in
            // setAlgoritm.
            algKey.put(new String(oid.get(i)), UtilCM.byteToInt(algID.get(i), 0, 1));
            algKeyName.put(new String(oid.get(i)), new String(name.get(i)));
            algKeyName2.put(UtilCM.byteToInt(algID.get(i), 0, 1), new String(name.get(i)));
        }
        // Exchange entries are written after signature ones, so a shared OID or id ends up with
        // the exchange values.
        for (i = 0; i < oidEX.size(); i++) {
            algKey.put(new String(oidEX.get(i)), UtilCM.byteToInt(algIDEX.get(i), 0, 1));
            algKeyName.put(new String(oidEX.get(i)), new String(nameEX.get(i)));
            algKeyName2.put(UtilCM.byteToInt(algIDEX.get(i), 0, 1), new String(nameEX.get(i)));
        }
    }
}
