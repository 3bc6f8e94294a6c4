/*
 * Receives a download's progress, periodic byte counts for speed, and its finish or failure.
 */
package io.agora.openlive.activities;

public  interface  DownloadBackgroundCallback {

    void onDownloadingCallback( int progress,int bitsCount);

    void onDownloadingSpeedTestCallback( int bytesCount);

    void onDownloadingFinishCallback();

    void onDownloadingOnFailureCallback();
}
