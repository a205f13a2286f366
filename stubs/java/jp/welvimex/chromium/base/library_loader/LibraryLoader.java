// Stand-in for the repackaged Chromium LibraryLoader: loads the reflowable renderer's native
// library, which here is the small stand-in built from stubs/native/marscore.
package jp.welvimex.chromium.base.library_loader;

public class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();
    private boolean mLoaded;

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void ensureInitialized(int processType) throws ProcessInitException {
        if (mLoaded) {
            return;
        }
        try {
            System.loadLibrary("marscore");
        } catch (UnsatisfiedLinkError e) {
            throw new ProcessInitException(processType, e);
        }
        mLoaded = true;
    }
}
