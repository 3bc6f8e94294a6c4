/*
 * Base for activities that join a real-time audio/video call through the shared RtcEngine.
 * onCreate runs a fixed sequence: it registers for engine events, sets up a timestamped log file,
 * builds encoder and audio-capture settings from the application's exam data, and then joins the
 * channel with the user's token and numeric id. Subclasses bind local or remote video with the
 * SurfaceView helpers and read the chosen size, fps, sample rate and channel count from protected
 * fields. onDestroy undoes the registrations and leaves the channel.
 */
package io.agora.openlive.activities;

import android.os.Bundle;
import android.view.SurfaceView;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.Constants;
import io.agora.openlive.rtc.EventHandler;
import io.agora.openlive.utils.ActivityCollector;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.WindowUtil;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 音视频通话基类（继承于自定义的BaseActivity），面向对象设计，接口的实现
 */
public abstract class RtcBaseActivity extends BaseActivity implements EventHandler {

    /**
     * Filled by configVideo; fps holds the raw exam value, which can differ from the encoder frame
     * rate.
     */
    protected int videoWidth, videoHeight, fps;
    protected int sampleRate, channels;

    // 日志文件路径
    protected String originPath;

    // 系统默认调用onCreate进行初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化URL工具类
        URLUtils.initURLUtils();
        // Every configuration step runs before joinChannel, so the join happens with logging,
        // encoder and audio settings already applied.
        registerRtcEventHandler(this); // 注册rtc事件
        rtcEngine().setLogFileSize(1024); // 生成的日志大小
        rtcEngine().setLogFilter(15);
        configLogPath(); // 配置日志路径
        // 设置视频画质
        configVideo();
        // 加入通话
        joinChannel();

        ActivityCollector.addActivity(this, this.getClass());
        WindowUtil.hideWindowStatusBar(getWindow()); // 隐藏状态栏
    }

    void configLogPath() {
        // The name is a 12-digit Asia/Shanghai timestamp to the minute plus ".log", so two calls
        // within the same minute give the same path.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String fileDateSuffix = df.format(new Date());
        String directory = getExternalFilesDir(null).getPath();
        String path = directory + "/" + fileDateSuffix + ".log";
        rtcEngine().setLogFile(path);
        // Kept for subclasses that need the log location.
        originPath = path;
    }

    // 配置画质
    private void configVideo() {
        // 创建一个用于音视频通话的VideoEncoderConfiguration对象
        VideoEncoderConfiguration.VideoDimensions dimension;
        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode;
        // Exam dimensions apply only when both are positive; otherwise the 360x640 portrait
        // default is used.
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth() > 0
                && AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight() > 0
                ){
            videoWidth=AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth();
            videoHeight=AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight();
            dimension = new VideoEncoderConfiguration.VideoDimensions(videoWidth,videoHeight);
            // A wider-than-tall size such as 1280x720 locks landscape; 720x1280 or a square
            // 480x480 stays adaptive.
            if (videoWidth>videoHeight){
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
            }else {
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
            }
        }else{
            videoWidth = 360;
            videoHeight = 640;
            dimension = new VideoEncoderConfiguration.VideoDimensions(videoWidth,videoHeight);
            orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
        }

        // A positive exam value outside 1, 7, 10, 15, 24 and 30 (say 20) matches no case and keeps
        // FPS_15.
        VideoEncoderConfiguration.FRAME_RATE frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoFps() > 0){
            switch (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoFps()){
                case 1:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1;
                    break;

                case 7:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;
                    break;

                case 10:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10;
                    break;

                case 15:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
                    break;

                case 24:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
                    break;

                case 30:
                    frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
                    break;
            }

        }
        // Stores the raw value, so for 20 the field reads 20 while the encoder runs at 15; zero or
        // a negative value gives 15.
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoFps() > 0){
            fps = AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoFps();
        }else {
            fps=15;
        }

        // The mirror mode is set on this object before it is passed to the engine, using an index
        // from config().
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                dimension,
                frameRate,
                0,
                orientationMode
        );
        // 设置镜像模式
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().enableDualStreamMode(true);
        // 设置视频编码配置
        rtcEngine().setVideoEncoderConfiguration(configuration);
        // Stored for subclasses and also passed to the engine as the recorded-audio frame format.
        sampleRate = 48000; // 音频的每秒采样频率
        channels = 1; // 声道
        rtcEngine().setRecordingAudioFrameParameters(sampleRate, channels, 0, 1024);
    }

    /**
     * 加入频道
     */
    private void joinChannel() {
        String token = AgoraApplication.getInstance().getUserDataCenter().getPersonData().getToken();
        System.out.println("config().getChannelName() is " + config().getChannelName());
        // The id is stored as a string; a non-numeric or out-of-range id makes parseInt throw
        // NumberFormatException out of onCreate.
        Integer uid= Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        rtcEngine().joinChannel(token, config().getChannelName(), "", uid);
    }

    /**
     * 创建SurfaceView视图
     * @param uid 用户ID
     * @param local 是否为本地视图
     * @return SurfaceView实例
     */
    public SurfaceView prepareRtcVideo(int uid, boolean local) {
        // The caller must add the returned view to a layout for the video to be seen.
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        // Local video binds with uid 0 and remote video with the given uid; both use hidden
        // (crop-to-fill) mode, each with its own mirror index.
        if (local) {
            // 为了本地视图
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorLocalIndex()]));
        } else {
            // 为了远端视图
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorRemoteIndex()]));
        }
        return surface;
    }

    /**
     * 移除视频视图
     */
    protected void removeRtcVideo(int uid, boolean local) {
        // The remote branch passes a canvas with a null view for that uid, detaching only that
        // user's renderer.
        if (local) {
            // 为了本地视图
            rtcEngine().setupLocalVideo(null);
        } else {
            // 为了远端视图
            rtcEngine().setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's registrations before leaving the channel.
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        removeRtcEventHandler(this); // 消除rtc事件
        rtcEngine().leaveChannel();  // 离开频道
    }

}
