/*
 * Holds session data built from the LoginResult types, along with the client type, broadcast lists
 * and OSS upload settings, behind plain getters and setters. WarnActivity stores the decrypted OSS
 * video settings here and then serializes the whole object with Gson to persist it. Because of
 * that, the field names become the JSON keys.
 */
package io.agora.openlive.activities;

import io.agora.openlive.result.LoginResult.AlgorithmInfo;
import io.agora.openlive.result.LoginResult.Broadcast;
import io.agora.openlive.result.LoginResult.DownloadBroadcast;
import io.agora.openlive.result.LoginResult.Exam;
import io.agora.openlive.result.LoginResult.Person;
import io.agora.openlive.result.LoginResult.TimeInfo;
import io.agora.openlive.result.OssInfoResult;

import java.util.ArrayList;

public class UserDataCenter {
    /**
     * Renaming any field changes the keys in the JSON that WarnActivity persists.
     */
    private String uToken;
    private Person personData;
    private Exam examData;
    private AlgorithmInfo algorithmInfo;
    private TimeInfo timeInfo;
    private String clientType;
    private Broadcast broadcast;
    private ArrayList<DownloadBroadcast> downloadBroadcast;
    private ArrayList<DownloadBroadcast> needBroadcast;
    private String nowWriteFileName;
    /**
     * WarnActivity.getOssInfo sets ossVideoInfoResult from the decrypted OSS reply.
     */
    private OssInfoResult ossPhotoResult,ossVideoInfoResult;

    public String getuToken() {
        return uToken;
    }

    public void setuToken(String uToken) {
        this.uToken = uToken;
    }

    public ArrayList<DownloadBroadcast> getNeedBroadcast() {
        return needBroadcast;
    }

    public void setNeedBroadcast(ArrayList<DownloadBroadcast> needBroadcast) {
        this.needBroadcast = needBroadcast;
    }

    public String getNowWriteFileName() {
        return nowWriteFileName;
    }

    public void setNowWriteFileName(String nowWriteFileName) {
        this.nowWriteFileName = nowWriteFileName;
    }

    public ArrayList<DownloadBroadcast> getDownloadBroadcast() {
        return downloadBroadcast;
    }

    public void setDownloadBroadcast(ArrayList<DownloadBroadcast> downloadBroadcast) {
        this.downloadBroadcast = downloadBroadcast;
    }

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Broadcast broadcast) {
        this.broadcast = broadcast;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientType() {
        return clientType;
    }

    public AlgorithmInfo getAlgorithmInfo() {
        return algorithmInfo;
    }

    public void setAlgorithmInfo(AlgorithmInfo algorithmInfo) {
        this.algorithmInfo = algorithmInfo;
    }

    /**
     * WarnActivity reads getId from this object for the notice URL and parses it as the integer
     * examId, so it must be set before that screen starts.
     */
    public Exam getExamData() {
        return examData;
    }

    public void setExamData(Exam examData) {
        this.examData = examData;
    }

    /**
     * WarnActivity reads getRoom from this object when it requests the OSS settings.
     */
    public Person getPersonData() {
        return personData;
    }

    public void setPersonData(Person personData) {
        this.personData = personData;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }


    public OssInfoResult getOssVideoInfoResult() {
        return ossVideoInfoResult;
    }

    public void setOssVideoInfoResult(OssInfoResult ossVideoInfoResult) {
        this.ossVideoInfoResult = ossVideoInfoResult;
    }
}
