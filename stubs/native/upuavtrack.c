/*
 * Stands in for the native target tracker upuavtrack behind alranix.ufo.sdk.view.UPTrackView.
 * It recognises nothing: it keeps the box it was given (a tap gives a box around the point) and
 * reports it through UPTrackView.postEventFromJNI: event 0 on connect and create, 1 on destroy,
 * 2 when the track or follow state changes, 4 with the box on each frame while tracking. Boxes
 * are left, top, right, bottom as fractions 0..1 of the view. The state lives in the view's
 * mContext field.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* half the side of the box a tap selects */
#define TAP_HALF 0.1f

typedef struct Tracker {
    int ready;
    int tracking;
    int following;
    float box[4];
} Tracker;

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);

    return (*env)->GetFieldID(env, cls, "mContext", "J");
}

/* The view's tracker, made on first use. */
static Tracker *tracker(JNIEnv *env, jobject thiz)
{
    jfieldID fid = context_field(env, thiz);
    Tracker *t = (Tracker *)(intptr_t)(*env)->GetLongField(env, thiz, fid);

    if (t == NULL) {
        t = calloc(1, sizeof(*t));
        (*env)->SetLongField(env, thiz, fid, (jlong)(intptr_t)t);
    }
    return t;
}

static void post(JNIEnv *env, jobject thiz, Tracker *t, int event)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "postEventFromJNI", "(IZZFFFF)V");

    if (mid != NULL)
        (*env)->CallVoidMethod(env, thiz, mid, event, (jboolean)t->tracking,
                (jboolean)t->following, t->box[0], t->box[1], t->box[2], t->box[3]);
}

static float clamp01(float v)
{
    return v < 0 ? 0 : (v > 1 ? 1 : v);
}

/* Starts tracking the box and reports the state, then the box. */
static void start(JNIEnv *env, jobject thiz, Tracker *t, float l, float top, float r, float b)
{
    t->box[0] = clamp01(l);
    t->box[1] = clamp01(top);
    t->box[2] = clamp01(r);
    t->box[3] = clamp01(b);
    t->tracking = 1;
    post(env, thiz, t, 2);
    if (!(*env)->ExceptionCheck(env) && t->tracking)
        post(env, thiz, t, 4);
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeTrackConnect(JNIEnv *env,
        jobject thiz, jstring table)
{
    Tracker *t = tracker(env, thiz);

    if (t == NULL)
        return -1;
    t->ready = 1;
    post(env, thiz, t, 0);
    return 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeTrackCreate(JNIEnv *env,
        jobject thiz, jobject manager, jstring lut_mat, jstring det_mat, jlong controller,
        jint width, jint height)
{
    Tracker *t = tracker(env, thiz);

    if (t == NULL)
        return;
    t->ready = 1;
    post(env, thiz, t, 0);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeTrackDestroy(JNIEnv *env,
        jobject thiz)
{
    Tracker *t = tracker(env, thiz);

    if (t == NULL)
        return;
    if (t->tracking) {
        t->tracking = 0;
        t->following = 0;
        post(env, thiz, t, 2);
        if ((*env)->ExceptionCheck(env))
            return;
    }
    t->ready = 0;
    post(env, thiz, t, 1);
    (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
    free(t);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStartDetect(JNIEnv *env,
        jobject thiz, jint image, jfloat x, jfloat y)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->ready)
        start(env, thiz, t, x - TAP_HALF, y - TAP_HALF, x + TAP_HALF, y + TAP_HALF);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStartTrack(JNIEnv *env,
        jobject thiz, jint image, jfloat x0, jfloat y0, jfloat x1, jfloat y1)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->ready)
        start(env, thiz, t, x0, y0, x1, y1);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStopTrack(JNIEnv *env,
        jobject thiz)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->tracking) {
        t->tracking = 0;
        t->following = 0;
        post(env, thiz, t, 2);
    }
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStartFollow(JNIEnv *env,
        jobject thiz)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->tracking && !t->following) {
        t->following = 1;
        post(env, thiz, t, 2);
    }
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStopFollow(JNIEnv *env,
        jobject thiz)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->following) {
        t->following = 0;
        post(env, thiz, t, 2);
    }
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeUpdateFrame(JNIEnv *env,
        jobject thiz, jint image)
{
    Tracker *t = tracker(env, thiz);

    if (t != NULL && t->tracking)
        post(env, thiz, t, 4);
}
