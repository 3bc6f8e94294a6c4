package io.agora.openlive.result;

/**
 * Channel of the chosen camera position; logged is true when that position is already in use.
 */
public class SelectClientResult {
    private String room;
    private String token;
    private boolean logged;

    public String getRoom() {
        return room;
    }

    public String getToken() {
        return token;
    }

    public boolean isLogged() {
        return logged;
    }
}
