// Stand-in for the Agora RTC SDK 3.x VideoCanvas (not served by any registry): a plain stand-in; the engine stand-in renders nothing, so it holds nothing.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public VideoCanvas(View view, int renderMode, int uid) {
    }

    public VideoCanvas(View view, int renderMode, int uid, int mirrorMode) {
    }
}
