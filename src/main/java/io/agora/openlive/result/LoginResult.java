/*
 * Plain Gson targets for the decrypted login reply. The outer class holds one object per part, and
 * the static nested classes give each part's fields. Fields are private with no constructors and
 * no setters except Person's room and token, so Gson fills them by field name. A missing key
 * leaves objects null, numbers 0 and booleans false, so callers must check the nested objects for
 * null before reading them.
 */
package io.agora.openlive.result;

/**
 * Login reply (decrypted data). UserDataCenter keeps its parts and persists them with Gson, so
 * field names are the stored keys.
 */
public class LoginResult {
    private TimeInfo timeInfo;
    private Person person;
    /**
     * Its id and the person's id together key per-candidate data, such as the broadcast unread-id
     * file.
     */
    private Exam exam;
    /**
     * The JSON key is algorithm even though the type is AlgorithmInfo, because the field name
     * decides the key.
     */
    private AlgorithmInfo algorithm;
    private Broadcast broadcast;
    /**
     * Read through getuToken. Gson matches the JSON key to this field name, not to the getter.
     */
    private String uToken;

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }

    public Person getPerson() {
        return person;
    }

    public Exam getExam() {
        return exam;
    }

    public AlgorithmInfo getAlgorithm() {
        return algorithm;
    }

    public Broadcast getBroadcast() {
        return broadcast;
    }

    public String getuToken() {
        return uToken;
    }

    /**
     * The exam. Times are epoch ms (startTime/endTime as text); delayTime is ms added to the end;
     * clientType is null or "third;app".
     */
    public static class Exam {
        /**
         * Kept as text, but the signed requests parse it with Integer.parseInt and the unread-id
         * file name joins it with the person id, so it must hold a decimal int.
         */
        private String id;
        private String num;
        private String examName;
        private String examType;
        /**
         * These are text, unlike the long upload times, so readers must parse them before
         * comparing.
         */
        private String startTime;
        private String endTime;
        /**
         * Defaults to 0, which adds no extra time to the end.
         */
        private long delayTime;
        /**
         * Already longs, so they compare directly against System.currentTimeMillis().
         */
        private long uploadStartTime;
        private long uploadEndTime;
        private boolean multiClient;
        private String clientType;
        private ClientDesc clientDesc;
        /**
         * These are plain ints, so a reply that lacks them gives 0 rather than null, and 0 cannot
         * be told apart from an absent value.
         */
        private int videoWidth;
        private int videoHeight;
        private int videoFps;
        private int verifyNum;
        private String verifyType;
        private String faceFrequency;
        private int recordType;
        private int localAllRecord;
        private int delayMute;
        private int showBeing;
        private int showDelay;
        private String msgBeing;
        private String msgDelay;
        private int openLocation;

        public String getId() {
            return id;
        }

        public String getNum() {
            return num;
        }

        public String getExamName() {
            return examName;
        }

        public String getExamType() {
            return examType;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public long getDelayTime() {
            return delayTime;
        }

        public long getUploadStartTime() {
            return uploadStartTime;
        }

        public long getUploadEndTime() {
            return uploadEndTime;
        }

        /**
         * A boolean getter with a get prefix. Gson ignores getters, so the key is still
         * multiClient.
         */
        public boolean getMultiClient() {
            return multiClient;
        }

        public String getClientType() {
            return clientType;
        }

        public ClientDesc getClientDesc() {
            return clientDesc;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVerifyNum() {
            return verifyNum;
        }

        public String getVerifyType() {
            return verifyType;
        }

        public String getFaceFrequency() {
            return faceFrequency;
        }

        public int getRecordType() {
            return recordType;
        }

        public int getLocalAllRecord() {
            return localAllRecord;
        }

        public int getDelayMute() {
            return delayMute;
        }

        public int getShowBeing() {
            return showBeing;
        }

        public int getShowDelay() {
            return showDelay;
        }

        public String getMsgBeing() {
            return msgBeing;
        }

        public String getMsgDelay() {
            return msgDelay;
        }

        public int getOpenLocation() {
            return openLocation;
        }
    }

    /**
     * The candidate: id is the numeric Agora uid, room and token the channel to join, person the name.
     */
    public static class Person {
        /**
         * Parsed with Integer.parseInt by the signed requests, so a non-numeric id throws
         * NumberFormatException there.
         */
        private String id;
        private String num;
        private String person;
        private String room;
        private String token;
        private String photo;
        private String idCard;
        private String qrCode;

        public String getId() {
            return id;
        }

        public String getNum() {
            return num;
        }

        public String getPerson() {
            return person;
        }

        public String getRoom() {
            return room;
        }

        /**
         * room and token are the only Person fields with setters, so they can be replaced in place
         * while the rest stays as it was at login.
         */
        public void setRoom(String room) {
            this.room = room;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getPhoto() {
            return photo;
        }

        public String getIdCard() {
            return idCard;
        }

        public String getQrCode() {
            return qrCode;
        }
    }

    /**
     * Algorithm server: base uri (ending with "/"), a backup uri, and the key/secret that sign requests.
     */
    public static class AlgorithmInfo {
        private String uri;
        private String bakUri;
        private String key;
        private String secret;

        public String getUri() {
            return uri;
        }

        public String getBakUri() {
            return bakUri;
        }

        public String getKey() {
            return key;
        }

        public String getSecret() {
            return secret;
        }
    }

    /**
     * Server time (epoch ms, as text) and its time zone id.
     */
    public static class TimeInfo {
        /**
         * Text, not a long, so it must be parsed before any clock arithmetic.
         */
        private String time;
        private String timeZone;

        public String getTime() {
            return time;
        }

        public String getTimeZone() {
            return timeZone;
        }
    }

    /**
     * Folder under the app files dir for downloaded broadcast audio.
     */
    public static class Broadcast {
        private String dir;

        public String getDir() {
            return dir;
        }
    }

    /**
     * A scheduled broadcast clip: played at sendTime (epoch ms) from fileUri, saved as fileName.
     */
    public static class DownloadBroadcast {
        /**
         * Not referenced by the outer class, so a list of these must be parsed on its own.
         * sendTime is a long here, unlike the exam's text times.
         */
        private long sendTime;
        private String fileUri;
        private String fileName;
        private String content;

        public long getSendTime() {
            return sendTime;
        }

        public String getFileUri() {
            return fileUri;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContent() {
            return content;
        }
    }
}
