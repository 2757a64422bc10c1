package kz.selmetor.mtrade.protocol;

/**
 * Answer of the trading server to a login ("flag" of a "login" packet); the number travels in
 * the packet and in the ntf_login_status broadcast.
 */
public enum ProtocolFlag {
    /**
     * Returned by getFromInt for numbers not listed here.
     */
    UNKNOWN(-1),
    NO_ERRORS(0),
    INITIAL_LOADING_COMPLETE(1),
    PASSWORD_ERROR(2),
    USER_WAS_NOT_FOUND(3),
    USER_ALREADY_CONNECTED(4),
    WRONG_PROTOCOL_VERSION(5),
    SEQUENCES_OF_MSG(6),
    SYSTEM_ERROR(7),
    USER_WAS_DISCONNECTED(8),
    USER_SIGN_ERROR(9),
    USER_CERTIFICATE_WAS_NOT_FOUND(10),
    USER_RIGHTS_ERROR(11);

    private final int value;

    ProtocolFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown number gives UNKNOWN, never null. */
    public static ProtocolFlag getFromInt(int value) {
        // Searches all values in order. The numbers must stay unique, or only the first match is
        // ever returned.
        for (ProtocolFlag flag : values()) {
            if (flag.value == value) {
                return flag;
            }
        }
        return UNKNOWN;
    }
}
