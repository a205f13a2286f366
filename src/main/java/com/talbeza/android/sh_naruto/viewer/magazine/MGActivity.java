package com.talbeza.android.sh_naruto.viewer.magazine;

/**
 * Marker interface with no members; nothing in these files implements it.
 */
interface MGActivity {
}
