package io.agora.openlive.customview;

import java.util.ArrayList;

/**
 * Events of the "submit works" panel (CameraMultipleSubmitView) and its photo dialog
 * (CameraMultipleTakePhotoView).
 */
public interface CameraMultipleCallback {
    void onCameraOnclickCallback(ArrayList config);   // a photo slot was tapped
    void onCameraOssFinishCallback(String url);       // a photo is on OSS (public URL)
    void onCameraCloseCallback();                     // close the submit panel
    void onCameraOnSubmitCallback();                  // the works were submitted
}
