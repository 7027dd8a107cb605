/*
 * Stand-in for the native engine library libvallevia.so (not part of the sources): each native
 * method of com.vallevia.droid.Engine hands on to the Java class standin.Natives, which does the
 * work. Built by gcc against the JDK's jni.h in the Maven build.
 */
#include <jni.h>

static jmethodID find(JNIEnv *env, jclass *k, const char *name, const char *sig) {
  *k = (*env)->FindClass(env, "standin/Natives");
  return *k ? (*env)->GetStaticMethodID(env, *k, name, sig) : NULL;
}

#define CALL(type, call, name, sig, ...) \
  jclass k; jmethodID m = find(env, &k, name, sig); \
  if (!m) return (type) 0; \
  return (type) (*env)->call(env, k, m, __VA_ARGS__);

JNIEXPORT jint JNICALL Java_com_vallevia_droid_Engine_nativeRun(JNIEnv *env, jclass c, jstring files, jstring sock, jstring core, jobject host) {
  CALL(jint, CallStaticIntMethod, "run", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I", files, sock, core, host)
}
JNIEXPORT void JNICALL Java_com_vallevia_droid_Engine_nativeStop(JNIEnv *env, jclass c) {
  jclass k; jmethodID m = find(env, &k, "stop", "()V");
  if (m) (*env)->CallStaticVoidMethod(env, k, m);
}
JNIEXPORT jlong JNICALL Java_com_vallevia_droid_Engine_nativeQrNew(JNIEnv *env, jclass c) {
  CALL(jlong, CallStaticLongMethod, "qrNew", "()J", 0)
}
JNIEXPORT jint JNICALL Java_com_vallevia_droid_Engine_nativeQrAdd(JNIEnv *env, jclass c, jlong pool, jstring line) {
  CALL(jint, CallStaticIntMethod, "qrAdd", "(JLjava/lang/String;)I", pool, line)
}
JNIEXPORT jstring JNICALL Java_com_vallevia_droid_Engine_nativeQrResult(JNIEnv *env, jclass c, jlong pool) {
  CALL(jstring, CallStaticObjectMethod, "qrResult", "(J)Ljava/lang/String;", pool)
}
JNIEXPORT void JNICALL Java_com_vallevia_droid_Engine_nativeQrFree(JNIEnv *env, jclass c, jlong pool) {
  jclass k; jmethodID m = find(env, &k, "qrFree", "(J)V");
  if (m) (*env)->CallStaticVoidMethod(env, k, m, pool);
}
JNIEXPORT jstring JNICALL Java_com_vallevia_droid_Engine_nativeAmneziaExtract(JNIEnv *env, jclass c, jbyteArray conf) {
  CALL(jstring, CallStaticObjectMethod, "amneziaExtract", "([B)Ljava/lang/String;", conf)
}
JNIEXPORT jboolean JNICALL Java_com_vallevia_droid_Engine_nativeAmneziaLooksLike(JNIEnv *env, jclass c, jbyteArray body) {
  CALL(jboolean, CallStaticBooleanMethod, "amneziaLooksLike", "([B)Z", body)
}
JNIEXPORT jint JNICALL Java_com_vallevia_droid_Engine_nativeRootOpenTun(JNIEnv *env, jclass c, jstring socket, jstring address, jint mask, jstring dns, jint mtu) {
  CALL(jint, CallStaticIntMethod, "rootOpenTun", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;I)I", socket, address, mask, dns, mtu)
}
JNIEXPORT jstring JNICALL Java_com_vallevia_droid_Engine_nativeRootProtect(JNIEnv *env, jclass c, jstring socket, jint fd) {
  CALL(jstring, CallStaticObjectMethod, "rootProtect", "(Ljava/lang/String;I)Ljava/lang/String;", socket, fd)
}
JNIEXPORT jstring JNICALL Java_com_vallevia_droid_Engine_nativeRootPing(JNIEnv *env, jclass c, jstring socket) {
  CALL(jstring, CallStaticObjectMethod, "rootPing", "(Ljava/lang/String;)Ljava/lang/String;", socket)
}
