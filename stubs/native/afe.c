/*
 * Stand-in for libAFE.so, which every com.intel.mw helper loads before libSTC.so. None of the
 * native methods that the Java code calls lives here (they are in stc.c), so the stand-in only
 * has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
