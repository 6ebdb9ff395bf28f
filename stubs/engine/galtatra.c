/*
 * Stand-in for the native game engine libgaltatra, which can't be had. It draws nothing: it keeps
 * what it is given, reports touch enabled once started, and calls back
 * GaltaTraNativeInterface.glViewInitialized() when setParams starts it. engineState() is the
 * stand-in's own: what it holds, one key=value a line.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_galtatra_GaltaTraNativeInterface_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char assetPath[1024], prefsPath[1024], languageSet[64], language[64], user[64], font[128];
static float density;
static int started, fullVersion, startOrientation, numberOfSets, orientation, paused;
static int backPresses, purchases, resets, touches, lastTouchAction, width, height, frames;

static void keep(JNIEnv *env, jstring s, char *to, size_t size)
{
    const char *chars;
    to[0] = '\0';
    if (s == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return;
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void FN(init)(JNIEnv *env, jclass cls) {}

JNIEXPORT void FN(resize)(JNIEnv *env, jclass cls, jint w, jint h)
{
    pthread_mutex_lock(&lock);
    width = w;
    height = h;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(step)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    frames++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(setParams)(JNIEnv *env, jclass cls, jstring jAssetPath, jstring jPrefsPath,
        jfloat jDensity, jboolean jFullVersion, jint jStartOrientation, jstring jLanguageSet,
        jstring jLanguage, jint jNumberOfSets, jstring jUser)
{
    jmethodID initialized;

    pthread_mutex_lock(&lock);
    keep(env, jAssetPath, assetPath, sizeof assetPath);
    keep(env, jPrefsPath, prefsPath, sizeof prefsPath);
    keep(env, jLanguageSet, languageSet, sizeof languageSet);
    keep(env, jLanguage, language, sizeof language);
    keep(env, jUser, user, sizeof user);
    density = jDensity;
    fullVersion = jFullVersion;
    startOrientation = jStartOrientation;
    numberOfSets = jNumberOfSets;
    /* A start is a new game session. */
    font[0] = '\0';
    orientation = paused = backPresses = purchases = resets = touches = lastTouchAction = 0;
    started = 1;
    pthread_mutex_unlock(&lock);

    initialized = (*env)->GetStaticMethodID(env, cls, "glViewInitialized", "()V");
    if (initialized != NULL)
        (*env)->CallStaticVoidMethod(env, cls, initialized);
}

JNIEXPORT void FN(onResume)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    paused = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(onPause)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    paused = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(onDestroy)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    started = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(onOrientationChanged)(JNIEnv *env, jclass cls, jint o)
{
    pthread_mutex_lock(&lock);
    orientation = o;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(setFullVersion)(JNIEnv *env, jclass cls, jboolean full)
{
    pthread_mutex_lock(&lock);
    fullVersion = full;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(onPurchased)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    purchases++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(isTouchEnabled)(JNIEnv *env, jclass cls)
{
    int enabled;
    pthread_mutex_lock(&lock);
    enabled = started;
    pthread_mutex_unlock(&lock);
    return enabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(onBackPressed)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    backPresses++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(userSelected)(JNIEnv *env, jclass cls, jstring jUser)
{
    pthread_mutex_lock(&lock);
    keep(env, jUser, user, sizeof user);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(fontSelected)(JNIEnv *env, jclass cls, jstring jFont)
{
    pthread_mutex_lock(&lock);
    keep(env, jFont, font, sizeof font);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(resetGame)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    resets++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(onTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y)
{
    pthread_mutex_lock(&lock);
    touches++;
    lastTouchAction = action;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring FN(engineState)(JNIEnv *env, jclass cls)
{
    char state[4096];

    pthread_mutex_lock(&lock);
    snprintf(state, sizeof state,
            "started=%d\nassetPath=%s\nprefsPath=%s\ndensity=%g\nfullVersion=%d\n"
            "startOrientation=%d\nset=%s\nlanguage=%s\nnumberOfSets=%d\nuser=%s\nfont=%s\n"
            "orientation=%d\npaused=%d\nbackPresses=%d\npurchases=%d\nresets=%d\n"
            "touches=%d\nlastTouchAction=%d\nsize=%dx%d\nframes=%d\n",
            started, assetPath, prefsPath, density, fullVersion,
            startOrientation, languageSet, language, numberOfSets, user, font,
            orientation, paused, backPresses, purchases, resets,
            touches, lastTouchAction, width, height, frames);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}
