package io.agora.openlive.result;

/**
 * Reply of the exam server (cm/app/v2/*): data and message are encrypted (see
 * utils.EncryptUtils.decrypt); message holds an error code when code is false.
 */
public class ResultV2 {
    private boolean code;
    private String data;
    private String message;

    public boolean getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
