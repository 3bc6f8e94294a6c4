package io.agora.openlive.customview;

/**
 * One interface for all events, so an implementer must supply every method, even unused ones.
 */
public interface RequestCallback {
    void onBoardcastCallback();
    void onTakePictureCallback();
    void onSaveBitmapCallback();
    void onWebImageClickCallback(String url);
    void onFinishedCallback();
    void onExamQuestionCallback(int id);
    void updateStatusCallback(String status);
    void onFacedetectCallback(boolean is_fake, String detect_result);
    void updateStatusRequestCallback(String user_id, boolean b);
}
