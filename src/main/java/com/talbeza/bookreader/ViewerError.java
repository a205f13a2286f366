/*
 * A checked exception carrying an ErrorType, plus two static mappers that translate error objects
 * from the mars and chogazo libraries into that enum. The message is "ErrorType = " plus the
 * constant name, and the optional cause is passed on to Exception. Both mappers fall back to
 * OTHER_ERROR for codes they do not recognise.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * ビューア関連のエラーを表す例外。
 */

public class ViewerError extends Exception {
    @NonNull
    public final ErrorType errorType;

    ViewerError(@NonNull ErrorType errorType) {
        this(errorType, null);
    }

    ViewerError(@NonNull ErrorType errorType, @Nullable Throwable cause) {
        super("ErrorType = " + errorType.name(), cause);
        this.errorType = errorType;
    }

    /**
     * Each constant holds a numeric code that valueOf for the mars error compares against.
     * valueOf(CgvError) uses its own switch instead, so its input codes need not equal mErrorCode;
     * for example, 1001 maps to FILE_NOT_FOUND, whose code is 10000.
     */
    public enum ErrorType {
        OUT_OF_MEMORY(1),
        INTERNAL_ERROR(999),
        OPEN_FAILED(1000),
        FRAME_TERMINATED(2100),
        EPUB_BROKEN_FILE(3000),
        EPUB_BROKEN_CONTAINER(3001),
        EPUB_BROKEN_OPF(3002),
        EPUB_BROKEN_NAVIGATION_DOCUMENT(3003),
        JNI_IO_EXCEPTION(5000),
        INVALID_CFI(9000),
        NO_PAGE_EXISTS(9001),
        UNKNOWN_FILE_FORMAT(9999),
        FILE_NOT_FOUND(10000),
        IMAGE_DECODING_FAILED(11000),
        IO_ERROR_WHILE_LOADING_IMAGE(11001),
        OTHER_ERROR(-1);

        final int mErrorCode;

        ErrorType(int errorCode) {
            mErrorCode = errorCode;
        }

        @NonNull
        static ErrorType valueOf(@NonNull jp.welvimex.android.mars.core.ViewerError error) {
            // Returns the first type whose mErrorCode equals error.errorCodeType.code. No match gives
            // OTHER_ERROR.
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.mErrorCode == error.errorCodeType.code) {
                    return errorType;
                }
            }

            return OTHER_ERROR;
        }

        @NonNull
        static ErrorType valueOf(@NonNull jp.welvimex.android.chogazo.core.error.CgvError error) {
            // Only nine codes are recognised. Code 3000, for example, is not listed, so a CgvError
            // with code 3000 gives OTHER_ERROR rather than EPUB_BROKEN_FILE.
            switch (error.code) {
                case 1:
                    return ErrorType.OUT_OF_MEMORY;
                case 1001:
                    return FILE_NOT_FOUND;
                case 1007:
                    return NO_PAGE_EXISTS;
                case 1010:
                    return OPEN_FAILED;
                case 1500:
                    return IMAGE_DECODING_FAILED;
                case 1501:
                    return IO_ERROR_WHILE_LOADING_IMAGE;
                case 3001:
                    return EPUB_BROKEN_CONTAINER;
                case 3002:
                    return EPUB_BROKEN_OPF;
                case 3003:
                    return EPUB_BROKEN_NAVIGATION_DOCUMENT;
                default:
                    return OTHER_ERROR;
            }
        }
    }
}
