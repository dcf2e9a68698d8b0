/* Stand-in for the board's native library librtk_norviro_jni: settings are kept in memory, and
 * what the board would be told is printed on stderr. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) Java_com_norviro_tv_NorviRo_##name
#define TV001(name) NATIVE(norviRo_1tv001_1##name)
#define BOOL JNIEXPORT jboolean JNICALL
#define INT JNIEXPORT jint JNICALL
#define STR JNIEXPORT jstring JNICALL
#define ARGS JNIEnv *e, jobject o
#define MAX 64
#define KEY(...) (snprintf(key, sizeof key, __VA_ARGS__), key)

static JavaVM *vm;
static jclass norviRo;
static jmethodID post, get;
static jobject weaks[MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char keys[MAX][256], values[MAX][256];
static _Thread_local char key[512], buf[2][256];

static char *value(const char *k, int set) {
    int i = 0;
    while (i < MAX - 1 && keys[i][0] && strcmp(keys[i], k))
        i++;
    if (set)
        snprintf(keys[i], sizeof keys[i], "%s", k);
    return values[i];
}

static jboolean put(const char *k, const char *v) {
    snprintf(value(k, 1), sizeof values[0], "%s", v);
    return JNI_TRUE;
}

static jboolean putInt(const char *k, int v) { return put(k, (sprintf(buf[1], "%d", v), buf[1])); }

static int getInt(const char *k) { return atoi(value(k, 0)); }

static jstring getString(JNIEnv *e, const char *k) { return (*e)->NewStringUTF(e, value(k, 0)); }

static const char *chars(JNIEnv *e, jstring s, int n) {
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(buf[n], sizeof buf[n], "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return buf[n];
}

#define TELL(...) (fprintf(stderr, "board: " __VA_ARGS__), fputc('\n', stderr), JNI_TRUE)

/* The slot whose get() is o (NULL: a NorviRo that is gone), or -1. */
static int find(JNIEnv *e, jobject o) {
    for (int i = 0; i < MAX; i++)
        if (weaks[i] && (*e)->IsSameObject(e, (*e)->CallObjectMethod(e, weaks[i], get), o))
            return i;
    return -1;
}

JNIEXPORT void JNICALL NATIVE(nativeInit)(JNIEnv *e, jclass c) {
    (*e)->GetJavaVM(e, &vm);
    norviRo = (*e)->NewGlobalRef(e, c);
    post = (*e)->GetStaticMethodID(e, c, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    get = (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/ref/WeakReference"), "get", "()Ljava/lang/Object;");
}

JNIEXPORT void JNICALL NATIVE(nativeSetup)(ARGS, jobject weak) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < MAX - 1 && weaks[i])
        i++;
    weaks[i] = (*e)->NewGlobalRef(e, weak);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NATIVE(nativeRelease)(ARGS) {
    pthread_mutex_lock(&lock);
    for (int i; (i = find(e, o)) >= 0 || (i = find(e, NULL)) >= 0;) {
        (*e)->DeleteGlobalRef(e, weaks[i]);
        weaks[i] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

struct event { jobject weak; int arg1, arg2; };

static void *presetDone(void *p) {
    struct event *ev = p;
    JNIEnv *e;
    (*vm)->AttachCurrentThread(vm, (void **) &e, NULL);
    (*e)->CallStaticVoidMethod(e, norviRo, post, ev->weak, 0, ev->arg1, ev->arg2, NULL);
    (*e)->DeleteGlobalRef(e, ev->weak);
    (*vm)->DetachCurrentThread(vm);
    free(ev);
    return NULL;
}

/* arg1 is 0 when the command is DiSEqC bytes in hex, 1 when not; arg2 the bytes sent. */
BOOL NATIVE(norviRo_1tv050_1StartSatellitePresetChannel)(ARGS, jstring command) {
    struct event *ev = calloc(1, sizeof *ev);
    pthread_mutex_lock(&lock);
    int i = find(e, o);
    ev->weak = i < 0 ? NULL : (*e)->NewGlobalRef(e, weaks[i]);
    pthread_mutex_unlock(&lock);
    if (!ev->weak)
        return free(ev), JNI_FALSE;
    const char *s = chars(e, command, 0);
    unsigned byte;
    for (int n; sscanf(s, " %2x%n", &byte, &n) == 1; s += n)
        ev->arg2++;
    if ((ev->arg1 = s[strspn(s, " ")] || !ev->arg2))
        ev->arg2 = 0;
    pthread_t thread;
    pthread_create(&thread, NULL, presetDone, ev);
    pthread_detach(thread);
    return JNI_TRUE;
}

BOOL TV001(DumpTS)(ARGS, jstring dumpPath, jstring fileName) {
    unsigned char packet[188] = {0x47, 0x1F, 0xFF, 0x10};
    memset(packet + 4, 0xFF, sizeof packet - 4);
    FILE *f = fopen(KEY("%s/%s", chars(e, dumpPath, 0), chars(e, fileName, 1)), "wb");
    if (!f)
        return JNI_FALSE;
    for (int i = 0; i < 8; i++)
        fwrite(packet, sizeof packet, 1, f);
    return fclose(f) == 0;
}

BOOL TV001(BurnTrustZoneKeys)(ARGS, jint keyType, jstring path) {
    FILE *f = fopen(chars(e, path, 0), "rb");
    int ok = f && fgetc(f) != EOF;
    if (f)
        fclose(f);
    return ok;
}

BOOL TV001(SetValueString)(ARGS, jstring k, jstring v) { return put(KEY("s %s", chars(e, k, 0)), chars(e, v, 1)); }
STR TV001(GetValueString)(ARGS, jstring k) { return getString(e, KEY("s %s", chars(e, k, 0))); }
BOOL TV001(SetValueInt)(ARGS, jstring k, jint v) { return putInt(KEY("i %s", chars(e, k, 0)), v); }
INT TV001(GetValueInt)(ARGS, jstring k) { return getInt(KEY("i %s", chars(e, k, 0))); }
BOOL TV001(SetValueIntParam)(ARGS, jstring c, jstring s, jint v) { return putInt(KEY("p %s\t%s", chars(e, c, 0), chars(e, s, 1)), v); }
INT TV001(GetValueIntParam)(ARGS, jstring c, jstring s) { return getInt(KEY("p %s\t%s", chars(e, c, 0), chars(e, s, 1))); }
BOOL TV001(SetPanelConfig)(ARGS, jint type, jint v) { return putInt(KEY("panel %d", type), v); }
INT TV001(GetPanelConfig)(ARGS, jint type) { return getInt(KEY("panel %d", type)); }
BOOL TV001(SetHdcpKeySerialNumber)(ARGS, jstring n, jboolean hdmi2) { return put(KEY("hdcp %d", hdmi2), chars(e, n, 1)); }
STR TV001(GetHdcpKeySerialNumber)(ARGS, jboolean hdmi2) { return getString(e, KEY("hdcp %d", hdmi2)); }
BOOL TV001(SetTrustZoneKeysSerialNumber)(ARGS, jint type, jstring n) { return put(KEY("tz %d", type), chars(e, n, 1)); }
STR TV001(GetTrustZoneKeysSerialNumber)(ARGS, jint type) { return getString(e, KEY("tz %d", type)); }
BOOL TV001(SetFactorySpdifVolumePreScale)(ARGS, jint ch, jint v) { return putInt(KEY("spdif %d", ch), v); }
INT TV001(GetFactorySpdifVolumePreScale)(ARGS, jint ch) { return getInt(KEY("spdif %d", ch)); }

BOOL TV001(SetFactoryDigitalAudioOutVolume)(ARGS, jint v) { return TELL("digital audio out volume %d", v); }
BOOL TV001(SetFactorySoundChannelMute)(ARGS, jboolean mute, jint type) { return TELL("sound channel mute %d, speaker type %d", mute, type); }
BOOL TV001(GoogleLedInitDeinit)(ARGS, jboolean enable) { return TELL("Google LED %s", enable ? "init" : "deinit"); }
BOOL TV001(ResetUartPinmuxSettingValueFromConfig)(ARGS) { return TELL("UART pinmux reset from config"); }
BOOL NATIVE(norviRo_1tv056_1SyncColorTempOneToAllSrc)(ARGS) { return TELL("colour temperature synced to all sources"); }
BOOL TV001(IsBoardWithGoogleLed)(ARGS) { return JNI_TRUE; }
