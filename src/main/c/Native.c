/*
 * libNative: the MP3 decoder behind MyAudioThread's native methods, over libmpg123.
 * MP3 input is queued as it arrives and fed to mpg123 only when it needs more, so the queue
 * holds the input not yet decoded. Output is 16-bit stereo PCM; a mono stream is doubled.
 * All calls come from the audio thread, so one decoder state serves them.
 */
#include <jni.h>
#include <mpg123.h>
#include <stdlib.h>
#include <string.h>

#define MP3BUFFERSIZE 8192
#define FEEDSIZE 4096

static mpg123_handle *Decoder = NULL;
static unsigned char *Queue = NULL;
static size_t QueueStart = 0, QueueEnd = 0, QueueCapacity = 0;
static long SampleRate = 0;
static int DecodedMp3Length = 0;

static void OpenDecoder(void)
{
    static int Initialised = 0;
    const long *rates;
    size_t rateCount, i;

    if (!Initialised)
    {
        mpg123_init();
        Initialised = 1;
    }
    if (Decoder != NULL)
    {
        mpg123_delete(Decoder);
    }
    Decoder = mpg123_new(NULL, NULL);
    mpg123_param(Decoder, MPG123_FLAGS, MPG123_FORCE_STEREO | MPG123_QUIET, 0);
    mpg123_format_none(Decoder);
    mpg123_rates(&rates, &rateCount);
    for (i = 0; i < rateCount; i++)
    {
        mpg123_format(Decoder, rates[i], MPG123_STEREO, MPG123_ENC_SIGNED_16);
    }
    mpg123_open_feed(Decoder);
    QueueStart = QueueEnd = 0;
    SampleRate = 0;
    DecodedMp3Length = 0;
}

JNIEXPORT void JNICALL Java_net_alletor_reLiveV1_MyAudioThread_NewMp3(JNIEnv *env, jobject obj)
{
    OpenDecoder();
}

JNIEXPORT void JNICALL Java_net_alletor_reLiveV1_MyAudioThread_AddMp3Data(JNIEnv *env, jobject obj, jobject buffer, jint length)
{
    unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL || length <= 0)
    {
        return;
    }
    if (Decoder == NULL)
    {
        OpenDecoder();
    }
    if (QueueStart > 0)
    {
        memmove(Queue, Queue + QueueStart, QueueEnd - QueueStart);
        QueueEnd -= QueueStart;
        QueueStart = 0;
    }
    if (QueueEnd + length > QueueCapacity)
    {
        QueueCapacity = (QueueEnd + length) * 2;
        Queue = realloc(Queue, QueueCapacity);
    }
    memcpy(Queue + QueueEnd, data, length);
    QueueEnd += length;
}

JNIEXPORT jint JNICALL Java_net_alletor_reLiveV1_MyAudioThread_GetDecodedAudioData(JNIEnv *env, jobject obj, jobject buffer, jint length)
{
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    size_t total = 0;

    DecodedMp3Length = 0;
    if (out == NULL || Decoder == NULL)
    {
        return 0;
    }
    while (total < (size_t)length)
    {
        size_t done = 0;
        int result = mpg123_read(Decoder, out + total, length - total, &done);
        total += done;
        if (result == MPG123_NEW_FORMAT)
        {
            int channels, encoding;
            mpg123_getformat(Decoder, &SampleRate, &channels, &encoding);
        }
        else if (result == MPG123_NEED_MORE)
        {
            size_t feed = QueueEnd - QueueStart;
            if (feed == 0)
            {
                break;
            }
            if (feed > FEEDSIZE)
            {
                feed = FEEDSIZE;
            }
            mpg123_feed(Decoder, Queue + QueueStart, feed);
            QueueStart += feed;
            DecodedMp3Length += feed;
        }
        else if (result != MPG123_OK)
        {
            break;
        }
    }
    return (jint)total;
}

JNIEXPORT jint JNICALL Java_net_alletor_reLiveV1_MyAudioThread_GetRemainingBuffers(JNIEnv *env, jobject obj)
{
    return (jint)((QueueEnd - QueueStart + MP3BUFFERSIZE - 1) / MP3BUFFERSIZE);
}

JNIEXPORT jint JNICALL Java_net_alletor_reLiveV1_MyAudioThread_GetDecodedMp3Length(JNIEnv *env, jobject obj)
{
    return DecodedMp3Length;
}

JNIEXPORT jint JNICALL Java_net_alletor_reLiveV1_MyAudioThread_GetSampleRate(JNIEnv *env, jobject obj)
{
    return (jint)SampleRate;
}
