package io.agora.openlive.customview;

/**
 * Declares nine callback methods an implementer receives, for broadcast, picture, image click,
 * finish, exam question, status and face detection events.
 */
public interface RequestCallback {
    void onBoardcastCallback();
    void onTakePictureCallback();
    void onSaveBitmapCallback();
    void onWebImageClickCallback(String url);
    void onFinishedCallback();
    void onExamQuestionCallback(int isOpen);
    void updateStatusCallback(String status);
    void onFacedetectCallback(boolean is_fake, String verifyType);
    void updateStatusRequestCallback(String eventType, boolean isSuccess);
}
