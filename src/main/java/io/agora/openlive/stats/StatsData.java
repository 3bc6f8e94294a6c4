package io.agora.openlive.stats;

/**
 * Video statistics common to the local and remote users; toString gives the text shown on the
 * video.
 */
public abstract class StatsData {
    protected int width;
    protected int height;
    protected int framerate;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }
}
