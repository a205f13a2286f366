/*
 * Immutable pair of a location string and an integer index, each set once by the constructor into
 * final fields.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * Simple implementation of {@link NavItem}.
 */
public class SimpleNavItem implements NavItem {

    private final String location;
    private final int index;

    public SimpleNavItem(@NonNull String location,
                         int index) {
        this.location = location;
        this.index = index;
    }

}
