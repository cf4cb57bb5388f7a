/*
 * Stands in for the SDK's native library UFOSDK: the JNI side of alranix.ufo.sdk.codec.AdpcmCodec,
 * FFDecoder, FFRecorder and alranix.ufo.sdk.view.GLRGBView, handing the work on to FFmpeg.
 * - decoder: MJPEG (codec 0) or H.264 (codec 1) into one RGBA 8888 buffer of width x height;
 *   snapshot writes the last frame as a JPEG;
 * - recorder: an AVI whose video stream copies the frames as they come, plus, when asked, a
 *   16-bit PCM mono audio stream, 16 kHz (the rate the app plays) unless the caller sets another
 *   rate; the trailer is written on release;
 * - IMA ADPCM decoding, low nibble first, state kept between calls;
 * - renderer: no GL here, it keeps the frame it was asked to draw and draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define CODEC_MJPEG 0
#define CODEC_H264 1
#define AUDIO_RATE 16000

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    /* failures reach Java as return values; keep FFmpeg's own log quiet */
    av_log_set_level(AV_LOG_QUIET);
    return JNI_VERSION_1_6;
}

/* Copies the Java array's first len bytes (at most its length) into a new buffer. */
static uint8_t *copy_array(JNIEnv *env, jbyteArray array, jint len, int *out_len)
{
    jsize n;
    uint8_t *buf;

    if (array == NULL || len <= 0)
        return NULL;
    n = (*env)->GetArrayLength(env, array);
    if (len > n)
        len = n;
    buf = av_malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)buf);
    memset(buf + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    *out_len = len;
    return buf;
}

/* ---- IMA ADPCM ---- */

static const int s_step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
    1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
    7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
    24623, 27086, 29794, 32767
};
static const int s_index_table[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
static int s_adpcm_pred;
static int s_adpcm_index;

static int adpcm_sample(int code)
{
    int step = s_step_table[s_adpcm_index];
    int diff = step >> 3;

    if (code & 4)
        diff += step;
    if (code & 2)
        diff += step >> 1;
    if (code & 1)
        diff += step >> 2;
    s_adpcm_pred += (code & 8) ? -diff : diff;
    if (s_adpcm_pred > 32767)
        s_adpcm_pred = 32767;
    else if (s_adpcm_pred < -32768)
        s_adpcm_pred = -32768;
    s_adpcm_index += s_index_table[code];
    if (s_adpcm_index < 0)
        s_adpcm_index = 0;
    else if (s_adpcm_index > 88)
        s_adpcm_index = 88;
    return s_adpcm_pred;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_AdpcmCodec_decode(JNIEnv *env, jclass cls,
        jbyteArray in, jint len, jbyteArray out)
{
    int n = 0, i, k;
    uint8_t *src, *dst;
    jsize room;

    if (out == NULL)
        return;
    room = (*env)->GetArrayLength(env, out) / 4;
    if (len > room)
        len = room;
    src = copy_array(env, in, len, &n);
    if (src == NULL)
        return;
    dst = malloc((size_t)n * 4);
    if (dst != NULL) {
        pthread_mutex_lock(&s_lock);
        for (i = 0; i < n; i++) {
            for (k = 0; k < 2; k++) {
                int s = adpcm_sample(k == 0 ? src[i] & 0x0f : src[i] >> 4);
                dst[i * 4 + k * 2] = s & 0xff;
                dst[i * 4 + k * 2 + 1] = (s >> 8) & 0xff;
            }
        }
        pthread_mutex_unlock(&s_lock);
        (*env)->SetByteArrayRegion(env, out, 0, n * 4, (jbyte *)dst);
        free(dst);
    }
    av_free(src);
}

/* ---- decoder ---- */

typedef struct Decoder {
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    int width;
    int height;
    uint8_t *rgba;
    int have_frame;
    struct Decoder *next;
} Decoder;

/* Live decoders, so the renderer only reads buffers that still exist. */
static Decoder *s_decoders;

static void decoder_free(Decoder *d)
{
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    av_free(d->rgba);
    free(d);
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_nativeInit(JNIEnv *env, jclass cls,
        jint codec_id, jint pix_format, jint width, jint height)
{
    const AVCodec *codec;
    Decoder *d;

    /* the output is RGBA 8888 whatever pix_format asks */
    if (width <= 0 || height <= 0 || width > 8192 || height > 8192)
        return 0;
    if (codec_id == CODEC_MJPEG)
        codec = avcodec_find_decoder(AV_CODEC_ID_MJPEG);
    else if (codec_id == CODEC_H264)
        codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    else
        return 0;
    if (codec == NULL)
        return 0;
    d = calloc(1, sizeof(*d));
    if (d == NULL)
        return 0;
    d->width = width;
    d->height = height;
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->rgba = av_mallocz((size_t)width * height * 4);
    if (d->ctx == NULL || d->pkt == NULL || d->frame == NULL || d->rgba == NULL) {
        decoder_free(d);
        return 0;
    }
    /* one thread and low delay: each frame comes out of the call that gave it */
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        decoder_free(d);
        return 0;
    }
    pthread_mutex_lock(&s_lock);
    d->next = s_decoders;
    s_decoders = d;
    pthread_mutex_unlock(&s_lock);
    return (jlong)(intptr_t)d;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_nativeDecode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint len)
{
    Decoder *d = (Decoder *)(intptr_t)handle;
    uint8_t *buf;
    int n = 0, frames = 0, ret;

    if (d == NULL)
        return -1;
    buf = copy_array(env, data, len, &n);
    if (buf == NULL)
        return -1;
    ret = av_packet_from_data(d->pkt, buf, n);
    if (ret < 0) {
        av_free(buf);
        return ret;
    }
    ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0 && ret != AVERROR(EAGAIN))
        return ret;
    while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
        uint8_t *dst[4] = { d->rgba, NULL, NULL, NULL };
        int dst_stride[4] = { d->width * 4, 0, 0, 0 };

        d->sws = sws_getCachedContext(d->sws, d->frame->width, d->frame->height,
                d->frame->format, d->width, d->height, AV_PIX_FMT_RGBA,
                SWS_BILINEAR, NULL, NULL, NULL);
        if (d->sws != NULL) {
            sws_scale(d->sws, (const uint8_t * const *)d->frame->data, d->frame->linesize, 0,
                    d->frame->height, dst, dst_stride);
            d->have_frame = 1;
            frames++;
        }
        av_frame_unref(d->frame);
    }
    return frames;
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_nativeGetDataPtr(JNIEnv *env,
        jclass cls, jlong handle)
{
    Decoder *d = (Decoder *)(intptr_t)handle;

    return d == NULL ? 0 : (jlong)(intptr_t)d->rgba;
}

/* Encodes the RGBA buffer as one JPEG into path. */
static int write_jpeg(const Decoder *d, const char *path)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *ctx = NULL;
    AVFrame *yuv = NULL;
    AVPacket *pkt = NULL;
    struct SwsContext *sws = NULL;
    FILE *f;
    int ret = -1;

    if (codec == NULL)
        return -1;
    ctx = avcodec_alloc_context3(codec);
    yuv = av_frame_alloc();
    pkt = av_packet_alloc();
    if (ctx == NULL || yuv == NULL || pkt == NULL)
        goto out;
    ctx->width = d->width;
    ctx->height = d->height;
    ctx->pix_fmt = AV_PIX_FMT_YUVJ420P;
    ctx->time_base = (AVRational){ 1, 25 };
    ctx->flags |= AV_CODEC_FLAG_QSCALE;
    ctx->global_quality = FF_QP2LAMBDA * 3;
    if (avcodec_open2(ctx, codec, NULL) < 0)
        goto out;
    yuv->format = ctx->pix_fmt;
    yuv->width = d->width;
    yuv->height = d->height;
    yuv->quality = ctx->global_quality;
    if (av_frame_get_buffer(yuv, 0) < 0)
        goto out;
    sws = sws_getContext(d->width, d->height, AV_PIX_FMT_RGBA, d->width, d->height,
            ctx->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
    if (sws == NULL)
        goto out;
    {
        const uint8_t *src[4] = { d->rgba, NULL, NULL, NULL };
        int src_stride[4] = { d->width * 4, 0, 0, 0 };

        sws_scale(sws, src, src_stride, 0, d->height, yuv->data, yuv->linesize);
    }
    if (avcodec_send_frame(ctx, yuv) < 0 || avcodec_send_frame(ctx, NULL) < 0
            || avcodec_receive_packet(ctx, pkt) < 0)
        goto out;
    f = fopen(path, "wb");
    if (f == NULL)
        goto out;
    if (fwrite(pkt->data, 1, pkt->size, f) == (size_t)pkt->size)
        ret = 0;
    if (fclose(f) != 0)
        ret = -1;
out:
    sws_freeContext(sws);
    av_packet_free(&pkt);
    av_frame_free(&yuv);
    avcodec_free_context(&ctx);
    return ret;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_nativeSnapshot(JNIEnv *env, jclass cls,
        jlong handle, jstring path)
{
    Decoder *d = (Decoder *)(intptr_t)handle;
    const char *p;
    int ret;

    if (d == NULL || path == NULL || !d->have_frame)
        return -1;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    ret = write_jpeg(d, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ret;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_nativeRelease(JNIEnv *env, jclass cls,
        jlong handle)
{
    Decoder *d = (Decoder *)(intptr_t)handle;
    Decoder **pp;

    if (d == NULL)
        return;
    pthread_mutex_lock(&s_lock);
    for (pp = &s_decoders; *pp != NULL; pp = &(*pp)->next) {
        if (*pp == d) {
            *pp = d->next;
            break;
        }
    }
    pthread_mutex_unlock(&s_lock);
    decoder_free(d);
}

/* ---- recorder ---- */

typedef struct Recorder {
    AVFormatContext *oc;
    AVStream *video;
    AVStream *audio;
    AVPacket *pkt;
    AVRational video_tb;
    int64_t video_pts;
    int64_t audio_pts;
    int audio_rate;
    int h264;
} Recorder;

static void recorder_free(Recorder *r)
{
    if (r->oc != NULL) {
        avio_closep(&r->oc->pb);
        avformat_free_context(r->oc);
    }
    av_packet_free(&r->pkt);
    free(r);
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_nativeInit(JNIEnv *env, jclass cls,
        jstring path, jint codec_id, jint width, jint height, jint frame_rate, jint audio_rate,
        jboolean audio)
{
    Recorder *r;
    const char *p;
    int ret;

    if (path == NULL || width <= 0 || height <= 0
            || (codec_id != CODEC_MJPEG && codec_id != CODEC_H264))
        return 0;
    if (frame_rate <= 0)
        frame_rate = 25;
    if (audio_rate <= 0)
        audio_rate = AUDIO_RATE;
    r = calloc(1, sizeof(*r));
    if (r == NULL)
        return 0;
    r->h264 = codec_id == CODEC_H264;
    r->audio_rate = audio_rate;
    r->pkt = av_packet_alloc();
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL || r->pkt == NULL) {
        if (p != NULL)
            (*env)->ReleaseStringUTFChars(env, path, p);
        recorder_free(r);
        return 0;
    }
    ret = avformat_alloc_output_context2(&r->oc, NULL, "avi", p);
    if (ret >= 0) {
        r->video = avformat_new_stream(r->oc, NULL);
        if (audio)
            r->audio = avformat_new_stream(r->oc, NULL);
        if (r->video == NULL || (audio && r->audio == NULL))
            ret = -1;
    }
    if (ret >= 0) {
        AVCodecParameters *v = r->video->codecpar;

        v->codec_type = AVMEDIA_TYPE_VIDEO;
        v->codec_id = r->h264 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MJPEG;
        v->width = width;
        v->height = height;
        r->video_tb = (AVRational){ 1, frame_rate };
        r->video->time_base = r->video_tb;
        r->video->avg_frame_rate = (AVRational){ frame_rate, 1 };
        r->video->r_frame_rate = r->video->avg_frame_rate;
        if (r->audio != NULL) {
            AVCodecParameters *a = r->audio->codecpar;

            a->codec_type = AVMEDIA_TYPE_AUDIO;
            a->codec_id = AV_CODEC_ID_PCM_S16LE;
            a->sample_rate = audio_rate;
            av_channel_layout_default(&a->ch_layout, 1);
            a->bits_per_coded_sample = 16;
            a->block_align = 2;
            a->bit_rate = audio_rate * 16;
            r->audio->time_base = (AVRational){ 1, audio_rate };
        }
        ret = avio_open(&r->oc->pb, p, AVIO_FLAG_WRITE);
    }
    if (ret >= 0)
        ret = avformat_write_header(r->oc, NULL);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ret < 0) {
        recorder_free(r);
        return 0;
    }
    return (jlong)(intptr_t)r;
}

/* An H.264 frame is a key frame when it holds an IDR slice or a sequence parameter set. */
static int h264_key(const uint8_t *p, int n)
{
    int i;

    for (i = 0; i + 3 < n; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            int type = p[i + 3] & 0x1f;

            if (type == 5 || type == 7)
                return 1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_nativeWrite(JNIEnv *env, jclass cls,
        jlong handle, jboolean audio, jbyteArray data, jint len)
{
    Recorder *r = (Recorder *)(intptr_t)handle;
    AVStream *st;
    uint8_t *buf;
    int n = 0, ret;

    if (r == NULL)
        return -1;
    st = audio ? r->audio : r->video;
    if (st == NULL)
        return -1;
    buf = copy_array(env, data, len, &n);
    if (buf == NULL)
        return -1;
    if (audio)
        n &= ~1;
    ret = n > 0 ? av_packet_from_data(r->pkt, buf, n) : -1;
    if (ret < 0) {
        av_free(buf);
        return -1;
    }
    r->pkt->stream_index = st->index;
    if (audio) {
        r->pkt->pts = r->audio_pts;
        r->pkt->duration = n / 2;
        r->audio_pts += n / 2;
        r->pkt->flags |= AV_PKT_FLAG_KEY;
        av_packet_rescale_ts(r->pkt, (AVRational){ 1, r->audio_rate }, st->time_base);
    } else {
        r->pkt->pts = r->video_pts++;
        r->pkt->duration = 1;
        if (!r->h264 || h264_key(r->pkt->data, n))
            r->pkt->flags |= AV_PKT_FLAG_KEY;
        av_packet_rescale_ts(r->pkt, r->video_tb, st->time_base);
    }
    r->pkt->dts = r->pkt->pts;
    ret = av_write_frame(r->oc, r->pkt);
    av_packet_unref(r->pkt);
    return ret < 0 ? ret : n;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_nativeRelease(JNIEnv *env, jclass cls,
        jlong handle)
{
    Recorder *r = (Recorder *)(intptr_t)handle;

    if (r == NULL)
        return;
    av_write_trailer(r->oc);
    recorder_free(r);
}

/* ---- renderer ---- */

static uint8_t *s_kept;
static size_t s_kept_size;
static int s_view_width;
static int s_view_height;

/* Keeps a copy of the frame; the caller holds s_lock. */
static void keep_frame(const uint8_t *src, size_t n)
{
    if (n > s_kept_size) {
        uint8_t *p = realloc(s_kept, n);

        if (p == NULL)
            return;
        s_kept = p;
        s_kept_size = n;
    }
    memcpy(s_kept, src, n);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_nativeSurfaceChanged(JNIEnv *env,
        jclass cls, jint width, jint height)
{
    pthread_mutex_lock(&s_lock);
    s_view_width = width;
    s_view_height = height;
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_nativeDrawPtr(JNIEnv *env, jclass cls,
        jlong ptr, jint width, jint height, jboolean dual)
{
    Decoder *d;

    if (width <= 0 || height <= 0)
        return;
    pthread_mutex_lock(&s_lock);
    /* only the buffer of a live decoder, and no more of it than it holds */
    for (d = s_decoders; d != NULL; d = d->next) {
        if ((jlong)(intptr_t)d->rgba == ptr) {
            if ((int64_t)width * height <= (int64_t)d->width * d->height)
                keep_frame(d->rgba, (size_t)width * height * 4);
            break;
        }
    }
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_nativeDrawData(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jboolean dual)
{
    int64_t want = (int64_t)width * height * 4;
    uint8_t *buf;
    int n = 0;

    if (width <= 0 || height <= 0 || want > INT32_MAX)
        return;
    buf = copy_array(env, data, (jint)want, &n);
    if (buf == NULL)
        return;
    pthread_mutex_lock(&s_lock);
    keep_frame(buf, n);
    pthread_mutex_unlock(&s_lock);
    av_free(buf);
}
