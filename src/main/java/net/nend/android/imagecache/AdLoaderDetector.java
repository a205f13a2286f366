/*
 * Reports whether any frame on the current thread's call stack belongs to one of a fixed set of
 * loader classes. Each nested enum builds fully qualified class names by prefixing a package
 * string to a simple name. The static list gathers seven of those names once, when the class
 * initializes. isCalledFromAdLoader then checks every stack frame against that list.
 */
package net.nend.android.imagecache;

import java.util.Arrays;
import java.util.List;

/**
 * Checks whether the current call stack contains one of the known plugin ad loader classes.
 */
public class AdLoaderDetector {
    /**
     * The list is fixed at class initialization; the order of entries only decides which name
     * matches first, never the boolean result.
     */
    private static final List<String> loaderClassNames = Arrays.asList(
            NendPluginAdLoader.NATIVE_AD.getFullClassName(),
            NendPluginAdLoader.NATIVE_VIDEO_AD.getFullClassName(),
            ReactModuleAdLoader.NATIVE_AD.getFullClassName(),
            ReactModuleAdLoader.NATIVE_VIDEO_AD.getFullClassName(),
            UnityPluginAdLoader.NATIVE_VIDEO_AD.getFullClassName(),
            UnityPluginAdLoader.NATIVE_AD.getFullClassName(),
            NendModuleAdLoader.NATIVE_AD.getFullClassName()
    );

    /**
     * The cost is frames times seven string checks; the frames for getStackTrace and this method
     * are scanned too, but their class names match none of the entries.
     */
    public static boolean isCalledFromAdLoader() {
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            for (String loaderClassName : loaderClassNames) {
                // contains rather than equals, so a nested or anonymous class of a loader such as
                // NativeAdLoader$1 still matches, as does any longer name that embeds the string.
                if (elem.getClassName().contains(loaderClassName)) {
                    return true;
                }
            }
        }
        // Reached only when no frame matched any of the seven names.
        return false;
    }

    enum NendPluginAdLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        private final String className;

        NendPluginAdLoader(String className) {
            this.className = className;
        }

        public final String getFullClassName() {
            return "net.nend.nendplugin." + className;
        }
    }

    enum ReactModuleAdLoader {
        NATIVE_VIDEO_AD("NendVideoNativeAdModule"),
        NATIVE_AD("NendNativeAdModule");

        private final String className;

        ReactModuleAdLoader(String className) {
            this.className = className;
        }

        public final String getFullClassName() {
            return "net.nend.reactmodule." + className;
        }
    }

    enum NendModuleAdLoader {
        NATIVE_AD("NendNativeAdClient");

        private final String className;

        NendModuleAdLoader(String className) {
            this.className = className;
        }

        public final String getFullClassName() {
            return "net.nend.NendModule." + className;
        }
    }

    enum UnityPluginAdLoader {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NendUnityNativeAdClient");

        private final String className;

        UnityPluginAdLoader(String className) {
            this.className = className;
        }

        public final String getFullClassName() {
            return "net.nend.unity.plugin." + className;
        }
    }
}
