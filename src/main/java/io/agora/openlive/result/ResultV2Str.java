package io.agora.openlive.result;

/**
 * Same reply as ResultV2, used by the question and status requests.
 */
public class ResultV2Str {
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
