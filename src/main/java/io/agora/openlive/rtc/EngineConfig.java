package io.agora.openlive.rtc;

/**
 * Engine settings kept in memory for the process: the channel to join. The mirror indices (into
 * Constants.VIDEO_MIRROR_MODES) are never changed, so they stay 0 = auto.
 */
public class EngineConfig {
    private String channelName;

    public int getMirrorLocalIndex() {
        return 0;
    }

    public int getMirrorRemoteIndex() {
        return 0;
    }

    public int getMirrorEncodeIndex() {
        return 0;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
