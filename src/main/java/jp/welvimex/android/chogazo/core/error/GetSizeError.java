/*
 * Carries the code and image key of a failed size read, and turns any throwable into that form.
 */
package jp.welvimex.android.chogazo.core.error;

/**
 * Reading the size of the image behind a key failed.
 */
public class GetSizeError extends LoadError {
    public GetSizeError(int code, String key) {
        super(code, key);
    }

    public GetSizeError(int code, String key, Throwable cause) {
        super(code, key, cause);
    }

    public static GetSizeError toGetSizeError(String key, Throwable throwable) {
        if (throwable instanceof GetSizeError) {
            return (GetSizeError) throwable;
        }
        // Other throwables get the LoadError code mapping and are kept as the cause, e.g. an
        // IOException becomes 1501 and a FileNotFoundException 1001.
        return new GetSizeError(codeOf(throwable), key, throwable);
    }
}
