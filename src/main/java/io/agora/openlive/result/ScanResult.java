package io.agora.openlive.result;

/**
 * Carries the exam number, person number and client type; QRCodeView fills only examNum and
 * personNum before Gson serialises it for the QR code. toString prints all three fields, showing
 * unset ones as null.
 */
public class ScanResult {
    private String examNum;
    private String personNum;
    private String clientType;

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

    @Override
    public String toString() {
        return "ScanResult{" +
                "examNum='" + examNum + '\'' +
                ", personNum='" + personNum + '\'' +
                ", clientType='" + clientType + '\'' +
                '}';
    }
}
