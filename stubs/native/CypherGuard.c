/*
 * Stand-in for libCypherGuard, the DRM engine of the licence SDK
 * (jp.co.ralbedor.android.vallerex). The real engine can't be had; this plain stand-in lets the
 * app's own code run and REFUSES: it decodes no access code, verifies no registration file and
 * opens no protected file. It answers only the natives that the app's paths reach while the
 * engine refuses, with the values their callers check:
 *  - ValleRexManager.isAbiAvailable: true (the ABI is supported, so initialisation goes on);
 *  - ValleRexManager.loadValleRexCLibJni: does nothing;
 *  - AccessCode.readAccessCode: -1, the read failure (no access code is decoded);
 *  - ValleRexManager.readRegFileCLib: 4, the licence error (DS_ERROR_LICENSE);
 *  - ValleRexManager.isUseJni: false, so the SDK calls release() and every capsule call answers
 *    its "not initialised" result without reaching the engine;
 *  - ValleRexManager.isDeveloperMode: false;
 *  - FileManager.renameOrMergeDir / createSymlink (licence folder set-up): do nothing;
 *  - the release path (terminateClib, setRequiredVersionCLib, AccessCode.unloadAccessCode,
 *    ValleRexLogInfo.setNativeLogprint): do nothing (unloadAccessCode answers the released
 *    handle 0).
 */
#include <jni.h>

#define VX(cls, name) Java_jp_co_ralbedor_android_vallerex_##cls##_##name

/* ValleRexManager */

JNIEXPORT jboolean JNICALL VX(ValleRexManager, isAbiAvailable)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL VX(ValleRexManager, loadValleRexCLibJni)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL VX(ValleRexManager, readRegFileCLib)(JNIEnv *env, jclass cls,
        jbyteArray resource, jbyteArray asset, jint salt, jstring packagePath, jstring packageName,
        jstring libName, jobject context, jobject monData) {
    return 4;
}

JNIEXPORT jboolean JNICALL VX(ValleRexManager, isUseJni)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VX(ValleRexManager, isDeveloperMode)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL VX(ValleRexManager, terminateClib)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL VX(ValleRexManager, setRequiredVersionCLib)(JNIEnv *env, jclass cls,
        jfloat version) {
}

/* AccessCode */

JNIEXPORT jlong JNICALL VX(AccessCode, readAccessCode)(JNIEnv *env, jobject self, jstring ticket) {
    return -1;
}

JNIEXPORT jlong JNICALL VX(AccessCode, unloadAccessCode)(JNIEnv *env, jobject self, jlong key) {
    return 0;
}

/* ValleRexLogInfo */

JNIEXPORT void JNICALL VX(ValleRexLogInfo, setNativeLogprint)(JNIEnv *env, jclass cls,
        jboolean enabled) {
}

/* license.licenseFolder.FileManager */

JNIEXPORT void JNICALL Java_jp_co_ralbedor_android_vallerex_license_licenseFolder_FileManager_renameOrMergeDir(
        JNIEnv *env, jobject self, jstring oldPath, jstring newPath) {
}

JNIEXPORT void JNICALL Java_jp_co_ralbedor_android_vallerex_license_licenseFolder_FileManager_createSymlink(
        JNIEnv *env, jobject self, jstring oldPath, jstring newPath, jstring targetPathRelative) {
}
