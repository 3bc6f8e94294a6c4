// Stand-in for the Agora raw-data sample plugin's MediaPreProcessing (JNI, not served by any registry): a plain stand-in keeping the callback and the buffers the device fills.
package io.agora.advancedvideo.rawdata;

import java.nio.ByteBuffer;

public class MediaPreProcessing {
    static ByteBuffer sVideoCaptureBuffer;
    static ByteBuffer sAudioRecordBuffer;
    // Kept only; the device hands frames to its observers itself.
    private static MediaDataObserverPlugin sCallback;

    public static void setCallback(MediaDataObserverPlugin callback) {
        sCallback = callback;
    }

    public static void setVideoCaptureByteBuffer(ByteBuffer buffer) {
        sVideoCaptureBuffer = buffer;
    }

    public static void setAudioRecordByteBuffer(ByteBuffer buffer) {
        sAudioRecordBuffer = buffer;
    }

    public static void releasePoint() {
        sCallback = null;
        sVideoCaptureBuffer = null;
        sAudioRecordBuffer = null;
    }
}
