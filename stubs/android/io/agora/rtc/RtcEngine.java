// Stand-in for the Agora RTC SDK 3.x RtcEngine (not served by any registry): a plain stand-in, not an engine; it keeps the channel, role, camera and mixed files the app sets, and answers with the callbacks the app waits for.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * One engine per process. Callbacks are posted to the main looper, as the app's handlers expect
 * them off the caller's stack. Nothing is sent, received or rendered; once a log file is set, the
 * calls that change the channel or play audio are written to it, a line each.
 */
public class RtcEngine {
    private static final int MIXING_PLAYING = 710, MIXING_STOPPED = 713, MIXING_FAILED = 714;
    private static final int MIXING_REASON_CAN_NOT_OPEN = 701;
    private static final long MIXING_PLAY_MS = 1000;

    private static RtcEngine sEngine;

    private final IRtcEngineEventHandler mHandler;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Runnable mMixingEnd;
    private final List<String> mMixingFiles = new ArrayList<>();

    private String mChannel;
    private String mToken;
    private int mUid;
    private int mRole;
    private String mLogFile;
    private boolean mCameraFront = true;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        sEngine = new RtcEngine(handler);
        return sEngine;
    }

    /** Drops the engine and the callbacks it has not delivered yet. */
    public static synchronized void destroy() {
        if (sEngine != null) {
            sEngine.mMain.removeCallbacksAndMessages(null);
            sEngine = null;
        }
    }

    /** For the host (tests): the handler given to create, to raise remote events. */
    public IRtcEngineEventHandler getEventHandler() {
        return mHandler;
    }

    /** For the host (tests): the channel joined (null after leaving), its token and uid, the client role. */
    public String getChannel() {
        return mChannel;
    }

    public String getToken() {
        return mToken;
    }

    public int getUid() {
        return mUid;
    }

    public int getClientRole() {
        return mRole;
    }

    /** For the host (tests): every path startAudioMixing was given, oldest first. */
    public synchronized List<String> getMixingFiles() {
        return new ArrayList<>(mMixingFiles);
    }

    /** For the host (tests): whether the front camera is the one in use (switchCamera turns it). */
    public boolean isCameraFront() {
        return mCameraFront;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int joinChannel(String token, final String channelName, String optionalInfo, final int optionalUid) {
        mToken = token;
        mChannel = channelName;
        mUid = optionalUid;
        log("joinChannel " + channelName + " uid " + optionalUid);
        mMain.post(() -> mHandler.onJoinChannelSuccess(channelName, optionalUid, 0));
        return 0;
    }

    public int leaveChannel() {
        log("leaveChannel " + mChannel);
        mChannel = null;
        mMain.post(() -> mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    public int setClientRole(int role) {
        mRole = role;
        return 0;
    }

    /** Nothing is rendered, so the canvases are not kept. */
    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int switchCamera() {
        mCameraFront = !mCameraFront;
        return 0;
    }

    /**
     * Reports 710 (playing), then 713 (stopped) after a short play time; 714 when the path is neither a
     * readable file nor an http(s) URL that answers. One mix at a time.
     */
    public int startAudioMixing(final String filePath, boolean loopback, boolean replace, int cycle) {
        mMain.removeCallbacks(mMixingEnd);
        synchronized (this) {
            mMixingFiles.add(filePath);
        }
        log("startAudioMixing " + filePath);
        if (filePath != null && (filePath.startsWith("http://") || filePath.startsWith("https://"))) {
            new Thread(() -> {
                boolean ok = answers(filePath);
                mMain.post(() -> startMixing(ok));
            }).start();
        } else {
            startMixing(readable(filePath));
        }
        return 0;
    }

    private void startMixing(boolean ok) {
        if (!ok) {
            mMain.post(() -> mHandler.onAudioMixingStateChanged(MIXING_FAILED, MIXING_REASON_CAN_NOT_OPEN));
            return;
        }
        mMain.post(() -> mHandler.onAudioMixingStateChanged(MIXING_PLAYING, 0));
        mMixingEnd = () -> mHandler.onAudioMixingStateChanged(MIXING_STOPPED, 0);
        mMain.postDelayed(mMixingEnd, MIXING_PLAY_MS);
    }

    private static boolean readable(String path) {
        return path != null && new File(path).isFile() && new File(path).canRead();
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    public int setLogFile(String filePath) {
        mLogFile = filePath;
        return 0;
    }

    private void log(String line) {
        if (mLogFile == null) return;
        try (FileWriter out = new FileWriter(mLogFile, true)) {
            out.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (Exception e) {
            // an unwritable log path loses the line, as with the SDK
        }
    }

    /** Settings for what a real engine sends and logs; nothing here uses them. */
    public int setLogFileSize(int fileSizeInKBytes) {
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return 0;
    }
}
