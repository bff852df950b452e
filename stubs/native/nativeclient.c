/* Stands in for the maker's native layer (libnativeclient: the video decoder and renderer and the
 * client of the NVRs and of the cloud session), which can't be had. A plain stand-in over JNI that
 * lets the app's code run: no video is decoded, the playback clock is simulated and the cloud
 * login answers a token that stubs/cloud accepts ("ntv1." + FNV-1a-64 of "user:password"). */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PKG(name) Java_net_rendadex_mobile_##name

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jint last_handle;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
  vm = jvm;
  return JNI_VERSION_1_6;
}

static jint next_handle(void) { return __atomic_add_fetch(&last_handle, 1, __ATOMIC_SEQ_CST); }

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
  (*env)->DeleteLocalRef(env, cls);
  if (!m) return; /* NoSuchMethodError stays pending */
  va_list ap;
  va_start(ap, sig);
  (*env)->CallVoidMethodV(env, obj, m, ap);
  va_end(ap);
}

/* Copies a Java string into *dst (freeing the old value). */
static void store(JNIEnv *env, char **dst, jstring s) {
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  pthread_mutex_lock(&mu);
  free(*dst);
  *dst = strdup(c ? c : "");
  pthread_mutex_unlock(&mu);
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* A callback made later from a native thread: target.name(arg) after delay_ms. */
enum { LOGIN_DONE_TOKEN, LOGIN_DONE_SESSION };
struct job { int kind; unsigned delay_ms; jobject target, arg; };

static void *run_job(void *p) {
  struct job *j = p;
  JNIEnv *env;
  usleep(j->delay_ms * 1000);
  if ((*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK) return NULL;
  if (j->kind == LOGIN_DONE_TOKEN)
    call_void(env, j->target, "onLoginDone", "(ILjava/lang/String;)V", (jint)0, j->arg);
  else
    call_void(env, j->target, "onLoginDone", "(ZLnet/rendadex/mobile/net/ConnectionStatusListener;)V",
              JNI_TRUE, j->arg);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
  (*env)->DeleteGlobalRef(env, j->target);
  if (j->arg) (*env)->DeleteGlobalRef(env, j->arg);
  free(j);
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

static void later(JNIEnv *env, int kind, unsigned delay_ms, jobject target, jobject arg) {
  struct job *j = malloc(sizeof *j);
  pthread_t t;
  j->kind = kind;
  j->delay_ms = delay_ms;
  j->target = (*env)->NewGlobalRef(env, target);
  j->arg = arg ? (*env)->NewGlobalRef(env, arg) : NULL;
  if (pthread_create(&t, NULL, run_job, j) == 0) {
    pthread_detach(t);
  } else {
    (*env)->DeleteGlobalRef(env, j->target);
    if (j->arg) (*env)->DeleteGlobalRef(env, j->arg);
    free(j);
  }
}

/* ---- VideoController: one playback clock (the native player is a single instance) ---- */
enum { MODE_NONE, MODE_LIVE, MODE_PLAYBACK };
static jobject controller;
static int mode = MODE_NONE, paused, audio_playback;
static double speed = 1.0, anchor_pos; /* playback position (ms) at anchor_mono */
static double anchor_mono;

static double mono_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1e3 + ts.tv_nsec / 1e6;
}

static double position(void) { /* caller holds mu */
  return paused ? anchor_pos : anchor_pos + (mono_ms() - anchor_mono) * speed;
}

static void reanchor(void) { /* caller holds mu */
  anchor_pos = position();
  anchor_mono = mono_ms();
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_init)(JNIEnv *env, jobject thiz) {
  jobject ref = (*env)->NewGlobalRef(env, thiz);
  pthread_mutex_lock(&mu);
  jobject old = controller;
  controller = ref;
  mode = MODE_NONE;
  pthread_mutex_unlock(&mu);
  if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_reset)(JNIEnv *env, jobject thiz) {
  pthread_mutex_lock(&mu);
  mode = MODE_NONE;
  pthread_mutex_unlock(&mu);
}

static void start(JNIEnv *env, jobject thiz, int m, jlong t) {
  pthread_mutex_lock(&mu);
  mode = m;
  paused = 0;
  anchor_pos = (double)t;
  anchor_mono = mono_ms();
  pthread_mutex_unlock(&mu);
  call_void(env, thiz, "onPlaybackStateChanged", "(I)V", (jint)1); /* Seeking */
  if (!(*env)->ExceptionCheck(env))
    call_void(env, thiz, "onPlaybackStateChanged", "(I)V", (jint)2); /* Started */
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_startLive)(JNIEnv *env, jobject thiz) {
  start(env, thiz, MODE_LIVE, 0);
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_startAt)(JNIEnv *env, jobject thiz, jlong t) {
  start(env, thiz, MODE_PLAYBACK, t);
}

JNIEXPORT jlong JNICALL PKG(ui_player_VideoController_getPlaybackTime)(JNIEnv *env, jobject thiz) {
  struct timespec ts;
  jlong r;
  pthread_mutex_lock(&mu);
  if (mode == MODE_NONE) {
    r = -1;
  } else if (mode == MODE_LIVE) {
    clock_gettime(CLOCK_REALTIME, &ts);
    r = (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
  } else {
    r = (jlong)position();
  }
  pthread_mutex_unlock(&mu);
  return r;
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_setSpeed)(JNIEnv *env, jobject thiz, jdouble s) {
  pthread_mutex_lock(&mu);
  reanchor();
  speed = s;
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_setPaused)(JNIEnv *env, jobject thiz, jboolean p) {
  pthread_mutex_lock(&mu);
  reanchor();
  paused = p;
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_setAudioPlayback)(JNIEnv *env, jobject thiz, jboolean on) {
  audio_playback = on;
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_stepForward)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_stepBackward)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jint JNICALL PKG(ui_player_VideoController_createStreamController)(JNIEnv *env, jobject thiz,
                                                                            jstring nvr, jstring camera) {
  return next_handle();
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_destroyStreamController)(JNIEnv *env, jobject thiz, jint h) {}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_setIndexStreamController)(JNIEnv *env, jobject thiz, jint h) {}

JNIEXPORT jint JNICALL PKG(ui_player_VideoController_getConnectionType)(JNIEnv *env, jobject thiz, jstring id) {
  return 1; /* CloudConnectionType.DirectHttp */
}

/* Ready at once, before this returns: VideoController stores its callbacks before calling in. */
JNIEXPORT void JNICALL PKG(ui_player_VideoController_setBackchannelEnabled)(JNIEnv *env, jobject thiz, jboolean on,
                                                                           jstring nvr, jobjectArray cameras) {
  if (on) call_void(env, thiz, "onBackchannelReady", "()V");
}

JNIEXPORT void JNICALL PKG(ui_player_VideoController_destroyBackchannel)(JNIEnv *env, jobject thiz) {}

/* ---- VideoPane: displays by handle; there is no decoder, so no media ever comes ---- */
struct display { jint handle; jobject pane; struct display *next; };
static struct display *displays;

JNIEXPORT jint JNICALL PKG(ui_player_VideoPane_createVideoDisplay)(JNIEnv *env, jobject thiz, jint stream,
                                                                  jobject surface, jstring camera, jboolean audio) {
  struct display *d = malloc(sizeof *d);
  d->handle = next_handle();
  d->pane = (*env)->NewGlobalRef(env, thiz);
  pthread_mutex_lock(&mu);
  d->next = displays;
  displays = d;
  pthread_mutex_unlock(&mu);
  return d->handle;
}

JNIEXPORT void JNICALL PKG(ui_player_VideoPane_destroyVideoDisplay)(JNIEnv *env, jobject thiz, jint h) {
  struct display **p, *d = NULL;
  pthread_mutex_lock(&mu);
  for (p = &displays; *p; p = &(*p)->next)
    if ((*p)->handle == h) {
      d = *p;
      *p = d->next;
      break;
    }
  pthread_mutex_unlock(&mu);
  if (d) {
    (*env)->DeleteGlobalRef(env, d->pane);
    free(d);
  }
}

/* Reports Starting then NoMediaPresent and returns; an unknown (destroyed) display reports nothing. */
JNIEXPORT void JNICALL PKG(ui_player_VideoPane_runRenderLoop)(JNIEnv *env, jobject thiz, jint h) {
  jobject pane = NULL;
  struct display *d;
  pthread_mutex_lock(&mu);
  for (d = displays; d; d = d->next)
    if (d->handle == h) pane = (*env)->NewLocalRef(env, d->pane);
  pthread_mutex_unlock(&mu);
  if (!pane) return;
  call_void(env, pane, "onVideoStatusChanged", "(I)V", (jint)1); /* Starting */
  if (!(*env)->ExceptionCheck(env))
    call_void(env, pane, "onVideoStatusChanged", "(I)V", (jint)3); /* NoMediaPresent */
  (*env)->DeleteLocalRef(env, pane);
}

JNIEXPORT void JNICALL PKG(ui_player_VideoPane_stopRenderLoop)(JNIEnv *env, jobject thiz, jint h) {}

JNIEXPORT void JNICALL PKG(ui_player_VideoPane_destroyAudioRenderer)(JNIEnv *env, jobject thiz, jstring camera) {}

/* ---- NvrInfo, SupportToolsActivity ---- */
JNIEXPORT jboolean JNICALL PKG(model_NvrInfo_isIpAddress)(JNIEnv *env, jobject thiz, jstring host) {
  unsigned char buf[sizeof(struct in6_addr)];
  const char *c;
  int ok;
  if (!host) return JNI_FALSE;
  c = (*env)->GetStringUTFChars(env, host, NULL);
  if (!c) return JNI_FALSE;
  ok = inet_pton(AF_INET, c, buf) == 1 || inet_pton(AF_INET6, c, buf) == 1;
  (*env)->ReleaseStringUTFChars(env, host, c);
  return ok ? JNI_TRUE : JNI_FALSE;
}

static int debug_two_way;

JNIEXPORT void JNICALL PKG(ui_SupportToolsActivity_setDebugTwoWay)(JNIEnv *env, jobject thiz, jboolean on) {
  debug_two_way = on;
}

/* ---- CloudAccount: the cloud session ---- */
static char *api_root, *auth_token, *softver, *mfa_token, *session_id;

JNIEXPORT void JNICALL PKG(cloud_CloudAccount_init)(JNIEnv *env, jobject thiz, jstring root, jstring token,
                                                    jstring ver) {
  store(env, &api_root, root);
  store(env, &auth_token, token);
  store(env, &softver, ver);
}

JNIEXPORT void JNICALL PKG(cloud_CloudAccount_updateMfaToken)(JNIEnv *env, jobject thiz, jstring token) {
  store(env, &mfa_token, token);
}

JNIEXPORT void JNICALL PKG(cloud_CloudAccount_updateSessionId)(JNIEnv *env, jobject thiz, jstring id) {
  store(env, &session_id, id);
}

static void put(JNIEnv *env, jobject map, jmethodID m, const char *key, const char *value) {
  if (!value || !*value) return;
  jstring k = (*env)->NewStringUTF(env, key), v = (*env)->NewStringUTF(env, value);
  jobject old = (*env)->CallObjectMethod(env, map, m, k, v);
  if ((*env)->ExceptionCheck(env)) return;
  (*env)->DeleteLocalRef(env, old);
  (*env)->DeleteLocalRef(env, k);
  (*env)->DeleteLocalRef(env, v);
}

JNIEXPORT jobject JNICALL PKG(cloud_CloudAccount_getSessionHeaders)(JNIEnv *env, jobject thiz) {
  jclass cls = (*env)->FindClass(env, "java/util/HashMap");
  jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
  jmethodID m = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  char *sid, *mfa;
  pthread_mutex_lock(&mu);
  sid = session_id ? strdup(session_id) : NULL;
  mfa = mfa_token ? strdup(mfa_token) : NULL;
  pthread_mutex_unlock(&mu);
  put(env, map, m, "X-Session-Id", sid);
  put(env, map, m, "X-MFA-Token", mfa);
  free(sid);
  free(mfa);
  return map;
}

/* FNV-1a 64 over the string's UTF-8 bytes (String.getBytes("UTF-8"), not JNI's modified UTF-8). */
static uint64_t fnv(JNIEnv *env, uint64_t h, jstring s) {
  jclass cls = (*env)->GetObjectClass(env, s);
  jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jbyteArray a = (*env)->CallObjectMethod(env, s, m, cs);
  if ((*env)->ExceptionCheck(env)) return h;
  jsize n = (*env)->GetArrayLength(env, a);
  jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
  for (jsize i = 0; i < n; i++) h = (h ^ (uint8_t)b[i]) * 0x100000001b3ULL;
  (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, cls);
  return h;
}

/* Returns a handle; ~100 ms later (after the caller has stored it) onLoginDone(0, token). */
JNIEXPORT jlong JNICALL PKG(cloud_CloudAccount_getAuthToken_00024mobile)(JNIEnv *env, jobject thiz, jstring user,
                                                                         jstring password) {
  char token[32];
  uint64_t h = fnv(env, 0xcbf29ce484222325ULL, user);
  h = (h ^ ':') * 0x100000001b3ULL;
  h = fnv(env, h, password);
  snprintf(token, sizeof token, "ntv1.%016llx", (unsigned long long)h);
  jstring t = (*env)->NewStringUTF(env, token);
  later(env, LOGIN_DONE_TOKEN, 100, thiz, t);
  (*env)->DeleteLocalRef(env, t);
  return next_handle();
}

JNIEXPORT void JNICALL PKG(cloud_CloudAccount_initiateCloudLoginSession_00024mobile)(JNIEnv *env, jobject thiz,
                                                                                     jobject listener) {
  later(env, LOGIN_DONE_SESSION, 0, thiz, listener);
}

JNIEXPORT void JNICALL PKG(cloud_CloudAccount_deleteLoginHandler_00024mobile)(JNIEnv *env, jobject thiz, jlong h) {}
