package kz.prilano.tumarcsp;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kz.prilano.tumarcsp.params.StoreObjectParam;

/**
 * Класс для работы с профилями ключей.
 * 
 */
public class ProfileParams {
    public Hashtable<String, KeyParams> profileList = new Hashtable<>();
    public List<StoreObjectParam> lst = new ArrayList<>();

    /**
     * Конструктор объекта. Собирает список профилей и ключей хранилища.
     */
    public ProfileParams() throws NoSuchProviderException, ParseException, CertificateException {
	createList();
    }

    private void createList() throws NoSuchProviderException, ParseException, CertificateException {
	// This provider context is only used to enumerate profile names.
	Number hProv1 = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);

	// The first call passes CRYPT_FIRST to start enumeration; later calls pass 0 to continue from the
	// previous name.
	boolean fFirst = true;
	// A non-null placeholder so that the loop body runs at least once.
	byte[] profileNameBuff = new byte[1];
	// перебор профилей: первый запрос с флагом 1, далее с 0, пока провайдер не вернёт null
	while (profileNameBuff != null)
	    try {
		// A failed enumeration request leaves this null and ends the loop.
		profileNameBuff = null;
		profileNameBuff = TumarCspFunctions
			.cpGetProvParamByte(hProv1, 57, fFirst ? LibraryWrapper.CRYPT_FIRST : 0, 0);
		if (profileNameBuff != null) {
		    // Trailing zero bytes are excluded, so a buffer of "abc" followed by two zero bytes
		    // yields the three-character string "abc".
		    String profile = new String(profileNameBuff, 0, getSize(profileNameBuff, 0));
		    profile = getProfileName(profile, true);
		    Number hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
		    KeyParams pKey = new KeyParams(hProv);
		    profileList.put(profile, pKey);
		    Object[] oidList = pKey.getSzOIDList();
		    Object[] certList = pKey.getCertificateList();
		    Object[] snList = pKey.getSerialNumList();
		    // A key slot becomes a StoreObjectParam only when its OID, certificate and serial
		    // number are all present; partly filled slots are skipped.
		    for (int i = 0; i < pKey.getLength(); i++) {
			if (oidList[i] != null && certList[i] != null && snList[i] != null) {
			    StoreObjectParam prm = new StoreObjectParam(profile, pKey, i);
			    lst.add(prm);
			}
		    }
		    // The per-profile context is released only on the success path; an exception thrown
		    // earlier in the body skips this release.
		    TumarCspFunctions.cpReleaseContext(hProv, 0);
		    fFirst = false;
		}
	    } catch (Exception e) {
		// Any failure moves the enumeration past the first request, so the next call continues
		// rather than restarting. A failure for one profile goes on to the next name.
		fFirst = false;
	    }
	TumarCspFunctions.cpReleaseContext(hProv1, 0);
    }

    /*
     * возвращает размер занятой памяти данной строкой в байтах
     */
    public int getSize(byte[] profileNameBuff, int ofset) {
	return DataConverter.getSizeWithoutNulls(profileNameBuff, ofset);
    }

    /**
     * Добавляет или убирает префикс "profile://" у имени профиля.
     * Пустые строки и URL с другой схемой возвращаются без изменений.
     */
    public static String getProfileName(String profile, Boolean isPrefixNeed) {
	String rez;
	if (profile == null) {
	    rez = null;
	} else if (profile.trim().length() == 0) {
	    rez = profile;
	} else if (!isProfile(profile)) {
	    rez = profile;
	} else {
	    rez = profile;
	    if (isPrefixNeed) {
		// The prefix check ignores leading spaces, but the prefix itself is added in front of the
		// untrimmed string.
		if (!rez.trim().startsWith("profile://")) {
		    rez = "profile://".concat(rez);
		}
	    } else {
		if (!isPrefixNeed && rez.trim().startsWith("profile://")) {
		    rez = rez.trim().substring("profile://".length());
		}
	    }
	}
	return rez;
    }

    private static boolean isProfile(String profile) {
	return !profile.contains("://") || profile.contains("profile://");
    }
}
