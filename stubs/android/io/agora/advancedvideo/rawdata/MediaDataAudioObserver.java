// Stand-in for the Agora raw-data sample plugin's MediaDataAudioObserver (not served by any registry): a plain stand-in, the audio callbacks the app implements.
package io.agora.advancedvideo.rawdata;

public interface MediaDataAudioObserver {
    void onRecordAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels,
                            int samplesPerSec, long renderTimeMs, int bufferLength);

    void onPlaybackAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels,
                              int samplesPerSec, long renderTimeMs, int bufferLength);

    void onPlaybackAudioFrameBeforeMixing(int uid, byte[] data, int audioFrameType, int samples, int bytesPerSample,
                                          int channels, int samplesPerSec, long renderTimeMs, int bufferLength);

    void onMixedAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels,
                           int samplesPerSec, long renderTimeMs, int bufferLength);
}
