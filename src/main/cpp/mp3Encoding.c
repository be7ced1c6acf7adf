/* libmp3Encoding: PcmToMp3Encoder.nativeStartMp3Encoding encodes a 16-bit WAV file to MP3 with LAME. */
#include <lame/lame.h>
#include <stdlib.h>
#include "wav.h"

#define FRAMES 4096

JNIEXPORT jint JNICALL
Java_kr_co_obbelix_udlink_audiocdripper_PcmToMp3Encoder_nativeStartMp3Encoding(JNIEnv *env, jobject thiz,
        jstring src, jstring dest, jint bitrate) {
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *destPath = (*env)->GetStringUTFChars(env, dest, NULL);
    int result = -1;
    FILE *in = fopen(srcPath, "rb"), *out = fopen(destPath, "wb");
    wav_info w;
    if (in && out && wav_open(in, &w) == 0) {
        lame_t lame = lame_init();
        lame_set_in_samplerate(lame, w.rate);
        lame_set_num_channels(lame, w.channels);
        lame_set_mode(lame, w.channels == 1 ? MONO : JOINT_STEREO);
        lame_set_brate(lame, bitrate >= 1000 ? bitrate / 1000 : bitrate);
        lame_set_quality(lame, 2);
        if (lame_init_params(lame) >= 0) {
            short pcm[FRAMES * 2];
            int mp3size = (int) (1.25 * FRAMES + 7200);
            unsigned char *mp3 = malloc(mp3size);
            long left = w.data_size;
            while (left > 0) {
                size_t want = (size_t) (left < (long) sizeof(pcm) ? left : (long) sizeof(pcm));
                size_t got = fread(pcm, 1, want, in);
                if (got == 0) break;
                int frames = (int) (got / (2 * w.channels));
                int n = w.channels == 2
                        ? lame_encode_buffer_interleaved(lame, pcm, frames, mp3, mp3size)
                        : lame_encode_buffer(lame, pcm, pcm, frames, mp3, mp3size);
                if (n > 0) fwrite(mp3, 1, (size_t) n, out);
                left -= (long) got;
                report_progress(env, thiz, (jint) got);
            }
            int n = lame_encode_flush(lame, mp3, mp3size);
            if (n > 0) fwrite(mp3, 1, (size_t) n, out);
            free(mp3);
            result = 0;
        }
        lame_close(lame);
    }
    if (in) fclose(in);
    if (out) fclose(out);
    (*env)->ReleaseStringUTFChars(env, src, srcPath);
    (*env)->ReleaseStringUTFChars(env, dest, destPath);
    return result;
}
