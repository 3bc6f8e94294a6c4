package io.agora.openlive.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Container of the local camera preview in the photo dialogs; lays its surfaces out like
 * VideoGridContainer.
 */
public class VideoTakePictureContainer extends VideoGridContainer {
    public VideoTakePictureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
