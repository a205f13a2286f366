/*
 * Stand-in for the native library "mgv" (libmgv.so), which is not available: the crypto half.
 * It replaces the natives of NativeMethods (base64, RC4, SHA-1), MGContentsManager.nativeDecryptLicense
 * and MGNativeManager's content decryption. Base64, RC4 and SHA-1 are the standard algorithms.
 *
 * File formats of this stand-in (the stand-in server writes its files this way):
 *   licence file   : RC4(key, json) with the key the app passes (its device keys); with an empty
 *                    key the file is the plain JSON. A result is accepted only when it starts with
 *                    '{' or '[' (after blanks), so a wrong key gives null and the app tries the next.
 *   keyed content  : RC4(SHA-1(key1 || key2), "MGV1" || data). The 4-byte mark tells a wrong key
 *                    (null) from a right one; the mark is removed from the result.
 *   file decryption: decryptContentWithCredentials(licence, equipmentId, inPath, outPath) reads
 *                    inPath, decrypts it as keyed content with key1 = licence, key2 = equipmentId
 *                    and writes outPath.
 *   plain content  : nativeDecryptContentData(data) returns the data as it is (page files of the
 *                    stand-in contents are not encrypted).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- SHA-1 */

typedef struct {
    uint32_t h[5];
    uint64_t len;
    uint8_t buf[64];
    size_t used;
} sha1_ctx;

#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static void sha1_block(sha1_ctx *c, const uint8_t *p) {
    uint32_t w[80], a, b, cc, d, e, t;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = ((uint32_t)p[4 * i] << 24) | ((uint32_t)p[4 * i + 1] << 16) | ((uint32_t)p[4 * i + 2] << 8) | p[4 * i + 3];
    for (i = 16; i < 80; i++)
        w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4];
    for (i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
        else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
        t = ROL(a, 5) + f + e + k + w[i];
        e = d; d = cc; cc = ROL(b, 30); b = a; a = t;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e;
}

static void sha1_init(sha1_ctx *c) {
    c->h[0] = 0x67452301; c->h[1] = 0xEFCDAB89; c->h[2] = 0x98BADCFE; c->h[3] = 0x10325476; c->h[4] = 0xC3D2E1F0;
    c->len = 0; c->used = 0;
}

static void sha1_update(sha1_ctx *c, const uint8_t *p, size_t n) {
    c->len += n;
    while (n > 0) {
        size_t k = 64 - c->used;
        if (k > n) k = n;
        memcpy(c->buf + c->used, p, k);
        c->used += k; p += k; n -= k;
        if (c->used == 64) { sha1_block(c, c->buf); c->used = 0; }
    }
}

static void sha1_final(sha1_ctx *c, uint8_t out[20]) {
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, zero = 0, lenb[8];
    int i;
    sha1_update(c, &pad, 1);
    while (c->used != 56) sha1_update(c, &zero, 1);
    for (i = 0; i < 8; i++) lenb[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha1_update(c, lenb, 8);
    for (i = 0; i < 5; i++) {
        out[4 * i] = (uint8_t)(c->h[i] >> 24); out[4 * i + 1] = (uint8_t)(c->h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(c->h[i] >> 8); out[4 * i + 3] = (uint8_t)c->h[i];
    }
}

/* ---------------------------------------------------------------- RC4 */

static void rc4(const uint8_t *key, size_t keylen, uint8_t *data, size_t n) {
    uint8_t s[256], t;
    int i, j = 0;
    size_t k;
    for (i = 0; i < 256; i++) s[i] = (uint8_t)i;
    if (keylen > 0) {
        for (i = 0; i < 256; i++) {
            j = (j + s[i] + key[i % keylen]) & 0xff;
            t = s[i]; s[i] = s[j]; s[j] = (uint8_t)t;
        }
    }
    i = j = 0;
    for (k = 0; k < n; k++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        t = s[i]; s[i] = s[j]; s[j] = t;
        data[k] ^= s[(s[i] + s[j]) & 0xff];
    }
}

/* ---------------------------------------------------------------- base64 */

static int b64val(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Decodes, skipping blanks and line breaks; stops at '='. Returns the length or -1 on a bad character. */
static long b64decode(const uint8_t *in, size_t n, uint8_t *out) {
    uint32_t acc = 0;
    int bits = 0;
    long o = 0;
    size_t i;
    for (i = 0; i < n; i++) {
        int c = in[i], v;
        if (c == '=') break;
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue;
        v = b64val(c);
        if (v < 0) return -1;
        acc = (acc << 6) | (uint32_t)v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (uint8_t)(acc >> bits);
        }
    }
    return o;
}

/* ---------------------------------------------------------------- JNI helpers */

static jbyteArray to_array(JNIEnv *env, const uint8_t *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a != NULL && n > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

static uint8_t *from_array(JNIEnv *env, jbyteArray a, size_t *n) {
    uint8_t *p;
    if (a == NULL) { *n = 0; return NULL; }
    *n = (size_t)(*env)->GetArrayLength(env, a);
    p = (uint8_t *)malloc(*n + 1);
    if (p == NULL) return NULL;
    if (*n > 0) (*env)->GetByteArrayRegion(env, a, 0, (jsize)*n, (jbyte *)p);
    return p;
}

/* Keyed content: RC4(SHA-1(k1 || k2), "MGV1" || data). On success *out/outlen hold the data. */
static int decrypt_keyed(uint8_t *data, size_t n, const uint8_t *k1, size_t n1, const uint8_t *k2, size_t n2,
                         uint8_t **out, size_t *outlen) {
    sha1_ctx c;
    uint8_t key[20];
    sha1_init(&c);
    if (n1) sha1_update(&c, k1, n1);
    if (n2) sha1_update(&c, k2, n2);
    sha1_final(&c, key);
    if (n < 4) return 0;
    rc4(key, 20, data, n);
    if (memcmp(data, "MGV1", 4) != 0) return 0;
    *out = data + 4;
    *outlen = n - 4;
    return 1;
}

/* ---------------------------------------------------------------- NativeMethods */

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_NativeMethods_nativeBase64Decode(JNIEnv *env, jclass cls, jbyteArray target) {
    size_t n;
    uint8_t *in = from_array(env, target, &n), *out;
    long len;
    jbyteArray r = NULL;
    if (in == NULL) return NULL;
    out = (uint8_t *)malloc(n + 1);
    len = out ? b64decode(in, n, out) : -1;
    if (len >= 0) r = to_array(env, out, (size_t)len);
    free(in); free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_NativeMethods_nativeRC4Decrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    size_t n, kn;
    uint8_t *d = from_array(env, data, &n), *k = from_array(env, key, &kn);
    jbyteArray r = NULL;
    if (d != NULL && k != NULL) {
        rc4(k, kn, d, n);
        r = to_array(env, d, n);
    }
    free(d); free(k);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_NativeMethods_nativeSHA1Sign(JNIEnv *env, jclass cls, jbyteArray target) {
    size_t n;
    uint8_t *d = from_array(env, target, &n), out[20];
    sha1_ctx c;
    if (d == NULL) return NULL;
    sha1_init(&c);
    sha1_update(&c, d, n);
    sha1_final(&c, out);
    free(d);
    return to_array(env, out, 20);
}

/* ---------------------------------------------------------------- licence */

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGContentsManager_nativeDecryptLicense(JNIEnv *env, jclass cls, jbyteArray licFile, jbyteArray decKey) {
    size_t n, kn, i = 0;
    uint8_t *d = from_array(env, licFile, &n), *k = from_array(env, decKey, &kn);
    jbyteArray r = NULL;
    if (d != NULL) {
        if (kn > 0) rc4(k, kn, d, n);
        while (i < n && (d[i] == ' ' || d[i] == '\n' || d[i] == '\r' || d[i] == '\t')) i++;
        if (i < n && (d[i] == '{' || d[i] == '[')) r = to_array(env, d, n);
    }
    free(d); free(k);
    return r;
}

/* ---------------------------------------------------------------- MGNativeManager: content */

static int raw_contents = 0;

JNIEXPORT jint JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeSetRawContents(JNIEnv *env, jclass cls, jboolean raw) {
    raw_contents = raw ? 1 : 0;
    return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeDecryptContentData___3B(JNIEnv *env, jclass cls, jbyteArray data) {
    size_t n;
    uint8_t *d = from_array(env, data, &n);
    jbyteArray r;
    if (d == NULL) return NULL;
    r = to_array(env, d, n);
    free(d);
    return r;
}

static jbyteArray keyed(JNIEnv *env, jbyteArray data, jbyteArray k1, jbyteArray k2) {
    size_t n, n1, n2, outlen;
    uint8_t *d = from_array(env, data, &n), *a = from_array(env, k1, &n1), *b = from_array(env, k2, &n2), *out;
    jbyteArray r = NULL;
    if (d != NULL && decrypt_keyed(d, n, a, n1, b, n2, &out, &outlen)) r = to_array(env, out, outlen);
    free(d); free(a); free(b);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeDecryptContentData___3B_3B_3B(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jbyteArray iv) {
    return keyed(env, data, key, iv);
}

JNIEXPORT jbyteArray JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeDecryptAESContentData(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jbyteArray iv) {
    return keyed(env, data, key, iv);
}

JNIEXPORT jboolean JNICALL
Java_com_talbeza_android_sh_1naruto_common_MGNativeManager_nativeDecryptContentData___3B_3BLjava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass cls, jbyteArray licence, jbyteArray equipmentId, jstring inPath, jstring outPath) {
    size_t n1, n2, outlen;
    uint8_t *a, *b, *d = NULL, *out;
    const char *src, *dst;
    FILE *f;
    long len;
    int ok = 0;
    if (inPath == NULL || outPath == NULL) return JNI_FALSE;
    a = from_array(env, licence, &n1);
    b = from_array(env, equipmentId, &n2);
    src = (*env)->GetStringUTFChars(env, inPath, NULL);
    dst = (*env)->GetStringUTFChars(env, outPath, NULL);
    f = fopen(src, "rb");
    if (f != NULL) {
        fseek(f, 0, SEEK_END);
        len = ftell(f);
        fseek(f, 0, SEEK_SET);
        d = (uint8_t *)malloc(len > 0 ? (size_t)len : 1);
        if (d != NULL && fread(d, 1, (size_t)len, f) == (size_t)len
                && decrypt_keyed(d, (size_t)len, a, n1, b, n2, &out, &outlen)) {
            FILE *g = fopen(dst, "wb");
            if (g != NULL) {
                ok = fwrite(out, 1, outlen, g) == outlen;
                if (fclose(g) != 0) ok = 0;
            }
        }
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, inPath, src);
    (*env)->ReleaseStringUTFChars(env, outPath, dst);
    free(a); free(b); free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}
