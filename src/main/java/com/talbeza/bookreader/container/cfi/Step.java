package com.talbeza.bookreader.container.cfi;

/**
 * One step of a CFI path: {@code /index[assertion]}.
 */
public final class Step {
    public final int index;
    /** The text between the brackets, or null. */
    public final String assertion;

    public Step(int index, String assertion) {
        this.index = index;
        this.assertion = assertion;
    }
}
