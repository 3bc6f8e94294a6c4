/*
 * Holds one remote user's latest statistics, filled through the setters and rendered by toString,
 * together with the inherited resolution and frame rate, as the text shown over that user's video.
 */
package io.agora.openlive.stats;

import java.util.Locale;

/**
 * Statistics of one remote user: delays in ms, loss in percent.
 */
public class RemoteStatsData extends StatsData {
    private int videoDelay;
    private int audioNetDelay;
    private int audioNetJitter;
    private int audioLoss;
    /**
     * Formatted with %s, so the text reads "null" until a value is set.
     */
    private String audioQuality;

    public void setVideoDelay(int videoDelay) {
        this.videoDelay = videoDelay;
    }

    public void setAudioNetDelay(int audioNetDelay) {
        this.audioNetDelay = audioNetDelay;
    }

    public void setAudioNetJitter(int audioNetJitter) {
        this.audioNetJitter = audioNetJitter;
    }

    public void setAudioLoss(int audioLoss) {
        this.audioLoss = audioLoss;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    @Override
    public String toString() {
        // The line order here is the order shown on screen; Locale.US keeps digit formatting
        // independent of the device locale.
        return String.format(Locale.US,
                "%dx%d %dfps\nVideo delay: %dms\nAudio net delay/jitter: %dms/%dms\n"
                        + "Audio loss: %d%%\nAudio quality: %s",
                width, height, framerate, videoDelay, audioNetDelay, audioNetJitter, audioLoss, audioQuality);
    }
}
