/* Stand-in for the game engine's native side: the JNI methods that the
 * engine's library gives WrapperHttp and WrapperProtection, built into
 * target/libengine.so and loaded with System.load. */
#include <jni.h>
#include <stdio.h>

static jobjectArray hackApps;
static jlong hackAppsUntil;

JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperHttp_nativeConnectCB(JNIEnv *env, jclass cls, jint fd, jint status) {
	fprintf(stderr, "nativeConnectCB fd=%d status=%d\n", fd, status);
	fflush(stderr);
}

JNIEXPORT jobjectArray JNICALL Java_com_daldavel_wrapper_WrapperProtection_nativeHackAppDataInitialize(JNIEnv *env, jobject self, jlong now, jintArray type) {
	jint all = 7;
	(*env)->SetIntArrayRegion(env, type, 0, 1, &all);
	if (hackApps != NULL && now < hackAppsUntil) {
		return hackApps;
	}
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperProtection_nativeSetHackAppData(JNIEnv *env, jobject self, jobjectArray packagename, jlong timestamp) {
	if (hackApps != NULL) {
		(*env)->DeleteGlobalRef(env, hackApps);
	}
	hackApps = (*env)->NewGlobalRef(env, packagename);
	hackAppsUntil = timestamp;
}
