/*
 * Stand-in for the SDK's native library valtenor_sdk, which the project does not ship and which
 * cannot be had. It does the work the Java callers expect, in plain forms of its own:
 * - nativeEncrypt/nativeDecrypt: a reversible byte transform, so stored tokens round-trip;
 * - nativeMagic: reads a standard iBeacon advertisement (Apple manufacturer data), or the stand-in
 *   beacons' own form of the maker's iBeacon ad (below), into the ad data map that BeaconCache
 *   reads, or returns null for any other record. The maker's formats are not in this project: the
 *   own form is this stand-in's and the stand-in beacon's, not the maker's;
 * - nativeConverter, nativeTransform, nativeCompositor: the login answer and the settings frame
 *   that the beacon commands write, in the sizes the callers expect (the stand-in beacon reads
 *   them back);
 * - nativeStartRunning/nativeStopRunning: nothing to do.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static const unsigned char KEY[] = {0x5a, 0x13, 0xc7, 0x2e, 0x91, 0x44, 0xb8, 0x6d};

static jbyteArray transform(JNIEnv *env, jbyteArray data) {
    if (data == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray result = (*env)->NewByteArray(env, length);
    for (jsize i = 0; i < length; i++) {
        bytes[i] = (jbyte) (bytes[i] ^ KEY[i % sizeof(KEY)]);
    }
    (*env)->SetByteArrayRegion(env, result, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeEncrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    return transform(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeDecrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    return transform(env, data);
}

/* The login answer to a WATER challenge: each byte of the challenge mixed with the key. */
JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeConverter(JNIEnv *env, jclass cls, jobject water, jobject unused) {
    return transform(env, (jbyteArray) water);
}

/* A 16-byte block mixed with a 16-byte key and a 16-byte initial vector. */
JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeTransform(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray key, jbyteArray iv) {
    if (block == NULL || key == NULL || iv == NULL) {
        return NULL;
    }
    jbyte b[16] = {0}, k[16] = {0}, v[16] = {0};
    jsize n = (*env)->GetArrayLength(env, block);
    (*env)->GetByteArrayRegion(env, block, 0, n < 16 ? n : 16, b);
    n = (*env)->GetArrayLength(env, key);
    (*env)->GetByteArrayRegion(env, key, 0, n < 16 ? n : 16, k);
    n = (*env)->GetArrayLength(env, iv);
    (*env)->GetByteArrayRegion(env, iv, 0, n < 16 ? n : 16, v);
    for (int i = 0; i < 16; i++) {
        b[i] = (jbyte) (b[i] ^ k[i] ^ v[i] ^ KEY[i % sizeof(KEY)]);
    }
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, b);
    return result;
}

/*
 * The legacy settings frame, 15 bytes, big-endian: loudness, target speed (2), measured power,
 * mode, major (2), minor (2), privacy minutes (2), station (4).
 */
JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeCompositor(JNIEnv *env, jclass cls, jbyte loudness, jint targetSpeed, jbyte measuredPower, jbyte mode, jint major, jint minor, jint privacy, jint station) {
    jbyte frame[15];
    frame[0] = loudness;
    frame[1] = (jbyte) (targetSpeed >> 8);
    frame[2] = (jbyte) targetSpeed;
    frame[3] = measuredPower;
    frame[4] = mode;
    frame[5] = (jbyte) (major >> 8);
    frame[6] = (jbyte) major;
    frame[7] = (jbyte) (minor >> 8);
    frame[8] = (jbyte) minor;
    frame[9] = (jbyte) (privacy >> 8);
    frame[10] = (jbyte) privacy;
    frame[11] = (jbyte) (station >> 24);
    frame[12] = (jbyte) (station >> 16);
    frame[13] = (jbyte) (station >> 8);
    frame[14] = (jbyte) station;
    jbyteArray result = (*env)->NewByteArray(env, sizeof(frame));
    (*env)->SetByteArrayRegion(env, result, 0, sizeof(frame), frame);
    return result;
}

static void put(JNIEnv *env, jobject map, jmethodID putMethod, const char *key, const char *value) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value);
    (*env)->CallObjectMethod(env, map, putMethod, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static jobject newMap(JNIEnv *env, jmethodID *putMethod) {
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
    *putMethod = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    return (*env)->NewObject(env, mapClass, init);
}

/* Proximity UUID (16), major (2), minor (2) and measured power (1), as both forms carry them. */
static void putIBeacon(JNIEnv *env, jobject map, jmethodID putMethod, const unsigned char *u) {
    char uuid[37], number[12];
    snprintf(uuid, sizeof(uuid), "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
             u[0], u[1], u[2], u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11], u[12], u[13], u[14], u[15]);
    put(env, map, putMethod, "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", uuid);
    snprintf(number, sizeof(number), "%d", (u[16] << 8) | u[17]);
    put(env, map, putMethod, "BC_AD_DATA_MAJOR_KEY", number);
    snprintf(number, sizeof(number), "%d", (u[18] << 8) | u[19]);
    put(env, map, putMethod, "BC_AD_DATA_MINOR_KEY", number);
    snprintf(number, sizeof(number), "%d", (signed char) u[20]);
    put(env, map, putMethod, "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", number);
}

/*
 * Walks the advertisement's structures ([length][type][data]) for manufacturer data (0xFF) in the
 * iBeacon layout: 4C 00 02 15, proximity UUID (16), major (2), minor (2), measured power (1); or
 * in the stand-ins' own form, under the company id FF FF that Bluetooth keeps for tests: the ad
 * type code (2, 3 or 5: the maker's iBeacon types), the iBeacon fields as above, battery level (1),
 * firmware version (3: x.y.z) and settings version (2).
 */
JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeMagic(JNIEnv *env, jclass cls, jobject input, jobject keys) {
    if (input == NULL) {
        return NULL;
    }
    jbyteArray array = (jbyteArray) input;
    jsize length = (*env)->GetArrayLength(env, array);
    unsigned char record[512];
    if (length > (jsize) sizeof(record)) {
        length = sizeof(record);
    }
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) record);

    int i = 0;
    while (i + 1 < length && record[i] != 0) {
        int fieldLength = record[i];
        int type = record[i + 1];
        const unsigned char *data = record + i + 2;
        if (i + 1 + fieldLength > length) {
            break;
        }
        jmethodID putMethod;
        if (type == 0xFF && fieldLength - 1 >= 25 && data[0] == 0x4C && data[1] == 0x00 && data[2] == 0x02 && data[3] == 0x15) {
            jobject map = newMap(env, &putMethod);
            put(env, map, putMethod, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY");
            putIBeacon(env, map, putMethod, data + 4);
            return map;
        }
        if (type == 0xFF && fieldLength - 1 >= 30 && data[0] == 0xFF && data[1] == 0xFF
                && (data[2] == 2 || data[2] == 3 || data[2] == 5)) {
            char number[16];
            jobject map = newMap(env, &putMethod);
            put(env, map, putMethod, "BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY");
            snprintf(number, sizeof(number), "%d", data[2]);
            put(env, map, putMethod, "BC_VALTENOR_AD_DATA_TYPE_KEY", number);
            putIBeacon(env, map, putMethod, data + 3);
            snprintf(number, sizeof(number), "%d", data[24]);
            put(env, map, putMethod, "BC_AD_DATA_BATTERY_LEVEL_KEY", number);
            snprintf(number, sizeof(number), "%d.%d.%d", data[25], data[26], data[27]);
            put(env, map, putMethod, "BC_AD_DATA_FIRMWARE_VERSION_KEY", number);
            snprintf(number, sizeof(number), "%d", (data[28] << 8) | data[29]);
            put(env, map, putMethod, "BC_AD_DATA_VERSION_KEY", number);
            return map;
        }
        i += fieldLength + 1;
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStartRunning(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStopRunning(JNIEnv *env, jobject self) {
}
