package io.agora.openlive.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import io.agora.openlive.activities.WebSocketCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The exam server's WebSocket (one per app). It hands the invigilator's camera switches and the
 * paper results to the callback on the main thread.
 */
public class WebSocketService {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static WebSocket webSocket;
    private static WebSocketCallback callback;

    /** One frame from the server; fields the type doesn't use stay null. */
    static class Frame {
        String type, data, content, mp3Url, result;
    }

    /** Opens the socket, or only replaces the callback when one is already open. */
    public static void openWebSocketService(Context context, String uToken, WebSocketCallback webSocketCallback) {
        callback = webSocketCallback;
        if (webSocket != null) {
            return;
        }
        // OkHttp turns the http(s) address into the ws(s) upgrade request.
        Request request = new Request.Builder().url(URLUtils.UTIL_BASE_URL + "cm/app/v2/ws?uToken=" + uToken).build();
        webSocket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                Frame frame = new Gson().fromJson(text, Frame.class);
                handler.post(() -> {
                    if (webSocket != ws || callback == null) {
                        return;
                    }
                    if ("camera".equals(frame.type)) {
                        callback.onCameraChangeCallback(frame.data);
                    } else if ("paper".equals(frame.type)) {
                        callback.onPaperSubmitCallback(frame.content, frame.mp3Url, frame.result);
                    }
                });
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                forget(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                forget(ws);
            }
        });
    }

    private static void forget(WebSocket ws) {
        handler.post(() -> {
            if (webSocket == ws) {
                webSocket = null;
            }
        });
    }

    public static void closeWebSocketService() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }
}
