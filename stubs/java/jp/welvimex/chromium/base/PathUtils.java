// Stand-in for the repackaged Chromium base PathUtils (jp.welvimex.chromium.base), which is not
// served: it only records the data directory suffix.
package jp.welvimex.chromium.base;

public class PathUtils {
    private static String sDataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix) {
        sDataDirectorySuffix = suffix;
    }
}
