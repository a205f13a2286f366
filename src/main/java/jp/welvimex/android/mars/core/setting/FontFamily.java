/*
 * Enumerates three font family choices: default, serif and sans-serif.
 */
package jp.welvimex.android.mars.core.setting;

public enum FontFamily {
    DEFAULT,
    SERIF,
    SANS_SERIF
}
