/*
 * native-lib: the time-series frame decoder behind com.drasatia.mylinx.wrappers.NativeWrapper.
 *
 * A time-series read (TimeSeriesReader) receives one frame per readData notification. A frame,
 * from its first byte (startIndex in the array):
 *
 *   offset  size  field
 *   0       2     length: bytes in the whole frame, this header included (unsigned, little-endian)
 *   2       6     end anchor: the slot (4 bytes) and the data index (2 bytes) of the body's last
 *                 byte, both unsigned little-endian, as Anchor reads them
 *   8       n     body: n = length - 8 bytes of the slot's data, one byte per data index, so the
 *                 body covers data indices end - (n - 1) to end
 *
 * decodeTimeSeriesFrameHeader fills TimeSeriesFrameHeader: length, bodyLength (n) and
 * endAnchorRaw (a new six-byte array). A frame it can't decode leaves the header as it was (length
 * and bodyLength 0): fewer than 8 bytes from startIndex, a length below 9 (no body), or a length
 * past the end of the array.
 */
#include <jni.h>

#define FRAME_HEADER_LENGTH 8
#define ANCHOR_LENGTH 6

static jfieldID lengthField;
static jfieldID bodyLengthField;
static jfieldID endAnchorRawField;

/* Looks up TimeSeriesFrameHeader's fields once, when NativeWrapper loads. */
JNIEXPORT void JNICALL
Java_com_drasatia_mylinx_wrappers_NativeWrapper_init(JNIEnv *env, jclass clazz)
{
    jclass header = (*env)->FindClass(env,
            "com/drasatia/mylinx/bluetooth/readers/timeseries/TimeSeriesFrameHeader");
    if (header == NULL)
        return;
    lengthField = (*env)->GetFieldID(env, header, "length", "I");
    bodyLengthField = (*env)->GetFieldID(env, header, "bodyLength", "I");
    endAnchorRawField = (*env)->GetFieldID(env, header, "endAnchorRaw", "[B");
}

JNIEXPORT void JNICALL
Java_com_drasatia_mylinx_wrappers_NativeWrapper_decodeTimeSeriesFrameHeader(
        JNIEnv *env, jclass clazz, jbyteArray frame, jint startIndex, jobject frameHeader)
{
    jbyte raw[FRAME_HEADER_LENGTH];
    jint available;
    jint length;
    jbyteArray endAnchor;

    if (frame == NULL || frameHeader == NULL || startIndex < 0)
        return;

    available = (*env)->GetArrayLength(env, frame) - startIndex;
    if (available < FRAME_HEADER_LENGTH)
        return;

    (*env)->GetByteArrayRegion(env, frame, startIndex, FRAME_HEADER_LENGTH, raw);
    length = (raw[0] & 0xff) | ((raw[1] & 0xff) << 8);
    if (length <= FRAME_HEADER_LENGTH || length > available)
        return;

    endAnchor = (*env)->NewByteArray(env, ANCHOR_LENGTH);
    if (endAnchor == NULL)
        return;
    (*env)->SetByteArrayRegion(env, endAnchor, 0, ANCHOR_LENGTH, raw + 2);

    (*env)->SetIntField(env, frameHeader, lengthField, length);
    (*env)->SetIntField(env, frameHeader, bodyLengthField, length - FRAME_HEADER_LENGTH);
    (*env)->SetObjectField(env, frameHeader, endAnchorRawField, endAnchor);
}
