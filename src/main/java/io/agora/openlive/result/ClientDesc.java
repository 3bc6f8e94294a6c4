/*
 * Holds four strings named zh_1, zh_2, en_1 and en_2 with plain getters and setters. toString
 * prints all four in declaration order, showing unset fields as null, which makes the object easy
 * to inspect in logs.
 */
package io.agora.openlive.result;

public class ClientDesc {
    private String zh_1;
    private String zh_2;
    private String en_1;
    private String en_2;

    public String getZh_1() {
        return zh_1;
    }

    public void setZh_1(String zh_1) {
        this.zh_1 = zh_1;
    }

    public String getZh_2() {
        return zh_2;
    }

    public void setZh_2(String zh_2) {
        this.zh_2 = zh_2;
    }

    public String getEn_1() {
        return en_1;
    }

    public void setEn_1(String en_1) {
        this.en_1 = en_1;
    }

    public String getEn_2() {
        return en_2;
    }

    public void setEn_2(String en_2) {
        this.en_2 = en_2;
    }

    @Override
    public String toString() {
        return "ClientDesc{" +
                "zh_1='" + zh_1 + '\'' +
                ", zh_2='" + zh_2 + '\'' +
                ", en_1='" + en_1 + '\'' +
                ", en_2='" + en_2 + '\'' +
                '}';
    }
}
