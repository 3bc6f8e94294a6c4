package io.agora.openlive.rtc;

/**
 * Engine settings kept in memory for the process: the channel to join and the mirror indices
 * (into Constants.VIDEO_MIRROR_MODES, 0 = auto).
 */
public class EngineConfig {
    private int mirrorLocalIndex;
    private int mirrorRemoteIndex;
    private int mirrorEncodeIndex;
    private String channelName;

    public int getMirrorLocalIndex() {
        return mirrorLocalIndex;
    }

    public int getMirrorRemoteIndex() {
        return mirrorRemoteIndex;
    }

    public int getMirrorEncodeIndex() {
        return mirrorEncodeIndex;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
