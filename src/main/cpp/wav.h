/* Reads the PCM layout and data range of a WAV file (the ripper's intermediate file), and reports
 * progress to the Java encoder through its setProgress(int) callback. */
#ifndef UDLINK_WAV_H
#define UDLINK_WAV_H

#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

typedef struct {
    int channels;
    int rate;
    int bits;
    long data_size;     /* bytes of samples; the file is positioned at the first one */
} wav_info;

static uint32_t wav_le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24; }

/* Returns 0 and leaves f at the start of the samples, or -1 when f is no PCM WAV file. */
static int wav_open(FILE *f, wav_info *info) {
    unsigned char h[12], c[8], fmt[16];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
    info->channels = 0;
    while (fread(c, 1, 8, f) == 8) {
        uint32_t size = wav_le32(c + 4);
        if (!memcmp(c, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16) return -1;
            info->channels = fmt[2] | fmt[3] << 8;
            info->rate = (int) wav_le32(fmt + 4);
            info->bits = fmt[14] | fmt[15] << 8;
            fseek(f, (long) (size - 16 + (size & 1)), SEEK_CUR);
        } else if (!memcmp(c, "data", 4)) {
            info->data_size = (long) size;
            return info->channels > 0 && info->bits == 16 ? 0 : -1;
        } else {
            fseek(f, (long) (size + (size & 1)), SEEK_CUR);
        }
    }
    return -1;
}

/* Adds bytes to the encoder's progress (PcmEncoder.setProgress takes increments). */
static void report_progress(JNIEnv *env, jobject thiz, jint bytes) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "setProgress", "(I)V");
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->CallVoidMethod(env, thiz, m, bytes);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

#endif
