package io.agora.openlive.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.agora.openlive.AgoraApplication;

/**
 * Server addresses and app constants. The exam server, the algorithm server, the WebSocket and
 * the customer-service page share one address, kept in the "userData" preferences under
 * "server" (a local server by default). The agreement documents and the room's announcements
 * are on their own hosts, each kept under its own key there.
 */
public class URLUtils {
    public static final String AES_KEY = "k7Xq2Lp9Rt4Wm1Za";
    public static final String APIKey = "exam-app";
    public static final String APISecret = "exam-app-secret";
    public static final String ENV = "online";
    public static final String APP_NAME = "youxun";
    public static final String SERVER_KEY = "server";
    public static final String DOCS_KEY = "docs";
    public static final String STATIC_MEDIA_KEY = "staticMedia";
    public static final String FILES_MEDIA_KEY = "filesMedia";

    public static String UTIL_BASE_URL = "http://localhost:8080/";
    public static String UTIL_Algorithmic_URL = UTIL_BASE_URL;
    public static String CSURL = UTIL_BASE_URL + "cs";
    public static String SAVEPATH = "";
    public static String DOCS_URL = "https://docs.example/";
    public static String STATIC_MEDIA_URL = "https://static.proctor-media.example/";
    public static String FILES_MEDIA_URL = "https://files.proctor-media.example/";

    public static void initURLUtils() {
        AgoraApplication app = AgoraApplication.getInstance();
        SharedPreferences preferences = app.getSharedPreferences("userData", Context.MODE_PRIVATE);
        UTIL_BASE_URL = preferences.getString(SERVER_KEY, "http://localhost:8080/");
        DOCS_URL = preferences.getString(DOCS_KEY, "https://docs.example/");
        STATIC_MEDIA_URL = preferences.getString(STATIC_MEDIA_KEY, "https://static.proctor-media.example/");
        FILES_MEDIA_URL = preferences.getString(FILES_MEDIA_KEY, "https://files.proctor-media.example/");
        UTIL_Algorithmic_URL = UTIL_BASE_URL;
        CSURL = UTIL_BASE_URL + "cs";
        SAVEPATH = app.getFilesDir().getPath();
    }
}
