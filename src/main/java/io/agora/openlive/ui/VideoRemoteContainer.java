package io.agora.openlive.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Container of the remote (invigilator) video; lays its surfaces out like VideoGridContainer.
 */
public class VideoRemoteContainer extends VideoGridContainer {
    public VideoRemoteContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
