/*
 * Checked exception that carries an ErrorCodeType. Its message is "errorCodeType = " followed by
 * the constant's name, and its cause is null. ErrorCodeType.fromCode turns a numeric code back
 * into a constant.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public class ViewerError extends Exception {

    public final ErrorCodeType errorCodeType;

    public ViewerError(@NonNull ErrorCodeType type) {
        // The byte argument only selects the private constructor; its value is ignored.
        this(type, (byte) 0);
    }

    private ViewerError(@NonNull ErrorCodeType type, byte ignored) {
        super((new StringBuilder()).append("errorCodeType = ").append(type.name()).toString(), null);
        errorCodeType = type;
    }

    public static enum ErrorCodeType {
            OUT_OF_MEMORY(1),
            INTERNAL_ERROR(999),
            OPEN_FAILED(1000),
            FRAME_TERMINATED(2100),
            EPUB_BROKEN_FILE(3000),
            EPUB_BROKEN_CONTAINER(3001),
            EPUB_BROKEN_OPF(3002),
            EPUB_BROKEN_NAV(3003),
            JNI_IO_EXCEPTION(5000),
            INVALID_CFI(9000),
            NO_PAGE_EXISTS(9001),
            GUARDIAN_BROKEN_FILE(9250),
            GUARDIAN_LICENSE_NOT_PROVIDED(9251),
            GUARDIAN_INVALID_KEY(9252),
            UNKNOWN_FILE_FORMAT(9999),

            OTHER_ERROR(-1);

            public final int code;

        ErrorCodeType(int code) {
            this.code = code;
        }

        @NonNull
        public static ErrorCodeType fromCode(int code) {
            // Zero is rejected with IllegalArgumentException instead of being mapped to
            // OTHER_ERROR.
            if (code == 0) {
                throw new IllegalArgumentException();
            }
            // Linear search in declaration order. fromCode(3002) returns EPUB_BROKEN_OPF,
            // fromCode(42) falls through to OTHER_ERROR, and fromCode(-1) matches OTHER_ERROR
            // directly.
            for (ErrorCodeType type : values()) {
                if (type.code == code)
                    return type;
            }

            return OTHER_ERROR;
        }
    }
}
