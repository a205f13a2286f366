/*
 * Position marker exposing its location string and a test against another location.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public interface Cfi {
    @NonNull
    String getLocation();
    boolean matches(@NonNull String location);
}
