/*
 * Callbacks for a camera change and for a paper submission with its answers.
 */
package io.agora.openlive.activities;

public interface WebSocketCallback {

    public void onCameraChangeCallback(String type);

    public void onPaperSubmitCallback(String type, String paperId, String answerStr);

}
