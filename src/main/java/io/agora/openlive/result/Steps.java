/*
 * Holds the settings of one step as ten plain fields with getters and setters: a step number, type
 * strings, a mask URL, brief texts in several variants, a countdown and a works value. No method
 * checks or links the fields, so unset ints read as 0 and unset strings as null.
 */
package io.agora.openlive.result;

public class Steps {
    /**
     * Declaration order here is the order toString prints the fields.
     */
    private int step;
    private String algorithmType;
    private String verifyType;
    private String maskUrl;
    private String briefCn;
    private String briefEn;
    private String type;
    private String brief;
    private int countDown;
    private int works;

    public int getWorks() {
        return works;
    }

    public void setWorks(int works) {
        this.works = works;
    }

    public int getCountDown() {
        return countDown;
    }

    public void setCountDown(int countDown) {
        this.countDown = countDown;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getBriefCn() {
        return briefCn;
    }

    public void setBriefCn(String briefCn) {
        this.briefCn = briefCn;
    }

    public String getBriefEn() {
        return briefEn;
    }

    public void setBriefEn(String briefEn) {
        this.briefEn = briefEn;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    /**
     * Lists all ten fields; strings are quoted and ints are printed bare, e.g. "Steps{step=1,
     * algorithmType='null', ... countDown=0, works=0}" for a fresh object with only step set to 1.
     */
    @Override
    public String toString() {
        return "Steps{" +
                "step=" + step +
                ", algorithmType='" + algorithmType + '\'' +
                ", verifyType='" + verifyType + '\'' +
                ", maskUrl='" + maskUrl + '\'' +
                ", briefCn='" + briefCn + '\'' +
                ", briefEn='" + briefEn + '\'' +
                ", type='" + type + '\'' +
                ", brief='" + brief + '\'' +
                ", countDown=" + countDown +
                ", works=" + works +
                '}';
    }
}
