/* libflacEncoding: PcmToFlacEncoder.nativeStartFlacEncoding encodes a 16-bit WAV file to FLAC with
 * libFLAC. The ripper passes its quality as given: 0-8 is the compression level, anything else
 * takes libFLAC's default level 5. */
#include <FLAC/stream_encoder.h>
#include "wav.h"

#define FRAMES 4096

JNIEXPORT jint JNICALL
Java_kr_co_obbelix_udlink_audiocdripper_PcmToFlacEncoder_nativeStartFlacEncoding(JNIEnv *env, jobject thiz,
        jstring src, jstring dest, jint bitrate) {
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *destPath = (*env)->GetStringUTFChars(env, dest, NULL);
    int result = -1;
    FILE *in = fopen(srcPath, "rb");
    wav_info w;
    if (in && wav_open(in, &w) == 0) {
        FLAC__StreamEncoder *enc = FLAC__stream_encoder_new();
        FLAC__stream_encoder_set_channels(enc, (unsigned) w.channels);
        FLAC__stream_encoder_set_bits_per_sample(enc, 16);
        FLAC__stream_encoder_set_sample_rate(enc, (unsigned) w.rate);
        FLAC__stream_encoder_set_compression_level(enc, bitrate >= 0 && bitrate <= 8 ? (unsigned) bitrate : 5);
        FLAC__stream_encoder_set_total_samples_estimate(enc, (FLAC__uint64) (w.data_size / (2 * w.channels)));
        if (FLAC__stream_encoder_init_file(enc, destPath, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
            unsigned char raw[FRAMES * 4];
            FLAC__int32 samples[FRAMES * 2];
            long left = w.data_size;
            int ok = 1;
            while (left > 0 && ok) {
                size_t want = (size_t) (left < (long) sizeof(raw) ? left : (long) sizeof(raw));
                size_t got = fread(raw, 1, want, in);
                if (got == 0) break;
                size_t count = got / 2;
                for (size_t i = 0; i < count; i++)
                    samples[i] = (FLAC__int16) (raw[2 * i] | raw[2 * i + 1] << 8);
                ok = FLAC__stream_encoder_process_interleaved(enc, samples, (unsigned) (count / (size_t) w.channels));
                left -= (long) got;
                report_progress(env, thiz, (jint) got);
            }
            if (FLAC__stream_encoder_finish(enc) && ok) result = 0;
        }
        FLAC__stream_encoder_delete(enc);
    }
    if (in) fclose(in);
    (*env)->ReleaseStringUTFChars(env, src, srcPath);
    (*env)->ReleaseStringUTFChars(env, dest, destPath);
    return result;
}
