package jp.welvimex.android.chogazo.core.error;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loading the image behind a key failed.
 */
public class LoadError extends CgvError {
    public final String key;

    public LoadError(int code, String key) {
        super(code);
        this.key = key;
    }

    public LoadError(int code, String key, Throwable cause) {
        super(code, cause);
        this.key = key;
    }

    /**
     * @return the throwable itself when it is a LoadError, else a LoadError with the code that fits it.
     */
    public static LoadError toLoadError(String key, Throwable throwable) {
        if (throwable instanceof LoadError) {
            return (LoadError) throwable;
        }
        return new LoadError(codeOf(throwable), key, throwable);
    }

    static int codeOf(Throwable throwable) {
        if (throwable instanceof CgvError) {
            return ((CgvError) throwable).code;
        }
        if (throwable instanceof OutOfMemoryError) {
            return 1;
        }
        if (throwable instanceof FileNotFoundException) {
            return 1001;
        }
        if (throwable instanceof IOException) {
            return 1501;
        }
        return 1500;
    }
}
