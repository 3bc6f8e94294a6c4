// Stand-in for the Agora raw-data sample plugin's MediaDataVideoObserver (not served by any registry): a plain stand-in, the video callbacks the app implements.
package io.agora.advancedvideo.rawdata;

import android.graphics.Bitmap;

public interface MediaDataVideoObserver {
    void onCaptureVideoFrame(byte[] data, int frameType, int width, int height, int bufferLength, int yStride,
                             int uStride, int vStride, int rotation, long renderTimeMs);

    void onPreEncodeVideoFrame(byte[] data, int frameType, int width, int height, int bufferLength, int yStride,
                               int uStride, int vStride, int rotation, long renderTimeMs);

    void onRenderVideoFrame(int uid, byte[] data, int frameType, int width, int height, int bufferLength,
                            int yStride, int uStride, int vStride, int rotation, long renderTimeMs);

    /** A snapshot asked for by saveFaceSnapshot. */
    void onSnapShot(Bitmap bitmap, Boolean isFaceDetect);

    /** A snapshot asked for by savePersonSnapshot. */
    void onPersonSnapShot(Bitmap bitmap, Boolean b);
}
