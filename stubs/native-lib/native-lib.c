/*
 * Stand-in for native-lib, the TF-card device library behind SkfTFCard's native methods (and the
 * setPackageName calls of TestModule and AndHKTest). The TF card is kept in memory: admin and user
 * PINs, one SM2 key pair (OpenSSL 3), one certificate. As on the nano card: the public key is
 * 04 || X || Y (65 bytes), a signature is r || s (64 bytes) over SM3(Z || data) with the default
 * SM2 ID "1234567812345678"; alg is not looked at.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/core_names.h>
#include <openssl/ecdsa.h>

#define SAR_OK 0
#define SAR_FAIL 0x0A000001
#define SAR_PIN_INCORRECT 0x0A000024

static char *adminPin, *userPin, *cert, *packageName;
static EVP_PKEY *key;

/* Replaces *dst with a copy of the Java string s. */
static void keep(JNIEnv *env, char **dst, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    free(*dst);
    *dst = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_setAdminPin(JNIEnv *env, jobject o, jstring s) {
    keep(env, &adminPin, s);
    return SAR_OK;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_setUserPin(JNIEnv *env, jobject o, jstring s) {
    keep(env, &userPin, s);
    return SAR_OK;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_changeUserPIN(JNIEnv *env, jobject o, jstring old, jstring newP) {
    const char *c = (*env)->GetStringUTFChars(env, old, NULL);
    int ok = strcmp(c, userPin ? userPin : "") == 0;
    (*env)->ReleaseStringUTFChars(env, old, c);
    if (!ok) return SAR_PIN_INCORRECT;
    keep(env, &userPin, newP);
    return SAR_OK;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_resetUserPIN(JNIEnv *env, jobject o, jstring s) {
    keep(env, &userPin, s);
    return SAR_OK;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_genSM2KeyPair(JNIEnv *env, jobject o) {
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    int ok = ctx && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_generate(ctx, &k) > 0;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) return SAR_FAIL;
    EVP_PKEY_free(key);
    key = k;
    return SAR_OK;
}

JNIEXPORT jbyteArray JNICALL Java_io_dcloud_uniplugin_SkfTFCard_getPublicKey(JNIEnv *env, jobject o) {
    unsigned char pub[65];
    size_t n;
    if (!key || !EVP_PKEY_get_octet_string_param(key, OSSL_PKEY_PARAM_ENCODED_PUBLIC_KEY, pub, sizeof pub, &n))
        return NULL;
    return bytes(env, pub, (int) n);
}

JNIEXPORT jbyteArray JNICALL Java_io_dcloud_uniplugin_SkfTFCard_getSignData(JNIEnv *env, jobject o, jbyteArray data, jint alg) {
    unsigned char der[80], rs[64];
    const unsigned char *p = der;
    size_t n = sizeof der;
    ECDSA_SIG *sig = NULL;
    if (!key) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = NULL;
    int ok = EVP_DigestSignInit(md, &pctx, EVP_sm3(), NULL, key) > 0
             && EVP_PKEY_CTX_set1_id(pctx, "1234567812345678", 16) > 0
             && EVP_DigestSign(md, der, &n, (unsigned char *) d, len) > 0
             && (sig = d2i_ECDSA_SIG(NULL, &p, (long) n)) != NULL
             && BN_bn2binpad(ECDSA_SIG_get0_r(sig), rs, 32) == 32
             && BN_bn2binpad(ECDSA_SIG_get0_s(sig), rs + 32, 32) == 32;
    ECDSA_SIG_free(sig);
    EVP_MD_CTX_free(md);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return ok ? bytes(env, rs, 64) : NULL;
}

JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_installCert(JNIEnv *env, jobject o, jstring s) {
    keep(env, &cert, s);
    return SAR_OK;
}

JNIEXPORT jstring JNICALL Java_io_dcloud_uniplugin_SkfTFCard_getCert(JNIEnv *env, jobject o) {
    return cert ? (*env)->NewStringUTF(env, cert) : NULL;
}

/* The card is always inserted: 0, the code the card SDK reports for a connected device. */
JNIEXPORT jint JNICALL Java_io_dcloud_uniplugin_SkfTFCard_getDevice(JNIEnv *env, jobject o) {
    return SAR_OK;
}

JNIEXPORT jlong JNICALL Java_io_dcloud_uniplugin_TestModule_setPackageName(JNIEnv *env, jobject o, jstring s) {
    keep(env, &packageName, s);
    return 0;
}

JNIEXPORT jlong JNICALL Java_io_dcloud_uniplugin_AndHKTest_setPackageName(JNIEnv *env, jobject o, jstring s) {
    keep(env, &packageName, s);
    return 0;
}
