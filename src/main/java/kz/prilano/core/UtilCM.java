/*
 * Static helpers that convert between byte arrays and hexadecimal text, between ints and 4-byte
 * arrays in either byte order, and copy slices of arrays; one more helper rewrites a profile URL
 * through TumarCspFunctions. The byte-order methods take an endian flag where 0 means
 * little-endian and 1 means big-endian, and any other value throws IllegalArgumentException. The
 * URL helper acquires a crypto context, uses it for one conversion and releases it before
 * returning.
 */
package kz.prilano.core;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class UtilCM {
    /**
     * Digit table indexed by a nibble value 0..15, giving uppercase hex digits.
     */
    public final static String hexChars = "0123456789ABCDEF";

    /**
     * Only the low 8 bits of x are used, because each mask keeps one nibble; a negative byte such
     * as -1 (0xFFFFFFFF) still yields "FF".
     */
    public static String toHexByte(int x) {
        int l, r;

        l = (x >> 4) & 0x0F;
        r = x & 0x0F;

        return "" + hexChars.charAt(l) + hexChars.charAt(r);
    }

    /**
     * Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: byte 0x0A
     * gives "10a", then "0a". Unlike array2hex, the output is lowercase, and this is an instance
     * method.
     */
    public String getHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Expects an even-length string of hex digits, and each pair becomes one byte with the high
     * nibble first, e.g. "1F" gives 0x1F. With an odd length, the final pair reads past the end
     * and throws StringIndexOutOfBoundsException.
     */
    public static byte[] hex2array (final String src) {
        int             l = src.length ();
        byte[] result= new byte[l / 2];

        for (int i = 0; i < l; i += 2)
        {
            result[i / 2] = (byte) ((Character.digit (src.charAt (i), 16) << 4)
                    + Character.digit (src.charAt (i+1), 16));
        }

        return result;
    }


    public static String array2hex (byte[] value)
    {
        String ret = new String ();

        for (int i = 0; i < value.length; i++)
            ret += toHexByte (value[i]);

        return ret;
    }

    /**
     * Encodes only the first ll bytes and appends "..." to show the output is cut short; ll must
     * not exceed value.length.
     */
    public static String array2hex (byte[] value, int ll)
    {
        String ret = new String ();

        for (int i = 0; i < ll; i++)
            ret += toHexByte (value[i]);

        return ret + "...";
    }


	/*
     *  Собирает int из четырёх байтов начиная с j (big-endian).
	  */ 
	@Deprecated	
    public static int byteToInt(byte x[], int j) {
		return byteToInt(x, j, 1);
	}

    // endian: 0 - little-endian, 1 - big-endian
    public static int byteToInt(byte x[], int j, int endian) {
        int a,p,q,r,i;

		switch(endian) {
			case 0: 
				a = j;
				p=x[a++]&255;
				q=x[a++]&255;
				r=x[a++]&255;
				// The top byte is left unmasked because shifting it left by 24 pushes out any
				// sign-extension bits.
				i=x[a++];
				i = (i << 24) | (q << 8) | (r << 16) | p;
				break;
			case 1:
				a = j;
				p=x[a++]<<24;
				q=x[a++]&255;
				r=x[a++]&255;
				i=x[a++]&255;
				i=p|(q<<16)|(r<<8)|i;
				break;
			default:
				throw new IllegalArgumentException("Illegal type: " + endian);

		
		}
        return i;


    }


	/*
     *  Раскладывает int в четыре байта (big-endian).
	  */ 
	@Deprecated
    public static byte[] intToByte(int i) {
		return intToByte(i, 1);
	}	

    /**
     * Inverse of byteToInt with the same flag: 0x01020304 gives 04 03 02 01 for endian 0 and 01 02
     * 03 04 for endian 1. Each byte cast keeps only the low 8 bits of its shifted slice.
     */
    public static byte[] intToByte(int i, int endian) {
        byte[] buff = new byte[4];

		switch(endian) {
			case 0: 
				buff[0]=(byte)(i);
				buff[1]=(byte)(i >>> 8);
				buff[2]=(byte)(i >>> 16);
				buff[3]=(byte)(i >>> 24);
				break;
			case 1:
				buff[0]=(byte)(i >>> 24);
				buff[1]=(byte)(i >>> 16);
				buff[2]=(byte)(i >>> 8);
				buff[3]=(byte)i;
				break;
			default:
				throw new IllegalArgumentException("Illegal type: " + endian);
		}

        return buff;
    }

	public static byte[] copyByte(byte[] b, int offset, int length) {
        byte[] buff = new byte[length];
        System.arraycopy(b, offset, buff, 0,length);
        return buff;
	}

	/**
	 * Copies length bytes starting at offset into a new array in reverse order, e.g. 01 02 03
	 * becomes 03 02 01.
	 */
	public static byte[] inverseCopyByte(byte[] b, int offset, int length) {
        byte[] buff = new byte[length];
        for (int i=0; i<length; i++)
			buff[length-i-1] = b[offset+i];
        return buff;
	}

	/**
	 * Endian 0 returns the slice reversed and endian 1 returns it as stored, matching the flag
	 * values of byteToInt and intToByte.
	 */
	public static byte[] copyByte(byte[] b, int offset, int length, int endian) {
        switch(endian) {
			case 0: 
				return inverseCopyByte(b, offset, length);
			case 1:
				return copyByte(b, offset, length);
			default:
				throw new IllegalArgumentException("Illegal type: " + endian);
		}
	}

	@Deprecated
    public static String getFullProfileName(String profile, String url, int action) {
		return getUrl(profile, url, action);
    }


    /**
     * Null arguments become empty strings, and both arguments are trimmed before conversion. The
     * context is released right after cpUrlToNewUrl, so each call acquires and frees its own
     * context.
     */
    public static String getUrl(String profile, String url, int action) {

        profile = (profile==null) ? "" : profile.trim();
        url = (url==null) ? "" : url.trim();
        Number hContext = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);

        String ret = TumarCspFunctions.cpUrlToNewUrl(profile, url, action, hContext);
        TumarCspFunctions.cpReleaseContext(hContext, 0);

        return ret;
    }

}
