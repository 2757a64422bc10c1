/*
 * Java side of a JNI binding to a native cryptographic provider library. It combines a static
 * loader that finds and loads the library for the running OS and JVM data model, native entry
 * points for contexts, keys, hashing, signing, verification, encryption, profiles and URLs, and
 * many integer and OID constants passed to those entry points as algorithm ids, parameter ids and
 * flags. One of the initialize methods has to run before any native method is called, because
 * calling a native method whose library is not loaded throws UnsatisfiedLinkError. After loading,
 * initialize stores the library's answer from cpGetTumarCspBit in the shared static libraryBit.
 * Most native operations come as an int-handle and a long-handle overload.
 */
package kz.prilano.tumarcsp;

import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Holds only static members and no instance state. The protected loaders and native methods are
 * reachable from subclasses and from code in this package.
 */
public class LibraryWrapper {
	/**
	 * Set from cpGetTumarCspBit after a library load succeeds, and 0 until then. If the load or
	 * that call throws, the field keeps its previous value, because both initialize methods catch
	 * and print the error instead of rethrowing it.
	 */
	protected static int libraryBit = 0;
	/**
	 * Plain library name in the form System.loadLibrary expects, without platform prefix, suffix
	 * or directory. The field is not final, so its value can change at run time.
	 */
	public static String LIBRARY_NAME = "cptumar";
	/**
	 * The int literal is autoboxed, so this holds an Integer with value 0. Use intValue() where an
	 * int is needed.
	 */
	public static final Number PV_TABLE = 0;

	/**
	 * Returns SUN_CPU_ENDIAN_LITTLE or SUN_CPU_ENDIAN_BIG. Any unexpected result or exception gives
	 * little endian.
	 */
	private static int calculateEndian() {
		// Only a reported ByteOrder.BIG_ENDIAN produces SUN_CPU_ENDIAN_BIG. The null branch, the
		// final else and the empty catch all fall back to the little-endian value.
		try {
			final ByteOrder endianType = ByteOrder.nativeOrder();
			if (endianType == null || endianType == ByteOrder.LITTLE_ENDIAN) {
				return SUN_CPU_ENDIAN_LITTLE;
			} else if (endianType == ByteOrder.BIG_ENDIAN) {
				return SUN_CPU_ENDIAN_BIG;
			} else {
				return SUN_CPU_ENDIAN_LITTLE; // default to little endian
			}
		} catch (Throwable e) {
		}
		return SUN_CPU_ENDIAN_LITTLE; // default to little endian
	}

	/**
	 * Computed once during class initialization. It calls calculateEndian before the two constants
	 * below are declared, but those are compile-time constants inlined into the method. So the
	 * method never sees them as 0, and this field ends up 0 for little endian or 1 for big endian.
	 */
	public static final int SUN_CPU_ENDIAN = calculateEndian();

	public static final int SUN_CPU_ENDIAN_LITTLE = 0;
	public static final int SUN_CPU_ENDIAN_BIG = 1;

	// state information
	public  static final int ISSUING = 0;
	public  static final int REVOCATION = 1;
	public  static final int UPDATING = 2;

	//class message result
	public static final int STATE_WAIT_ADMIN = 2;

	//errors informations
	public static final int PKIFAILURE_INFO_BAD_ALG = 0;
	/**
	 * Failure codes run from 0 to 26 with no gaps, one per name. A code outside that range matches
	 * none of these constants.
	 */
	public static final int PKIFAILURE_INFO_BAD_MESSAGE_CHECK = 1;
	public static final int PKIFAILURE_INFO_BAD_REQUEST = 2;
	public static final int PKIFAILURE_INFO_BAD_TIME = 3;
	public static final int PKIFAILURE_INFO_BAD_CERT_ID = 4;
	public static final int PKIFAILURE_INFO_BAD_DATA_FORMAT = 5;
	public static final int PKIFAILURE_INFO_WRONG_AUTHORITY = 6;
	public static final int PKIFAILURE_INFO_INCORRECT_DATA = 7;
	public static final int PKIFAILURE_INFO_MISSING_TIME_STAMP = 8;
	public static final int PKIFAILURE_INFO_BAD_POP = 9;
	public static final int PKIFAILURE_INFO_CERT_REVOKED = 10;
	public static final int PKIFAILURE_INFO_CERT_CONFIRMED = 11;
	public static final int PKIFAILURE_INFO_WRONG_INTEGRITY = 12;
	public static final int PKIFAILURE_INFO_BAD_RECIPIENT_NONCE = 13;
	public static final int PKIFAILURE_INFO_TIME_NOT_AVAILABLE = 14;
	public static final int PKIFAILURE_INFO_UNACCEPTED_POLICY = 15;
	public static final int PKIFAILURE_INFO_UNACCEPTED_EXTENSION = 16;
	public static final int PKIFAILURE_INFO_ADD_INFO_NOT_AVAILABLE = 17;
	public static final int PKIFAILURE_INFO_BAD_SENDER_NONCE = 18;
	public static final int PKIFAILURE_INFO_BAD_CERT_TEMPLATE = 19;
	public static final int PKIFAILURE_INFO_SIGNER_NOT_TRUSTED = 20;
	public static final int PKIFAILURE_INFO_TRANSACTION_ID_IN_USE = 21;
	public static final int PKIFAILURE_INFO_UNSUPPORTED_VERSION = 22;
	public static final int PKIFAILURE_INFO_NOT_AUTHORISED = 23;
	public static final int PKIFAILURE_INFO_SYSTEM_UNAVAIL = 24;
	public static final int PKIFAILURE_INFO_SYSTEM_FAILURE = 25;
	public static final int PKIFAILURE_INFO_DUPLICATE_CERT_REQ = 26;

	//dwCmpStatus
	public static final int PKISTATUS_INFO_GRANTED = 0;
	public static final int PKISTATUS_INFO_GRANTED_WITH_MODS = 1;
	public static final int PKISTATUS_INFO_REJECTION = 2;
	public static final int PKISTATUS_INFO_WAITING = 3;
	public static final int PKISTATUS_INFO_REVOCATION_WARNING = 4;
	public static final int PKISTATUS_INFO_REVOCATION_NOTIFICATION = 5;
	public static final int PKISTATUS_INFO_KEY_UPDATE_WARNING = 6;
	/**
	 * ACCEPTED has the same value 0 as PKISTATUS_INFO_GRANTED, so a status of 0 matches both
	 * names. A switch cannot list both as separate case labels, because Java rejects duplicate
	 * case constants.
	 */
	public static final int PKISTATUS_INFO_ACCEPTED = 0;

	//Types of CMP messages
	public static final int PKI_CMP_IR = 0;	//Initialization Request
	/**
	 * Message types are numbered 0 to 26 in sequence. The PKI_TRANS_TYPE_ constants near the end
	 * of the class reuse these numbers for the request kinds: for example, PKI_TRANS_TYPE_KUR and
	 * PKI_CMP_KUR are both 7.
	 */
	public static final int PKI_CMP_IP = 1;	//Initialization Response
	public static final int PKI_CMP_CR = 2;	//Certification Request
	public static final int PKI_CMP_CP = 3;	//Certification Response
	public static final int PKI_CMP_P10CR = 4;	//PKCS #10 Certification Req
	public static final int PKI_CMP_POPDECC = 5;	//pop Decryption Challenge
	public static final int PKI_CMP_POPDECR = 6;	//pop Decryption Response
	public static final int PKI_CMP_KUR = 7;	//Key Update Request
	public static final int PKI_CMP_KUP = 8;	//Key Update Response
	public static final int PKI_CMP_KRR = 9;	//Key Recovery Request
	public static final int PKI_CMP_KRP = 10; //Key Recovery Response
	public static final int PKI_CMP_RR = 11;	//Revocation Request
	public static final int PKI_CMP_RP = 12;	//Revocation Response
	public static final int PKI_CMP_CCR = 13;	//Cross-Certification Request
	public static final int PKI_CMP_CCP = 14;	//Cross-Certification Response
	public static final int PKI_CMP_CKUANN = 15;	//CA Key Update Ann
	public static final int PKI_CMP_CANN = 16;	//Certificate Ann
	public static final int PKI_CMP_RANN = 17;	//Revocation Ann
	public static final int PKI_CMP_CRLANN = 18;	//CRL Announcement
	public static final int PKI_CMP_PKI_CONF = 19;	//PKI Confirmation
	public static final int PKI_CMP_NESTED = 20;	//Nested Message
	public static final int PKI_CMP_GENM = 21;	// General Message
	public static final int PKI_CMP_GENP = 22;	//General Response
	public static final int PKI_CMP_ERROR = 23;	//Error Message
	public static final int PKI_CMP_CERT_CONF = 24;	//Certificate confirm
	public static final int PKI_CMP_PR = 25;	//Poll Request
	public static final int PKI_CMP_PP = 26;	//Poll Response

	//general cmp info
	public static final String CMP_GENERAL_IT = "1.3.6.1.5.5.7.4";
	/**
	 * Each of these dotted strings extends the CMP_GENERAL_IT arc. The .50.N ones sit one level
	 * deeper, and their last numbers have gaps (.50.4 and .50.9 are absent, for example), so they
	 * do not form an index range. Compare them with equals, not ==.
	 */
	public static final String CMP_GENERAL_CRT_EXCH = "1.3.6.1.5.5.7.4.1";
	public static final String CMP_GENERAL_IMPL_CONF = "1.3.6.1.5.5.7.4.13";
	public static final String CMP_GENERAL_CRL = "1.3.6.1.5.5.7.4.6";
	public static final String CMP_GENERAL_DEP_KEY = "1.3.6.1.5.5.7.4.50.1";
	public static final String CMP_GENERAL_GET_KEY = "1.3.6.1.5.5.7.4.50.2";
	public static final String CMP_GENERAL_DEL_KEY = "1.3.6.1.5.5.7.4.50.3";
	public static final String CMP_GENERAL_ADD_SECRET = "1.3.6.1.5.5.7.4.50.5";
	public static final String CMP_GENERAL_MOD_SECRET = "1.3.6.1.5.5.7.4.50.6";
	public static final String CMP_GENERAL_GET_SECRET = "1.3.6.1.5.5.7.4.50.7";
	public static final String CMP_GENERAL_DEL_SECRET = "1.3.6.1.5.5.7.4.50.8";
	public static final String CMP_GENERAL_TRANS_LIST = "1.3.6.1.5.5.7.4.50.10";
	public static final String CMP_GENERAL_GET_OPER_CA = "1.3.6.1.5.5.7.4.50.11";
	public static final String CMP_GENERAL_GET_USER_DETAILS = "1.3.6.1.5.5.7.4.50.16";
	public static final String CMP_GENERAL_MOD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.15";
	public static final String CMP_GENERAL_PASS = "1.3.6.1.5.5.7.4.12";
	public static final String CMP_GENERAL_ADD_USER_DETAILS = "1.3.6.1.5.5.7.4.50.14";
	public static final String CMP_GENERAL_SRV_WAIT = "1.3.6.1.5.5.7.4.14";

	/**
	 * Dotted-decimal OID strings. Identical text built elsewhere is a different String object, so
	 * match these with equals.
	 */
	public static final String OID_PKCS9_TIMESTAMPATTR = "1.2.840.113549.1.9.16.2.14";
	public static final String OID_PKCS9_SIGNINGTIME = "1.2.840.113549.1.9.5";
	public static final String OID_PKCS9_LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
	public static final String OID_TRANSACTION_ID = "2.16.840.1.113733.1.9.7";

	// SUN-specific CSP algid's
	public static final int CALG_GOST = 26144;//0x0000 6620;
	public static final int CALG_T3DES = 26115;//0x0000 6603;
	/**
	 * 0x801D is ALG_CLASS_HASH 0x8000 | ALG_SID_TGR3411 29 (0x1D).
	 */
	public static final int CALG_TGR3411 = 32797; //0x0000 801D;
	public static final int CALG_CMP_KEY = 41050; //0x0000A05A;

	public static final int EC_CRYPTO_PRO_HASH_ALG_ID = 32789;//0x0000 8015;
	public static final int TUMAR_HASH_ALG_ID = 32796;//0x0000 801C;
	/**
	 * Has the same value as CALG_TGR3411 and is one above TUMAR_HASH_ALG_ID. The two equal
	 * constants are separate literals, so changing one leaves the other as it is.
	 */
	public static final int EC_HASH_ALG_ID = 32797;//CALG_TGR3411;

	// hash params
	public static final int HP_HASHVAL = 2;

	/**
	 * Hash parameter ids 20 through 37 are consecutive. The time-stamp ids that follow use 0x28 to
	 * 0x2A (40 to 42) and 0x2D to 0x34 (45 to 52), so none of them collides with another or with
	 * HP_HASHVAL 2.
	 */
	public static final int HP_PKCS7_BODY = 20;
	public static final int HP_PKCS7_SIGN_COUNT = 21;
	public static final int HP_PKCS7_CUR_SIGN = 22;
	public static final int HP_PKCS9_CUR_OID = 23;
	public static final int HP_PKCS9A_SIZE = 24;
	public static final int HP_PKCS9A_DATA = 25;
	public static final int HP_PKCS9U_SIZE = 26;
	public static final int HP_PKCS9U_DATA = 27;
	public static final int HP_PKCS7_DATA_SIZE = 28;
	public static final int HP_PKCS7_DATA = 29;
	public static final int HP_PKCS7_HASH_AID = 30;
	public static final int HP_PKCS7_SI_HASH_AID = 31;
	public static final int HP_PKCS7_SI_SIGN_AID = 32;
	public static final int HP_PKCS7_SI_SN = 33;
	public static final int HP_PKCS7_SI_DN = 34;
	public static final int HP_PKCS7_CERTIFICATE = 35;
	public static final int HP_PKCS7_CRT_COUNT = 36;
	public static final int HP_PKCS7_ENUM_CERT = 37;

	// SUN-specific TSP const
	public static final int HP_TIME_STAMP_OID = 0x28;
	public static final int HP_TIME_STAMP_CRT = 0x29;
	public static final int HP_TIME_STAMP_REQ = 0x2A;

	public static final int HP_TSTAMP_BODY = 0x2D;
	public static final int HP_TSTAMP_STSTUS = 0x2E;
	public static final int HP_TSTAMP_HASH = 0x2F;
	public static final int HP_TSTAMP_POLICIE = 0x30;
	public static final int HP_TSTAMP_TIME = 0x31;
	public static final int HP_TSTAMP_SN = 0x32;
	public static final int HP_TSTAMP_DN = 0x33;
	public static final int HP_TSTAMP_NONCE = 0x34;

	public static final int CPD = 0x00000001;
	public static final int VSD = 0x00000002;
	public static final int VPKC = 0x00000003;
	public static final int CCPD = 0x00000004;

	public static final int DEFAULT_ALG_EXCH = 41029;
	public static final int DEFAULT_ALG_SIGN = 43578;

	// MY_TYPE
	public static final int ZERO = 0;
	/**
	 * Defined through ZERO, which has to stay declared above it, because Java rejects a
	 * simple-name forward reference in a field initializer.
	 */
	public static final int ALG_TYPE_ANY = (ZERO);

	//AT_TYPE
	public static final int AT_SIGNATURE = (2);
	public static final int AT_KEYEXCHANGE = (1);

	// MY TYPEdefines for the flags with provider-specific meanings
	public static final int CRYPT_NOHASHOID = 0x00000001;

	/**
	 * Upper-case algorithm names. String.equals is case-sensitive, so a name spelled in another
	 * case does not match these constants.
	 */
	public static final String CRYPTO_PRO_GOST = "GOST3411WITHGOST3410-2001";
	public static final String SHA1WITHRSA = "SHA1WITHRSA";
	public static final String ECGOST34310 = "ECGOST34310";

	  /**
	   * 3 << 13 is 0x6000 (bits 13 and 14) and 3 << 9 is 0x600 (bits 9 and 10). Neither overlaps
	   * the other or an ALG_SID_ value in the low byte, so all three can be ORed without carries.
	   */
	  public static final int
        ALG_CLASS_DATA_ENCRYPT = (3 << 13),

        ALG_TYPE_BLOCK  = (3 << 9);

	  /**
	   * 4 << 13 is 0x8000, the high bits shared by CALG_MAC 0x8005, CALG_SHA_160 0x8004,
	   * CALG_SHA_160_HMAC 0x802b and the hash ids above.
	   */
	  public static final int ALG_CLASS_HASH = (4 << 13);

    public final static int CALG_MAC          =    0x8005,
                            CALG_SHA_160      =    0x8004,
                            CALG_SHA_160_HMAC =    0x802b;

    public final static int ALG_RSA_1536_EXCH = 0xA051,
	                            ALG_SID_RSA_1024    = 80,//0x00000050,
				                      ALG_SID_GOST       =  32,//0x00000020,
	                            ALG_SID_T3DES       =  3,//0x00000003,
                               ALG_SID_TGR3411     =  29;//0x0000001D

	//EXTERNAL PKCS #7 message encoding
	  public final static int PKCS7_NO_AUTH_ATR = 0x00008000;
	  /**
	   * 0x8000 and 0x4000 are distinct single bits, so both can be ORed into one flags word.
	   */
	  public final static int PKCS7_NO_CONT_TYPE = 0x00004000;

	//CRYPT NEW keyset Flag
	 public final static int CRYPT_NEWKEYSET = 0x00000008,
							CRYPT_VERIFYCONTEXT = 0xF0000000,
							CRYPT_DELETEKEYSET = 0x00000010,
							CRYPT_EXPORTABLE = 0x00000001;

	/**
	 * Searches java.library.path for the platform file derived from the plain name, then asks the
	 * library for libraryBit. The cpGetTumarCspBit call must come after the load, because a native
	 * call before it throws UnsatisfiedLinkError. Being static synchronized, this method and the
	 * no-argument overload never run at the same time.
	 */
	protected static synchronized void initialize(String name) {
		try {
			System.loadLibrary(name);
			libraryBit = cpGetTumarCspBit();
		} catch (Throwable e) {
			// The error is printed and not rethrown, so the method returns normally and libraryBit
			// keeps its earlier value.
			e.printStackTrace();
		}
	}

	// Loads the native library from the path properties or from the platform's default install location
	protected static synchronized void initialize() {
		// Choice order: a path property wins only when it matches the JVM data model; otherwise a
		// fixed install path per OS family is used. For example, a 64-bit JVM with only
		// tumarcsp.32.library.path set skips that property and falls through to the OS checks.
		try {
			// Holds "32" or "64" on JVMs that set it. Each branch below that compares it with
			// equals throws NullPointerException if it is unset, and the outer catch prints that.
			String sunArchDataModel = System.getProperty("sun.arch.data.model");
			// os.name is upper-cased, in the root locale, so that the contains checks below match
			// regardless of how the JVM spells its case.
			String osName = System.getProperty("os.name").toUpperCase(Locale.ROOT);
			String libraryPath32 = System.getProperty("tumarcsp.32.library.path");
			String libraryPath64 = System.getProperty("tumarcsp.64.library.path");
			System.out.println("trying ty load " + sunArchDataModel + "-bit library on " + osName);
			// trim() only rejects a blank property. The untrimmed value goes to System.load, which
			// requires an absolute path.
			if (libraryPath32 != null && libraryPath32.trim().length() > 0 && sunArchDataModel.equals("32")) {
				System.load(libraryPath32);
			} else if (libraryPath64 != null && libraryPath64.trim().length() > 0 && sunArchDataModel.equals("64")) {
				System.load(libraryPath64);
			} else if (osName.contains("LINUX")) {
				// Any data model other than "32" takes the /lib64 file.
				if (sunArchDataModel.equals("32")) {
					System.load("/lib/libcptumar_r.so.4.0");
				} else {
					System.load("/lib64/libcptumar_r.so.4.0");
				}
			} else if (osName.contains("MAC OS")) {
				// No data-model check in this branch, so 32-bit and 64-bit JVMs load the same
				// file.
				System.load("/usr/lib/libcptumar_r.4.0.dylib");
			} else if (osName.contains("HP-UX")) {
				if (sunArchDataModel.equals("32")) {
					// Thrown only to reach the outer catch, which prints it. Nothing is loaded and
					// cpGetTumarCspBit is not called.
					throw new Exception("32 bit library is not supported in HP-UX system");
				}
				System.load("/usr/lib/libcptumar.4.0_r.sl");
			} else if (osName.contains("AIX")) {
				if (sunArchDataModel.equals("32")) {
					throw new Exception("32 bit library is not supported in AIX system");
				}
				System.load("/lib/libcptumar_r.so.4.0");
			} else if (!osName.contains("SOLARIS") && !osName.contains("SUNOS")) {
				// Reached for any OS name not matched above that is also not Solaris or SunOS.
				// Only names containing WIN continue; a name such as "FREEBSD" throws here.
				if (!osName.contains("WIN")) {
					throw new Exception(osName + " is not supported");
				}
				// Either environment variable may be unset. If ProgramFiles is null, this branch
				// attempts no load at all, even when ProgramFiles(x86) is set, so the later
				// cpGetTumarCspBit call fails unless the library was loaded before.
				String programFilesPath = System.getenv("ProgramFiles");
				String programFilesX86Path = System.getenv("ProgramFiles(x86)");
				if (sunArchDataModel.equals("32")) {
					// Appended directly to the environment value, which is why it starts with a
					// backslash.
					String cpTumarPath32 = "\\GammaTech\\TumarCSP\\lib\\cptumar.dll";
					if (programFilesPath != null) {
						try {
							System.load(programFilesPath + cpTumarPath32);
						} catch (Throwable e) {
							// The ProgramFiles(x86) copy is tried only after the ProgramFiles load
							// throws. If this second load throws too, that error escapes to the
							// outer catch. If the x86 variable is missing, the first failure is
							// swallowed here instead.
							if (programFilesX86Path != null) {
								System.load(programFilesX86Path + cpTumarPath32);
							}
						}
					}
				} else {
					// Same two-step lookup as the 32-bit branch, using the lib64 directory.
					String cpTumarPath64 = "\\GammaTech\\TumarCSP\\lib64\\cptumar.dll";
					if (programFilesPath != null) {
						try {
							System.load(programFilesPath + cpTumarPath64);
						} catch (Throwable e) {
							if (programFilesX86Path != null) {
								System.load(programFilesX86Path + cpTumarPath64);
							}
						}
					}
				}
			} else {
				// Solaris and SunOS arrive here through the negated condition above. Only 64-bit
				// JVMs continue, and they load the same path as AIX.
				if (sunArchDataModel.equals("32")) {
					throw new Exception("32 bit library is not supported in SOLARIS, SUNOS systems");
				}
				System.load("/lib/libcptumar_r.so.4.0");
			}
			// Runs only when no branch above threw. It is also the first native call, so an
			// unloaded library fails here and libraryBit stays unchanged.
			libraryBit = cpGetTumarCspBit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

/***********************************************************************
 *
 *  Provider function prototypes
 *
 ***********************************************************************/

	protected static native int cpAcquireContext(String pszContainer,int reserved, int flags);

	/**
	 * Overloads differ in the width of handles and some flags, and Java picks one from the static
	 * argument types: passing a long handle selects the long variant. Because the names are
	 * overloaded, the native library must export the long JNI symbol names that include the
	 * argument signature. An int flag with its top bit set, such as CRYPT_VERIFYCONTEXT
	 * 0xF0000000, is negative and sign-extends to 0xFFFFFFFFF0000000 when passed as the long
	 * flags.
	 */
	protected static native long cpAcquireContext(String pszContainer,int reserved, long flags);
	
	protected static native int cpCreateHash(int prov,int algId,int key,int flags);

	protected static native long cpCreateHash(long prov,int algId,long key,int flags);

	protected static native String cpCreateProfile(String device,String serialNum,String keyNum,
	                                             					 String client,String certalias,String keyAlias,
	                                             					 int reserved,int flags,int algType);

	protected static native String cpCreateProfile(String device,String serialNum,String keyNum,
												   					 String client,String certalias,String keyAlias,
												   					 int reserved,int flags,long algType);

	protected static native String cpCreateUrl(String device,String serialNum,String keyNum,
												   					 String client,String certalias,String keyAlias,
												   					 int reserved,int flags,int algType);

	protected static native String cpCreateUrl(String device,String serialNum,String keyNum,
												   					 String client,String certalias,String keyAlias,
												   					 int reserved,int flags,long algType);
	
	protected static native byte[] cpDecrypt(int hProv,int hKey,int hHash,int algId,int dwFlags,byte[] data , int dwMode);

	protected static native byte[] cpDecrypt(long hProv,long hKey,long hHash,int algId,int dwFlags,byte[] data , int dwMode);
	
	protected static native int cpDeriveKey(int prov,int algId,int dwFlags,int validThrough);

	protected static native long cpDeriveKey(long prov,int algId,long dwFlags,int validThrough);
	
	protected static native int cpDestroyHash(int prov,int hash);

	protected static native int cpDestroyHash(long prov,long hash);

	protected static native int cpDestroyKey(int prov,int key);

	protected static native int cpDestroyKey(long prov,long key);

	protected static native int cpDuplicateHash(int prov,int hash,int reserved);

	protected static native long cpDuplicateHash(long prov,long hash,int reserved);

	protected static native int cpDuplicateKey(int prov, int key,int reserved);

	protected static native long cpDuplicateKey(long prov,long key,int reserved);
	
	protected static native byte[] cpEncrypt(int hProv,int hKey,int hHash,int algId,int dwFlags,byte[] data , int dwMode,int len);

	protected static native byte[] cpEncrypt(long hProv,long hKey,long hHash,int algId,int dwFlags,byte[] data , int dwMode,int len);
	
	protected static native byte[] cpExportKeyData(int prov, int isn, int pubKey, int dwFlags, int keySpec);

	protected static native byte[] cpExportKeyData(long prov, long isn, long pubKey, int dwFlags, int keySpec);

	protected static native byte[] cpExportKeyDataEx(int prov,int isn,int pubKey,int dwFlags,int keySpec, int format);

	protected static native byte[] cpExportKeyDataEx(long prov,long isn,long pubKey,int dwFlags,int keySpec, int format);

	protected static native byte[] cpExportKeyDataSecond(int prov,int isn,byte[] pubKey,int dwFlags,int keySpec);

	protected static native byte[] cpExportKeyDataSecond(long prov,long isn,byte[] pubKey,int dwFlags,int keySpec);

	protected static native int cpExportKeySize(int prov, int isn, int pubKey, int dwFlags, int keySpec);

	protected static native int cpExportKeySize(long prov, long isn, long pubKey, int dwFlags, int keySpec);
	
	protected static native int cpGenKey(int prov,int keySpec,int dwFlags);

	protected static native long cpGenKey(long prov,int keySpec,int dwFlags);
	
	protected static native byte[] cpGenRandom(int prov,int dwLen);

	protected static native byte[] cpGenRandom(long prov,int dwLen);
	
	protected static native byte[] cpGetDataFromUrl(int prov,String user,int dwFlags);

	protected static native byte[] cpGetDataFromUrl(long prov,String user,int dwFlags);
	
	protected static native byte[] cpGetHashParamData(int prov,int hash,int dwParam,int dwFlags);

	protected static native byte[] cpGetHashParamData(long prov,long hash,int dwParam,int dwFlags);

	protected static native int cpGetHashParamSize(int prov,int hash,int dwParam,int dwFlags);

	protected static native int cpGetHashParamSize(long prov,long hash,int dwParam,int dwFlags);
	
	protected static native byte[] cpGetKeyParamData(int prov,int key,int pbData,int dwFlags);

	protected static native byte[] cpGetKeyParamData(long prov,long key,int pbData,int dwFlags);

	protected static native int cpGetKeyParamSize(int prov,int key,int param,int flags);

	protected static native int cpGetKeyParamSize(long prov,long key,int param,int flags);
	
	protected static native byte[] cpGetProvParamByte(int type, int flags, int dwOper, int callback);

	/**
	 * The two cpGetProvParamByte overloads do not share a parameter layout. The int variant has no
	 * provider handle and ends with a callback argument, while the long variant starts with the
	 * provider handle. So arguments cannot be moved from one to the other in the same order.
	 */
	protected static native byte[] cpGetProvParamByte(long prov, int type, int flags, int dwOper);
	
	protected static native int cpGetProvParamSize(int prov,int dwParam,int dwFlags);

	protected static native int cpGetProvParamSize(long prov,int param,int flags);

	/**
	 * Takes no handle, so there is no long overload. Both initialize methods call it right after
	 * loading to fill libraryBit.
	 */
	protected static native int cpGetTumarCspBit();
	/**
	 * Returns raw bytes; turning them into text is left to the caller.
	 */
	protected static native byte[] cpGetTumarCspBuild();

	protected static native int cpGetUserKey(int prov,int dwKeySpec);

	protected static native long cpGetUserKey(long prov,int dwKeySpec);

	protected static native int cpHashData(int prov,int hash,byte[] data,int dataLen,int flags);

	protected static native int cpHashData(long prov,long hash,byte[] data,int dataLen,int flags);

	protected static native int cpHashSessionKey(int prov,int hash,int key,int flags);

	protected static native int cpHashSessionKey(long prov,long hash,long key,int flags);
	
	protected static native int cpImportKey(int hProv,byte[] keyBlob,int blobLen,int pubKey,int dwFlags);

	protected static native long cpImportKey(long hProv,byte[] keyBlob,int blobLen,long pubKey,int dwFlags);

	protected static native int cpImportKeySecond(int hProv,byte[] keyBlob,int keyBlobLen,byte[] pubKeyBlob,int dwFlags);

	protected static native long cpImportKeySecond(long hProv,byte[] keyBlob,int keyBlobLen,byte[] pubKeyBlob,int dwFlags);

	protected static native int cpReleaseContext(int prov,int flags);

	protected static native int cpReleaseContext(long prov,int flags);
	
	protected static native int cpSetHashParam(int prov,int hash,int param,byte[] data,int flags);

	protected static native int cpSetHashParam(long prov,long hash,int param,byte[] data,int flags);

	protected static native int cpSetKeyParam(int prov,int key,int param,byte[] data,int flags);

	protected static native int cpSetKeyParam(long prov,long key,int param,byte[] data,int flags);

	protected static native int cpSetProvParam(int prov,int param,byte[] data,int flags);

	protected static native int cpSetProvParam(long prov,int param,byte[] data,int flags);
	
	protected static native byte[] cpSignHashData(int prov, int hash, int dwKeySpec, String password, int dwFlags);

	protected static native byte[] cpSignHashData(long prov, long hash, int dwKeySpec, String password, int dwFlags);

	protected static native byte[] cpSignHashDataSecond(int prov,int hash,int dwKeySpec,String password ,int dwFlags,int count);

	protected static native byte[] cpSignHashDataSecond(long prov,long hash,int dwKeySpec,String password ,int dwFlags,int count);

	protected static native int cpSignHashSize(int prov, int hash, int dwKeySpec, String password, int dwFlags);

	protected static native int cpSignHashSize(long prov, long hash, int dwKeySpec, String password, int dwFlags);

	protected static native String cpUrlToNewUrl(String container,String password,int paramType,int flags);

	protected static native String cpUrlToNewUrl(String container,String password,int paramType,long flags);
    	
 	protected static native int cpVerifySignature(int hProv, int hHash, byte[] sign, int signLen, int hKey, String cs, int dwFlags);

	protected static native int cpVerifySignature(long hProv, long hHash, byte[] sign, int signLen, long hKey, String cs, int dwFlags);



	  /**
	   * CRYPT_CMP_NO_IMP_CONF and CRYPT_NO_MATH_CACHE share the bit 0x00100000, so a flags word
	   * carrying it cannot tell them apart, and its meaning depends on which native call receives
	   * it. CRYPT_ECDSA 0x00200000 equals CRYPT_P12_STD_EXPORT below.
	   */
	  public final static int CRYPT_SILENT = 0x00000040,
							   CRYPT_CMP_NO_IMP_CONF = 0x00100000,
							   CRYPT_NO_MATH_CACHE = 0x00100000,
							   CRYPT_SIGN_PKCS7	= 0x00080000,
							   CRYPT_ECDSA = 0x00200000;
	//PKCS7 Envelop message flags
		public final static int PKCS7_BASE64_ENCODING = 0x00010000,
								PKCS7_PEM_ENCODING = 0x00020000,
								PKCS7_CRT_INCLUDE = 0x00040000;

 /* Purposes */
	 public final static int CRT_PURPOSE_CA = 0x00000001,
								CRT_PURPOSE_RA = 0x00000002,
								CRT_PURPOSE_OCSP = 0x00000004,
								CRT_PURPOSE_TSA = 0x00000008,
								CRT_PURPOSE_DVCS = 0x00000010;

 /* Key usage */
	 public final static int CRT_KEYUSAGE_ENCONLY = 0x00000001,
								CRT_KEYUSAGE_CRLSIGN = 0x00000002,
								CRT_KEYUSAGE_CERTSIG = 0x00000004,
								CRT_KEYUSAGE_KEYAGRM = 0x00000008,
								CRT_KEYUSAGE_DATAENC = 0x00000010,
								CRT_KEYUSAGE_KEYENCH = 0x00000020,
								CRT_KEYUSAGE_NONREPU = 0x00000040,
								CRT_KEYUSAGE_DIGSIGN = 0x00000080,
								CRT_KEYUSAGE_DECONLY = 0x00008000;

    /**
     * Several of these reuse bits. CRYPT_NEWKEYSET_OLD 0x02000008 is CRYPT_OLD_TUM_KEYSET |
     * CRYPT_NEWKEYSET 0x8, and CRYPT_NEWKEYSETEX 0x01000008 is CRYPT_ECC_EXPORT | CRYPT_NEWKEYSET.
     * CRYPT_OLD_TUM_KEYSET equals CRYPT_DEFAULT_MODE, CRYPT_CPRO_EXPORT equals CRYPT_SIGN_ASN1,
     * and CRYPT_OLD_P10_FORMAT equals PKCS7_PEM_ENCODING.
     */
    public final static int CRYPT_NEWKEYSET_OLD         =     0x02000008,
                            CRYPT_FIRST                 =     0x00000001,
                            CRYPT_OLD_TUM_KEYSET        =     0x02000000,
                            CRYPT_DEFAULT_MODE          =     0x02000000,
                            CRYPT_CPRO_EXPORT           =     0x00400000,
                            CRYPT_NEWKEYSETEX           =     0x01000008,
                            CRYPT_ECC_EXPORT            =     0x01000000,
                            CRYPT_OLD_P10_FORMAT        =     0x00020000,
                            CRYPT_P12_STD_EXPORT        =     0x00200000,
                            CRYPT_P12_STD_EXPORT_S      =     0x00800000,
                            CRYPT_SIGN_ASN1             =     0x00400000,
                            CRYPT_X509_FORMAT           =     0x00000080,
                            CRYPT_X931_FORMAT           =     0x00000004;

    /**
     * CRYPT_MODE_CBC and PKCS5_PADDING are both plain int 1, so the compiler cannot catch one
     * passed in place of the other.
     */
    public final static int CRYPT_MODE_CBC              =     0x00000001;

    public final static int PKCS5_PADDING              =     0x00000001;

    public final static int KEY_STATE_ACTIVE       =     0,
                            KEY_STATE_NEW          =     1;

    /**
     * PK_ ids run from 1 to 8 with no gaps; 0 is none of them.
     */
    public final static int PK_CREATETIME           =     1,
                            PK_SZOID                =     2,
                            PK_SERIALNUM            =     3,
                            PK_PUBLICKEY            =     4,
                            PK_CERTIFICATE          =     5,
                            PK_KEYSTATE             =     6,
                            PK_KEY_EXP_STATE        =     7,
                            PK_KEY_ALGID               =8;

    /**
     * Hex and decimal spellings are mixed here. In decimal, PP_ENUMPROFILES is 57,
     * PP_ENUM_LICENSES 66, PP_DEL_PROFILE 68 and PP_ENUMALGS_EX 22, and all fifteen values in this
     * statement are distinct.
     */
    public final static int PP_VERSION                =     0x00000005,
                            PP_CHANGE_PASSWORD      =     0x00000007,
                            PP_CNT_KEYS_COUNT          =47,
                            PP_ENUM_CNT_PRIV_KEYS      =45,
                            PP_CNT_ENTER_BY_SN     =     62,
                            PP_ENUM_EXCH_KEY_ALG      =51,
                            PP_ENUM_SIGN_KEY_ALG      =52,
                            PP_ENUM_KEYSTORAGE         =  44,
                            PP_LAST_ERROR              = 55,
                            PP_DEL_PROFILE             = 0x00000044,
                            PP_ENUM_LICENSES           = 0x00000042,
                            PP_ENUMPROFILES            = 0x00000039,
                            PP_CONTAINER               = 0x00000006,
                            PP_ENUMALGS                = 0x00000001,
                            PP_ENUMALGS_EX             = 0x00000016;

//KP             
    public final static int KP_MODE                     =     0x00000004,
                            PUBLICKEYBLOB_CERT          =     0x00000032,
                            PUBLICKEYBLOB_SUBJ_KEY      =     0x37,
                            PUBLICKEYBLOB_SUBJ_KEY_PARAM =    0x38,
                            PUBLICKEYBLOB               =     6,//0x00000006
		                        PRIVATEKEYBLOB_PKCS8     =0x30,
                            //Formats
                            PRIVATEKEYBLOB_PKCS12    =0x31,
                            KP_KEY_SN                =52,
                            PUBLICKEYBLOB_REQ_P10    =51,//0x33,
                            PUBLICKEYBLOB_REQ_P10_PEM =52,//0x34,
                            PUBLICKEYBLOB_REQ_P7     =53,//0x35,
                            PUBLICKEYBLOB_REQ_P7_PEM =54,//0x36,

                            KP_PADDING                  =0x00000003,
                             KP_ALGID                 =7,
                            KP_CERTIFICATE              =0x0000001A,
                            KP_USER_KEY                  =0x00000043,
                            KP_CERTIFICATE_CA           =0x00000044,
                            KP_CERTIFICATE_CHAIN           =0x00000045,
                             KP_CMP_EXP_KEY               =     0x00000058,

                             KP_CMP_GEN_OID               =     90,
                            KP_CMP_GEN_VAL               =     91,
                            KP_CMP_GEN_CNT               =     92,
                            KP_CMP_CHECK_AFTER             =76,
                            KP_CMP_SERVER_WAIT           =     0x0000004E,

                            KP_CMP_STATUS                =     77,
                            KP_CMP_FAIL                  =     75,

                            KP_CMP_TYPE                  =     80,
                            KP_CMP_TRANS_ID              =     81,
                            KP_CMP_SND_NONCE             =     82,
                            KP_CMP_RCP_NONCE             =     83,

                            KP_ENUM_CERT                  =98,
                            KP_CRT_COUNT                 =     97,
                            KP_CUR_CRT_SECTION                  =96,

                            KP_CRT_USAGE                  =     0x65,
                            KP_CRT_PURPOSES                  =  0x66,
                            KP_CRT_ENUM_POLICIES                =103,
                            KP_CRT_ISSU_DN                  =   0x6a,
                            KP_CRT_SUBJ_DN                   =  0x6b,
                            KP_CRT_VFROM                     =     0x68,
                            KP_CRT_VTO                        =  0x69,

                            KP_CMP_CERTIFICATES           = 0x96,
	                          KP_CMP_OVALID                    = 0x9A,
	                          KP_CMP_EXT                       = 0x9B,

                            KP_CMP_CERTIFICATES_CA       = 0x97,

                              KP_CMP_HASH_ALG                  = 0x54,
                            KP_CMP_MAC_ALG                   = 0x55,
                            KP_CMP_SND_KID                   = 0x56,
                           KP_CMP_SECRET                     = 0x57,
                            KP_CMP_ADD_KEY                   = 0x4f,

                            KP_CMP_RCP_DN                     =0x5e,
                            KP_CMP_RCP_SUBJ                   =0x59,
                            KP_CMP_SND_DN                    = 0x5D,
                             KP_CMP_RR_REASON                 = 0x5F,

                             KP_CMP_OTP                        =0x63,

                             KP_PKCS7_DATA_SIZE               = 0x6e,
                             KP_PKCS7_DATA                   = 0x6f,

	                 		KP_OCSP_REP_STATUS               = 0x78,
                            KP_OCSP_REP_TIME                = 0x79,
                            KP_OCSP_REP_CRT_SN              = 0x7A,
                            KP_OCSP_REP_CRT_STATUS          = 0x7B,
                            KP_OCSP_REP_REV_TIME            = 0x7C,
                            KP_OCSP_REP_REV_REASON          = 0x7D,
                            KP_OCSP_REP_THIS_UPD            = 0x7E,
                            KP_OCSP_REP_NEXT_UPD            = 0x7F;

//dwPubKeyStore
	public final static int CRYPT_OBJECT_CMP             =     67108864 << 1,
                            CRYPT_OBJECT_CRL             = 33554432,
                            CRYPT_OBJECT_CRT             =     16777216 ,
                            CRYPT_OBJECT_REV             =     8388608,
                            CRYPT_OBJECT_P10             =     67108864,
                            CRYPT_OBJECT_OCSP            =     134217728 * 2,
                            CRYPT_OBJECT_TSP             =     268435456 * 2;

    /**
     * Listed out of numeric order. The base64 form is not always the plain value plus one:
     * SIMPLEBLOB_P7 80 goes to 81 and PUBLICKEYBLOB_OCSP 65 to 66, but PUBLICKEYBLOB_CMP 57 goes
     * to 64.
     */
    public final static int SIMPLEBLOB_P7               =               80,
                            SIMPLEBLOB_P7_B64            =              81,

                            PUBLICKEYBLOB_OCSP           =           65,
                            PUBLICKEYBLOB_OCSP_B64       =        66,
                            PUBLICKEYBLOB_CMP            =        57,
                            PUBLICKEYBLOB_CMP_B64        =        64,
                            PUBLICKEYBLOB_CRL            =        67;

    /**
     * URL_ indices run 0 through 9 with no gaps, so together they cover exactly ten positions.
     */
    public final static int URL_PASS = 0,
                            URL_SN = 1,
                            URL_NAME = 2,
                            URL_DEV = 3,
                            URL_USER = 4,
                            URL_PARAM = 5,
                            URL_CONT = 6,
                            URL_ALG_EXCH = 7,
                            URL_ALG_SIGN = 8,
                            URL_SN_SIZE = 9;

    /**
     * LICENSE_ indices run 0 through 4 with no gaps.
     */
    public final static int LICENSE_USER = 0,
                            LICENSE_NAME = 1,
                            LICENSE_CREATED = 2,
                            LICENSE_EXPIRES = 3,
                            LICENSE_LEVEL = 4;

    /**
     * Several positions carry more than one name. KEY_ALG_ZERO_LEVEL equals KEY_ALG_CODE 0,
     * KEY_ALG_FIRST_LEVEL equals KEY_ALG_ID 1, KEY_ALG_SEC_BITS is KEY_ALG_SECOND_LEVEL 2,
     * KEY_ALG_THIRD_LEVEL is KEY_ALG_PUB_BITS 3, and KEY_ALG_FOURTH_LEVEL equals KEY_ALG_OID 4.
     */
    public final static int KEY_ALG_CODE = 0,                 //Type of algorithm
                            KEY_ALG_ID = 1,                   //Id of algorithm
                            KEY_ALG_SECOND_LEVEL = 2;         //KEY_ALG_SEC_BITS
    /**
     * The aliases name fields declared earlier, as Java requires for simple names in field
     * initializers. So KEY_ALG_SECOND_LEVEL must stay in the statement above, and KEY_ALG_PUB_BITS
     * must stay before KEY_ALG_THIRD_LEVEL. Positions run 0 to 6, and KEY_ALG_MAX_LEVEL 7 is one
     * past the highest.
     */
    public final static int KEY_ALG_NAME = 5,                 //Name of algorithm
                            KEY_ALG_OID = 4,                  //OID of algorithm
                            KEY_ALG_PUB_BITS = 3,             //Bit key length
                            KEY_ALG_FOURTH_LEVEL = 4,         //KEY_ALG_OID
                            KEY_ALG_ZERO_LEVEL = 0,           //KEY_ALG_CODE
                            KEY_ALG_FIRST_LEVEL = 1,          //KEY_ALG_ID
                            KEY_ALG_SEC_BITS = KEY_ALG_SECOND_LEVEL,
                            KEY_ALG_THIRD_LEVEL = KEY_ALG_PUB_BITS,
                            KEY_ALG_TYPE = 6,                 //Type of algorithm
                          KEY_ALG_MAX_LEVEL = 7;
    /**
     * These type values reuse the numbers 0 to 3 that also name positions above, so
     * KEY_ALG_TYPE_RSA 3 and KEY_ALG_PUB_BITS 3 are indistinguishable as ints. Only context tells
     * whether a value is a position or a key type.
     */
    public final static int KEY_ALG_TYPE_RSA = 3,             //RSA key
                          KEY_ALG_TYPE_EC = 2,                //EC key
                          KEY_ALG_TYPE_DH = 1,                //Others key
                          KEY_ALG_TYPE_DH_EC_RSA = 0;         //All key

    //----------------------
    //PKI TRANSPORT CMP
    //----------------------
    public final static int PKI_TRANS_TYPE_IR = 0,            //Initialization Request
                            PKI_TRANS_TYPE_CR = 2,            //Certification Request
                            PKI_TRANS_TYPE_KUR = 7,           //Key Update Request
                            PKI_TRANS_TYPE_KRR = 9,           //Key Recovery Request
                            PKI_TRANS_TYPE_CCR = 13,          //Cross-cert request
                            PKI_TRANS_TYPE_GENM = 21,         //General Message
                            PKI_TRANS_TYPE_P10CR = 4;          //PKCS #10 cert. req.

    /**
     * States run 0 to 4 with no gaps. PKI_TRANS_STATE_WAIT_ADMIN has the same value 2 as
     * STATE_WAIT_ADMIN near the top of the class.
     */
    public final static int PKI_TRANS_STATE_ACCEPT = 0,    //No errors
                            PKI_TRANS_STATE_WAIT_USER = 1,    //Waiting for user action (Tumar)
                            PKI_TRANS_STATE_WAIT_ADMIN = 2,   //Waiting for admin action (CMP)
                            PKI_TRANS_STATE_WAIT_TIME = 3,    //Waiting for timeout expiration (CMP)
                            PKI_TRANS_STATE_ERROR = 4;        // Error
}
