/*
 * Stand-in for the app's absent native core, libchannel_android.so (see README, "Stand-ins").
 * Each native method of com.galmetra.channel.NativeBridge is only forwarded to the static method of
 * the same name in the Java class com.galmetra.channel.NativeStandIn (stubs/java), which does the
 * work. FindClass inside a native method uses the class loader of NativeBridge, so the class is
 * looked up on every call and nothing is cached.
 */
#include <jni.h>
#include <stdarg.h>

static jobject forward(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass type = (*env)->FindClass(env, "com/galmetra/channel/NativeStandIn");
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, name, signature);
    jobject result = NULL;
    if (method != NULL) {
        va_list arguments;
        va_start(arguments, signature);
        result = (*env)->CallStaticObjectMethodV(env, type, method, arguments);
        va_end(arguments);
    }
    (*env)->DeleteLocalRef(env, type);
    return result;
}

JNIEXPORT void JNICALL Java_com_galmetra_channel_NativeBridge_initialize(
        JNIEnv *env, jclass caller, jobject context) {
    forward(env, "initialize", "(Landroid/content/Context;)Ljava/lang/String;", context);
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_status(JNIEnv *env, jclass caller) {
    return (jstring) forward(env, "status", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_messagesNative(
        JNIEnv *env, jclass caller, jstring directory, jstring command) {
    return (jstring) forward(env, "messages", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            directory, command);
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_connect(
        JNIEnv *env, jclass caller, jstring request, jstring peer) {
    return (jstring) forward(env, "connect", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            request, peer);
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_upload(
        JNIEnv *env, jclass caller, jstring request, jstring file) {
    return (jstring) forward(env, "upload", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            request, file);
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_openService(
        JNIEnv *env, jclass caller, jstring request, jstring peer) {
    return (jstring) forward(env, "openService",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", request, peer);
}

JNIEXPORT jstring JNICALL Java_com_galmetra_channel_NativeBridge_closeService(
        JNIEnv *env, jclass caller, jstring request) {
    return (jstring) forward(env, "closeService", "(Ljava/lang/String;)Ljava/lang/String;", request);
}

JNIEXPORT void JNICALL Java_com_galmetra_channel_NativeBridge_networkChanged(JNIEnv *env, jclass caller) {
    forward(env, "networkChanged", "()Ljava/lang/String;");
}
