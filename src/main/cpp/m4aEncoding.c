/* libm4aEncoding: PcmToM4aEncoder.nativeStartM4aEncoding encodes a 16-bit WAV file to AAC in an
 * MP4 (.m4a) container with libavcodec and libavformat. */
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include "wav.h"

static int write_packets(AVCodecContext *ctx, AVFormatContext *fmt, AVStream *st, AVPacket *pkt) {
    int ret;
    while ((ret = avcodec_receive_packet(ctx, pkt)) == 0) {
        av_packet_rescale_ts(pkt, ctx->time_base, st->time_base);
        pkt->stream_index = st->index;
        av_interleaved_write_frame(fmt, pkt);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

JNIEXPORT jint JNICALL
Java_kr_co_obbelix_udlink_audiocdripper_PcmToM4aEncoder_nativeStartM4aEncoding(JNIEnv *env, jobject thiz,
        jstring src, jstring dest, jint bitrate) {
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *destPath = (*env)->GetStringUTFChars(env, dest, NULL);
    int result = -1;
    FILE *in = fopen(srcPath, "rb");
    wav_info w;
    AVFormatContext *fmt = NULL;
    AVCodecContext *ctx = NULL;
    AVFrame *frame = NULL;
    AVPacket *pkt = NULL;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    av_log_set_level(AV_LOG_ERROR);
    if (!in || wav_open(in, &w) != 0 || !codec) goto done;
    if (avformat_alloc_output_context2(&fmt, av_guess_format("ipod", NULL, NULL), NULL, destPath) < 0) goto done;
    AVStream *st = avformat_new_stream(fmt, NULL);
    ctx = avcodec_alloc_context3(codec);
    ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    ctx->sample_rate = w.rate;
    av_channel_layout_default(&ctx->ch_layout, w.channels);
    ctx->bit_rate = bitrate;
    ctx->time_base = (AVRational) {1, w.rate};
    if (fmt->oformat->flags & AVFMT_GLOBALHEADER) ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(ctx, codec, NULL) < 0) goto done;
    avcodec_parameters_from_context(st->codecpar, ctx);
    st->time_base = ctx->time_base;
    if (avio_open(&fmt->pb, destPath, AVIO_FLAG_WRITE) < 0) goto done;
    if (avformat_write_header(fmt, NULL) < 0) goto done;

    frame = av_frame_alloc();
    pkt = av_packet_alloc();
    frame->nb_samples = ctx->frame_size;
    frame->format = ctx->sample_fmt;
    av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
    av_frame_get_buffer(frame, 0);
    size_t frameBytes = (size_t) ctx->frame_size * 2 * (size_t) w.channels;
    unsigned char *raw = av_malloc(frameBytes);
    long left = w.data_size;
    int64_t pts = 0;
    while (left > 0) {
        size_t want = (size_t) (left < (long) frameBytes ? left : (long) frameBytes);
        size_t got = fread(raw, 1, want, in);
        if (got == 0) break;
        int samples = (int) (got / (2 * (size_t) w.channels));
        av_frame_make_writable(frame);
        frame->nb_samples = samples;
        for (int c = 0; c < w.channels; c++) {
            float *plane = (float *) frame->data[c];
            for (int i = 0; i < samples; i++) {
                size_t o = ((size_t) i * (size_t) w.channels + (size_t) c) * 2;
                plane[i] = (int16_t) (raw[o] | raw[o + 1] << 8) / 32768.0f;
            }
        }
        frame->pts = pts;
        pts += samples;
        if (avcodec_send_frame(ctx, frame) < 0 || write_packets(ctx, fmt, st, pkt) < 0) break;
        left -= (long) got;
        report_progress(env, thiz, (jint) got);
    }
    av_free(raw);
    avcodec_send_frame(ctx, NULL);
    write_packets(ctx, fmt, st, pkt);
    if (av_write_trailer(fmt) == 0) result = 0;

done:
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&ctx);
    if (fmt) {
        if (fmt->pb) avio_closep(&fmt->pb);
        avformat_free_context(fmt);
    }
    if (in) fclose(in);
    (*env)->ReleaseStringUTFChars(env, src, srcPath);
    (*env)->ReleaseStringUTFChars(env, dest, destPath);
    return result;
}
