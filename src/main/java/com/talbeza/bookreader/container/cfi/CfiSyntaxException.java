package com.talbeza.bookreader.container.cfi;

/**
 * Thrown when an EPUB CFI does not follow the CFI grammar.
 */
public class CfiSyntaxException extends Exception {
    public CfiSyntaxException() {
        super();
    }

    public CfiSyntaxException(Throwable cause) {
        super(cause);
    }
}
