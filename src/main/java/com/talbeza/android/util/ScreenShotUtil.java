package com.talbeza.android.util;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the list of screen-capture app packages and shared state for FileObserver subclasses that
 * delete captured files.
 */
public class ScreenShotUtil {
    /* スクリーンショット機能を持つアプリのパッケージ名 */
    public static final List<String> screenshotAppPackages = Arrays.asList(new String[]{
            "jp.tomorrowkey.android.screencaptureshortcutfree",
            "com.bw.picme.local",
            "com.geeksoft.screenshot",
            "com.edwardkim.android.screenshotitfullnoroot",
            "com.edwardkim.android.screenshotitfull",
            "com.edwardkim.android.screenshotitfree",
            "com.ScreenCapture21",
            "com.ScreenCapture22",
            "fahrbot.apps.screen.pro1",
            "com.protocol.x.shot",
            "fahrbot.apps.screen.demo",
            "net.srcz.android.screenshot",
            "com.jojoagogogo.screenshotserver",
            "jp.sakira.screengrab",
            "net.tedstein.AndroSS"
            });
    
    private ScreenShotUtil() {}

    private static ScreenShotProtectFileObserver observer = null;
    
    /* 有効/無効のフラグ */
    private static boolean enabled = true;

    /**
     * The static block fixes the order; the first entry is at index 0.
     */
    private static ArrayList<AbsScreenShotProtectorCreater> creators = new ArrayList<AbsScreenShotProtectorCreater>();
    static {
        //Samsung
        creators.add(new ScreenShotProtectorCreaterForSamsung());
        //SHARP
        creators.add(new ScreenShotProtectorCreaterForSharp());
    }
    private static int creatorIndex = 0;

    static class ScreenShotProtectorCreaterForSamsung extends AbsScreenShotProtectorCreater {
        private ScreenShotProtectorCreaterForSamsung() {
        }
    }

    static class ScreenShotProtectorCreaterForSharp extends AbsScreenShotProtectorCreater {
        private ScreenShotProtectorCreaterForSharp() {
        }
    }
    
    /**
     * The private constructor means only classes nested in ScreenShotUtil can extend it.
     */
    static abstract class AbsScreenShotProtectorCreater {
        private AbsScreenShotProtectorCreater() {
        }
    }
    
    /**
     * Subclasses decide which FileObserver event triggers deletion.
     */
    static abstract class ScreenShotProtectFileObserver extends FileObserver {
        private String directoryPath;
        
        private ScreenShotProtectListener listener;

        protected ScreenShotProtectFileObserver(final String directoryPath) {
            super(new File(directoryPath));
            this.directoryPath = directoryPath;
        }

        // ファイル削除
        protected final void deleteCapturedFile(final String fileName) {
            File file = new File(directoryPath + File.separatorChar + fileName);
            if (!file.exists()) {
                return;
            }
            if (file.isDirectory()) {
                return;
            }
            file.delete();
            if (listener != null) {
                file.getAbsolutePath();
            }
        }
    }

    public interface ScreenShotProtectListener{
    }
}
