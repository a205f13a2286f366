/*
 * Carries the startup options for the renderer, copied field by field from a Builder whose six
 * font family strings default to empty and whose quirk flag defaults to false. The font family
 * fields stay public and writable after construction, while the quirk flag can only be read, and
 * native code reads it through its annotated getter.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * The font family names the renderer starts with, copied from a {@link Builder}.
 */
public class MarsInitParams {
    public String standardFontFamily;
    public String serifFontFamily;
    public String sansSerifFontFamily;
    public String cursiveFontFamily;
    public String fantasyFontFamily;
    public String fixedFontFamily;

    /**
     * Set once from the builder; no member changes it afterwards.
     */
    private boolean replacedElementHeightQuirk;

    public MarsInitParams(@NonNull Builder builder) {
        standardFontFamily = builder.standardFontFamily;
        serifFontFamily = builder.serifFontFamily;
        sansSerifFontFamily = builder.sansSerifFontFamily;
        cursiveFontFamily = builder.cursiveFontFamily;
        fantasyFontFamily = builder.fantasyFontFamily;
        fixedFontFamily = builder.fixedFontFamily;
        replacedElementHeightQuirk = builder.replacedElementHeightQuirk;
    }

    @UsedByNative
    public boolean isReplacedElementHeightQuirkEnabled() {
        return replacedElementHeightQuirk;
    }

    /**
     * Callers assign the public fields and then pass the builder to the MarsInitParams
     * constructor; because the values are copied at that moment, later edits to the builder do not
     * reach an already built instance.
     */
    public static class Builder {
        public String standardFontFamily = "";
        public String serifFontFamily = "";
        public String sansSerifFontFamily = "";
        public String cursiveFontFamily = "";
        public String fantasyFontFamily = "";
        public String fixedFontFamily = "";

        public boolean replacedElementHeightQuirk = false;
    }
}
