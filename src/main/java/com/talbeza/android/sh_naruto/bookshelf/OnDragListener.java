/*
 * Declares an empty package-private interface with no methods to implement.
 */
package com.talbeza.android.sh_naruto.bookshelf;

interface OnDragListener {
}
