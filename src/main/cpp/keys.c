/* The native library "keys": ServerService decodes the two halves with Base64 and joins them
 * into the password of res/raw/keystore. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_mellevel_smartremotecompanion_ServerService_getNativeKey1(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "UkpVVkJ5c3BGcQ==");
}

JNIEXPORT jstring JNICALL
Java_com_mellevel_smartremotecompanion_ServerService_getNativeKey2(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "YWpRbm4yeHVvdQ==");
}
