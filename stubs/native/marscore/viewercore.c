/*
 * Stand-in for the native core behind jp.welvimex.android.mars.core.ViewerCore (a Chromium-based
 * renderer that cannot be had). It answers ViewerCore's commands so that the Java side runs:
 * the open book has one page per spine item, page turns and jumps (by CFI, CSS selector or page)
 * move a current page, taps are answered as handled with no target, the state buffer reports
 * pages, ends and direction, and captured pages are blank white images. Nothing is laid out or drawn.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

enum {
    STATE_READY, STATE_STAGE, STATE_PAGE_COUNT, STATE_CURRENT_PAGE, STATE_FIRST_PAGE,
    STATE_SECOND_PAGE, STATE_FIRST_PAGE_ID, STATE_FIRST_PAGE_OFFSET, STATE_SECOND_PAGE_ID,
    STATE_SECOND_PAGE_OFFSET, STATE_TEXT_COUNT, STATE_LEADING_END, STATE_TRAILING_END, STATE_RTL,
    STATE_HORIZONTAL_WRITING, STATE_SPREAD, STATE_SEARCH_MATCH_COUNT, STATE_SEARCH_FOCUS_PAGE,
    STATE_SIZE
};
enum { STAGE_BLANK = 0, STAGE_LOADING = 1, STAGE_IDLE = 5 };
enum { EVENT_BOOK_LOADED = 1, EVENT_ERROR = 2, EVENT_PAGE_NUMBER = 3, EVENT_TEXT = 4, EVENT_READING_POSITION = 6,
       EVENT_SPREAD_STATE_RESET = 7 };

typedef struct {
    jobject self;
    jobject client;
    int32_t *state;
    int page_count;
    int current;
    int landscape;
    int rtl;
    int width;
    int height;
    int reported;      /* the page whose reading position was last sent, or -1 */
    char **hrefs;      /* the manifest href of each page's spine item (relative to the package document) */
} Context;

static Context *ctx_of(jlong handle) {
    return (Context *) (intptr_t) handle;
}

static void update_state(Context *c) {
    int32_t *s = c->state;
    int step = c->landscape ? 2 : 1;
    if (c->current >= c->page_count) c->current = c->page_count - 1;
    if (c->current < 0) c->current = 0;
    if (c->landscape) c->current -= c->current % 2;
    s[STATE_PAGE_COUNT] = c->page_count;
    s[STATE_CURRENT_PAGE] = c->current;
    s[STATE_FIRST_PAGE] = c->current;
    s[STATE_SECOND_PAGE] = (c->landscape && c->current + 1 < c->page_count) ? c->current + 1 : -1;
    s[STATE_FIRST_PAGE_ID] = c->current;
    s[STATE_FIRST_PAGE_OFFSET] = 0;
    s[STATE_SECOND_PAGE_ID] = s[STATE_SECOND_PAGE];
    s[STATE_SECOND_PAGE_OFFSET] = 0;
    s[STATE_TEXT_COUNT] = c->page_count;
    /* An end is 0 on the book's first or last spread: MarsView hands !isLeadingEnd() and !isTrailingEnd() to the page
       view as its first- and last-page flags, and asks for the neighbouring block (start or end of book) only there. */
    s[STATE_LEADING_END] = c->current != 0;
    s[STATE_TRAILING_END] = c->current + step < c->page_count;
    s[STATE_RTL] = c->rtl;
    s[STATE_HORIZONTAL_WRITING] = 1;
    s[STATE_SPREAD] = c->landscape;
    s[STATE_SEARCH_MATCH_COUNT] = 0;          /* no text is laid out, so a search finds nothing */
    s[STATE_SEARCH_FOCUS_PAGE] = -1;
}

static void send_event(JNIEnv *env, Context *c, int event, int value, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, c->self);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNativeEvent", "(IILjava/lang/String;)V");
    jstring s = text ? (*env)->NewStringUTF(env, text) : NULL;
    if (m != NULL) (*env)->CallVoidMethod(env, c->self, m, event, value, s);
}

/* Sends the reading position (the CFI of the current page's spine item) when the page changed. */
static void report_position(JNIEnv *env, Context *c) {
    if (c->page_count == 0 || c->current == c->reported) return;
    char cfi[64];
    c->reported = c->current;
    snprintf(cfi, sizeof cfi, "epubcfi(/6/%d!/4/2/1:0)", 2 * (c->current + 1));
    send_event(env, c, EVENT_READING_POSITION, c->current, cfi);
}

/* Reads a whole file of the book through FileProvider.getInputStream; NUL-terminated, or NULL. */
static char *read_file(JNIEnv *env, jobject provider, const char *path) {
    jclass pcls = (*env)->GetObjectClass(env, provider);
    jmethodID get = (*env)->GetMethodID(env, pcls, "getInputStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, provider, get, (*env)->NewStringUTF(env, path));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    if (in == NULL) return NULL;
    jclass icls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, icls, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, icls, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 8192);
    size_t size = 0, cap = 8192;
    char *data = malloc(cap + 1);
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); break; }
        if (n <= 0) break;
        if (size + n > cap) { cap = (size + n) * 2; data = realloc(data, cap + 1); }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) data + size);
        size += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    data[size] = 0;
    return data;
}

/* Copies the value of the attribute named name found after p into out; returns the end or NULL. */
static const char *attribute(const char *p, const char *name, char *out, size_t outlen) {
    const char *a = strstr(p, name);
    if (a == NULL) return NULL;
    a += strlen(name);
    while (*a == ' ' || *a == '=') a++;
    if (*a != '"' && *a != '\'') return NULL;
    char q = *a++;
    const char *e = strchr(a, q);
    if (e == NULL) return NULL;
    size_t n = (size_t) (e - a) < outlen - 1 ? (size_t) (e - a) : outlen - 1;
    memcpy(out, a, n);
    out[n] = 0;
    return e;
}

/* Copies the element that starts at p, up to its '>', into out. */
static void element(const char *p, char *out, size_t outlen) {
    const char *e = strchr(p, '>');
    size_t n = e != NULL ? (size_t) (e - p) : strlen(p);
    if (n > outlen - 1) n = outlen - 1;
    memcpy(out, p, n);
    out[n] = 0;
}

/* The href of the manifest item with the id, or NULL. */
static char *manifest_href(const char *opf, const char *id) {
    char el[2048], value[1024];
    for (const char *p = strstr(opf, "<item "); p != NULL; p = strstr(p + 1, "<item ")) {
        element(p, el, sizeof el);
        if (attribute(el, " id=", value, sizeof value) != NULL && strcmp(value, id) == 0
                && attribute(el, " href=", value, sizeof value) != NULL) {
            return strdup(value);
        }
    }
    return NULL;
}

/* The page (spine item) of a book URI: "ch1.xhtml#x", or with the package folder before it; -1 if none. */
static int spine_of_uri(Context *c, const char *uri) {
    char path[1024];
    snprintf(path, sizeof path, "%s", uri);
    char *hash = strchr(path, '#');
    if (hash != NULL) *hash = 0;
    size_t pl = strlen(path);
    for (int i = 0; c->hrefs != NULL && i < c->page_count; i++) {
        const char *h = c->hrefs[i];
        size_t hl = h != NULL ? strlen(h) : 0;
        if (h != NULL && (strcmp(path, h) == 0 || (pl > hl && path[pl - hl - 1] == '/' && strcmp(path + pl - hl, h) == 0))) {
            return i;
        }
    }
    return -1;
}

static void free_hrefs(Context *c) {
    for (int i = 0; c->hrefs != NULL && i < c->page_count; i++) free(c->hrefs[i]);
    free(c->hrefs);
    c->hrefs = NULL;
}

JNIEXPORT jlong JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeCreateContext(JNIEnv *env, jobject self, jobject state) {
    Context *c = calloc(1, sizeof(Context));
    c->self = (*env)->NewGlobalRef(env, self);
    c->state = (int32_t *) (*env)->GetDirectBufferAddress(env, state);
    memset(c->state, 0, STATE_SIZE * sizeof(int32_t));
    c->state[STATE_STAGE] = STAGE_BLANK;
    c->state[STATE_FIRST_PAGE] = -1;
    c->state[STATE_SECOND_PAGE] = -1;
    c->reported = -1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeOpenContainerViaApi(JNIEnv *env, jobject self, jlong handle,
        jobject provider, jint scrambleKey, jint rootFileIndex, jint progression, jint nonLinearMode) {
    Context *c = ctx_of(handle);
    char rootfile[1024] = "";
    (void) self; (void) scrambleKey;
    char *container = read_file(env, provider, "META-INF/container.xml");
    if (container != NULL) {
        const char *p = container;
        for (int i = 0; p != NULL && i <= rootFileIndex; i++) {
            p = strstr(p, "<rootfile");
            if (p == NULL) break;
            p = attribute(p, "full-path", rootfile, sizeof rootfile);
        }
        free(container);
    }
    char *opf = rootfile[0] ? read_file(env, provider, rootfile) : NULL;
    if (opf == NULL) {
        send_event(env, c, EVENT_ERROR, 3001, NULL);
        return;
    }
    int count = 0;
    free_hrefs(c);
    for (const char *p = strstr(opf, "<itemref"); p != NULL; p = strstr(p + 1, "<itemref")) {
        const char *end = strchr(p, '>');
        int linear = 1;
        const char *l = strstr(p, "linear=");
        if (l != NULL && end != NULL && l < end && strncmp(l + 8, "no", 2) == 0) linear = 0;
        /* NonLinearSpineItemMode.HIDDEN (1) leaves out non-linear items. */
        if (linear || nonLinearMode != 1) {
            char el[1024], idref[512];
            element(p, el, sizeof el);
            c->hrefs = realloc(c->hrefs, (count + 1) * sizeof(char *));
            c->hrefs[count++] = attribute(el, " idref=", idref, sizeof idref) != NULL ? manifest_href(opf, idref) : NULL;
        }
    }
    char direction[16] = "";
    const char *spine = strstr(opf, "<spine");
    if (spine != NULL) {
        const char *end = strchr(spine, '>');
        const char *d = strstr(spine, "page-progression-direction");
        if (d != NULL && end != NULL && d < end) attribute(d, "page-progression-direction", direction, sizeof direction);
    }
    free(opf);
    if (count == 0) {
        send_event(env, c, EVENT_ERROR, 3002, NULL);
        return;
    }
    c->page_count = count;
    c->current = 0;
    /* PageProgression: 0 LEFT_TO_RIGHT, 1 RIGHT_TO_LEFT; the book's own direction wins. */
    c->rtl = direction[0] ? strcmp(direction, "rtl") == 0 : progression == 1;
    /* The analysis starts (the stage leaves BLANK) before it ends (the text count rises from 0): two state changes,
       the first reported through an event that the Java side only reads the state for. */
    c->state[STATE_STAGE] = STAGE_LOADING;
    send_event(env, c, 0, 0, NULL);
    c->state[STATE_READY] = 1;
    c->state[STATE_STAGE] = STAGE_IDLE;
    update_state(c);
    send_event(env, c, EVENT_BOOK_LOADED, count, NULL);
    report_position(env, c);
}

/* Answers a tap as handled with no target (nothing is laid out, so no link or marker is hit): the feedback
   listeners hear onStateChanged(true), and MarsView hands the tap on with TargetType.NONE. */
static void answer_tap(JNIEnv *env, Context *c) {
    jclass cls = (*env)->GetObjectClass(env, c->self);
    jobject list = (*env)->GetObjectField(env, c->self,
            (*env)->GetFieldID(env, cls, "feedbackListeners", "Ljava/util/List;"));
    jclass lcls = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, lcls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, lcls, "get", "(I)Ljava/lang/Object;");
    for (jint i = 0; i < (*env)->CallIntMethod(env, list, size); i++) {
        jobject listener = (*env)->CallObjectMethod(env, list, get, i);
        jmethodID changed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onStateChanged", "(Z)V");
        (*env)->CallVoidMethod(env, listener, changed, JNI_TRUE);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

/* Reads the spine index of "epubcfi(/6/N...)" or "/6/N...": N / 2 - 1, or -1. */
static int spine_of_cfi(const char *cfi) {
    const char *p = strstr(cfi, "/6/");
    if (p == NULL) return -1;
    int step = atoi(p + 3);
    return step >= 2 ? step / 2 - 1 : -1;
}

typedef struct { const uint8_t *p; const uint8_t *end; } Reader;

static int has(Reader *r, size_t n) { return (size_t) (r->end - r->p) >= n; }
static int32_t get_int(Reader *r) { int32_t v; memcpy(&v, r->p, 4); r->p += 4; return v; }
static uint8_t get_byte(Reader *r) { return *r->p++; }
static int get_string(Reader *r, char *out, size_t outlen) {
    if (!has(r, 4)) return 0;
    int32_t n = get_int(r);
    if (n < 0 || !has(r, (size_t) n)) return 0;
    size_t m = (size_t) n < outlen - 1 ? (size_t) n : outlen - 1;
    memcpy(out, r->p, m);
    out[m] = 0;
    r->p += n;
    return 1;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeExecuteCommands(JNIEnv *env, jobject self, jlong handle,
        jobject buffer, jint length) {
    Context *c = ctx_of(handle);
    Reader r = { (const uint8_t *) (*env)->GetDirectBufferAddress(env, buffer), NULL };
    char text[2048];
    (void) self;
    r.end = r.p + length;
    int step, tapped = 0;
    while (has(&r, 1)) {
        uint8_t op = get_byte(&r);
        step = c->landscape ? 2 : 1;
        switch (op) {
        case 2: case 61: case 72: case 74:               /* frame, counting finished, compose, snap */
            break;
        case 70:                                          /* flip left */
            c->current += c->rtl ? step : -step;
            break;
        case 71:                                          /* flip right */
            c->current += c->rtl ? -step : step;
            break;
        case 73:                                          /* compose to page */
            if (!has(&r, 4)) return;
            c->current = get_int(&r);
            break;
        case 75:                                          /* landscape mode */
            if (!has(&r, 4)) return;
            c->landscape = get_int(&r) == 1;
            break;
        case 76: case 79:                                 /* margins, page header */
            if (!has(&r, 16)) return;
            r.p += 16;
            break;
        case 77: case 33: case 34: case 53: case 62:      /* font setting, content colours */
            if (!has(&r, 8)) return;
            r.p += 8;
            break;
        case 45: case 46: case 47: case 48: case 49: case 50: case 52: /* colour values */
            if (!has(&r, 4)) return;
            r.p += 4;
            break;
        case 78: case 84: case 85:                        /* style, marker, font name */
            if (!has(&r, 4)) return;
            r.p += 4;
            if (!get_string(&r, text, sizeof text)) return;
            break;
        case 81: case 83: {                               /* page number of an ACS position or URI */
            if (!has(&r, 4)) return;
            int32_t id = get_int(&r);
            if (!get_string(&r, text, sizeof text)) return;
            char reply[32];
            snprintf(reply, sizeof reply, "%d", id);
            /* A URI names its spine item's page; an ACS position cannot be resolved without the content: -2, a
               reference not in the book. */
            int spine = op == 83 ? spine_of_uri(c, text) : -1;
            send_event(env, c, EVENT_PAGE_NUMBER, spine >= 0 ? spine : -2, reply);
            break;
        }
        case 80: {                                        /* page number of a CFI */
            if (!has(&r, 4)) return;
            int32_t id = get_int(&r);
            if (!get_string(&r, text, sizeof text)) return;
            char reply[32];
            snprintf(reply, sizeof reply, "%d", id);
            int spine = spine_of_cfi(text);
            send_event(env, c, EVENT_PAGE_NUMBER, spine >= 0 && spine < c->page_count ? spine : -2, reply);
            break;
        }
        case 82: {                                        /* page number of a char index: its spine item's page */
            if (!has(&r, 12)) return;
            int32_t id = get_int(&r);
            int32_t spine = get_int(&r);
            get_int(&r);
            char reply[32];
            snprintf(reply, sizeof reply, "%d", id);
            send_event(env, c, EVENT_PAGE_NUMBER, spine >= 0 && spine < c->page_count ? spine : -2, reply);
            break;
        }
        case 25: {                                        /* initial reference: 1 CFI, 2 char index, 3 ACS */
            if (!has(&r, 1)) return;
            uint8_t type = get_byte(&r);
            if (type == 2) {
                if (!has(&r, 9)) return;
                c->current = get_int(&r);
                get_int(&r);
            } else {
                if (!get_string(&r, text, sizeof text)) return;
                int spine = type == 1 ? spine_of_cfi(text) : -1;
                if (spine >= 0 && spine < c->page_count) c->current = spine;
                /* A CFI outside the spine is reported as INVALID_CFI (9000). */
                else if (type == 1) send_event(env, c, EVENT_ERROR, 9000, NULL);
            }
            if (!has(&r, 1)) return;
            get_byte(&r);
            break;
        }
        case 86: case 87: case 89:                        /* go to URI, start search, go to ACS position */
            if (!has(&r, 4)) return;
            r.p += 4;
            if (!get_string(&r, text, sizeof text)) return;
            if (op == 86 && spine_of_uri(c, text) >= 0) c->current = spine_of_uri(c, text);
            break;
        case 31: case 32: case 37: case 88:               /* search previous/next, end selection, end search */
            break;
        case 28:                                          /* release a page-number request */
            if (!has(&r, 4)) return;
            r.p += 4;
            break;
        case 36:                                          /* set selection */
            if (!has(&r, 16)) return;
            r.p += 16;
            break;
        case 41: case 58:                                 /* remove marker, inject JavaScript */
            if (!get_string(&r, text, sizeof text)) return;
            break;
        case 39: {                                        /* text for a range: nothing is laid out, so none */
            if (!has(&r, 4)) return;
            int32_t id = get_int(&r);
            if (!get_string(&r, text, sizeof text)) return;
            send_event(env, c, EVENT_TEXT, id, NULL);
            break;
        }
        case 59:                                          /* JavaScript to a source */
            if (!has(&r, 4)) return;
            r.p += 4;
            if (!get_string(&r, text, sizeof text)) return;
            break;
        case 60: {                                        /* page-count caches */
            if (!has(&r, 4)) return;
            int32_t n = get_int(&r);
            for (int32_t i = 0; i < n; i++) {
                if (!has(&r, 14 * 4)) return;
                r.p += 14 * 4;
                if (!get_string(&r, text, sizeof text)) return;
                if (!has(&r, 4)) return;
                int32_t pages = get_int(&r);
                if (pages < 0 || !has(&r, (size_t) pages * 4)) return;
                r.p += (size_t) pages * 4;
            }
            break;
        }
        case 26: {                                        /* go to CFI */
            if (!has(&r, 1)) return;
            get_byte(&r);
            if (!get_string(&r, text, sizeof text)) return;
            int spine = spine_of_cfi(text);
            if (spine >= 0) c->current = spine;
            break;
        }
        case 14: case 15:                                 /* single/double tap: id, x, y, tool size */
            if (!has(&r, 16)) return;
            r.p += 16;
            tapped = 1;
            break;
        case 27:                                          /* go to CSS selector of a page */
            if (!has(&r, 9)) return;
            get_byte(&r);
            c->current = get_int(&r);
            get_int(&r);
            if (!get_string(&r, text, sizeof text)) return;
            break;
        default:                                          /* input and media commands are not read */
            update_state(c);
            report_position(env, c);
            if (tapped) answer_tap(env, c);
            return;
        }
    }
    update_state(c);
    report_position(env, c);
    if (tapped) answer_tap(env, c);
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeCapturePage(JNIEnv *env, jobject self, jlong handle,
        jint page, jint height, jint width, jobject receiver) {
    (void) self; (void) handle; (void) page;
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jfieldID argb = (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject cfg = (*env)->GetStaticObjectField(env, config, argb);
    jmethodID create = (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject image = (*env)->CallStaticObjectMethod(env, bitmap, create, width > 0 ? width : 1, height > 0 ? height : 1, cfg);
    if ((*env)->ExceptionCheck(env)) return;
    jmethodID erase = (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V");
    (*env)->CallVoidMethod(env, image, erase, (jint) 0xFFFFFFFF);
    jclass rcls = (*env)->GetObjectClass(env, receiver);
    jmethodID created = (*env)->GetMethodID(env, rcls, "onBitmapCreated", "(Landroid/graphics/Bitmap;)V");
    (*env)->CallVoidMethod(env, receiver, created, image);
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeSetChromiumParams(JNIEnv *env, jobject self, jobject params) {
    (void) env; (void) self; (void) params;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeDestroyContext(JNIEnv *env, jobject self, jlong handle) {
    Context *c = ctx_of(handle);
    (void) self;
    (*env)->DeleteGlobalRef(env, c->self);
    if (c->client != NULL) (*env)->DeleteGlobalRef(env, c->client);
    free_hrefs(c);
    free(c);
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeAttachDisplay(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    (void) env; (void) self; (void) handle; (void) surface;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeResizeDisplay(JNIEnv *env, jobject self, jlong handle, jint width, jint height) {
    Context *c = ctx_of(handle);
    (void) self;
    c->width = width;
    c->height = height;
    /* The pages are laid out again at the new size. */
    send_event(env, c, EVENT_SPREAD_STATE_RESET, 0, NULL);
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeDetachDisplay(JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self; (void) handle;
}

JNIEXPORT void JNICALL
Java_jp_welvimex_android_mars_core_ViewerCore_nativeSetViewerClient(JNIEnv *env, jobject self, jlong handle, jobject client) {
    Context *c = ctx_of(handle);
    (void) self;
    if (c->client != NULL) (*env)->DeleteGlobalRef(env, c->client);
    c->client = (*env)->NewGlobalRef(env, client);
}
