/*
 * Stand-in for the native core of the reflowable renderer (mars), which cannot be had.
 * Loaded by jp.welvimex.chromium.base.library_loader.LibraryLoader. Mars' process start and font
 * registration: fonts are only counted; the typeface provider is a no-op.
 */
#include <jni.h>

static int g_initialized;
static int g_font_count;

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_Mars_nativeInit(JNIEnv *env, jclass clazz) {
    jmethodID startup;
    g_initialized = 1;
    /* The renderer process calls back once it is up, which registers the fonts. */
    startup = (*env)->GetStaticMethodID(env, clazz, "onRendererProcessStartup", "()V");
    if (startup != NULL) {
        (*env)->CallStaticVoidMethod(env, clazz, startup);
    }
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_Mars_nativeRegisterCustomFont(JNIEnv *env, jclass clazz, jstring file, jboolean encrypted) {
    (void) env; (void) clazz; (void) file; (void) encrypted;
    g_font_count++;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_Mars_nativeSetExternalTypefaceProvider(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
}
