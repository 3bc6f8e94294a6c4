/*
 * Reports progress (current and full size) and completion of a file upload.
 */
package io.agora.openlive.activities;

public interface UploadListCallback {
    void onUploadingCallback(long currentSize,long fullSize,String fileUri);
    void onUploadFinishedCallback(String fileUri);
}
