// Stand-in for the repackaged Chromium ContentMain: there is no content process to start.
package jp.welvimex.chromium.content.app;

public class ContentMain {
    public static int start(boolean startServiceManagerOnly) {
        return 0;
    }
}
