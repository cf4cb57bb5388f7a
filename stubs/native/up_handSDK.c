/*
 * Stands in for the native hand detector up_handSDK behind alranix.ufo.sdk.view.UPHandView.
 * It recognises nothing: once created, the signal stage reports a hand in the middle of the
 * frame (the box the view draws as the tip, frame width/6 .. 5/6, height/6 .. 5/6) on every
 * interval-th frame through handSignalJNICb; the track stage reports that kept box on each frame
 * through handTrackUpdateJNICb, or handTrackLostJNICb while it has none or when tracking is
 * switched off. Boxes are x, y, w, h in pixels of the frame size given at create (640 x 360 until
 * then). The state lives in the view's mContext field.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct Hand {
    int created;
    int signal;
    int track;
    int interval;
    int frames;
    int have_box;
    int width;
    int height;
    float box[4];
} Hand;

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);

    return (*env)->GetFieldID(env, cls, "mContext", "J");
}

/* The view's detector, made on first use. */
static Hand *hand(JNIEnv *env, jobject thiz)
{
    jfieldID fid = context_field(env, thiz);
    Hand *h = (Hand *)(intptr_t)(*env)->GetLongField(env, thiz, fid);

    if (h == NULL) {
        h = calloc(1, sizeof(*h));
        if (h != NULL) {
            h->interval = 1;
            h->width = 640;
            h->height = 360;
        }
        (*env)->SetLongField(env, thiz, fid, (jlong)(intptr_t)h);
    }
    return h;
}

static void call(JNIEnv *env, jobject thiz, const char *name, Hand *h)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "(FFFFF)V");

    if (mid != NULL)
        (*env)->CallVoidMethod(env, thiz, mid, h->box[0], h->box[1], h->box[2], h->box[3],
                0.0f);
}

static void lost(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "handTrackLostJNICb", "()V");

    if (mid != NULL)
        (*env)->CallVoidMethod(env, thiz, mid);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandInit(JNIEnv *env,
        jobject thiz)
{
    hand(env, thiz);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandCreate(JNIEnv *env,
        jobject thiz, jobject manager, jobjectArray weights, jlong controller, jint width,
        jint height)
{
    Hand *h = hand(env, thiz);

    if (h == NULL)
        return;
    h->created = 1;
    if (width > 0 && height > 0) {
        h->width = width;
        h->height = height;
    }
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandDestroy(JNIEnv *env,
        jobject thiz)
{
    Hand *h = hand(env, thiz);

    if (h == NULL)
        return;
    if (h->track)
        lost(env, thiz);
    (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
    free(h);
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandEnable(JNIEnv *env,
        jobject thiz)
{
    Hand *h = hand(env, thiz);

    return h != NULL && h->created;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandTrackEnable(
        JNIEnv *env, jobject thiz)
{
    Hand *h = hand(env, thiz);

    return h != NULL && h->created && h->track;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandSignalEnable(
        JNIEnv *env, jobject thiz)
{
    Hand *h = hand(env, thiz);

    return h != NULL && h->created && h->signal;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalEnable(JNIEnv *env,
        jobject thiz, jboolean enable)
{
    Hand *h = hand(env, thiz);

    if (h == NULL)
        return;
    h->signal = enable;
    h->frames = 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackEnable(JNIEnv *env,
        jobject thiz, jboolean enable)
{
    Hand *h = hand(env, thiz);

    if (h == NULL)
        return;
    if (h->track && !enable)
        lost(env, thiz);
    h->track = enable;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalInterval(JNIEnv *env,
        jobject thiz, jint interval)
{
    Hand *h = hand(env, thiz);

    if (h != NULL)
        h->interval = interval > 0 ? interval : 1;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalFrame(JNIEnv *env,
        jobject thiz, jint image)
{
    Hand *h = hand(env, thiz);

    if (h == NULL || !h->created || !h->signal || ++h->frames % h->interval != 0)
        return;
    h->box[0] = h->width / 6.0f;
    h->box[1] = h->height / 6.0f;
    h->box[2] = h->width * 2 / 3.0f;
    h->box[3] = h->height * 2 / 3.0f;
    h->have_box = 1;
    call(env, thiz, "handSignalJNICb", h);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackFrame(JNIEnv *env,
        jobject thiz, jint image)
{
    Hand *h = hand(env, thiz);

    if (h == NULL || !h->created || !h->track)
        return;
    if (h->have_box)
        call(env, thiz, "handTrackUpdateJNICb", h);
    else
        lost(env, thiz);
}
