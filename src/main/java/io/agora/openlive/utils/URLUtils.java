package io.agora.openlive.utils;

import io.agora.openlive.AgoraApplication;

/**
 * Server addresses and app constants. The exam server, the algorithm server, the WebSocket and
 * the customer-service page share one address, kept in the "userData" preferences under
 * "server" (a local server by default).
 */
public class URLUtils {
    public static final String AES_KEY = "k7Xq2Lp9Rt4Wm1Za";
    public static final String APIKey = "exam-app";
    public static final String APISecret = "exam-app-secret";
    public static final String ENV = "online";
    public static final String APP_NAME = "youxun";
    public static final String SERVER_KEY = "server";

    public static String UTIL_BASE_URL = "http://localhost:8080/";
    public static String UTIL_Algorithmic_URL = UTIL_BASE_URL;
    public static String CSURL = UTIL_BASE_URL + "cs";
    public static String SAVEPATH = "";

    public static void initURLUtils() {
        AgoraApplication app = AgoraApplication.getInstance();
        UTIL_BASE_URL = app.getSharedPreferences("userData", 0).getString(SERVER_KEY, "http://localhost:8080/");
        UTIL_Algorithmic_URL = UTIL_BASE_URL;
        CSURL = UTIL_BASE_URL + "cs";
        SAVEPATH = app.getFilesDir().getPath();
    }
}
