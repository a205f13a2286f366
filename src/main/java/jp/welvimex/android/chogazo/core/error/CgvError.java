package jp.welvimex.android.chogazo.core.error;

/**
 * An error of the fixed-layout viewer, with its error code
 * (1 out of memory, 1001 file not found, 1007 no such page, 1010 open failed, 1500 decoding failed,
 * 1501 read error, 3001-3003 broken container/OPF/navigation, 61xx network).
 */
public class CgvError extends Exception {
    public final int code;

    public CgvError(int code) {
        super("error code " + code);
        this.code = code;
    }

    public CgvError(int code, Throwable cause) {
        super("error code " + code, cause);
        this.code = code;
    }
}
