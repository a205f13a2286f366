package jp.welvimex.android.mars.core;

/**
 * Fields are public and set directly; the private constructor keeps other classes from using new.
 */
public class MarsInitParams {
    public String rootPath;
    public String fontPath;
    public String imagePath;
    public String scriptPath;
    public String styleSheetPath;
    public String userAgent;

    private boolean replacedElementHeightQuirk;

    private MarsInitParams() {
    }

    /**
     * Read by native code.
     */
    @UsedByNative
    public boolean isReplacedElementHeightQuirkEnabled() {
        return replacedElementHeightQuirk;
    }

    /**
     * Builder strings default to empty and the quirk to off, unlike the null fields of a fresh
     * MarsInitParams.
     */
    public static class Builder {
        public String rootPath = "";
        public String fontPath = "";
        public String imagePath = "";
        public String scriptPath = "";
        public String styleSheetPath = "";
        public String userAgent = "";

        public boolean replacedElementHeightQuirk = false;
    }
}
