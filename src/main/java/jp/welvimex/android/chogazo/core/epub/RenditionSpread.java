/*
 * Rendition spread property tokens compared with spine entry properties; AUTO is returned when
 * neither the tokens nor the metadata decide.
 */
package jp.welvimex.android.chogazo.core.epub;

enum RenditionSpread {
    NONE("rendition:spread-none"),
    LANDSCAPE("rendition:spread-landscape"),
    PORTRAIT("rendition:spread-portrait"),
    BOTH("rendition:spread-both"),
    AUTO("rendition:spread-auto");

    String value;

    RenditionSpread(String value) {
        this.value = value;
    }
}
