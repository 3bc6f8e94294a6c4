package io.agora.openlive.utils;

/**
 * Callbacks for reporting download progress, success and failure.
 */
public interface DownloadListener {

    void onDownloading(int progress);

    void onDownloadSuccess();

    void onDownloadFailed();
}
