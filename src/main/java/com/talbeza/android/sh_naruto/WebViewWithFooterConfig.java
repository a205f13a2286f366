/*
 * Empty final class with no members, holding no configuration values.
 */
package com.talbeza.android.sh_naruto;

public final class WebViewWithFooterConfig {
}
