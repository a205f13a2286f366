/*
 * Starts the native content runtime for the process and, when native code reports that a renderer
 * process has started, registers each font file found in the app's files/fonts directory.
 * initialize is guarded by a static flag that is set only after every step has returned, so an
 * exception from library loading leaves it false and a later call runs the whole sequence again.
 * Font registration hands each matching file to native code with an encrypted flag, then installs
 * the external typeface provider if at least one file was found.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

public class Mars {
    private static boolean initialized;

    static void initialize(@NonNull Context context) {
        // The @NonNull annotation is not checked at runtime, so a null context is rejected
        // explicitly before any state changes.
        if (context == null) {
            throw new NullPointerException();
        }

        if (initialized) {
            return;
        }

        ContextUtils.initApplicationContext(context);
        ContextUtils.getProcessName();
        PathUtils.setPrivateDataDirectorySuffix("mars");
        try {
            // A ProcessInitException is logged and rethrown as an unchecked RuntimeException, so
            // callers need no checked-exception handling.
            LibraryLoader.getInstance().ensureInitialized(1);
        } catch (ProcessInitException e) {
            MarsLog.error(e);
            throw new RuntimeException(e);
        }
        ContentMain.start(false);

        nativeInit();

        MarsLog.debug();

        initialized = true;
    }

    /**
     * Called from native code; it reads the application context that initialize stored through
     * ContextUtils, so it depends on initialize having run.
     */
    @UsedByNative
    private static void onRendererProcessStartup() {
        MarsLog.debug();

        final String fontPath = ContextUtils.getApplicationContext()
                .getFilesDir().getAbsolutePath() + "/fonts";
        registerFonts(fontPath);
    }

    private static void registerFonts(@NonNull String fontPath) {
        File fontDir = new File(fontPath);
        File[] fontFiles = fontDir.listFiles(new FilenameFilter() {
            // Matches names ending in .ttf, .ttc or .otf, optionally followed by .enc, in any
            // letter case; for example "Mincho.TTF.enc" matches and "a.woff" does not.
            Pattern fontPattern = Pattern.compile("^.*\\.(tt[fc]|otf)(\\.enc)?$",
                    Pattern.CASE_INSENSITIVE);

            @Override
            public boolean accept(File dir, String filename) {
                return fontPattern.matcher(filename).matches();
            }
        });
        // File.listFiles returns null when the directory does not exist or cannot be read, and an
        // empty array when it holds no matching fonts; both end registration without installing
        // the provider.
        if (fontFiles == null || fontFiles.length <= 0) {
            return;
        }

        for (File file : fontFiles) {
            (new Object[1])[0] = file.getAbsolutePath();
            MarsLog.debug();
            // The encrypted flag only looks at the final suffix, so "Mincho.TTF.enc" is registered
            // as encrypted and "Mincho.ttf" as plain.
            boolean encrypted = file.getName().toLowerCase().endsWith(".enc");
            nativeRegisterCustomFont(file.getAbsolutePath(), encrypted);
        }

        nativeSetExternalTypefaceProvider();
    }

    private static native void nativeInit();

    private static native void nativeRegisterCustomFont(String file, boolean encrypted);

    private static native void nativeSetExternalTypefaceProvider();
}
