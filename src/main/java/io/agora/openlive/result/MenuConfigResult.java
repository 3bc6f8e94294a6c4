package io.agora.openlive.result;

import java.util.List;

/**
 * One button of the exam room menu. It can be used from startTime to endTime (epoch ms); index is
 * its place in the menu.
 */
public class MenuConfigResult {
    private int index;
    private String type;
    private String title;
    private String zhCn;
    private String en;
    private long startTime;
    private long endTime;
    private String msg;
    private List<Steps> steps;

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getZhCn() {
        return zhCn;
    }

    public String getEn() {
        return en;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getMsg() {
        return msg;
    }

    public List<Steps> getSteps() {
        return steps;
    }
}
