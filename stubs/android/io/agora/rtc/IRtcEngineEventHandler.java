// Stand-in for the Agora RTC SDK 3.x IRtcEngineEventHandler (not served by any registry): a plain stand-in with the callbacks and stats types the app uses.
package io.agora.rtc;

/**
 * Engine callbacks; every one does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {

    public static class ClientRole {
        public static final int CLIENT_ROLE_BROADCASTER = 1;
    }

    /**
     * Only these counters here; the SDK's RtcStats has many more, such as byte totals.
     */
    public static class RtcStats {
        public int lastmileDelay;
        public int txVideoKBitRate, rxVideoKBitRate, txAudioKBitRate, rxAudioKBitRate;
        public int txPacketLossRate, rxPacketLossRate;
        public double cpuAppUsage, cpuTotalUsage;
    }

    public static class LocalVideoStats {
        public int sentFrameRate;
    }

    public static class RemoteVideoStats {
        public int uid, width, height, rendererOutputFrameRate, delay;
    }

    public static class RemoteAudioStats {
        public int uid, networkTransportDelay, jitterBufferDelay, audioLossRate, quality;
    }

    /**
     * Empty here; the SDK's class carries the probe's round-trip time and link reports.
     */
    public static class LastmileProbeResult {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) { }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) { }

    public void onUserOffline(int uid, int reason) { }

    public void onAudioMixingStateChanged(int state, int reason) { }

    public void onConnectionStateChanged(int state, int reason) { }

    public void onRtcStats(RtcStats stats) { }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) { }

    public void onLastmileQuality(int quality) { }

    public void onLastmileProbeResult(LastmileProbeResult result) { }

    public void onLocalVideoStats(LocalVideoStats stats) { }

    public void onRemoteVideoStats(RemoteVideoStats stats) { }

    public void onLeaveChannel(RtcStats stats) { }

    public void onUserJoined(int uid, int elapsed) { }

    public void onRemoteAudioStats(RemoteAudioStats stats) { }

    public void onError(int err) { }

    public void onConnectionLost() { }
}
