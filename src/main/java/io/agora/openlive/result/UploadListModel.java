package io.agora.openlive.result;

/**
 * A row of the upload lists: the file, its size in MB, and upload progress in bytes (-1 while not
 * uploading).
 */
public class UploadListModel {
    private String fileUri;
    private double size;
    private long fullSize;
    private long currentSize;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public long getFullSize() {
        return fullSize;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }
}
