/*
 * Holds a boolean forcast flag and a url string, read through getForcast and getUrl.
 */
package io.agora.openlive.result;

public class UpdateCheckResult {
    private boolean forcast;
    private String url;

    public void setForcast(boolean forcast) {
        this.forcast = forcast;
    }

    public boolean getForcast() {
        return forcast;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
