// Stand-in for the Agora raw-data sample plugin's MediaPreProcessing (JNI, not served by any registry): a plain stand-in; the device hands frames to its observers itself, so it keeps nothing.
package io.agora.advancedvideo.rawdata;

import java.nio.ByteBuffer;

public class MediaPreProcessing {

    public static void setCallback(MediaDataObserverPlugin callback) {
    }

    public static void setVideoCaptureByteBuffer(ByteBuffer buffer) {
    }

    public static void setAudioRecordByteBuffer(ByteBuffer buffer) {
    }

    public static void releasePoint() {
    }
}
