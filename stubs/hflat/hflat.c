/*
 * Stand-in for libhflat, the native tone codec behind com.garmevel.hflat.HFlatApi; it is not the
 * real codec. It frames packet bytes into mono 16-bit PCM and finds them again in PCM, with no
 * acoustic modulation:
 *   packet  [n][n payload bytes], n from 1 to 255; an ID packet's payload is the tone id (8 bytes)
 *           and the iteration (4 bytes), big-endian
 *   frame   sync samples +32767 -32768 +32767 -32768, then one sample type * 64
 *           (0 ID, 1 text, 2 data), then one sample (byte & 0xFF) * 64 per packet byte
 * processPcmData keeps a partial frame across calls and hands each whole frame to HFlatApi's
 * onBeaconReceived, onTextReceived or onDataReceived on the calling thread.
 */
#include <jni.h>
#include <stdlib.h>

#define SYNC_LENGTH 4
#define HEADER_SAMPLES (SYNC_LENGTH + 1)
#define STEP 64

static const jshort SYNC[SYNC_LENGTH] = {32767, -32768, 32767, -32768};

enum { SEEK_SYNC, READ_TYPE, READ_LENGTH, READ_PAYLOAD };

static struct {
    int state;
    int synced;
    int type;
    int length;
    int count;
    unsigned char payload[255];
} decoder;

static void reset(void) {
    decoder.state = SEEK_SYNC;
    decoder.synced = 0;
}

static void deliver(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (decoder.type == 0) {
        if (decoder.length != 12) {
            return;
        }
        jlong id = 0;
        jint iteration = 0;
        for (int i = 0; i < 8; i++) {
            id = (jlong) (((unsigned long long) id << 8) | decoder.payload[i]);
        }
        for (int i = 8; i < 12; i++) {
            iteration = (jint) (((unsigned int) iteration << 8) | decoder.payload[i]);
        }
        jmethodID method = (*env)->GetMethodID(env, cls, "onBeaconReceived", "(JI)V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, thiz, method, id, iteration);
        }
    } else if (decoder.type == 1 || decoder.type == 2) {
        jbyteArray bytes = (*env)->NewByteArray(env, decoder.length);
        (*env)->SetByteArrayRegion(env, bytes, 0, decoder.length, (const jbyte *) decoder.payload);
        jmethodID method = (*env)->GetMethodID(env, cls, decoder.type == 1 ? "onTextReceived" : "onDataReceived", "([B)V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, thiz, method, bytes);
        }
        (*env)->DeleteLocalRef(env, bytes);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* One PCM sample through the decoder; returns 0 when a Java exception stops decoding. */
static int feed(JNIEnv *env, jobject thiz, jshort sample) {
    int value = sample / STEP;
    if (decoder.state == SEEK_SYNC) {
        if (sample == SYNC[decoder.synced]) {
            decoder.synced++;
        } else {
            decoder.synced = sample == SYNC[0] ? 1 : 0;
        }
        if (decoder.synced == SYNC_LENGTH) {
            decoder.state = READ_TYPE;
        }
    } else if (value < 0 || value > 255 || sample % STEP != 0) {
        reset();
    } else if (decoder.state == READ_TYPE) {
        decoder.type = value;
        decoder.state = READ_LENGTH;
    } else if (decoder.state == READ_LENGTH) {
        if (value == 0) {
            reset();
        } else {
            decoder.length = value;
            decoder.count = 0;
            decoder.state = READ_PAYLOAD;
        }
    } else {
        decoder.payload[decoder.count++] = (unsigned char) value;
        if (decoder.count == decoder.length) {
            reset();
            deliver(env, thiz);
            return !(*env)->ExceptionCheck(env);
        }
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_garmevel_hflat_HFlatApi_nativeInit(JNIEnv *env, jobject thiz, jint sessionId) {
    reset();
}

JNIEXPORT void JNICALL Java_com_garmevel_hflat_HFlatApi_processPcmData(JNIEnv *env, jobject thiz, jshortArray pcm, jint length) {
    jsize size = (*env)->GetArrayLength(env, pcm);
    if (length > size) {
        length = size;
    }
    if (length <= 0) {
        return;
    }
    jshort *samples = malloc(sizeof(jshort) * length);
    (*env)->GetShortArrayRegion(env, pcm, 0, length, samples);
    for (jint i = 0; i < length && feed(env, thiz, samples[i]); i++) {
    }
    free(samples);
}

static jbyteArray packet(JNIEnv *env, const jbyte *payload, jsize length) {
    jbyteArray result = (*env)->NewByteArray(env, length + 1);
    jbyte header = (jbyte) length;
    (*env)->SetByteArrayRegion(env, result, 0, 1, &header);
    (*env)->SetByteArrayRegion(env, result, 1, length, payload);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_garmevel_hflat_HFlatApi_assembleDataPacket(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray result = packet(env, bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_garmevel_hflat_HFlatApi_assembleTextPacket(JNIEnv *env, jobject thiz, jcharArray text) {
    jsize length = (*env)->GetArrayLength(env, text);
    jchar *chars = (*env)->GetCharArrayElements(env, text, NULL);
    jbyte *bytes = malloc(length > 0 ? length : 1);
    for (jsize i = 0; i < length; i++) {
        bytes[i] = (jbyte) (chars[i] & 0xFF);
    }
    (*env)->ReleaseCharArrayElements(env, text, chars, JNI_ABORT);
    jbyteArray result = packet(env, bytes, length);
    free(bytes);
    return result;
}

JNIEXPORT jint JNICALL Java_com_garmevel_hflat_HFlatApi_measureModulatedSamples(JNIEnv *env, jobject thiz, jbyteArray packetBytes, jint type) {
    return HEADER_SAMPLES + (*env)->GetArrayLength(env, packetBytes);
}

JNIEXPORT jdouble JNICALL Java_com_garmevel_hflat_HFlatApi_modulatePacketBytes(JNIEnv *env, jobject thiz, jbyteArray out, jbyteArray packetBytes, jint type, jdouble endPos) {
    jsize length = (*env)->GetArrayLength(env, packetBytes);
    jsize samples = HEADER_SAMPLES + length;
    if ((*env)->GetArrayLength(env, out) < 2 * samples) {
        return endPos;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, packetBytes, NULL);
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < samples; i++) {
        jshort sample;
        if (i < SYNC_LENGTH) {
            sample = SYNC[i];
        } else if (i == SYNC_LENGTH) {
            sample = (jshort) (type * STEP);
        } else {
            sample = (jshort) ((bytes[i - HEADER_SAMPLES] & 0xFF) * STEP);
        }
        pcm[2 * i] = (jbyte) (sample & 0xFF);
        pcm[2 * i + 1] = (jbyte) ((sample >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, packetBytes, bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return endPos + samples;
}
