/*
 * Stand-in for the native library "signaturecheck" that AppStartActivity loads.
 * The real library checks the app's signing certificate; no key for it exists here,
 * so this stand-in refuses every check: signCheck returns 0 and the app shows its
 * "invalid app" dialog.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_obdalor_cn_UI_Setting_AppStartActivity_signCheck(JNIEnv *env, jclass clazz, jobject context)
{
    (void) env;
    (void) clazz;
    (void) context;
    return 0;
}
