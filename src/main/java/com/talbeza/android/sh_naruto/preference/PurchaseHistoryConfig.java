/*
 * Declares an empty final class with no fields or methods.
 */
package com.talbeza.android.sh_naruto.preference;

public final class PurchaseHistoryConfig {
}
