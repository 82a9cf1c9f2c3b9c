/*
 * Stand-in for libSTC.so, the platform's native engine as the com.intel.mw helpers reach it
 * through JNI: only the native methods that the Java code declares and a job calls. Each one
 * does the plain thing its name says against the engine's own state (the devices it was asked
 * to connect to, whether the Wi-Fi Direct platform is loaded) and records the call with what it
 * returned; stubs.NativeRecord (stubs/test-java) reads that record.
 * Built by the Maven build (pom.xml) with gcc into target/native, which is on java.library.path
 * for the tests and the example.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 64
#define ADDR_LEN 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *record = NULL;
static size_t record_len = 0;
static char devices[MAX_DEVICES][ADDR_LEN]; /* devices a connection was kicked off to */
static int device_count = 0;
static int wfd_loaded = 0;

/* Appends one line to the record; the caller holds the lock. */
static void note(const char *fmt, ...) {
    char line[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    char *grown = realloc(record, record_len + n + 1);
    if (grown == NULL) return;
    record = grown;
    memcpy(record + record_len, line, n);
    record_len += n;
    record[record_len] = '\0';
}

static int find_device(const char *addr) {
    for (int i = 0; i < device_count; i++) {
        if (strcmp(devices[i], addr) == 0) return i;
    }
    return -1;
}

/* Copies a Java string into buf (empty for null). */
static void chars(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = '\0';
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- com.intel.mw.bluetooth.BluetoothHelper ---- */

/* Starts a connection to the device: the engine now knows it. 1 when started, 0 when full. */
JNIEXPORT jint JNICALL Java_com_intel_mw_bluetooth_BluetoothHelper_kickoffConnection(
        JNIEnv *env, jclass cls, jstring address, jint channel) {
    char addr[ADDR_LEN];
    chars(env, address, addr, sizeof addr);
    pthread_mutex_lock(&lock);
    int result = 1;
    if (find_device(addr) < 0) {
        if (device_count < MAX_DEVICES) {
            strcpy(devices[device_count++], addr);
        } else {
            result = 0;
        }
    }
    note("kickoffConnection %s %d -> %d", addr, (int) channel, result);
    pthread_mutex_unlock(&lock);
    return result;
}

/* 1 when the engine knows the device (it was asked to connect to it), else 0. */
static jint known(JNIEnv *env, jstring address, const char *name) {
    char addr[ADDR_LEN];
    chars(env, address, addr, sizeof addr);
    pthread_mutex_lock(&lock);
    int result = find_device(addr) >= 0;
    note("%s %s -> %d", name, addr, result);
    pthread_mutex_unlock(&lock);
    return result;
}

/* Whether the device is an STC device the engine knows. */
JNIEXPORT jint JNICALL Java_com_intel_mw_bluetooth_BluetoothHelper_checkExistingDevice(
        JNIEnv *env, jclass cls, jstring address) {
    return known(env, address, "checkExistingDevice");
}

/* Whether the device is in the engine's list, so that it needs no new connection. */
JNIEXPORT jint JNICALL Java_com_intel_mw_bluetooth_BluetoothHelper_updateDevice(
        JNIEnv *env, jclass cls, jstring address) {
    return known(env, address, "updateDevice");
}

/* Takes an accepted socket into the platform; returns its descriptor. */
JNIEXPORT jint JNICALL Java_com_intel_mw_bluetooth_BluetoothHelper_addSocketFdInPlatform(
        JNIEnv *env, jclass cls, jint fd) {
    pthread_mutex_lock(&lock);
    note("addSocketFdInPlatform %d -> %d", (int) fd, (int) fd);
    pthread_mutex_unlock(&lock);
    return fd;
}

/* ---- com.intel.mw.wfd.WifiP2PPlatformHelper ---- */

/* Loads or unloads the Wi-Fi Direct platform: 0, or -1 when it already was so. */
static jint load(int loaded, const char *name) {
    pthread_mutex_lock(&lock);
    int result = wfd_loaded == loaded ? -1 : 0;
    wfd_loaded = loaded;
    note("%s -> %d", name, result);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_intel_mw_wfd_WifiP2PPlatformHelper_LoadPlatform(
        JNIEnv *env, jclass cls) {
    return load(1, "LoadPlatform");
}

JNIEXPORT jint JNICALL Java_com_intel_mw_wfd_WifiP2PPlatformHelper_UnloadPlatform(
        JNIEnv *env, jclass cls) {
    return load(0, "UnloadPlatform");
}

/* Tells the engine the platform changed; it answers 0 and records whether Wi-Fi Direct is loaded. */
JNIEXPORT jint JNICALL Java_com_intel_mw_wfd_WifiP2PPlatformHelper_sendPlatformChanged(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    note("sendPlatformChanged (wfd %s) -> 0", wfd_loaded ? "loaded" : "unloaded");
    pthread_mutex_unlock(&lock);
    return 0;
}

/* ---- com.intel.mw.PlatformHelper ---- */

JNIEXPORT void JNICALL Java_com_intel_mw_PlatformHelper_PlatformChanged(
        JNIEnv *env, jclass cls, jobject context) {
    pthread_mutex_lock(&lock);
    note("PlatformChanged");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_intel_mw_PlatformHelper_UpdateInterfaces(
        JNIEnv *env, jclass cls, jobject context) {
    pthread_mutex_lock(&lock);
    note("UpdateInterfaces");
    pthread_mutex_unlock(&lock);
}

/* ---- the record, read by stubs.NativeRecord ---- */

/* Returns the calls recorded since the last take, one a line, and starts a new record. */
JNIEXPORT jstring JNICALL Java_stubs_NativeRecord_take(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, record == NULL ? "" : record);
    free(record);
    record = NULL;
    record_len = 0;
    pthread_mutex_unlock(&lock);
    return result;
}
