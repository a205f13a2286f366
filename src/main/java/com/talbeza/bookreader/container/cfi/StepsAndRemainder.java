package com.talbeza.bookreader.container.cfi;

import java.util.List;

/**
 * The steps of a CFI path before its first '!', and the rest of the path after it.
 */
public final class StepsAndRemainder {
    public final List<Step> steps;
    public final String remainder;

    public StepsAndRemainder(List<Step> steps, String remainder) {
        this.steps = steps;
        this.remainder = remainder;
    }
}
