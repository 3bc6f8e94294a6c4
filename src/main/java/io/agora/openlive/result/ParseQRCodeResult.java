/*
 * Holds the clientType, examNum and personNum strings, the same three fields that ScanResult
 * carries, each with a plain getter and setter.
 */
package io.agora.openlive.result;

public class ParseQRCodeResult {
    private String clientType;
    private String examNum;
    private String personNum;

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getExamNum() {
        return examNum;
    }

    public void setExamNum(String examNum) {
        this.examNum = examNum;
    }

    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }
}
