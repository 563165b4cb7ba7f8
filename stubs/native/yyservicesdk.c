/*
 * Stand-in for the SDK's native library libyyservicesdk.so, which can't be had here (see
 * README). It binds the native methods of YYServiceCore and Channel and hands each call to the
 * static method of the same name in com.yy.servicesdk.NativeStandIn, which plays the native side
 * and the service; a Channel method's stand-in takes the channel first.
 */
#include <jni.h>

#define CORE "com/yy/platform/baseservice/YYServiceCore"
#define CHANNEL "com/yy/platform/baseservice/Channel"
#define OBJ "Ljava/lang/Object;"

enum {
    INIT_LIBRARY, INIT_LIBRARY_LOGGER, INIT_END, DEINIT_LIBRARY, INCREASE_ID, NEW_CHANNEL,
    INST_ID, CONNECT, CLOSE, SET_DEFAULT_ARGS, REQUEST, NETWORK_CHANGE, GET_NET_OPTIMIZE, COUNT
};

static jclass standIn;
static jmethodID ids[COUNT];

static jint initLibrary(JNIEnv *env, jclass cls, jobject core, jbyteArray label, jbyteArray version,
        jbyteArray sdkVersion, jlong appId, jbyteArray key, jint net, jbyteArray logPath,
        jboolean logcat, jboolean useTrans, jint abTest)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[INIT_LIBRARY], core, label, version,
            sdkVersion, appId, key, net, logPath, logcat, useTrans, abTest);
}

static jint initLibraryLogger(JNIEnv *env, jclass cls, jobject core, jbyteArray label,
        jbyteArray version, jbyteArray sdkVersion, jlong appId, jbyteArray key, jint net,
        jboolean logcat, jboolean useTrans, jint abTest)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[INIT_LIBRARY_LOGGER], core, label, version,
            sdkVersion, appId, key, net, logcat, useTrans, abTest);
}

static jboolean initEnd(JNIEnv *env, jclass cls, jobject core)
{
    return (*env)->CallStaticBooleanMethod(env, standIn, ids[INIT_END], core);
}

static jint deInitLibrary(JNIEnv *env, jclass cls, jobject core)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[DEINIT_LIBRARY], core);
}

static jlong increaseId(JNIEnv *env, jclass cls)
{
    return (*env)->CallStaticLongMethod(env, standIn, ids[INCREASE_ID]);
}

static jint newChannel(JNIEnv *env, jclass cls, jobject channel, jint type)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[NEW_CHANNEL], channel, type);
}

static jint instId(JNIEnv *env, jobject channel)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[INST_ID], channel);
}

static jint connectChannel(JNIEnv *env, jobject channel, jbyteArray args, jint type)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[CONNECT], channel, args, type);
}

static jint closeChannel(JNIEnv *env, jobject channel)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[CLOSE], channel);
}

static jint setDefaultArgs(JNIEnv *env, jobject channel, jbyteArray args)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[SET_DEFAULT_ARGS], channel, args);
}

static jint requestChannel(JNIEnv *env, jobject channel, jbyteArray args)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[REQUEST], channel, args);
}

static jint networkChange(JNIEnv *env, jobject channel, jint type)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[NETWORK_CHANGE], channel, type);
}

static jint getNetOptimize(JNIEnv *env, jobject channel)
{
    return (*env)->CallStaticIntMethod(env, standIn, ids[GET_NET_OPTIMIZE], channel);
}

/* In enum order: the class, the method, its signature there, its stand-in's signature. */
static const struct {
    const char *owner, *name, *sig, *standInSig;
    void *fn;
} natives[COUNT] = {
    {CORE, "initLibrary", "(" OBJ "[B[B[BJ[BI[BZZI)I", "(" OBJ "[B[B[BJ[BI[BZZI)I", initLibrary},
    {CORE, "initLibraryLogger", "(" OBJ "[B[B[BJ[BIZZI)I", "(" OBJ "[B[B[BJ[BIZZI)I", initLibraryLogger},
    {CORE, "initEnd", "(" OBJ ")Z", "(" OBJ ")Z", initEnd},
    {CORE, "deInitLibrary", "(" OBJ ")I", "(" OBJ ")I", deInitLibrary},
    {CORE, "increaseId", "()J", "()J", increaseId},
    {CORE, "newChannel", "(L" CHANNEL ";I)I", "(" OBJ "I)I", newChannel},
    {CHANNEL, "instId", "()I", "(" OBJ ")I", instId},
    {CHANNEL, "connect", "([BI)I", "(" OBJ "[BI)I", connectChannel},
    {CHANNEL, "close", "()I", "(" OBJ ")I", closeChannel},
    {CHANNEL, "setDefaultArgs", "([B)I", "(" OBJ "[B)I", setDefaultArgs},
    {CHANNEL, "request", "([B)I", "(" OBJ "[B)I", requestChannel},
    {CHANNEL, "networkChange", "(I)I", "(" OBJ "I)I", networkChange},
    {CHANNEL, "getNetOptimize", "()I", "(" OBJ ")I", getNetOptimize},
};

/* FindClass here sees the class loader of the class that loaded this library. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass local = (*env)->FindClass(env, "com/yy/servicesdk/NativeStandIn");
    if (local == NULL) {
        return JNI_ERR;
    }
    standIn = (*env)->NewGlobalRef(env, local);
    for (int i = 0; i < COUNT; i++) {
        jclass owner = (*env)->FindClass(env, natives[i].owner);
        JNINativeMethod method = {(char *) natives[i].name, (char *) natives[i].sig, natives[i].fn};
        ids[i] = (*env)->GetStaticMethodID(env, standIn, natives[i].name, natives[i].standInSig);
        if (owner == NULL || ids[i] == NULL || (*env)->RegisterNatives(env, owner, &method, 1) != 0) {
            return JNI_ERR;
        }
    }
    return JNI_VERSION_1_6;
}
