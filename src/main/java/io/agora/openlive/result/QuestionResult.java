/*
 * Gson-filled question record: a long id, a display window from showStart to showEnd in epoch ms,
 * and stem and detail text, readable through getters only.
 */
package io.agora.openlive.result;

/**
 * An exam question, shown from showStart to showEnd (epoch ms).
 */
public class QuestionResult {
    private long id;
    private long showStart;
    private long showEnd;
    private String stem;
    private String detail;

    public long getId() {
        return id;
    }

    public long getShowStart() {
        return showStart;
    }

    public long getShowEnd() {
        return showEnd;
    }

    public String getStem() {
        return stem;
    }

    public String getDetail() {
        return detail;
    }
}
