/*
 * Page spread tokens of a spine entry; NONE has no token and stands for their absence.
 */
package jp.welvimex.android.chogazo.core.epub;

enum PageSpread {
    LEFT("page-spread-left"),
    RIGHT("page-spread-right"),
    CENTER("rendition:page-spread-center"),
    NONE(null);

    String value;

    PageSpread(String value) {
        this.value = value;
    }
}
