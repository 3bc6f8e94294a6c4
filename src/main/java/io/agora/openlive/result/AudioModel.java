package io.agora.openlive.result;

/**
 * A broadcast message: type "mp3" (fileUri is played) or "camera" (content is shown). local is
 * true for files already downloaded; sendTime (epoch ms) is when it is due. Lists of these are stored with Gson, so field names are keys.
 */
public class AudioModel {
    private String id;
    private String type;
    private String fileUri;
    private String content;
    private boolean local;
    private long sendTime;

    public String getId() {
        return id;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
