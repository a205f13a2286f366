/*
 * Stand-in for the native library "mgv" (libmgv.so), which is not available: the viewer half.
 * It replaces MGNativeManager's pane, page, zoom and layer natives of the image viewer with a plain
 * stand-in: it draws nothing, keeps the current page, the zoom scale (percent) and the view mode,
 * reports coordinates unchanged and answers every pane call with 0 (success) or false.
 */
#include <jni.h>

static int current_page = 0;
static int wide_scale = 100;
static int view_mode = 0;
static int request_index = -1;
static int request_slide = -1;

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeMGVInitialize(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeMGVFinalize(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetSimplePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeNotifyUpdateWidePane(JNIEnv *env, jclass cls, jint type) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetWidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetWidePane(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetCommonPane(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetCommonPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetSlidePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetIndexPaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetIndexTitlePaneEncrypted(JNIEnv *env, jclass cls, jbyteArray pane, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetCurrentPage(JNIEnv *env, jclass cls) {
    return current_page;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetCurrentPage(JNIEnv *env, jclass cls, jint page) {
    current_page = page;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetWidePaneScale(JNIEnv *env, jclass cls) {
    return wide_scale;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetWidePaneMinScale(JNIEnv *env, jclass cls) {
    return 100;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetWidePaneScaling(JNIEnv *env, jclass cls, jint scale) {
    wide_scale = scale;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeStartWidePaneScaling(JNIEnv *env, jclass cls, jint scale) {
    wide_scale = scale;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeFinishWidePaneScaling(JNIEnv *env, jclass cls, jint scale) {
    wide_scale = scale;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetViewMode(JNIEnv *env, jclass cls, jint viewMode) {
    view_mode = viewMode;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetGLStamp(JNIEnv *env, jclass cls, jintArray rgbs, jint width, jint height, jint alpha) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetGLHatch(JNIEnv *env, jclass cls, jintArray rgbs, jint width, jint height, jint alpha) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetKeyEvent(JNIEnv *env, jclass cls, jint tap, jint text) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeWaitPaneEncryptedFinished(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeIsLoadingCommonPane(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeIsLoadingIndexTitlePane(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeCleanUpAllPane(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeIsAvailableLayerOnload(JNIEnv *env, jclass cls, jint viewMode) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeInitGLHatch(JNIEnv *env, jclass cls, jint max) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeInitGLStamp(JNIEnv *env, jclass cls, jint max) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeLayerViewFinishShowIcon(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeLayerViewSetLayerItems(JNIEnv *env, jclass cls, jobjectArray layerInfo, jint infoSize) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeLayerViewClearLayerItems(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeLayerViewWakeUp(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeTransformXCoordinateNative2Display(JNIEnv *env, jclass cls, jint x_native) {
    return x_native;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeTransformXCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint x_display) {
    return x_display;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeTransformYCoordinateNative2Display(JNIEnv *env, jclass cls, jint y_native) {
    return y_native;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeTransformYCoordinateDisplay2Native(JNIEnv *env, jclass cls, jint y_display) {
    return y_display;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeTransformWHCoordinateNative2Display(JNIEnv *env, jclass cls, jint wh_native) {
    return wh_native;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetPreference(JNIEnv *env, jclass cls, jobject preference) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeReceiveRequestIndexView(JNIEnv *env, jclass cls, jint num) {
    request_index = num;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeReceiveRequestSlideView(JNIEnv *env, jclass cls, jint num) {
    request_slide = num;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeReceiveRequestWideView(JNIEnv *env, jclass cls, jint num, jboolean isChangeSize) {
    current_page = num;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeReceiveRequestSimpleView(JNIEnv *env, jclass cls, jint num, jboolean isLeft, jboolean isFirst) {
    current_page = num;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSimpleViewScrollLeft(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSimpleViewScrollRight(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetSlideContent(JNIEnv *env, jclass cls, jint index, jint x_native, jint y_native, jboolean isContents, jint width, jint height, jint bitmapinfo, jint bitmapinfo_width) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetEventTargetPage(JNIEnv *env, jclass cls, jint pagenum) {
    return pagenum;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetRequestIndexView(JNIEnv *env, jclass cls) {
    return request_index;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetRequestSlideView(JNIEnv *env, jclass cls) {
    return request_slide;
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeIsDoMotionX(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetSimpleViewWidth(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetSimpleViewHeight(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeGetViewMode(JNIEnv *env, jclass cls) {
    return view_mode;
}

JNIEXPORT void JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeNotifyLowMemory(JNIEnv *env, jclass cls, jint isSystemAPI, jint desSize) {
}
