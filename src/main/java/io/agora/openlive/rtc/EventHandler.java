/*
 * Listener contract for engine events, mirroring the IRtcEngineEventHandler callbacks that
 * AgoraEventHandler forwards with the same arguments. It has no default methods, so every
 * implementer must define all sixteen, even the ones it ignores. Calls come on the engine thread,
 * so UI work must be posted to the main thread.
 */
package io.agora.openlive.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Engine callbacks handed on to the app by AgoraEventHandler. They arrive on the engine's thread.
 */
public interface EventHandler {
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    /**
     * Called with Agora's (state, reason): 710 playing, 713 stopped, 714 failed.
     */
    void onAudioMixingStateChanged(int state, int reason);

    /**
     * Receives the raw Agora codes; no mapping is applied before this call.
     */
    void onConnectionStateChanged(int state, int reason);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onUserJoined(int uid, int elapsed);

    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

    void onError(int err);

    void onConnectionLost();
}
