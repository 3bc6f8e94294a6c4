/*
 * Holds the local user's latest call statistics, filled field by field through the setters and
 * rendered by toString as the multi-line text shown over the video. Resolution and frame rate come
 * from the fields inherited from StatsData.
 */
package io.agora.openlive.stats;

import java.util.Locale;

/**
 * Statistics of the local user: bitrates in kbps, delay in ms, loss in percent.
 */
public class LocalStatsData extends StatsData {
    private int lastMileDelay;
    private int videoSendBitrate;
    private int videoRecvBitrate;
    private int audioSendBitrate;
    private int audioRecvBitrate;
    /**
     * Percentages kept as doubles and printed with one decimal place.
     */
    private double cpuApp;
    private double cpuTotal;
    private int sendLoss;
    private int recvLoss;

    public void setLastMileDelay(int lastMileDelay) {
        this.lastMileDelay = lastMileDelay;
    }

    public void setVideoSendBitrate(int videoSendBitrate) {
        this.videoSendBitrate = videoSendBitrate;
    }

    public void setVideoRecvBitrate(int videoRecvBitrate) {
        this.videoRecvBitrate = videoRecvBitrate;
    }

    public void setAudioSendBitrate(int audioSendBitrate) {
        this.audioSendBitrate = audioSendBitrate;
    }

    public void setAudioRecvBitrate(int audioRecvBitrate) {
        this.audioRecvBitrate = audioRecvBitrate;
    }

    public void setCpuApp(double cpuApp) {
        this.cpuApp = cpuApp;
    }

    public void setCpuTotal(double cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public void setSendLoss(int sendLoss) {
        this.sendLoss = sendLoss;
    }

    public void setRecvLoss(int recvLoss) {
        this.recvLoss = recvLoss;
    }

    @Override
    public String toString() {
        // Locale.US keeps a point as the decimal separator whatever the device locale, and %%
        // prints a literal percent sign. For example, cpuApp 12.34 and cpuTotal 40 show as "CPU
        // app/total: 12.3%/40.0%".
        return String.format(Locale.US,
                "%dx%d %dfps\nLastMile delay: %dms\nVideo send/recv: %d/%dkbps\n"
                        + "Audio send/recv: %d/%dkbps\nCPU app/total: %.1f%%/%.1f%%\nSend/recv loss: %d%%/%d%%",
                width, height, framerate, lastMileDelay, videoSendBitrate, videoRecvBitrate,
                audioSendBitrate, audioRecvBitrate, cpuApp, cpuTotal, sendLoss, recvLoss);
    }
}
