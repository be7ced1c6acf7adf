/* libpcmEncoding: AudioPcmEncoder.nativeStartPcmEncoding decodes an audio file (MP3, FLAC, M4A, WAV,
 * OGG ...) with libavformat/libavcodec to 44.1 kHz 16-bit stereo PCM, the samples of an audio CD,
 * and hands them back, after a 44-byte WAV header, in chunks through savePcmData(byte[] buffer, int length),
 * filling the buffer it is given. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

typedef struct {
    JNIEnv *env;
    jobject thiz;
    jmethodID save;
    jbyteArray buffer;
    jsize size;
    jsize used;
    unsigned char *chunk;
} sink;

static void flush_sink(sink *s) {
    if (s->used == 0) return;
    (*s->env)->SetByteArrayRegion(s->env, s->buffer, 0, s->used, (const jbyte *) s->chunk);
    (*s->env)->CallVoidMethod(s->env, s->thiz, s->save, s->buffer, s->used);
    if ((*s->env)->ExceptionCheck(s->env)) (*s->env)->ExceptionClear(s->env);
    s->used = 0;
}

static void put(sink *s, const unsigned char *data, int length) {
    while (length > 0) {
        int n = s->size - s->used < length ? s->size - s->used : length;
        memcpy(s->chunk + s->used, data, (size_t) n);
        s->used += n;
        data += n;
        length -= n;
        if (s->used == s->size) flush_sink(s);
    }
}

/* The 44-byte header of a 44.1 kHz 16-bit stereo WAV stream whose length is not known in advance (sizes
 * 0xFFFFFFFF): the burner skips it before the samples. */
static const unsigned char wav_header[44] = {
    'R', 'I', 'F', 'F', 0xFF, 0xFF, 0xFF, 0xFF, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 2, 0,
    0x44, 0xAC, 0, 0, 0x10, 0xB1, 0x02, 0, 4, 0, 16, 0, 'd', 'a', 't', 'a', 0xFF, 0xFF, 0xFF, 0xFF};

static void convert(SwrContext *swr, const AVFrame *frame, sink *s) {
    int max = swr_get_out_samples(swr, frame ? frame->nb_samples : 0);
    if (max <= 0) return;
    uint8_t *out = av_malloc((size_t) max * 4);
    int n = swr_convert(swr, &out, max, frame ? (const uint8_t **) frame->extended_data : NULL,
            frame ? frame->nb_samples : 0);
    if (n > 0) put(s, out, n * 4);
    av_free(out);
}

JNIEXPORT jint JNICALL
Java_kr_co_obbelix_udlink_audioburner_AudioPcmEncoder_nativeStartPcmEncoding(JNIEnv *env, jobject thiz,
        jstring path, jbyteArray buffer) {
    const char *src = (*env)->GetStringUTFChars(env, path, NULL);
    int result = -1;
    AVFormatContext *fmt = NULL;
    AVCodecContext *ctx = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    sink s = {env, thiz, NULL, buffer, (*env)->GetArrayLength(env, buffer), 0, NULL};
    s.save = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "savePcmData", "([BI)V");
    s.chunk = av_malloc((size_t) s.size);
    av_log_set_level(AV_LOG_ERROR);
    if (!s.save || avformat_open_input(&fmt, src, NULL, NULL) < 0 || avformat_find_stream_info(fmt, NULL) < 0)
        goto done;
    const AVCodec *codec = NULL;
    int stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (stream < 0) goto done;
    ctx = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(ctx, fmt->streams[stream]->codecpar);
    if (avcodec_open2(ctx, codec, NULL) < 0) goto done;
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    if (ctx->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&ctx->ch_layout, ctx->ch_layout.nb_channels);
    if (swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, 44100,
            &ctx->ch_layout, ctx->sample_fmt, ctx->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0)
        goto done;
    put(&s, wav_header, sizeof wav_header);
    while (av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == stream && avcodec_send_packet(ctx, pkt) >= 0)
            while (avcodec_receive_frame(ctx, frame) == 0) convert(swr, frame, &s);
        av_packet_unref(pkt);
    }
    avcodec_send_packet(ctx, NULL);
    while (avcodec_receive_frame(ctx, frame) == 0) convert(swr, frame, &s);
    convert(swr, NULL, &s);
    flush_sink(&s);
    result = 0;

done:
    av_free(s.chunk);
    swr_free(&swr);
    avcodec_free_context(&ctx);
    avformat_close_input(&fmt);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    (*env)->ReleaseStringUTFChars(env, path, src);
    return result;
}
