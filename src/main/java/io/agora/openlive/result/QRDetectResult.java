package io.agora.openlive.result;

/**
 * Reply of the algorithm server's QR-code scan: code 0 on success, data the decoded text (empty
 * when the image holds no code).
 */
public class QRDetectResult {
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
