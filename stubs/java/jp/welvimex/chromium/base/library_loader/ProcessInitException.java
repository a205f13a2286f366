// Stand-in for the repackaged Chromium ProcessInitException: thrown when the native library
// cannot be loaded.
package jp.welvimex.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public ProcessInitException(int errorCode, Throwable cause) {
        super("process init failed: " + errorCode, cause);
    }
}
