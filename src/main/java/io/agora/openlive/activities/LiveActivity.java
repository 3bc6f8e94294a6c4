/*
 * Runs one live exam session on the device. It broadcasts the local camera through the RTC engine
 * inherited from the base activity, shows the exam clock and a popup menu configured by the
 * server, and reports status events for calls, backgrounding, network changes and exits. A
 * one-second Timer posts messages to doActionHandler, which drives the countdown, the start and
 * end announcements and the final exit through resetParams, while a one-minute Timer reports
 * status and pulls broadcast clips into audioUrlArr, which startPlayAudio and
 * onAudioMixingStateChanged play one at a time. Raw capture and microphone frames arrive through
 * MediaDataObserverPlugin callbacks and go to an AVMediaMuxer, either continuously in 15-minute
 * files or only while the network is reported bad. Timers, listeners, the battery receiver and the
 * network callback are set up in onCreate and initUI and torn down together in stopBroadcast,
 * which finish runs before opening the finished screen.
 */
package io.agora.openlive.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.decode.DecodeUtils;
import com.wuzy.photoviewex.PhotoView;
import com.wuzy.photoviewex.PhotoViewAttacher;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import io.agora.advancedvideo.rawdata.MediaPreProcessing;
import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.customview.BoardcastListView;
import io.agora.openlive.customview.CameraMultipleCallback;
import io.agora.openlive.customview.CameraMultipleSubmitView;
import io.agora.openlive.customview.CameraMultipleTakePhotoView;
import io.agora.openlive.customview.CameraSubmitView;
import io.agora.openlive.customview.ExamQuestionView;
import io.agora.openlive.customview.LiveDialog;
import io.agora.openlive.customview.QRCodeView;
import io.agora.openlive.customview.RequestCallback;
import io.agora.openlive.result.AudioModel;
import io.agora.openlive.result.FaceDetectResult;
import io.agora.openlive.result.LoginResult;
import io.agora.openlive.result.MenuConfigResult;
import io.agora.openlive.result.QRDetectResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.ResultV2Str;
import io.agora.openlive.result.Steps;
import io.agora.openlive.stats.LocalStatsData;
import io.agora.openlive.stats.RemoteStatsData;
import io.agora.openlive.ui.VideoGridContainer;
import io.agora.openlive.ui.VideoRemoteContainer;
import io.agora.openlive.utils.ActivityCollector;
import io.agora.openlive.utils.LocalService;
import io.agora.openlive.utils.Mp4Encoder.AVMediaMuxer;
import io.agora.openlive.utils.MyActivityManager;
import io.agora.openlive.utils.RemoteService;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.WebSocketService;
import io.agora.rtc.AgoraMediaRecorder;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the raw audio and video observers, the callbacks of the custom dialog views, the
 * WebSocket and camera callbacks, and the thread-wide crash handler. The plugins and views created
 * here therefore all call back into this one instance and share its fields, some of them from
 * Timer and network threads rather than the main thread.
 */
public class LiveActivity extends RtcBaseActivity implements MediaDataAudioObserver, MediaDataVideoObserver, RequestCallback, Thread.UncaughtExceptionHandler, WebSocketCallback, CameraMultipleCallback {
    private static final String TAG = LiveActivity.class.getSimpleName();
    private VideoGridContainer mVideoGridContainer;
    private MediaDataObserverPlugin mediaDataObserverPlugin;
    RelativeLayout broadcastLayout;
    RelativeLayout live_top_layout, live_name_space_layout;
    RelativeLayout question_container;
    /**
     * mTimer is the one-second exam clock, onlineTimer the one-minute status report, faceTimer the
     * periodic face snapshot and localRecordTimer the 15-minute recording rollover. The first
     * three are created in initUI, and each is cancelled and set to null when it is torn down.
     */
    private Timer mTimer,onlineTimer,faceTimer,cameraTimer,localRecordTimer;
    Timer codecTimer;

    private VideoRemoteContainer live_video_remote_layout;

    private TextView examTime;
    /**
     * Becomes true only once doActionHandler receives message 1, which means the exam start time
     * has passed. The face timer keeps firing before that but skips the snapshot while this is
     * false.
     */
    private Boolean shouldDetect = false;
    private TextView verticallyText, network_tx_text;
    private TextView exam_finish_btn;

    private ImageView backBtn, network_tx_img;
    private Button helpBtn;
    private RelativeLayout exam_finish_layout;
    private PopupMenu popupMenu;

    private VideoEncoderConfiguration.VideoDimensions mVideoDimension;

    /**
     * Last uplink and downlink quality values from onNetworkQuality. Every status update sends
     * them, and the uplink value also picks the network indicator and the bad-network recording
     * state.
     */
    private int curTxQuality = 0;
    private int curRxQuality = 0;

    /**
     * Milliseconds from the last clock tick to the exam end time. It goes negative after the end,
     * and the handler uses that sign to decide between the countdown text and the end
     * announcement.
     */
    private long leftTime;

    /**
     * menuList holds the server menu entries, configList holds the steps of the exit flow that is
     * currently running, and configMap maps a menu index, stored as a string, to that entry's list
     * of steps.
     */
    private ArrayList menuList;
    private ArrayList configList;
    private Map configMap;
    private AlertDialog boardcastListDialog, connectDialog,callDialog;
    private BoardcastListView boardcastListView;
    private Handler localRecordHandler;
    private LiveDialog myDialog;
    private AlertDialog qrcodeDialog;
    /**
     * Set when the phone starts ringing and consumed on the next idle call state, so the return
     * report and the interruption clip fire only after a ring was seen.
     */
    private boolean backFromInterruption = false;
    /**
     * True between onPause and the next onResume. While it is set, a released muxer does not start
     * a new recording file, so the recording stays stopped in the background.
     */
    private boolean backFromBackground = false;
    /**
     * Set first thing in resetParams. Once it is true, onPause skips the background report and the
     * muxer release callback calls finish instead of recording again.
     */
    private boolean isExit = false;
    private boolean isHelpNow = false;
    private PhoneStateListener phoneStateListener;
    private int curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    ExamQuestionView examQuestionView;

    AlertDialog cameraSubmitDialog, cameraMultipleSubmitDialog;

    CameraMultipleSubmitView cameraMultipleSubmitView;
    Dialog cameraMultipleTakePhotoDialog;
    CameraMultipleTakePhotoView cameraMultipleTakePhotoView;
    CameraSubmitView cameraSubmitView;

    private String cameraBase64;

    private AssetManager assetManager;

    /**
     * Counts clock ticks. At one tick per second, a count divisible by 600 triggers a log upload
     * about every ten minutes.
     */
    private int logCheckIndex = 0;

    private AlertDialog backgroundDialog;

    boolean isShowBackgroundDialog = false;

    boolean isShowCallDialog = false;

    /**
     * Queue of AudioModel clips waiting to be mixed into playback. curPlayIndex points at the clip
     * now playing, and the queue is cleared once the index runs past its end.
     */
    private ArrayList audioUrlArr = new ArrayList<>();

    private MediaPlayer mediaPlayer;

    private int curPlayIndex = 0;

    private boolean isPlay = false;

    private boolean isLandscape = false;

    /**
     * Number of app activities currently started, kept by the lifecycle callbacks registered in
     * onCreate. A value of zero means the whole app is in the background.
     */
    public int count = 0;

    /**
     * Seconds spent with every activity stopped, counted by backgroudTimer. On return, more than
     * 300 of them forces the interruption exit dialog.
     */
    private int backgroudTimerCount = 0;

    private Timer backgroudTimer;

    private boolean isBoost = true;

    AgoraMediaRecorder agoraMediaRecorder;

    /**
     * Selects the bad-network recording mode, where the network handler starts the muxer on bad
     * quality and stops it on good quality. isAllTimeRecord instead records all the time in
     * rotating files.
     */
    boolean isBadNetworkRecord = false;

    private Bitmap cameraBitmap, rotatedBitmap;

    private AlertDialog MultiWindowModeChangedDialog;

    /**
     * Guards the connection-lost dialog so that repeated error or lost-network messages show only
     * one dialog until the user confirms it.
     */
    private boolean dialogIsShow = false;

    private Timer npTimer;

    private TimerTask mpTimerTask;

    private BatteryReceiver batteryReceiver;

    private ConnectivityManager.NetworkCallback networkCallback;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    boolean isAllTimeRecord = false;

    private String cameraStatus = "front";

    AlertDialog submitHoldDialog;

    /**
     * False while a menu config request is in flight, so a second tap cannot start a parallel
     * request. Both the response and the failure callbacks set it back to true.
     */
    private boolean canTouchMenuConfig = true;

    private boolean isHideTitle = false;

    RelativeLayout camera_x_layout,multiple_camera_x_layout;

    private SensorManager mSensorManager;

    /**
     * Index into configList for the exit flow. finishBtnClick shows the step at this index and
     * increments it to move to the next confirmation.
     */
    int step = 0;

    /**
     * Non-null from startVideoRecord until the muxer reports it was released. Capture callbacks
     * write frames only while it is set.
     */
    private AVMediaMuxer mediaMuxer;

    /**
     * 1 while charging or full, 0 otherwise, as set by BatteryReceiver and sent with each status
     * update.
     */
    private int battery_charging;

    /**
     * Battery level as a percentage derived from the last battery broadcast. checkBatteryLow reads
     * it to choose a warning band.
     */
    float battery = 0.0f;

    private String now_camera_type = "camera_front";

    /**
     * True while the clip being mixed comes from audioUrlArr. One-off announcements set it to
     * false so that their completion does not advance curPlayIndex and skip a queued clip.
     */
    private boolean needPlusPlayIndex = true;

    private OrientationListener mOrientationListener;

    /**
     * Number of consecutive retries of the current clip after a failure state. It resets to zero
     * whenever playback moves on to the next clip.
     */
    private int retryNum = 0;

    /**
     * Makes sure the online timer and the face detection schedule start once only, even when the
     * channel is joined again after a reconnect.
     */
    private boolean isTimerTaskSet = false;

    /**
     * Throttle for the low-battery check. It runs from 0 to 10 across the one-minute checks, and a
     * sound can only start when it is at 0.
     */
    private int batteryShowCount = 0;

    /**
     * Marks which battery band has already played its warning, so each band warns once until the
     * level moves into a different band.
     */
    private boolean per30 = false,per20 = false,per10 = false;

    /**
     * Ensure the start and end announcements each play once, even though the one-second clock
     * passes the same time window many times.
     */
    private boolean isStartAudioPlay = false,isEndAudioPlay = false;

    ImageView img_ro_btn;

    ProgressBar loading;

    PhotoView zoom_dialog_image;

    private boolean isShowMultiWindowModeChangedDialog = false;

    /**
     * Runs on the main thread for the messages posted by the one-second clock: 1 during the exam,
     * 2 before the start, 3 to exit, and 4 during the grace period after the end. Before looking
     * at the message type, every message also moves at most one due scheduled broadcast into the
     * play queue.
     */
    private Handler doActionHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(AgoraApplication.getInstance().getUserDataCenter().getNeedBroadcast()!=null){
                ArrayList<LoginResult.DownloadBroadcast> needBroadcast = AgoraApplication.getInstance().getUserDataCenter().getNeedBroadcast();
                for(int i=0;i<needBroadcast.size();i++){
                    // A broadcast is due when its send time lies in the last 1010 ms. That is just
                    // over one tick, so each broadcast falls inside one tick's window. For
                    // example, a send time 500 ms in the past is queued now, while one 2 s in the
                    // past is not.
                    if((System.currentTimeMillis()-needBroadcast.get(i).getSendTime())>0&&(System.currentTimeMillis()-needBroadcast.get(i).getSendTime())<=1010) {
                        String filePath= Tools.getLocalFilepath(LiveActivity.this,needBroadcast.get(i).getFileUri(),AgoraApplication.getInstance().getUserDataCenter().getBroadcast().getDir());
                        AudioModel audioData = new AudioModel();
                        audioData.setContent(needBroadcast.get(i).getContent());
                        audioData.setFileUri(filePath);
                        audioData.setLocal(true);
                        audioData.setType("mp3");
                        audioUrlArr.add(audioData);
                        // The loop breaks right after removing, so the removal cannot shift later
                        // elements under the index, and only one broadcast is taken per tick.
                        needBroadcast.remove(i);
                        AgoraApplication.getInstance().getUserDataCenter().setNeedBroadcast(needBroadcast);
                        break;
                    }
                }
                if(!isPlay){
                    startPlayAudio();
                }
            }
            if (msg.what == 1) {
                shouldDetect = true;
                backBtn.setVisibility(View.INVISIBLE);
                exam_finish_layout.setVisibility(View.VISIBLE);
                exam_finish_btn.setVisibility(View.VISIBLE);

                // The showBeing and showDelay flags from the exam data decide whether the name bar
                // and countdown are visible. A hidden title, toggled by a tap on the video, keeps
                // the top bar invisible whatever the flags say.
                if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowBeing()==1){
                    if(isHideTitle){
                        live_top_layout.setVisibility(View.INVISIBLE);
                    }else{
                        live_top_layout.setVisibility(View.VISIBLE);
                    }
                    live_name_space_layout.setVisibility(View.VISIBLE);
                }else{
                    live_name_space_layout.setVisibility(View.INVISIBLE);
                }

                if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowDelay()==1){
                    if(isHideTitle){
                        live_top_layout.setVisibility(View.INVISIBLE);
                    }else{
                        live_top_layout.setVisibility(View.VISIBLE);
                    }
                    live_name_space_layout.setVisibility(View.VISIBLE);
                }

                // The countdown uses the "being" message whenever showBeing is 1, and the "delay"
                // message only when showBeing is 0 and showDelay is 1. With both flags at 0 the
                // text keeps the start and end times set in initUI.
                if(leftTime>=0) {
                    if((AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowBeing()==1&&AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowDelay()==0)||(AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowBeing()==1&&AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowDelay()==1)){
                        examTime.setText(AgoraApplication.getInstance().getUserDataCenter().getExamData().getMsgBeing() + Tools.formatDuring(LiveActivity.this,leftTime + ""));
                    }
                    if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowBeing()==0&&AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowDelay()==1){
                        examTime.setText(AgoraApplication.getInstance().getUserDataCenter().getExamData().getMsgDelay() + Tools.formatDuring(LiveActivity.this,leftTime + ""));
                    }
                }

                // The start announcement is tied to the first 60 seconds after the start time, so
                // opening the exam later than that skips it. isStartAudioPlay keeps it from
                // playing again on each of those ticks.
                if(System.currentTimeMillis()-Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getStartTime())>0&&(System.currentTimeMillis()-Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getStartTime())<60000)){
                    if(!isStartAudioPlay){
                        isStartAudioPlay = true;
                        String url = "";
                        if(Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")){
                            url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/start_msg_cn.mp3";
                        }else {
                            url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/start_msg_en.mp3";
                        }
                        needPlusPlayIndex = false;
                        isPlay = true;
                        // The arguments turn loopback on, so the clip plays locally rather than
                        // being published, replace off and cycle 1 for a single play. Because
                        // needPlusPlayIndex is false, the completion state leaves the queue index
                        // alone.
                        rtcEngine().startAudioMixing(url,true,false,1);
                    }

                }

                // Inside the first minute after the end time, the end announcement plays once. The
                // queue is cleared first, so broadcasts that are still pending do not play after
                // it. Its completion can then trigger the exit in onAudioMixingStateChanged.
                if(leftTime<0){
                    System.out.println("-----------System.currentTimeMillis() - parseLong(UserDataCenter.getInstance().getExamData().getEndTime()) is "+(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())));
                    if(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())>0&&(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())<60000)) {
                        if(!isEndAudioPlay){
                            isEndAudioPlay = true;
                            String url = "";
                            if(Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")){
                                url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/end_msg_cn.mp3";
                            }else {
                                url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/end_msg_en.mp3";
                            }
                            needPlusPlayIndex = false;
                            if(audioUrlArr!=null){
                                curPlayIndex = 0;
                                audioUrlArr.clear();
                                isPlay = false;
                            }
                            isPlay = true;
                            rtcEngine().startAudioMixing(url,true,false,1);
                        }
                    }
                }

            }
            // Before the start time the back button stays visible, so the user can still leave
            // without ending the exam.
            if (msg.what == 2) {
                exam_finish_layout.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.VISIBLE);
                exam_finish_btn.setVisibility(View.VISIBLE);

            }
            if (msg.what == 3) {
                resetParams();
            }
            // Message 4 arrives only inside the grace period after the end time. obj carries the
            // milliseconds left until end plus delay. For an end at 10:00, a delay of 600000 and a
            // tick at 10:02, the countdown shows 480000 ms.
            if (msg.what == 4) {
                System.out.println("-------------------------4444444");
                if(leftTime<0) {
                    System.out.println("-----------System.currentTimeMillis() - parseLong(UserDataCenter.getInstance().getExamData().getEndTime()) is "+(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())));
                    if(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())>0&&(System.currentTimeMillis() - Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime())<60000)) {
                        if(!isEndAudioPlay){
                            isEndAudioPlay = true;
                            String url = "";
                            if(Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")){
                                url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/end_msg_cn.mp3";
                            }else {
                                url = URLUtils.STATIC_MEDIA_URL + "ai_proctor/exam_files/end_msg_en.mp3";
                            }
                            needPlusPlayIndex = false;
                            if(audioUrlArr!=null){
                                curPlayIndex = 0;
                                audioUrlArr.clear();
                                isPlay = false;
                            }
                            isPlay = true;
                            rtcEngine().startAudioMixing(url,true,false,1);
                        }
                    }
                }
                if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getShowDelay()==1){
                    if(isHideTitle){
                        live_top_layout.setVisibility(View.INVISIBLE);
                    }else{
                        live_top_layout.setVisibility(View.VISIBLE);
                    }
                }else{
                    live_name_space_layout.setVisibility(View.INVISIBLE);
                }
                long leftTime = (long) msg.obj;
                examTime.setText(AgoraApplication.getInstance().getUserDataCenter().getExamData().getMsgDelay() + Tools.formatDuring(LiveActivity.this,leftTime + ""));
            }
        }

    };

    private int verifyQRCount = 0;
    private boolean isfront = false;

    /**
     * The order here matters: the crash handler and secure flag come first, then the WebSocket and
     * the menu request, then initUI, which starts the clock and the local broadcast. Orientation,
     * battery and lifecycle watchers follow, and the recording mode is picked last because it
     * reads the encoder settings of the base activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room);
        // Keeps the previous default handler and installs this activity as the handler for every
        // thread, so a crash anywhere first stops the recording in uncaughtException.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // FLAG_SECURE makes the system block screenshots of this window and its display on screens
        // that are not secure.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        WebSocketService.openWebSocketService(LiveActivity.this, AgoraApplication.getInstance().getUserDataCenter().getuToken(), this);
        getMenuConfig();
        initUI();
        AgoraApplication.getInstance().getUserDataCenter().setNowWriteFileName("-1");
        listenerPhoneState();
        // A video wider than it is tall puts the whole session in landscape, with a 50 dp title
        // bar and full screen. isLandscape then drives surface setup, snapshot rotation and the
        // frame filter for recording.
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth() > AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            RelativeLayout live_title_layout = findViewById(R.id.live_title_layout);
            ViewGroup.LayoutParams params = live_title_layout.getLayoutParams();
            params.height = Tools.dip2px(LiveActivity.this, 50f);
            live_title_layout.setLayoutParams(params);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isLandscape = true;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isLandscape = false;
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once. BatteryReceiver also uses its first delivery to register the network callback.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);
        // On Android Q and above, these app-wide callbacks count started activities. When the
        // count drops to zero, a one-second counter starts. On return, more than 300 counted
        // seconds, about five minutes away, shows a dialog that can only be confirmed, and
        // confirming ends the session.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(@NonNull final Activity activity) {
                    Log.v("devuser", activity + "onActivityStarted");
                    // A count of zero at start means the app is coming back from the background,
                    // so the away counter is stopped and checked here before being reset.
                    if (count == 0) {
                        if (backgroudTimer != null) {
                            backgroudTimer.cancel();
                            backgroudTimer.purge();
                            backgroudTimer = null;
                        }
                        // For example, 301 ticks of the one-second timer, a little over five
                        // minutes, triggers the dialog, while 300 ticks does not. The dialog is
                        // shown only when the activity that starts is this one.
                        if (backgroudTimerCount > 300) {
                            if (activity.getClass().equals(LiveActivity.class)) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                                builder.setCancelable(false);
                                builder.setMessage(R.string.video_was_interrupted);
                                builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (cameraTimer != null) {
                                            cameraTimer.cancel();
                                            cameraTimer = null;
                                        }
                                        if (examQuestionView != null) {
                                            examQuestionView.stopTimer();
                                        }
                                        stopBroadcast();
                                        Tools.updateStatus(LiveActivity.this, "exit", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                                        statsManager().clearAllData();
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                        }
                        backgroudTimerCount = 0;
                    }
                    count++;
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    MyActivityManager.getInstance().setCurrentActivity(activity);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    count--;
                    if (count == 0) {
                        if (backgroudTimer == null) {
                            backgroudTimer = new Timer();
                            // Ticks every second after a 100 ms delay. It is created only if none
                            // exists, so two stops in a row cannot start two counters.
                            backgroudTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    backgroudTimerCount++;
                                }
                            }, 100, 1000);
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {

                }
            });
        }
        System.out.println("-----------AgoraApplication.getInstance().getUserDataCenter().getExamData().getRecordType() is "+AgoraApplication.getInstance().getUserDataCenter().getExamData().getRecordType());
        // Record types 1 and 2 enable local recording. With localAllRecord at 1 the muxer starts
        // now and rotates every 15 minutes. Otherwise recording waits for the network handler to
        // report bad quality.
        if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getRecordType()==1||AgoraApplication.getInstance().getUserDataCenter().getExamData().getRecordType()==2){
            if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getLocalAllRecord()==1){
                isAllTimeRecord = true;
                isBadNetworkRecord = false;
                startVideoRecord();//创建混合器
                startRecordDurationTimer();
            }else{
                isBadNetworkRecord = true;
                isAllTimeRecord = false;
            }
        }
        batteryDialog();
    }

    /**
     * Shows a one-button reminder to keep the phone on a charger. The width is six sevenths of the
     * display, with integer division done first: a 1080 px wide screen gives 1080/7 = 154, times 6
     * = 924 px.
     */
    public void batteryDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.setCancelable(false);
        ImageView dialog_image = view.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        TextView alert_Title_text = view.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText("为确保正常完成考试，请确保手机连接充电器。");
        TextView btn_agree_high_opion = view.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        dialog.getWindow().setLayout(d.getWidth()/7*6, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rolls the recording file every 900000 ms, that is 15 minutes. The timer thread posts to a
     * Handler, which stops the encoder, and the muxer's release callback then opens a new file
     * when isAllTimeRecord is set. The Handler is assigned before schedule, so it exists before
     * the first run.
     */
    private void startRecordDurationTimer(){
        System.out.println("-----------------startRecordDurationTimer 启动了");
        localRecordTimer = new Timer();
        TimerTask localRecordTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                localRecordHandler.sendMessage(message);
            }
        };
        // Created on the calling thread, which is the main thread in onCreate and onResume, so
        // stopVideoRecord runs there rather than on the Timer thread.
        localRecordHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                if(msg.what==1){
                    stopVideoRecord();
                }
                super.handleMessage(msg);
            }
        };
        localRecordTimer.schedule(localRecordTimerTask,900000,900000);
    }

    /**
     * Creates the muxer only when none exists. The file is named
     * personId_examId_millis_clientType.mp4 under SAVEPATH, and only the name after the last slash
     * is stored in the data center. The release callback is set before the encoders start, so the
     * stop at the end of the file is always seen.
     */
    private void startVideoRecord(){
        if (mediaMuxer == null) {
            String path = URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()+"_"+AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()+"_"+System.currentTimeMillis() + "_" + AgoraApplication.getInstance().getUserDataCenter().getClientType()+".mp4";
            AgoraApplication.getInstance().getUserDataCenter().setNowWriteFileName(path.substring(path.lastIndexOf("/")+1));
            mediaMuxer = AVMediaMuxer.newInstance();
            mediaMuxer.initMediaMuxer(path);
            Log.d(TAG,"========= 创建混合器,保存至:"+path);
        }
        mediaMuxer.initAudioEncoder(sampleRate, 32, channels);
        setListener();
        // The encoder size is swapped for a portrait exam. It then matches the frame size that
        // onCaptureVideoFrame accepts, where width and height are also swapped when the session is
        // not landscape.
        if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth()>AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight()){
            mediaMuxer.initVideoEncoder(videoWidth, videoHeight, fps);
        }else{
            mediaMuxer.initVideoEncoder(videoHeight, videoWidth, fps);
        }
        mediaMuxer.startEncoder();
    }

    /**
     * Stops only a running encoder. The muxer field is cleared later, in the release callback, not
     * here, so callers must not start a new recording right after this returns.
     */
    private void stopVideoRecord(){
        if(mediaMuxer!=null) {
            if(mediaMuxer.isRecording){
                mediaMuxer.stopEncoder();
            }
        }
    }

    /**
     * The release callback is where the recording finishes. It clears the muxer and the stored
     * file name, restarts recording for continuous mode unless the app is backgrounded or exiting,
     * and when exiting calls finish on the UI thread. That is how resetParams waits for the file
     * to close before the activity ends.
     */
    private void setListener () {
        mediaMuxer.setCallback(new AVMediaMuxer.Callback() {
            @Override
            public void mediaMuxerReleased() {
                mediaMuxer = null;
                Log.d(TAG,"========= 关闭混合器");
                AgoraApplication.getInstance().getUserDataCenter().setNowWriteFileName("");
                if(isAllTimeRecord){
                    if(!backFromBackground && !isExit){
                        startVideoRecord();
                    }
                }
                if(isExit){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }

    /**
     * Registers two watchers: an accelerometer-based orientation listener that shows a rotate hint
     * when the device does not match the exam's orientation, and a call-state listener that
     * reports calls and shows the call warning.
     */
    private void listenerPhoneState() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mOrientationListener = new OrientationListener(
                new OrientationListener.OnOrientationChangeListener() {
                    @Override
                    public void orientationChanged(int orientation) {
                        // The hint is hidden only in the expected orientation. A landscape exam
                        // accepts landscape and reverse landscape, while a portrait exam accepts
                        // portrait only. The plugin's isVertically flag is set from the exam
                        // shape, not from the device.
                        if (curOrientation != orientation) { // 检测实际方向是否发生变化
                            curOrientation = orientation;
                            if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth() > AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight()) {
                                mediaDataObserverPlugin.isVertically = false;
                                verticallyText.setText(R.string.horizontally_text);
                                if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || curOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                                    verticallyText.setVisibility(View.INVISIBLE);
                                } else {
                                    verticallyText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                mediaDataObserverPlugin.isVertically = true;
                                verticallyText.setText(R.string.vertically_text);
                                if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                    verticallyText.setVisibility(View.INVISIBLE);
                                } else {
                                    verticallyText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
        mSensorManager.registerListener(mOrientationListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Only ringing and idle are handled. A ring reports "interruption" and posts message 9 for
        // the warning dialog, and the next idle state reports "interruptionback" and plays the
        // interruption clip. An off-hook state changes nothing here.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (backFromInterruption) {
                            Tools.updateStatus(LiveActivity.this, "interruptionback", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                            backFromInterruption = false;
                            String url = "";
                            if (Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")) {
                                url = URLUtils.FILES_MEDIA_URL + "ai_proctor/exam_files/interruption_cn.mp3";

                            }else{
                                url = URLUtils.FILES_MEDIA_URL + "ai_proctor/exam_files/interruption_en.mp3";

                            }
                            needPlusPlayIndex = false;
                            isPlay = true;
                            rtcEngine().startAudioMixing(url,true,false,1);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Tools.updateStatus(LiveActivity.this, "interruption", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                        backFromInterruption = true;
                        Message message = new Message();
                        message.what = 9;
                        handler.sendMessage(message);
                        break;
                }
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Unless the session is exiting, going to the background stops the 15-minute rollover and the
     * recording, marks backFromBackground so the release callback does not restart recording,
     * reports "background" and plays the background clip. The keep-alive services are started in
     * every case.
     */
    @Override
    protected void onPause() {
        System.out.println("进入后台");
        LocalService.start(this);
        RemoteService.start(this);

        if(!isExit){
            if(localRecordTimer!=null){
                localRecordTimer.cancel();
                localRecordTimer.purge();
                localRecordTimer = null;
            }
            backFromBackground = true;
            if(mediaMuxer!=null){
                if(mediaMuxer.isRecording){
                    stopVideoRecord();
                }
            }
            Tools.updateStatus(LiveActivity.this, "background", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
            String url = "";
            if (Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")) {
                url = URLUtils.FILES_MEDIA_URL + "ai_proctor/exam_files/background_cn.mp3";

            } else {
                url = URLUtils.FILES_MEDIA_URL + "ai_proctor/exam_files/background_en.mp3";

            }
            needPlusPlayIndex = false;
            isPlay = true;
            rtcEngine().startAudioMixing(url,true,false,1);
        }
        super.onPause();
    }

    /**
     * Returning from the background restarts continuous recording with a fresh rollover timer,
     * reports "foreground" and posts message 8 for the background warning dialog. initMediaPlayer
     * returns at once after the first call, so running it on every resume is harmless.
     * renderRemoteUser also calls this method directly.
     */
    @Override
    protected void onResume() {
        System.out.println("进入前台");
        if(backFromBackground){
            if(isAllTimeRecord){
                startVideoRecord();
                if(localRecordTimer!=null){
                    localRecordTimer.cancel();
                    localRecordTimer.purge();
                    localRecordTimer = null;
                }
                startRecordDurationTimer();
            }
            Tools.updateStatus(LiveActivity.this, "foreground", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
            backFromBackground = false;
            Message message = new Message();
            message.what = 8;
            handler.sendMessage(message);
        }
        initMediaPlayer();
        super.onResume();
    }

    /**
     * On any uncaught exception, stops the rollover timer and the encoder, then sleeps three
     * seconds so the muxer can finish writing before the process is killed and exits with status
     * 1.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(localRecordTimer!=null){
            localRecordTimer.cancel();
            localRecordTimer.purge();
            localRecordTimer = null;
        }
        if(mediaMuxer!=null){
            if(mediaMuxer.isRecording){
                stopVideoRecord();
            }
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Creates the three Timers that setTimerTask, startDetect and setOnlineTimerTask schedule on,
     * so it must run before any of them. It then wires the views, attaches the raw-data plugin,
     * queues delayed broadcasts, and finally starts the clock, the question view and the local
     * broadcast.
     */
    private void initUI() {
        mTimer = new Timer();
        onlineTimer = new Timer();
        faceTimer = new Timer();
        backBtn = (ImageView) findViewById(R.id.nav_back);
        exam_finish_btn = (TextView) findViewById(R.id.exam_finish_btn);
        exam_finish_layout = (RelativeLayout) findViewById(R.id.exam_finish_layout);
        examTime = (TextView) findViewById(R.id.exam_time);
        examTime.setText(getResources().getString(R.string.start_time) + Tools.formatTimeStamp(AgoraApplication.getInstance().getUserDataCenter().getExamData().getStartTime()) + "        " + getResources().getString(R.string.end_time) + Tools.formatTimeStamp(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime()));
        examTime.setTextSize(15f);
        isHelpNow = false;
        verticallyText = (TextView) findViewById(R.id.verticallyText);
        verticallyText.setVisibility(View.INVISIBLE);
        TextView examName = (TextView) findViewById(R.id.exam_name);
        examName.setText(AgoraApplication.getInstance().getUserDataCenter().getExamData().getExamName());
        examName.setSelected(true);
        broadcastLayout = (RelativeLayout) findViewById(R.id.sound_tip_text_layout);
        broadcastLayout.setVisibility(View.INVISIBLE);
        live_top_layout = findViewById(R.id.live_top_layout);
        live_name_space_layout = findViewById(R.id.live_name_space_layout);
        network_tx_img = findViewById(R.id.network_tx_img);
        network_tx_text = findViewById(R.id.network_tx_text);
        mVideoGridContainer = (VideoGridContainer) findViewById(R.id.live_video_grid_layout);
        mVideoGridContainer.setStatsManager(statsManager());
        mVideoGridContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTitle();
            }
        });
        live_video_remote_layout = findViewById(R.id.live_video_remote_layout);
        live_video_remote_layout.setStatsManager(statsManager());
        ImageView qr_image = findViewById(R.id.qr_image);
        qr_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View qrcodeView = new QRCodeView(LiveActivity.this).init();
                qrcodeDialog = new AlertDialog.Builder(LiveActivity.this).setView(qrcodeView).create();
                Button closeBtn = qrcodeView.findViewById(R.id.qrcode_close_button);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qrcodeDialog.dismiss();
                    }
                });
                qrcodeDialog.show();
                WindowManager m = LiveActivity.this.getWindowManager();
                Display d = m.getDefaultDisplay();
                // The QR dialog is one third of the display width and three quarters of its
                // height.
                qrcodeDialog.getWindow().setLayout(d.getWidth() / 3, d.getHeight() / 4 * 3);
            }
        });


        //实现类是 MediaDataObserverPlugin
        mediaDataObserverPlugin = MediaDataObserverPlugin.the();
        // Hands the plugin's buffers and callback to native preprocessing and adds this activity
        // as an observer. Any exception is swallowed, and then no raw frames, snapshots or
        // recording data arrive.
        try {
            MediaPreProcessing.setCallback(mediaDataObserverPlugin);
            MediaPreProcessing.setVideoCaptureByteBuffer(mediaDataObserverPlugin.byteBufferCapture);
            MediaPreProcessing.setAudioRecordByteBuffer(mediaDataObserverPlugin.byteBufferAudioRecord);
            mediaDataObserverPlugin.addVideoObserver(this);
            mediaDataObserverPlugin.addAudioObserver(this);
        } catch (Exception e) {

        }
        // Holds the clips already played, written by startPlayAudio as JSON. When it exists,
        // broadcasts whose file name appears in it are not queued again.
        String downloadAudioFile = URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + ".txt";
        File file = new File(downloadAudioFile);
        //判断是否存在下载语音
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayMute() == 1) {
            if (AgoraApplication.getInstance().getUserDataCenter().getDownloadBroadcast() != null) {
                ArrayList<LoginResult.DownloadBroadcast> downloadBroadcast = AgoraApplication.getInstance().getUserDataCenter().getDownloadBroadcast();
                if (!file.exists()) {
                    for (int j = 0; j < downloadBroadcast.size(); j++) {
                        if ((System.currentTimeMillis() - downloadBroadcast.get(j).getSendTime()) > 2000) {
                            String filePath= Tools.getLocalFilepath(LiveActivity.this,downloadBroadcast.get(j).getFileUri(),AgoraApplication.getInstance().getUserDataCenter().getBroadcast().getDir());
                            AudioModel audioData = new AudioModel();
                            audioData.setContent(downloadBroadcast.get(j).getContent());
                            audioData.setFileUri(filePath);
                            audioData.setLocal(true);
                            audioData.setType("mp3");
                            audioUrlArr.add(audioData);
                            downloadBroadcast.remove(j);
                            j--;
                        }
                    }
                } else {
                    // Drops downloads already recorded as played by matching file names inside the
                    // stored URIs, then queues the older ones still left, so a restarted session
                    // does not replay what was heard.
                    ArrayList<AudioModel> audioModels = Tools.getDelayObject(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId(), AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
                    for (int j = 0; j < audioModels.size(); j++) {
                        for (int k = 0; k < downloadBroadcast.size(); k++) {
                            if (audioModels.get(j).getFileUri().contains(downloadBroadcast.get(k).getFileName())) {
                                downloadBroadcast.remove(k);
                                break;
                            }
                        }
                    }
                    for (int j = 0; j < downloadBroadcast.size(); j++) {
                        if ((System.currentTimeMillis() - downloadBroadcast.get(j).getSendTime()) > 2000) {
                            String filePath= Tools.getLocalFilepath(LiveActivity.this,downloadBroadcast.get(j).getFileUri(),AgoraApplication.getInstance().getUserDataCenter().getBroadcast().getDir());
                            AudioModel audioData = new AudioModel();
                            audioData.setContent(downloadBroadcast.get(j).getContent());
                            audioData.setFileUri(filePath);
                            audioData.setLocal(true);
                            audioData.setType("mp3");
                            audioUrlArr.add(audioData);
                            downloadBroadcast.remove(j);
                            j--;
                        }
                    }
                }
                // What remains is saved as needBroadcast, and the whole data center is stored as
                // JSON, so a restart sees the same pending list.
                AgoraApplication.getInstance().getUserDataCenter().setNeedBroadcast(downloadBroadcast);
                Tools.persistentObject(LiveActivity.this, new Gson().toJson(AgoraApplication.getInstance().getUserDataCenter()));
                if (!isPlay) {
                    startPlayAudio();
                } else {
                    if (curPlayIndex == 0) {
                        startPlayAudio();
                    }
                }
            }
        }

        // The audio ID file is a comma-separated list of received broadcast IDs, and any non-empty
        // entry turns the menu button red. For example, "12,15," splits into "12" and "15", giving
        // a count of 2, because split drops trailing empty strings.
        boolean fileIsExists = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
        if (fileIsExists) {
            String dataStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
            String[] strings = dataStr.split(",");
            int num = 0;
            for (int j = 0; j < strings.length; j++) {
                if (!strings[j].equalsIgnoreCase("")) {
                    num++;
                }
            }
            if (num > 0) {
                exam_finish_btn.setBackground(getBaseContext().getResources().getDrawable(R.drawable.more_button_red));
            }
        }
        setTimerTask();
        showExamLayout();
        startBroadcast();
    }

    /**
     * Toggles the title bar, top bar and question area together. question_container is assigned in
     * showExamLayout, which initUI calls before the video can be tapped.
     */
    public void hideTitle(){
        RelativeLayout title_layout = findViewById(R.id.live_title_layout);
        if(isHideTitle){
            isHideTitle = false;
            title_layout.setVisibility(View.VISIBLE);
            live_top_layout.setVisibility(View.VISIBLE);
            question_container.setVisibility(View.VISIBLE);
        }else{
            isHideTitle = true;
            title_layout.setVisibility(View.INVISIBLE);
            live_top_layout.setVisibility(View.INVISIBLE);
            question_container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Walks the configured exit steps by calling itself again. Each step shows its brief, warning
     * types advance step and show the next one, and "exit" or "abort_exam" end the session. For
     * steps [forewarning, exit], the first confirm moves step to 1 and the second calls
     * resetParams. An empty list exits at once.
     */
    public void finishBtnClick(View view) {

        System.out.println("configList size is "+configList.size());
        if(configList.size()>0){
            Steps data = (Steps) configList.get(step);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LiveActivity.this);
            builder.setMessage(data.getBrief());
            builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {  //设置确定按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("data.getType() is "+data.getType());
                    if (data.getType().equalsIgnoreCase("forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    } else if (data.getType().equalsIgnoreCase("exit")) {
                        resetParams();
                    }else if (data.getType().equalsIgnoreCase("abort_forewarning")) {
                        dialog.dismiss();
                        step++;
                        finishBtnClick(null);
                    }
                    else if (data.getType().equalsIgnoreCase("abort_exam")) {
                        Tools.updateStatus(LiveActivity.this, "abort_exam", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                        resetParams();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  //设置取消按钮
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else{
            resetParams();
        }
    }

    /**
     * Calls super.finish directly, so the override that runs stopBroadcast and opens
     * FinishedActivity is bypassed. Teardown is done here instead, and the status sent is
     * "go_back" rather than "exit".
     */
    public void onBackBtnClicked(View view) {
        super.finish();
        stopBroadcast();
        Tools.updateStatus(LiveActivity.this, "go_back", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
        statsManager().clearAllData();
    }

    /**
     * Takes the broadcaster role and puts the local camera surface, user 0, into the grid with the
     * current orientation.
     */
    private void startBroadcast() {
        rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        SurfaceView surface = prepareRtcVideo(0, true);
        mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape, isBoost);
    }

    /**
     * Undoes what onCreate and initUI registered: the orientation sensor, battery receiver,
     * network callback and call listener, plus the three session Timers, the question timer, the
     * raw-data observers, the local video and native preprocessing. It ends by uploading the log.
     */
    private void stopBroadcast() {
        mSensorManager.unregisterListener(mOrientationListener);
        unregisterReceiver(batteryReceiver);
        if (networkCallback != null) {
            ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if(onlineTimer!=null){
            onlineTimer.cancel();
            onlineTimer = null;
        }
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
        if(faceTimer!=null){
            faceTimer.cancel();
            faceTimer = null;
        }
        if (examQuestionView != null) {
            examQuestionView.stopTimer();
        }
        if(mediaDataObserverPlugin!=null) {
            //移除音频观察类
            mediaDataObserverPlugin.removeAudioObserver(this);
            //移除视频观察类
            mediaDataObserverPlugin.removeVideoObserver(this);
            //移除所有数据缓冲
            mediaDataObserverPlugin.removeAllBuffer();
        }
        rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        removeRtcVideo(0, true);
        mVideoGridContainer.removeUserVideo(0, true);
        MediaPreProcessing.releasePoint();
        Tools.uploadLog(originPath);
    }

    /**
     * Plays the queue entry at curPlayIndex and marks needPlusPlayIndex so its completion advances
     * the queue. An empty or exhausted queue is reset to index 0 and isPlay set to false. With [a,
     * b], index 0 plays a, the completion moves to 1 and plays b, and the next completion finds 2
     * ≥ 2 and clears the queue.
     */
    private void startPlayAudio() {
        System.out.println("------------播放语音-----------");
        needPlusPlayIndex = true;
        if(audioUrlArr.size()<=0) {
            curPlayIndex = 0;
            audioUrlArr.clear();
            isPlay = false;
            return;
        }
        if(curPlayIndex>=audioUrlArr.size()){
            audioUrlArr.clear();
            curPlayIndex = 0;
            isPlay = false;
            return;
        }
        isPlay = true;
        AudioModel audioModel = (AudioModel) audioUrlArr.get(curPlayIndex);
        rtcEngine().startAudioMixing(audioModel.getFileUri(),true,false,1);
        // Local clips come from delayed broadcasts. Each one is appended to the played-clips file
        // by reading the existing JSON list, adding the clip and writing the list back, so initUI
        // can skip it after a restart.
        if(audioModel.isLocal()){
            String downloadAudioFile = URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()+ ".txt";
            File file = new File(downloadAudioFile);
            ArrayList<AudioModel> audioModels = new ArrayList<>();

            if(file.exists()){
                System.out.println("--------ArrayList<AudioModel> audioModels ----文件存在");
                audioModels = Tools.getDelayObject(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId(), AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
                audioModels.add(audioModel);
            }else{
                System.out.println("--------ArrayList<AudioModel> audioModels ----文件不存在");
                audioModels = new ArrayList<>();
                audioModels.add(audioModel);
            }
            Gson gson = new Gson();
            String jsonStr = gson.toJson(audioModels);
            Tools.writeDelayObject(LiveActivity.this,
                    jsonStr,
                    AgoraApplication.getInstance().getUserDataCenter().getExamData().getId(),
                    AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        }
    }

    /**
     * Shows the paper review result. It closes the waiting dialog, plays the result clip when a
     * URL is given, and shows pass or fail. Confirming a failure ("paperNopass") reopens both
     * photo dialogs with the steps under key "7", and confirming a pass closes the WebSocket.
     */
    @Override
    public void onPaperSubmitCallback(String content, String mp3_url, String paperType) {
        if (submitHoldDialog != null) {
            submitHoldDialog.dismiss();
            submitHoldDialog = null;
        }
        if (mp3_url != null && !mp3_url.trim().isEmpty()) {
            needPlusPlayIndex = false;
            isPlay = true;
            rtcEngine().startAudioMixing(mp3_url,true,false,1);
        }
        View multipleView = LayoutInflater.from(this).inflate(R.layout.dialog_exam_multiple_submit, null, false);
        AlertDialog backgroundDialog = new AlertDialog.Builder(this).setView(multipleView).create();
        TextView tip = multipleView.findViewById(R.id.tipTextView);
        tip.setText(paperType.equalsIgnoreCase("paperNopass") ? getResources().getString(R.string.not_pass) : getResources().getString(R.string.pass));
        TextView tipContent = multipleView.findViewById(R.id.tipContentTextView);
        tipContent.setText("" + content);
        Button dialog_confirm_button = multipleView.findViewById(R.id.dialog_confirm_button);
        if (paperType.equalsIgnoreCase("paperNopass")) {
            dialog_confirm_button.setText(getResources().getString(R.string.understand_retake));
        } else {
            dialog_confirm_button.setText(getResources().getString(R.string.understand));
        }
        dialog_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundDialog.dismiss();
                if (paperType.equalsIgnoreCase("paperNopass")) {
                    showMultiplePictureSubmitLayout((ArrayList) configMap.get("7"));
                    showTakeMultiplePictureLayout((ArrayList) configMap.get("7"));
                } else {
                    WebSocketService.closeWebSocketService();
                }
            }
        });
        if (!LiveActivity.this.isFinishing()) {
            backgroundDialog.setCanceledOnTouchOutside(false);
            backgroundDialog.show();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int width = dm.widthPixels;
            // The dialog takes three quarters of the screen width and is shown only while the
            // activity is not finishing.
            backgroundDialog.getWindow().setLayout(width / 4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);
        }

    }


    /**
     * switchCamera toggles between cameras, so now_camera_type has to track the camera actually in
     * use. A request for the camera already active returns early instead of flipping it away.
     */
    @Override
    public void onCameraChangeCallback(String camera_type) {
        if (camera_type.equalsIgnoreCase(now_camera_type)){
            return;
        }else {
            if(camera_type.equalsIgnoreCase("camera_back")){
                now_camera_type = "camera_back";
            }else if(camera_type.equalsIgnoreCase("camera_front")){
                now_camera_type = "camera_front";
            }
            rtcEngine().switchCamera();
        }
    }

    /**
     * Sends the periodic status report and receives any new broadcast clips in reply. Clips of
     * type mp3 are queued, their IDs are appended to the audio ID file, the menu button turns red,
     * and playback starts when idle.
     */
    private void updateBoardcastStatus(String msgType) {
        System.out.println("------------------------updateBoardcastStatus");

        // Total JVM heap in megabytes: 50331648 bytes gives 48.0.
        float  memory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        // PostRequest_Interface是接口  定义了请求类型，参数信息
        PostRequest_Interface request = new Retrofit.Builder()
                // 设置网络请求的域名
                .baseUrl(URLUtils.UTIL_BASE_URL)
                //设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                //创建网络请求的接口对象
                .build().create(PostRequest_Interface.class);

        // A TreeMap serializes keys in sorted order, so the JSON that is MD5-signed, including
        // authKey, has a fixed layout. authKey is removed afterwards, so the body sent lacks it
        // and only the signature reflects it.
        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("authKey", URLUtils.AES_KEY);
        paramsMap.put("battery", battery);
        paramsMap.put("charging", battery_charging);
        paramsMap.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());
        paramsMap.put("cpu", 0);
        paramsMap.put("downLink", curRxQuality);
        paramsMap.put("eventType", msgType);
        paramsMap.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        // The last camera snapshot is attached only for QR results, skipped verifications and work
        // submission. Other events go without an image.
        if (msgType.equalsIgnoreCase("qr_code_match") || msgType.equalsIgnoreCase("qr_code_mismatch") || msgType.equalsIgnoreCase("skipPhotoVerify") || msgType.equalsIgnoreCase("skipQrCodeVerify") || msgType.equalsIgnoreCase("submit_work")) {
            paramsMap.put("img", cameraBase64);
        }
        if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getOpenLocation()==1&&AgoraApplication.getInstance().getLocation()!=null){
            paramsMap.put("latitude", AgoraApplication.getInstance().getLocation().getLatitude());
            paramsMap.put("longitude", AgoraApplication.getInstance().getLocation().getLongitude());
        }
        paramsMap.put("memory", memory);
        paramsMap.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        paramsMap.put("time", System.currentTimeMillis());
        paramsMap.put("timestamp", "" + System.currentTimeMillis());
        paramsMap.put("upLink", curTxQuality);
        Gson jsonInstance = new Gson();
        String json = jsonInstance.toJson(paramsMap);
        String md5Json = io.agora.openlive.utils.EncryptUtils.md5(json);
        System.out.println("加密后 json is " + md5Json);
        paramsMap.remove("authKey");
        String json_data = jsonInstance.toJson(paramsMap);
        Call<ResultV2Str> call = request.updateStatus(md5Json, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_data));

        // 发送网络请求(异步)
        call.enqueue(new Callback<ResultV2Str>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {
                if (response == null || response.body() == null)
                    return;
                ArrayList<AudioModel> AudioModelResult = new ArrayList<>();
                try {
                    System.out.println("------------------------updateBoardcastStatus");
                    System.out.println("------------------------updateBoardcastStatus response is " + io.agora.openlive.utils.EncryptUtils.decrypt(response.body().getData()));
                    String decrypt = io.agora.openlive.utils.EncryptUtils.decrypt(response.body().getData());
                    Gson gson = new Gson();
                    AudioModelResult = gson.fromJson(decrypt, new TypeToken<List<AudioModel>>() {
                    }.getType());
                } catch (Exception e) {
                    System.out.println(" excption e is " + e);
                }
                // A missing or empty decrypted list ends the handling. A decrypt or parse failure
                // leaves the empty list, so it stops here too.
                if (response.body().getData() == null || AudioModelResult.size() == 0) return;

                String audioIds = "";
                for (int i = 0; i < AudioModelResult.size(); i++) {
                    if (AudioModelResult.get(i).getType().equalsIgnoreCase("mp3")) {
                        String content = AudioModelResult.get(i).getFileUri();
                        audioIds += AudioModelResult.get(i).getId() + ",";
                        // A reply holding a single clip puts it at the head of the queue. A reply
                        // with several clips appends them in order.
                        if (AudioModelResult.size() == 1) {
                            if (content != null && content.length() > 0) {
                                audioUrlArr.add(0, AudioModelResult.get(i));
                            }
                        } else {
                            if (content != null && content.length() > 0) {
                                audioUrlArr.add(AudioModelResult.get(i));
                            }
                        }
                    } else {
                        if (AudioModelResult.get(i).getType().equalsIgnoreCase("camera")) {
                            String content = AudioModelResult.get(i).getContent();
                        }
                    }
                }

                if (!audioIds.trim().equalsIgnoreCase("")) {
                    boolean fileIsExists = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                        if (!fileIsExists) {
                            Tools.writeAudioId(LiveActivity.this, AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId", audioIds);
                            exam_finish_btn.setBackground(getBaseContext().getResources().getDrawable(R.drawable.more_button_red));
                        } else {
                            System.out.println("-------------------updateBoardcastStatus 存在");
                            String dataStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                            dataStr = dataStr + audioIds;
                            Tools.writeAudioId(LiveActivity.this, AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId", dataStr);
                            exam_finish_btn.setBackground(getBaseContext().getResources().getDrawable(R.drawable.more_button_red));
                        }

                    // Starts playback when idle. When already playing at index 0, it restarts, so
                    // a clip just inserted at the head plays at once.
                    if (!isPlay) {
                        startPlayAudio();
                    } else {
                        if (curPlayIndex == 0) {
                            startPlayAudio();
                        }
                    }

                }
            }

            // 请求失败时回调
            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable throwable) {
                System.out.println("------------------------updateBoardcastStatus throwable is " + throwable);
            }
        });

    }

    /**
     * Sends a snapshot to the algorithm service for barcode detection. The base URL is the
     * configured URI, else the backup URI, else the built-in one. The key and secret also fall
     * back to built-ins, and the auth header is key:signature of the exact JSON body.
     */
    private void codeDetect(final String imgStr) {

        String algoUri;
        String algoKey;
        String algoSecret;
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri() != null) {
            algoUri = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri();
        } else {
            if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri() != null) {
                algoUri = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri();
            } else {
                algoUri = URLUtils.UTIL_Algorithmic_URL;
            }

        }
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey() != null) {
            algoKey = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey();
        } else {
            algoKey = URLUtils.APIKey;
        }
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret() != null) {
            algoSecret = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret();
        } else {
            algoSecret = URLUtils.APISecret;
        }

        // PostRequest_Interface是接口  定义了请求类型，参数信息
        PostRequest_Interface request = new Retrofit.Builder()
                // 设置网络请求的域名
                .baseUrl(algoUri)
                //设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                //创建网络请求的接口对象
                .build().create(PostRequest_Interface.class);
        Map<String, String> paramsMap = new HashMap<>();

        Map<String, String> pramsMetaMap = new HashMap<>();
        pramsMetaMap.put("examId", AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        pramsMetaMap.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        Gson gson = new Gson();
        paramsMap.put("img", imgStr);
        paramsMap.put("type", "bar");
        String jsonStr = gson.toJson(paramsMap);
        Call<QRDetectResult> call = request.qrDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr), algoKey + ":" + EncryptUtils.signParams(jsonStr, algoSecret));

        // 发送网络请求(异步)
        call.enqueue(new Callback<QRDetectResult>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<QRDetectResult> call, Response<QRDetectResult> response) {
                // A decoded value goes to the submit view for checking. A success without data, or
                // a non-zero code, requests another snapshot, which goes through saveMyBitmap's
                // local decoders again.
                if (response.body() != null && response.body().getCode() == 0) {
                    if (response.body().getData() != null && !response.body().getData().equalsIgnoreCase("")) {
                        if (cameraSubmitView != null) {
                            cameraSubmitView.verifyQRCode(response.body().getData(), "qrDetect");
                        }
                    } else {
                        if (mediaDataObserverPlugin != null) {
                            mediaDataObserverPlugin.savePersonSnapshot();
                        }
                    }
                } else
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.savePersonSnapshot();
                }
                System.out.println("detect obj 请求成功");
            }

            // 请求失败时回调
            @Override
            public void onFailure(Call<QRDetectResult> call, Throwable throwable) {
                System.out.println("detect obj 请求失败");
                if (cameraSubmitView != null) {
                    cameraSubmitView.verifyQRCode("", "qrDetect");
                }
            }
        });
    }



    /**
     * Posts a snapshot for face detection with anti-spoofing and object detection switched on. The
     * endpoint and credentials are chosen as in codeDetect. Only the photo dialog's request passes
     * isNeedResult, so the periodic snapshots fire and forget.
     */
    private void faceDetect(final String imgStr, final boolean isNeedResult, final String type) {
        System.out.println("------------------------faceDetect");

        String algoUri;
        String algoKey;
        String algoSecret;
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri() != null) {
            algoUri = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri();
        } else {
            if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri() != null) {
                algoUri = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri();
            } else {
                algoUri = URLUtils.UTIL_Algorithmic_URL;
            }

        }
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey() != null) {
            algoKey = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey();
        } else {
            algoKey = URLUtils.APIKey;
        }
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret() != null) {
            algoSecret = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret();
        } else {
            algoSecret = URLUtils.APISecret;
        }

        // PostRequest_Interface是接口  定义了请求类型，参数信息
        PostRequest_Interface request = new Retrofit.Builder()
                // 设置网络请求的域名
                .baseUrl(algoUri)
                //设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                //创建网络请求的接口对象
                .build().create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new HashMap<>();

        Map<String, String> pramsMetaMap = new HashMap<>();
        pramsMetaMap.put("examId", AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        pramsMetaMap.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        pramsMetaMap.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());
        pramsMetaMap.put("type", type);
        Gson gson = new Gson();
        paramsMap.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        paramsMap.put("img", imgStr);
        paramsMap.put("type", "1");
        paramsMap.put("anti_spoof", true);
        paramsMap.put("info", pramsMetaMap);
        paramsMap.put("objdet", true);
        String jsonStr = gson.toJson(paramsMap);
        Call<FaceDetectResult> call = request.faceDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr), algoKey + ":" + EncryptUtils.signParams(jsonStr, algoSecret));

        // 发送网络请求(异步)
        call.enqueue(new Callback<FaceDetectResult>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                System.out.println("face obj 请求成功 " + response.code());
                if (isNeedResult) {
                    if (cameraSubmitView != null) {
                        cameraSubmitView.setDetectResult(response);
                    }
                }
            }

            // 请求失败时回调
            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable throwable) {
                System.out.println("face obj 请求失败");
            }
        });
    }

    /**
     * @param state     当前的播音状态
     * @param errorCode 错误代码
     */
    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {
        System.out.println("-----------state is "+state+" errorCode is "+errorCode);
        if(state==713){
            if(needPlusPlayIndex){
                curPlayIndex++;
            }
            retryNum=0;
            startPlayAudio();
            if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime() <= 0&&isEndAudioPlay) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                }
                Message message = new Message();
                message.what = 3;
                doActionHandler.sendMessage(message);
            }
        }else if(state==710){
            System.out.println("------------语音正在播放");
        }else if(state==714){
            int num = 5;
            if(retryNum<num){
                retryNum++;
                startPlayAudio();
            }else{
                if(needPlusPlayIndex){
                    curPlayIndex++;
                }
                retryNum=0;
                startPlayAudio();
                if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime() <= 0&&isEndAudioPlay) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }
                    Message message = new Message();
                    message.what = 3;
                    doActionHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Called again after every rejoin, so isTimerTaskSet keeps the one-minute report and face
     * schedule from starting twice on the same Timers. The uid is logged as unsigned: −1 prints as
     * 4294967295.
     */
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
                Tools.updateStatus(LiveActivity.this, "online", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                if (!isTimerTaskSet) {
                    isTimerTaskSet = true;
                    setOnlineTimerTask();
                    startDetect();
                }
                Log.i("agora", "Join channel success, uid: " + (uid & 0xFFFFFFFFL));
            }
        });
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        // For state 5 it takes the broadcaster role again and rejoins with the stored token and
        // room, using the person ID parsed as the numeric uid.
        if (state == 5) {
            rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
            rtcEngine().joinChannel(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getToken(), AgoraApplication.getInstance().getUserDataCenter().getPersonData().getRoom(), "", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        }
    }

    @Override
    public void onUserJoined(final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.addDecodeBuffer(uid);
                }
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeRemoteUser(uid);
                if (mediaDataObserverPlugin != null) {
                    mediaDataObserverPlugin.removeDecodeBuffer(uid);
                }
            }
        });
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    /**
     * Puts the remote video on top of the local view with setZOrderMediaOverlay, then calls
     * onResume directly to rerun its checks.
     */
    private void renderRemoteUser(int uid) {
        SurfaceView surface = prepareRtcVideo(uid, false);
        surface.setZOrderMediaOverlay(true);
        live_video_remote_layout.addUserVideoSurface(uid, surface, false, isLandscape, isBoost);
        onResume();
    }

    /**
     * A remote user leaving ends any help session, so isHelpNow is cleared and the help menu item,
     * ID 1, is reset to its black "help" title.
     */
    private void removeRemoteUser(int uid) {
        removeRtcVideo(uid, false);
        live_video_remote_layout.removeUserVideo(uid, false);
        isHelpNow = false;
        Menu popMenu = popupMenu.getMenu();
        for (int i = 0; i < popMenu.size(); i++) {
            MenuItem menu = popMenu.getItem(i);
            if (menu.getItemId() == 1) {
                int textColor = getBaseContext().getResources().getColor(R.color.black);
                SpannableString ss = new SpannableString(getResources().getString(R.string.menu_help));
                ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.setTitle(ss);
                break;
            }
        }
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {
        if (!statsManager().isEnabled())
            return;

        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null)
            return;

        data.setWidth(mVideoDimension.width);
        data.setHeight(mVideoDimension.height);
        data.setFramerate(stats.sentFrameRate);
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        if (!statsManager().isEnabled()) return;

        LocalStatsData data = (LocalStatsData) statsManager().getStatsData(0);
        if (data == null) return;

        data.setLastMileDelay(stats.lastmileDelay);
        data.setVideoSendBitrate(stats.txVideoKBitRate);
        data.setVideoRecvBitrate(stats.rxVideoKBitRate);
        data.setAudioSendBitrate(stats.txAudioKBitRate);
        data.setAudioRecvBitrate(stats.rxAudioKBitRate);
        data.setCpuApp(stats.cpuAppUsage);
        data.setCpuTotal(stats.cpuTotalUsage);
        System.out.println("stats.cpuAppUsage is "+stats.cpuAppUsage);

        data.setSendLoss(stats.txPacketLossRate);
        data.setRecvLoss(stats.rxPacketLossRate);

    }

    /**
     * Any engine error is reported as "rejoin_fail" and posts message 7, the connection-lost
     * dialog.
     */
    @Override
    public void onError(final int err) {
        System.out.println("--------------------------err is " + err);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.updateStatus(LiveActivity.this, "rejoin_fail", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                handler.sendEmptyMessage(7);
            }
        });
    }

    @Override
    public void onConnectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.updateStatus(LiveActivity.this, "offline", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
            }
        });
    }

    /**
     * Uplink quality 1 or 2 maps to status 1 and 3 to status 2, both shown as good. 0 and 4 to 8
     * map to status 3, shown as bad, which also starts recording in bad-network mode.
     */
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        curRxQuality = rxQuality;
        curTxQuality = txQuality;
        if (txQuality == 0 || txQuality == 4 || txQuality == 5 || txQuality == 6 || txQuality == 7 || txQuality == 8) {
            changeStatus(3);
        } else if (txQuality == 1 || txQuality == 2) {
            changeStatus(1);
        } else if (txQuality == 3) {
            changeStatus(2);
        }
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        if (!statsManager().isEnabled()) return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null) return;

        data.setWidth(stats.width);
        data.setHeight(stats.height);
        data.setFramerate(stats.rendererOutputFrameRate);
        data.setVideoDelay(stats.delay);
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        if (!statsManager().isEnabled()) return;

        RemoteStatsData data = (RemoteStatsData) statsManager().getStatsData(stats.uid);
        if (data == null) return;

        data.setAudioNetDelay(stats.networkTransportDelay);
        data.setAudioNetJitter(stats.jitterBufferDelay);
        data.setAudioLoss(stats.audioLossRate);
        data.setAudioQuality(statsManager().qualityToString(stats.quality));
    }

    /**
     * Ends the session. isExit is set first so the later onPause and the muxer release callback
     * act as exit paths. It reports "exit" and closes the WebSocket. While recording, finish is
     * deferred until the muxer releases; otherwise it runs now.
     */
    private void resetParams() {
        isExit = true;
        if (cameraTimer != null) {
            cameraTimer.cancel();
            cameraTimer.purge();
            cameraTimer = null;
        }
        if (localRecordTimer != null) {
            localRecordTimer.cancel();
            localRecordTimer.purge();
            localRecordTimer = null;
        }
        if (examQuestionView != null) {
            examQuestionView.stopTimer();
        }
        Tools.updateStatus(LiveActivity.this, "exit", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
        statsManager().clearAllData();
        WebSocketService.closeWebSocketService();
        if(mediaMuxer!=null){
            if(mediaMuxer.isRecording){
                stopVideoRecord();
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * Every normal exit goes through here: listeners and the stream are torn down before
     * FinishedActivity is opened.
     */
    @Override
    public void finish() {
        stopBroadcast();
        Intent intent = new Intent(this, FinishedActivity.class);
        startActivity(intent);
        super.finish();
    }

    /**
     * The face frequency is in seconds: "30" schedules snapshots every 30000 ms after a one-second
     * delay. Zero or less disables them, and before the start time each tick does nothing.
     */
    private void startDetect() {
        int faceFre = Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getFaceFrequency());
        System.out.println("------------------faceFre is " + faceFre);
        if (faceFre > 0) {
            faceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mediaDataObserverPlugin != null) {
                        if(shouldDetect) {
                            mediaDataObserverPlugin.saveFaceSnapshot();
                        }
                    }
                }
            }, 1000, faceFre * 1000);
        }
    }

    /**
     * Every 60 seconds, after a first wait of one minute, it checks the battery band and sends the
     * "broadcast" status report, which also fetches new clips.
     */
    private void setOnlineTimerTask() {
        onlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkBatteryLow();
                updateBoardcastStatus("broadcast");
            }
        }, 60000, 60000);

    }

    /**
     * Picks a band, (20,30], (10,20] or (1,10], and plays the warning on the main thread only when
     * the throttle is at 0 and that band has not played yet. For example, 25% plays once, repeated
     * checks at 25% are blocked by per30, and a drop to 18% plays at the next throttle reset.
     */
    private void checkBatteryLow(){
        if(battery>20.0f&&battery<=30.0f){
            if(batteryShowCount<=0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer.isPlaying()||per30){
                            return;
                        }
                        mediaPlayer.start();
                        per30 = true;
                        per20 = false;
                        per10 = false;
                    }
                });
            }
            // The throttle cycles 1 through 10 and then back to 0, so a band is checked again
            // about every eleven one-minute reports.
            batteryShowCount++;
            if(batteryShowCount>10){
                batteryShowCount = 0;
            }
        }else if(battery>10.0f&&battery<=20.0f){
            if(batteryShowCount<=0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer.isPlaying()||per20){
                            return;
                        }
                        mediaPlayer.start();
                        per30 = false;
                        per20 = true;
                        per10 = false;
                    }
                });
            }
            batteryShowCount++;
            if(batteryShowCount>10){
                batteryShowCount = 0;
            }
        }else if(battery>1.0f&&battery<=10.0f){
            if(batteryShowCount<=0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer.isPlaying()||per10){
                            return;
                        }
                        mediaPlayer.start();
                        per30 = false;
                        per20 = false;
                        per10 = true;
                    }
                });
            }
            batteryShowCount++;
            if(batteryShowCount>10){
                batteryShowCount = 0;
            }
        }
        System.out.println("-------------ba si " + battery);
    }

    /**
     * Builds the single low-battery player from the asset that matches the language and prepares
     * it synchronously. An early return keeps repeated onResume calls from creating another
     * player.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) return;
        try {
            mediaPlayer = new MediaPlayer();
            assetManager = getAssets();
            try {
                String fileName = !Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh") ? "low_battery_en.mp3" : "low_battery_zh.mp3";
                AssetFileDescriptor fileDescriptor = assetManager.openFd(fileName);
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exam clock, ticking every 1000 ms after 100 ms. With a delay time, a tick at or past end
     * plus delay stops the clock and exits, and a tick inside the grace period sends message 4.
     * Otherwise ticks send 1 after the start and 2 before it.
     */
    private void setTimerTask() {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logCheckIndex++;
                if (logCheckIndex % 600 == 0) {
                    Tools.uploadLog(originPath);
                }
                long curTime = System.currentTimeMillis();
                if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime() > 0) {
                    long endTime = Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime());
                    // For an end at 10:00:00 and a delay of 300000, a tick at 10:03 sends message
                    // 4 with 120000 ms left, and the tick at 10:05 stops the clock and posts
                    // message 3.
                    if (curTime >= endTime + AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime()) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer.purge();
                            mTimer = null;
                        }
                        Message message = new Message();
                        message.what = 3;
                        doActionHandler.sendMessage(message);
                    } else if (curTime > endTime && curTime < endTime + AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime()) {
                        long trueEndTime = endTime + AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime();
                        leftTime = endTime - curTime;
                        Message message = new Message();
                        message.what = 4;
                        message.obj = trueEndTime - curTime;
                        doActionHandler.sendMessage(message);
                        return;
                    }
                }
                // Without a delay time, ticks after the end still send message 1 with a negative
                // leftTime. The exit then follows from the end announcement's completion in
                // onAudioMixingStateChanged.
                if (curTime >= Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getStartTime())) {
                    long endTime = Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime());
                    leftTime = endTime - curTime;
                    Message message = new Message();
                    message.what = 1;
                    doActionHandler.sendMessage(message);
                } else if (curTime < Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getStartTime())) {
                    Message message = new Message();
                    message.what = 2;
                    doActionHandler.sendMessage(message);
                }
            }
        }, 100, 1000);
    }

    /**
     * Consumes both the press and the release of the back key, so the system back action never
     * reaches the activity and leaving goes only through the on-screen buttons.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Replaces any open info dialog with a new one filled from the person and exam data, so
     * repeated taps never stack two dialogs.
     */
    public void confirmDialog() {
        if (myDialog != null) {
            myDialog.dismiss();
            myDialog = null;
        }

        myDialog = new LiveDialog(LiveActivity.this, R.style.MyDialog);
        myDialog.setExamId(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getNum());
        myDialog.setRoomId(AgoraApplication.getInstance().getUserDataCenter().getExamData().getNum());
        myDialog.setPersonImg(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto());
        myDialog.setNoOnclickListener(getResources().getString(R.string.cancel), new LiveDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }


    /**
     * Builds a new list view with this activity as callback. The dialog around it is created in
     * onBoardcastCallback.
     */
    private void showBoardcastList() {
        if (boardcastListView != null) {
            boardcastListView = null;
        }
        boardcastListView = new BoardcastListView(this, this);
    }

    /**
     * Shows the broadcast list at full width and four fifths of the height. Closing it recounts
     * the IDs in the audio ID file and turns the menu button back to normal once no IDs remain.
     */
    @Override
    public void onBoardcastCallback() {
        if (boardcastListDialog != null) {
            boardcastListDialog.dismiss();
            boardcastListDialog = null;
        }
        View boardcastLayout = boardcastListView.init();
        boardcastListDialog = new AlertDialog.Builder(this).setView(boardcastLayout).create();
        Button closeBtn = boardcastLayout.findViewById(R.id.boardcast_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dataStr = "";
                boolean fileIsExists = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                if (fileIsExists) {
                    dataStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                    String[] strings = dataStr.split(",");
                    int num = 0;
                    for (int j = 0; j < strings.length; j++) {
                        if (!strings[j].equalsIgnoreCase("")) {
                            num++;
                        }
                    }
                    if (num <= 0) {
                        exam_finish_btn.setBackground(getBaseContext().getResources().getDrawable(R.drawable.more_button));
                    }
                }
                boardcastListDialog.dismiss();
            }
        });
        boardcastListDialog.show();
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        boardcastListDialog.getWindow().setLayout(d.getWidth(), d.getHeight() / 5 * 4);
    }

    /**
     * Clears the question area and replaces the question view, stopping the old view's timer
     * first. The new view is added later, when onExamQuestionCallback delivers it.
     */
    public void showExamLayout() {
        question_container = findViewById(R.id.question_container);
        question_container.removeAllViews();
        if (examQuestionView == null) {
            examQuestionView = new ExamQuestionView(this, this);
        } else {
            examQuestionView.stopTimer();
            examQuestionView = new ExamQuestionView(this, this);
        }
    }

    @Override
    public void onExamQuestionCallback(int isOpen) {
        View view = examQuestionView.initView(isOpen);
        question_container.addView(view);
    }

    @Override
    public void updateStatusCallback(String msgType) {
        Tools.updateStatus(LiveActivity.this, msgType, battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
    }

    /**
     * Only work submission results are routed back, to the single-photo submit view.
     */
    @Override
    public void updateStatusRequestCallback(String msgType, boolean isSuccess) {
        if (msgType.equalsIgnoreCase("submit_work")) {
            if (isSuccess) {
                if (cameraSubmitView != null) {
                    cameraSubmitView.submitSuccess();
                }
            } else {
                if (cameraSubmitView != null) {
                    cameraSubmitView.submitFailure();
                }
            }
        }
    }

    /**
     * Opens the photo dialog at four fifths of the display in each direction. Its close area stops
     * the dialog timer and adds the local video surface to the grid again before dismissing.
     */
    public void showTakePictureLayout(ArrayList configList) {
        cameraSubmitView = new CameraSubmitView(this, this, isLandscape);
        View cameraView = cameraSubmitView.initView(configList);
        cameraSubmitDialog = new AlertDialog.Builder(this).setView(cameraView).create();
        cameraSubmitDialog.setCancelable(false);
        cameraSubmitDialog.setCanceledOnTouchOutside(false);
        camera_x_layout = (RelativeLayout) cameraView.findViewById(R.id.camera_x_layout);
        camera_x_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraSubmitView != null) {
                    cameraSubmitView.stopTimer();
                }
                SurfaceView surface = prepareRtcVideo(0, true);
                mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape, isBoost);
                cameraSubmitDialog.dismiss();
            }
        });
        cameraSubmitDialog.show();
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        cameraSubmitDialog.getWindow().setLayout(d.getWidth() / 5 * 4, d.getHeight() / 5 * 4);


    }

    @Override
    public void onCameraOnclickCallback(ArrayList config) {
        showTakeMultiplePictureLayout(config);
    }

    /**
     * Closes the take-photo dialog by simulating a tap on its close area, which also restores the
     * local surface, and then hands the uploaded photo to the submit view.
     */
    @Override
    public void onCameraOssFinishCallback(String base64) {
        if (cameraMultipleTakePhotoView != null) {
            multiple_camera_x_layout.callOnClick();
        }
        if (cameraMultipleSubmitView != null) {
            cameraMultipleSubmitView.setPhoto(base64);
        }
    }

    @Override
    public void onCameraCloseCallback() {
        if (cameraMultipleSubmitDialog != null) {
            cameraMultipleSubmitDialog.dismiss();
        }
    }

    /**
     * Opens the WebSocket again and shows a waiting dialog with no confirm button.
     * onPaperSubmitCallback dismisses it when the result arrives, or the user closes it.
     */
    @Override
    public void onCameraOnSubmitCallback() {
        WebSocketService.openWebSocketService(LiveActivity.this, AgoraApplication.getInstance().getUserDataCenter().getuToken(), this);
        View multipleView = LayoutInflater.from(this).inflate(R.layout.dialog_exam_multiple_waiting, null, false);
        submitHoldDialog = new AlertDialog.Builder(this).setView(multipleView).create();
        TextView tip = multipleView.findViewById(R.id.tipTextView);
        tip.setText(getResources().getString(R.string.waiting));
        RelativeLayout close = multipleView.findViewById(R.id.camera_x_layout);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitHoldDialog.dismiss();
            }
        });

        Button dialog_confirm_button = multipleView.findViewById(R.id.dialog_confirm_button);
        dialog_confirm_button.setVisibility(View.INVISIBLE);
        if (!LiveActivity.this.isFinishing()) {
            submitHoldDialog.setCanceledOnTouchOutside(false);
            submitHoldDialog.show();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int width = dm.widthPixels;
            submitHoldDialog.getWindow().setLayout(width / 4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Only requests the snapshot. The image arrives asynchronously in onPersonSnapShot.
     */
    @Override
    public void onTakePictureCallback() {
        if (mediaDataObserverPlugin != null) {
            mediaDataObserverPlugin.savePersonSnapshot();
        }
    }

    /**
     * Sends the base64 of the last person snapshot, so a snapshot must have arrived first for
     * there to be an image.
     */
    @Override
    public void onFacedetectCallback(boolean isSuccess, String type) {
        faceDetect(cameraBase64, true, type);
    }

    @Override
    public void onFinishedCallback() {
        if (cameraSubmitView != null) {
            camera_x_layout.callOnClick();
        }
    }

    /**
     * Writes the last person snapshot as a JPEG, which also runs the QR decoders on it.
     */
    @Override
    public void onSaveBitmapCallback() {
        saveMyBitmap(cameraBitmap, "camera", "jpg", LiveActivity.this);
    }

    /**
     * On leaving multi-window mode, takes the broadcaster role again and adds the local surface
     * back to the grid.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        System.out.println("------onMultiWindowModeChanged is " + isInMultiWindowMode);
        if (!isInMultiWindowMode) {
            rtcEngine().setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
            SurfaceView surface = prepareRtcVideo(0, true);
            mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape, isBoost);
        }
    }

    @Override
    public void onWebImageClickCallback(String imgUrl) {
        System.out.println("-----------------onWebImageClickCallback is " + imgUrl);
        if (this instanceof Activity) {
            runOnUiThread(() -> clickTestImage(imgUrl));
        }
    }

    /**
     * Opens a full-screen zoom dialog for a question image. Glide loads it at original size in
     * RGB_565 with disk caching, and its listener returns false so Glide still sets the image
     * after hiding the spinner. The dialog is sized from the window of the activity currently on
     * top.
     */
    private void clickTestImage(String imgUrl) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.TransparentDialog);
        View zoomView = LayoutInflater.from(this).inflate(R.layout.image_zoom_dialog_landscape, null, false);
        ImageView zoom_dialog_cancel = zoomView.findViewById(R.id.zoom_dialog_cancel);
        img_ro_btn = zoomView.findViewById(R.id.img_ro_btn);
        zoom_dialog_image = zoomView.findViewById(R.id.zoom_dialog_image);
        loading = zoomView.findViewById(R.id.img_loading);
        loading.setVisibility(View.VISIBLE);
        zoom_dialog_image.setMaximumScale(100f);
        zoom_dialog_image.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
        });
        System.out.println("---------finalImgUrl is " + imgUrl);
        Glide.with(this)
                .load(imgUrl)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(LiveActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(zoom_dialog_image);
        builder.setView(zoomView);
        android.app.AlertDialog dialog = builder.create();
        zoom_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        img_ro_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.VISIBLE);
                    }
                });
                rotateImageBitmap();
            }
        });
        dialog.show();
        WindowManager m = MyActivityManager.getInstance().getCurrentActivity().getWindowManager();
        Display d = m.getDefaultDisplay();
        dialog.getWindow().setLayout(d.getWidth(), d.getHeight());
    }

    /**
     * Rotates the current image a quarter turn counterclockwise on a worker thread: an 800×600
     * bitmap becomes 600×800. It is set back on the main thread, and completeRotation runs 50 ms
     * later. Non-bitmap drawables and exceptions just hide the spinner and show a toast.
     */
    private void rotateImageBitmap() {
        final Drawable drawable = zoom_dialog_image.getDrawable();
        if (drawable == null) {
            loading.setVisibility(View.GONE);
            img_ro_btn.setEnabled(true);
            return;
        }
        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
                    if (bitmap == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                                img_ro_btn.setEnabled(true);
                                Toast.makeText(LiveActivity.this, "图片格式不支持旋转", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zoom_dialog_image.setImageBitmap(rotated);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    completeRotation();
                                }
                            }, 50);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                            img_ro_btn.setEnabled(true);
                            Toast.makeText(LiveActivity.this, "旋转失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Resets the view rotation and refreshes the attacher so zoom and bounds are computed for the
     * new bitmap. The finally block always hides the spinner and enables the button again.
     */
    private void completeRotation() {
        try {
            zoom_dialog_image.setRotation(0f);
            PhotoViewAttacher attacher = zoom_dialog_image.getAttacher();
            if (attacher != null) {
                attacher.update();
                Drawable drawable = zoom_dialog_image.getDrawable();
                if (drawable != null) {
                    int viewWidth = zoom_dialog_image.getWidth();
                    int viewHeight = zoom_dialog_image.getHeight();
                    int drawableWidth = drawable.getIntrinsicWidth();
                    int drawableHeight = drawable.getIntrinsicHeight();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loading.setVisibility(View.GONE);
            if (img_ro_btn != null) {
                img_ro_btn.setEnabled(true);
            }
        }
    }

    /**
     * The main-thread handler for the network indicator and warning dialogs. 1 and 2 show good, 3
     * shows bad, 7 is connection lost, 9 an incoming call, 8 a return from the background, 10
     * reloads the questions, and any other value shows bad.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                // In bad-network mode, bad quality starts recording. The early return when already
                // recording also skips the indicator update, which already shows bad from the
                // earlier message.
                if (isBadNetworkRecord) {
                    if (mediaMuxer != null && mediaMuxer.isRecording) {
                        return;
                    }
                    startVideoRecord();
                }
                network_tx_text.setText(R.string.network_bad);
                network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_red));
            } else if (msg.what == 2) {
                if (isBadNetworkRecord) {
                    if (mediaMuxer != null) {
                        if (mediaMuxer.isRecording) {
                            stopVideoRecord();
                        }
                    }
                }
                network_tx_text.setText(R.string.network_good);
                network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_green));
            } else if (msg.what == 1) {
                if (isBadNetworkRecord) {
                    if (mediaMuxer != null) {
                        if (mediaMuxer.isRecording) {
                            stopVideoRecord();
                        }
                    }
                }
                network_tx_text.setText(R.string.network_good);
                network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_green));

            } else if (msg.what == 7) {//连接断开
                // Each warning dialog is shown only while the activity still exists and some
                // activity is current. Its flag stays set until the user confirms, so duplicate
                // messages are ignored.
                if (dialogIsShow) {
                    return;
                }
                if (MyActivityManager.getInstance().getCurrentActivity() == null) return;
                if (ActivityCollector.isActivityExist(LiveActivity.class)) {
                    dialogIsShow = true;
                    View connectFailView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_exam_cheating, null, false);
                    connectDialog = new AlertDialog.Builder(getWindow().getContext()).setView(connectFailView).create();
                    TextView tipTextView = connectFailView.findViewById(R.id.tipTextView);
                    tipTextView.setText(getResources().getString(R.string.network_connect));
                    Button confirm_button = connectFailView.findViewById(R.id.dialog_confirm_button);
                    confirm_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogIsShow = false;
                            connectDialog.dismiss();
                        }
                    });
                    connectDialog.setCanceledOnTouchOutside(false);
                    connectDialog.show();
                    //获取当前设备屏幕宽度
                    DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                    float density = dm.density;
                    int width = dm.widthPixels;
                    //按比例显示对话框
                    connectDialog.getWindow().setLayout(width / 4 * 3, ActionBar.LayoutParams.WRAP_CONTENT);
                }

            } else if (msg.what == 9) {
                if (MyActivityManager.getInstance().getCurrentActivity() == null) return;
                if (ActivityCollector.isActivityExist(LiveActivity.class)) {
                    if (!isShowCallDialog) {
                        isShowCallDialog = true;
                        View cheatingView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_exam_cheating, null, false);
                        callDialog = new AlertDialog.Builder(getWindow().getContext()).setView(cheatingView).create();
                        TextView tipTextView = cheatingView.findViewById(R.id.tipTextView);
                        tipTextView.setText(getResources().getString(R.string.exam_call_tips));
                        Button confirm_button = cheatingView.findViewById(R.id.dialog_confirm_button);
                        confirm_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowCallDialog = false;
                                callDialog.dismiss();
                            }
                        });
                        callDialog.setCanceledOnTouchOutside(false);
                        callDialog.show();
                        //获取当前设备屏幕宽度
                        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                        float density = dm.density;
                        int width = dm.widthPixels;
                        //按比例显示对话框
                        callDialog.getWindow().setLayout(width / 4 * 3, ActionBar.LayoutParams.WRAP_CONTENT);
                    }
                }
            }else if (msg.what == 10) {
                showExamLayout();
            }
            else if (msg.what == 8) {
                if (MyActivityManager.getInstance().getCurrentActivity() == null) return;
                if (ActivityCollector.isActivityExist(LiveActivity.class)) {
                    if (!isShowBackgroundDialog) {
                        isShowBackgroundDialog = true;
                        View cheatingView = LayoutInflater.from(LiveActivity.this).inflate(R.layout.dialog_exam_cheating, null, false);
                        backgroundDialog = new AlertDialog.Builder(getWindow().getContext()).setView(cheatingView).create();
                        TextView tipTextView = cheatingView.findViewById(R.id.tipTextView);
                        tipTextView.setText(getResources().getString(R.string.exam_background_tips));
                        Button confirm_button = cheatingView.findViewById(R.id.dialog_confirm_button);
                        confirm_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowBackgroundDialog = false;
                                backgroundDialog.dismiss();
                            }
                        });
                        backgroundDialog.setCanceledOnTouchOutside(false);
                        backgroundDialog.show();
                        //获取当前设备屏幕宽度
                        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                        float density = dm.density;
                        int width = dm.widthPixels;
                        //按比例显示对话框
                        backgroundDialog.getWindow().setLayout(width / 4 * 3, ActionBar.LayoutParams.WRAP_CONTENT);
                    }
                }
            } else {
                network_tx_text.setText(R.string.network_bad);
                network_tx_img.setImageDrawable(getResources().getDrawable(R.drawable.network_tx_red));
            }
        }
    };

    /**
     * Guards the get-paper menu item. It is cleared four seconds after a tap by
     * getExamBtnCountDown, so taps in between only show a toast.
     */
    private boolean isNP = true;

    /**
     * Replaces the multi-photo submit dialog with a fresh view, opens the WebSocket and shows the
     * dialog at four fifths of the display. Its close area dismisses the dialog and closes the
     * WebSocket again.
     */
    public void showMultiplePictureSubmitLayout(ArrayList configList) {
        if (cameraMultipleSubmitDialog != null) {
            cameraMultipleSubmitDialog.dismiss();
            cameraMultipleSubmitDialog = null;
        }
        if (cameraMultipleSubmitView != null) {
            cameraMultipleSubmitView = null;
        }
        cameraMultipleSubmitView = new CameraMultipleSubmitView(this, this, isLandscape, this);
        View cameraView = cameraMultipleSubmitView.initView(configList);
        cameraMultipleSubmitDialog = new AlertDialog.Builder(this).setView(cameraView).create();
        cameraMultipleSubmitDialog.setCancelable(true);
        cameraMultipleSubmitDialog.setCanceledOnTouchOutside(false);
        RelativeLayout camera_x_layout = (RelativeLayout) cameraView.findViewById(R.id.camera_x_layout);
        camera_x_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraMultipleSubmitDialog.dismiss();
                WebSocketService.closeWebSocketService();
            }
        });
        if (cameraMultipleSubmitDialog.isShowing()) {

        } else {
            WebSocketService.openWebSocketService(LiveActivity.this, AgoraApplication.getInstance().getUserDataCenter().getuToken(), this);
            cameraMultipleSubmitDialog.show();
            WindowManager m = this.getWindowManager();
            Display d = m.getDefaultDisplay();
            cameraMultipleSubmitDialog.getWindow().setLayout(d.getWidth() / 5 * 4, d.getHeight() / 5 * 4);
        }
    }

    /**
     * Replaces the take-photo dialog with a fresh view. Its close area adds the local surface back
     * before dismissing, and onCameraOssFinishCallback triggers the same close by code.
     */
    public void showTakeMultiplePictureLayout(ArrayList cameraMultipleConfig) {
        if (cameraMultipleTakePhotoDialog != null) {
            cameraMultipleTakePhotoDialog.dismiss();
            cameraMultipleTakePhotoDialog = null;
        }
        if (cameraMultipleTakePhotoView != null) {
            cameraMultipleTakePhotoView = null;
        }
        cameraMultipleTakePhotoView = new CameraMultipleTakePhotoView(this, this, isLandscape, this);
        View cameraView = cameraMultipleTakePhotoView.initView(cameraMultipleConfig);
        cameraMultipleTakePhotoDialog = new AlertDialog.Builder(this).setView(cameraView).create();
        cameraMultipleTakePhotoDialog.setCancelable(true);
        cameraMultipleTakePhotoDialog.setCanceledOnTouchOutside(false);
        multiple_camera_x_layout = (RelativeLayout) cameraView.findViewById(R.id.multiple_camera_x_layout);
        multiple_camera_x_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurfaceView surface = prepareRtcVideo(0, true);
                mVideoGridContainer.addUserVideoSurface(0, surface, true, isLandscape, isBoost);
                cameraMultipleTakePhotoDialog.dismiss();
            }
        });
        if (cameraMultipleTakePhotoDialog.isShowing()) {

        } else {
            cameraMultipleTakePhotoDialog.show();
            WindowManager m = this.getWindowManager();
            Display d = m.getDefaultDisplay();
            cameraMultipleTakePhotoDialog.getWindow().setLayout(d.getWidth() / 5 * 4, d.getHeight() / 5 * 4);
        }
    }

    /**
     * Turns a quality status into a handler message with the same number. Any unknown status is
     * sent as 2.
     */
    public void changeStatus(int status) {
        Message msg = new Message();
        switch (status) {
            case 1:
                msg.what = 1;
                handler.sendMessage(msg);
                break;
            case 2:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);
                break;
            default:
                msg.what = 2;
                handler.sendMessage(msg);
                break;
        }
    }


    /**
     * Before the menu has loaded, a tap fetches it and returns, so the user has to tap again. Each
     * time the menu opens, the help title, the broadcast badge and the grayed items are refreshed,
     * and taps are then checked against each item's time window.
     */
    public void showPopupMenu(View view) {
        if (popupMenu == null || popupMenu.getMenu() == null) {
            getMenuConfig();
            return;
        }
        if (boardcastListDialog != null) {
            boardcastListDialog.dismiss();
        }
        if (isHelpNow) {
            Menu popMenu = popupMenu.getMenu();
            for (int i = 0; i < popMenu.size(); i++) {
                MenuItem menu = popMenu.getItem(i);
                if (menu.getItemId() == 1) {
                    int textColor = getBaseContext().getResources().getColor(R.color.button_red);
                    SpannableString ss = new SpannableString(getResources().getString(R.string.menu_helping));//定义需要显示的内容
                    ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                    ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    menu.setTitle(ss);
                    break;
                }
            }
        } else {
            Menu popMenu = popupMenu.getMenu();
            for (int i = 0; i < popMenu.size(); i++) {
                MenuItem menu = popMenu.getItem(i);
                if (menu.getItemId() == 1) {
                    int textColor = getBaseContext().getResources().getColor(R.color.black);
                    SpannableString ss = new SpannableString(getResources().getString(R.string.menu_help));//定义需要显示的内容
                    ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                    ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    menu.setTitle(ss);
                    break;
                }
            }
        }
        Menu popMenu = popupMenu.getMenu();
        for (int i = 0; i < popMenu.size(); i++) {
            MenuItem menu = popMenu.getItem(i);
            menu.getTitle();
            if (menu.getItemId() == 5) {
                boolean fileIsExists = Tools.fileIsExists(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                int num = 0;
                int textColor = getBaseContext().getResources().getColor(R.color.button_red);
                int contentColor = getBaseContext().getResources().getColor(R.color.white);
                String dataStr = "";
                if (fileIsExists) {
                    dataStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_audioId.txt");
                    String[] strings = dataStr.split(",");
                    for (int j = 0; j < strings.length; j++) {
                        if (!strings[j].equalsIgnoreCase("")) {
                            num++;
                        }
                    }
                    dataStr = "" + num;
                }
                SpannableString ss = null;
                if (dataStr.trim().equalsIgnoreCase("")) {
                    ss = new SpannableString(getResources().getString(R.string.broadcast_message));//定义需要显示的内容
                } else {
                    if (Integer.parseInt(dataStr) > 0) {
                        ss = new SpannableString(getResources().getString(R.string.broadcast_message) + "  " + dataStr + " ");//定义需要显示的内容

                        BackgroundColorSpan countBackgroundSpan = new BackgroundColorSpan(textColor);//设置背景颜色
                        ForegroundColorSpan countForegroundSpan = new ForegroundColorSpan(contentColor);//设置文字颜色
                        // The badge covers the count with its two padding spaces. For the title
                        // "Messages  3 ", the count "3" gives an offset of 3, so the last three
                        // characters, " 3 ", get the red background and white text.
                        int offset = dataStr.length() + 2;
                        ss.setSpan(countBackgroundSpan, ss.length() - offset, ss.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);//设置背景样式
                        ss.setSpan(countForegroundSpan, ss.length() - offset, ss.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);//设置前景色
                    } else {
                        ss = new SpannableString(getResources().getString(R.string.broadcast_message));//定义需要显示的内容

                    }

                }
                menu.setTitle(ss);
                break;
            }
        }

        for (int i = 0; i < popMenu.size(); i++) {
            MenuItem menu = popMenu.getItem(i);
            System.out.println("----------------menuItem is " + menu.getTitle() + " id is " + menu.getItemId());
            for (int j = 0; j < menuList.size(); j++) {
                MenuConfigResult data = (MenuConfigResult) menuList.get(j);
                System.out.println("----------------menuItem.getItemId() is " + menu.getTitle() + " data.getIndex() is " + data.getIndex());
                if(menu.getTitle()!=null){
                    String title = data.getZhCn();
                    if(!Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")){
                        title = data.getEn();
                    }
                    if (menu.getTitle().toString().equalsIgnoreCase(title)) {
                        System.out.println("----------------menuItem.getTitle() is " + menu.getTitle().toString() + " data.getZhCn() is " + title);
                        long startTime = data.getStartTime();
                        long endTime = data.getEndTime();
                        String msg = data.getMsg();
                        long now = System.currentTimeMillis();
                        // With a non-zero startTime, the other terms are always true. An item is
                        // therefore grayed exactly when it has a start time and the current time
                        // lies outside [start, end].
                        if (startTime != 0 && now != 0 && (now < startTime || now > endTime) && (startTime != 0 || now > endTime)) {
                            int textColor = getBaseContext().getResources().getColor(R.color.gray);
                            SpannableString ss = new SpannableString(title);//定义需要显示的内容
                            ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                            ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menu.setTitle(ss);
                        }else{
                            int textColor = getBaseContext().getResources().getColor(R.color.black);
                            SpannableString ss = new SpannableString(title);//定义需要显示的内容
                            ForegroundColorSpan span = new ForegroundColorSpan(textColor);
                            ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menu.setTitle(ss);
                        }
                        System.out.println("------------startTime is " + startTime);
                        System.out.println("------------endTime is " + endTime);
                        System.out.println("------------msg is " + msg);
                        break;
                    }
                }
            }
        }
        //绑定菜单项的点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                long startTime = 0;
                long endTime = 0;
                String msg = "";
                for (int i = 0; i < menuList.size(); i++) {
                    MenuConfigResult data = (MenuConfigResult) menuList.get(i);
                    if (item.getOrder() == data.getIndex()) {
                        startTime = data.getStartTime();
                        endTime = data.getEndTime();
                        msg = data.getMsg();
                        System.out.println("------------startTime is " + startTime);
                        System.out.println("------------endTime is " + endTime);
                        System.out.println("------------msg is " + msg);
                        break;
                    }
                }
                long now = System.currentTimeMillis();
                // A tap is refused when either bound is set and the current time lies outside
                // [start, end], showing the entry's message or a default one. For start 0 and end
                // X, taps before X pass, since now < 0 and now > X are both false.
                if ((startTime != 0 || endTime != 0) && (now < startTime || now > endTime)) {
                    if (!msg.equalsIgnoreCase("")) {
                        Tools.showToast(LiveActivity.this, msg);
                        return false;
                    } else {
                        Tools.showToast(LiveActivity.this, "该功能未到开放时间");
                        return false;
                    }
                } else {
                    // The item IDs come from initMenu: 1 help, 2 photo or single submit, 3 exit or
                    // abort, 4 personal info, 5 broadcast list, 6 get paper, 7 multi-photo submit.
                    // The step lists are looked up in configMap by the item's order, which equals
                    // the entry's index.
                    switch (item.getItemId()) {
                        case 1:
                            helpBtnClick();
                            return true;
                        case 2:
                            showTakePictureLayout((ArrayList) configMap.get("" + item.getOrder()));
                            return true;
                        case 3:
                            step = 0;
                            isfront = false;
                            configList = (ArrayList) configMap.get("" + item.getOrder());
                            finishBtnClick(null);
                            return true;
                        case 4:
                            confirmDialog();
                            return true;
                        case 5:
                            showBoardcastList();
                            return true;
                        case 6:
                            System.out.println("---------------menuItem.getOrder() is " + item.getOrder());
                            if(isNP){
                                isNP = false;
                                getExamBtnCountDown();
                                Message message = new Message();
                                message.what = 10;
                                handler.sendMessage(message);
                            }else{
                                Tools.showToast(LiveActivity.this, "请勿重复点击");
                            }
                            return true;
                        case 7:
                            System.out.println("---------------menuItem.getOrder() is " + item.getOrder());
                            showMultiplePictureSubmitLayout((ArrayList) configMap.get("" + item.getOrder()));
                            return true;
                        default:
                            break;
                    }

                }
                return false;

            }
        });
        popupMenu.show();
    }

    /**
     * Starts a four-second wait that re-enables the get-paper item. The task cancels its own Timer
     * when it runs, so the period argument never fires a second time.
     */
    public void getExamBtnCountDown() {
        if (npTimer != null) {
            npTimer.cancel();
            npTimer.purge();
            npTimer = null;
        }
        if(mpTimerTask!=null){
            mpTimerTask.cancel();
            mpTimerTask = null;
        }
        npTimer = new Timer();
        mpTimerTask = new TimerTask() {
            @Override
            public void run() {
                System.out.println("-----------------------mpTimerTask runing");
                isNP = true;
                if(npTimer!=null){
                    npTimer.cancel();
                    npTimer.purge();
                    npTimer = null;
                }

                if(mpTimerTask!=null){
                    mpTimerTask.cancel();
                    mpTimerTask = null;
                }
            }
        };
        npTimer.schedule(mpTimerTask,4000,4000);
    }

    /**
     * Saves a bitmap under files/images as name.suffix. PNG is used for downloaded mask images.
     * JPEG is used for person snapshots: they are cropped to a 300 px center square, brightened,
     * and then decoded locally for a QR code.
     */
    public void saveMyBitmap(Bitmap bitmap,String bitName,String suffix,Context context) {
        File dir = new File(context.getFilesDir() + "/images/");//图片存放的目录
        if(!dir.exists()){
            dir.mkdirs();
        }
        File f = new File(context.getFilesDir() + "/images/" + bitName + "." + suffix);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }
        if (suffix.equalsIgnoreCase("jpg")) {
            bitmap = Tools.centerSquareScaleBitmap(bitmap, 300);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            // Each color channel is multiplied by 1.5 and alpha kept: a red value of 100 becomes
            // 150, and 200 would be 300, clamped to 255.
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                    1.5f, 0, 0, 0, 0, // red color matrix
                    0, 1.5f, 0, 0, 0, // green color matrix
                    0, 0, 1.5f, 0, 0, // blue color matrix
                    0, 0, 0, 1, 0    // alpha matrix
            });
            ColorMatrix hsvMatrix = new ColorMatrix();
            hsvMatrix.postConcat(colorMatrix);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(hsvMatrix);
            paint.setColorFilter(filter);
            // draw using this color filter
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } else if (suffix.equalsIgnoreCase("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

        }
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FFF", e.getMessage());
        }
        if (suffix.equalsIgnoreCase("jpg")) {
            String resultZbar = new DecodeUtils(10003).decodeWithZbar(bitmap);
            String resultxing = new DecodeUtils(10003).decodeWithZxing(bitmap);
            System.out.println("resultZbar is " + resultZbar);
            System.out.println("resultXing is " + resultxing);
            // The counter is reset only when the server fallback runs, so every seventh miss in a
            // row since the last fallback goes to codeDetect. Other misses request a new snapshot,
            // and a hit from either decoder goes to the submit view.
            verifyQRCount++;
            if (resultZbar == null && resultxing == null) {
                if (verifyQRCount > 6) {
                    verifyQRCount = 0;
                    codeDetect(cameraBase64);
                } else {
                    if (mediaDataObserverPlugin != null) {
                        mediaDataObserverPlugin.savePersonSnapshot();
                    }
                }
            } else {
                if (resultZbar == null) {
                    resultZbar = resultxing;
                }
                cameraSubmitView.detectQRCode(resultZbar);
            }
        }
    }

    /**
     * Fetches the menu configuration, signed the same way as the status report: an MD5 over sorted
     * JSON that includes authKey, which is then removed from the body. It times out after 10 s to
     * connect or in total, and 5 s to read or write. Both the response and the failure callbacks
     * release the tap guard.
     */
    private void getMenuConfig() {
        if (!canTouchMenuConfig) {
            Tools.showToast(LiveActivity.this, "请勿重复点击");
            return;
        }
        canTouchMenuConfig = false;
        final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(10000, TimeUnit.MILLISECONDS).readTimeout(5, TimeUnit.SECONDS) // 读取超时时间
                .writeTimeout(5, TimeUnit.SECONDS) // 写入超时时间
                .callTimeout(10000, TimeUnit.MILLISECONDS).build();
        // PostRequest_Interface是接口  定义了请求类型，参数信息
        PostRequest_Interface request = new Retrofit.Builder()
                // 设置网络请求的域名
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .client(httpClient)
                //设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                //创建网络请求的接口对象
                .build().create(PostRequest_Interface.class);
        Map<String, Object> paramsMap = new TreeMap<>();
        paramsMap.put("authKey", URLUtils.AES_KEY);
        paramsMap.put("examId", Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        if (Tools.getLanguage(LiveActivity.this).equalsIgnoreCase("zh")) {
            paramsMap.put("lang", "cn");
        }
        else{
            paramsMap.put("lang", "en");
        }
        paramsMap.put("timestamp", "" + System.currentTimeMillis());
        Gson jsonInstance = new Gson();
        String md5Json = io.agora.openlive.utils.EncryptUtils.md5(jsonInstance.toJson(paramsMap));
        paramsMap.remove("authKey");
        String json_data = jsonInstance.toJson(paramsMap);
        Call<ResultV2> call = request.menuConfig(md5Json, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_data));

        // 发送网络请求(异步)
        call.enqueue(new Callback<ResultV2>() {
            // 请求成功时回调
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null && response.body().getCode()) {
                    menuList = new ArrayList<>();
                    try {
                        String decrypt = io.agora.openlive.utils.EncryptUtils.decrypt(response.body().getData());
                        System.out.println("-------------jsonStr is " + decrypt);
                        Gson gson = new Gson();
                        menuList = gson.fromJson(decrypt, new TypeToken<List<MenuConfigResult>>() {
                        }.getType());
                    } catch (Exception e) {
                        System.out.println("getMenuConfig excption e is " + e);
                    }
                    initMenu(menuList);
                    canTouchMenuConfig = true;
                } else {
                    canTouchMenuConfig = true;
                    Tools.showToast(LiveActivity.this, getResources().getString(R.string.network_anomalies));
                }
            }

            // 请求失败时回调
            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                canTouchMenuConfig = true;
                Tools.connectFailure(LiveActivity.this);
            }
        });
    }


    /**
     * Builds the popup menu on the finish button. Each entry type gets an item ID, the entry index
     * is used as the order, and step lists go into configMap by index. For photo and submit types,
     * each step's mask image is downloaded on its own thread and saved under the last segment of
     * its URL.
     */
    private void initMenu(ArrayList menuList) {

        configMap = new HashMap();
        popupMenu = new PopupMenu(this, exam_finish_btn);
        popupMenu.inflate(R.menu.menu);
        long now = System.currentTimeMillis();
        for (int i = 0; i < menuList.size(); i++) {
            System.out.println(" menuList is " + menuList.get(i));
            final MenuConfigResult data = (MenuConfigResult) menuList.get(i);
            Menu popMenu = popupMenu.getMenu();
            if (data.getType().equalsIgnoreCase("person_info")) {
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 4, data.getIndex(), menuSpanString);
            } else if (data.getType().equalsIgnoreCase("photograph")) {
                ArrayList stepsList = new ArrayList();
                for (int j = 0; j < data.getSteps().size(); j++) {
                    stepsList.add(data.getSteps().get(j));
                    int stepIndex = j;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bitmap = Tools.getHttpBitmap(data.getSteps().get(stepIndex).getMaskUrl());
                                String fileName = data.getSteps().get(stepIndex).getMaskUrl().substring(data.getSteps().get(stepIndex).getMaskUrl().lastIndexOf("/") + 1);
                                System.out.println("fileName is " + fileName);
                                saveMyBitmap(bitmap,fileName,"png",LiveActivity.this);
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
                configMap.put("" + data.getIndex(), stepsList);
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 2, data.getIndex(), menuSpanString);
            } else if (data.getType().equalsIgnoreCase("video_help")) {
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 1, data.getIndex(), menuSpanString);
            }
            else if (data.getType().equalsIgnoreCase("submit_work")) {
                ArrayList stepsList = new ArrayList();
                for (int j = 0; j < data.getSteps().size(); j++) {
                    stepsList.add(data.getSteps().get(j));
                    int stepIndex = j;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bitmap = Tools.getHttpBitmap(data.getSteps().get(stepIndex).getMaskUrl());
                                String fileName = data.getSteps().get(stepIndex).getMaskUrl().substring(data.getSteps().get(stepIndex).getMaskUrl().lastIndexOf("/") + 1);
                                System.out.println("fileName is " + fileName);
                                saveMyBitmap(bitmap,fileName,"png",LiveActivity.this);
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
                configMap.put("" + data.getIndex(), stepsList);
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 2, data.getIndex(), menuSpanString);
            }
            else if (data.getType().equalsIgnoreCase("exit")) {
                ArrayList stepsList = new ArrayList();
                if (data.getSteps() != null) {
                    for (int j = 0; j < data.getSteps().size(); j++) {
                        stepsList.add(data.getSteps().get(j));
                    }
                }
                configMap.put("" + data.getIndex(), stepsList);
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 3, data.getIndex(), menuSpanString);
            }
            else if (data.getType().equalsIgnoreCase("abort_exam")) {
                ArrayList stepsList = new ArrayList();
                if (data.getSteps() != null) {
                    for (int j = 0; j < data.getSteps().size(); j++) {
                        stepsList.add(data.getSteps().get(j));
                    }
                }
                configMap.put("" + data.getIndex(), stepsList);
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 3, data.getIndex(), menuSpanString);
            } else if (data.getType().equalsIgnoreCase("exam_message")) {
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 5, data.getIndex(), menuSpanString);
            } else if (data.getType().equalsIgnoreCase("get_paper")) {
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 6, data.getIndex(), menuSpanString);
            }
            else if (data.getType().equalsIgnoreCase("submit_works")) {
                ArrayList stepsList = new ArrayList();
                for (int j = 0; j < data.getSteps().size(); j++) {
                    stepsList.add(data.getSteps().get(j));
                    int stepIndex = j;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getSteps().get(stepIndex).getMaskUrl() == null || data.getSteps().get(stepIndex).getMaskUrl().trim().isEmpty()) return;
                                Bitmap bitmap = Tools.getHttpBitmap(data.getSteps().get(stepIndex).getMaskUrl());
                                String fileName = data.getSteps().get(stepIndex).getMaskUrl().substring(data.getSteps().get(stepIndex).getMaskUrl().lastIndexOf("/") + 1);
                                System.out.println("fileName is " + fileName);
                                saveMyBitmap(bitmap,fileName,"png",LiveActivity.this);
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
                configMap.put("" + data.getIndex(), stepsList);
                SpannableString menuSpanString = getNowMenuColor(data, now);
                popMenu.add(0, 7, data.getIndex(), menuSpanString);
            }

        }
    }

    /**
     * 获取当前设置字体色
     *
     * @param data
     * @param now
     * @return
     */
    public SpannableString getNowMenuColor(MenuConfigResult data, long now) {
        System.out.println("-------------------data.getStartTime() is "+data.getStartTime() +" data.getEndTime() is "+data.getEndTime());
        int textColor = getBaseContext().getResources().getColor(R.color.black);
        if (data.getStartTime() == 0 && data.getEndTime() == 0) {
            textColor = getBaseContext().getResources().getColor(R.color.black);
        } else if (now >= data.getStartTime() && now <= data.getEndTime()) {
            textColor = getBaseContext().getResources().getColor(R.color.black);
        } else if (data.getStartTime() == 0 && data.getEndTime() != 0 && now <= data.getEndTime()) {
            textColor = getBaseContext().getResources().getColor(R.color.black);
        } else {
            textColor = getBaseContext().getResources().getColor(R.color.black);
        }
        SpannableString menuSpanString = new SpannableString(data.getTitle());//定义需要显示的内容
        ForegroundColorSpan span = new ForegroundColorSpan(textColor);
        menuSpanString.setSpan(span, 0, menuSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return menuSpanString;
    }

    public void helpBtnClick() {
        helpDialog();
    }

    /**
     * Asks to confirm a help request, or its cancellation while one is active. Confirming sends
     * "video_help" or "video_cancel" and flips isHelpNow. The dialog is four sevenths of the
     * display width.
     */
    public void helpDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.setCancelable(false);
        ImageView dialog_image = view.findViewById(R.id.dialog_image);
        dialog_image.setVisibility(View.GONE);
        TextView alert_Title_text = view.findViewById(R.id.alert_Title_text);
        if (isHelpNow) {
            alert_Title_text.setText("是否取消帮助请求？");
        } else {
            alert_Title_text.setText("是否向监考老师发出帮助请求？");
        }
        TextView btn_cancel_high_opion = view.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel_high_opion.setText("取消");
        TextView btn_agree_high_opion = view.findViewById(R.id.btn_agree_high_opion);
        btn_agree_high_opion.setText("确认");
        btn_cancel_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_agree_high_opion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHelpNow) {
                    Tools.updateStatus(LiveActivity.this, "video_cancel", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                    isHelpNow = false;
                } else {
                    Tools.updateStatus(LiveActivity.this, "video_help", battery, curRxQuality, curTxQuality, cameraBase64, battery_charging);
                    isHelpNow = true;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        dialog.getWindow().setLayout(d.getWidth() / 7 * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts the battery extras to a percentage, so level 45 at scale 50 gives 90.0, and treats
     * full as charging. Its first delivery also registers the network callback, which posts
     * message 1 when a network becomes available and 7 when one is lost. A failed registration is
     * retried on the next broadcast.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                battery = (level * 100.0f) / scale;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                if (isCharging) {
                    battery_charging = 1;
                    try {
                        setBetteryCharging(battery_charging);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                } else {
                    battery_charging = 0;
                    try {
                        setBetteryCharging(battery_charging);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
            try {
                //注册网络连接的监听（只注册一次，退出时注销）
                if (networkCallback != null) return;
                ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        handler.sendEmptyMessage(7);
                    }
                });
            } catch (Exception e) {
                networkCallback = null;
            }
        }
    }

    @Override
    protected void onGlobalLayoutCompleted() { }

    /**
     * 编码前的视频帧回调
     */
    @Override
    public void onPreEncodeVideoFrame(byte[] data, int type, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs) {

    }

    /**
     * 采集视频回调，录制时把符合分辨率的帧写入混合器
     */
    @Override
    public void onCaptureVideoFrame(byte[] data, int type, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs) {
        // Only frames of the configured exam size reach the muxer, with width and height swapped
        // outside landscape. A portrait exam of 480×640 therefore accepts frames delivered as 640
        // wide and 480 high, matching the encoder set up in startVideoRecord.
        if(mediaMuxer!=null){
            if(isLandscape){
                if(width==AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth()&&height==AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight()){
                    mediaMuxer.putVideoData(data);
                }
            }else {
                if(height==AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoWidth()&&width==AgoraApplication.getInstance().getUserDataCenter().getExamData().getVideoHeight()){
                    mediaMuxer.putVideoData(data);
                }
            }
        }
    }

    /**
     * 一帧捕获完成的快照回调
     *
     * @param bitmap
     * @param isFaceDetect
     */
    @Override
    public void onSnapShot(Bitmap bitmap, Boolean isFaceDetect) {
        // In landscape, portrait-shaped snapshots are turned a quarter counterclockwise. The
        // timestamp watermark is added, and the result goes to face detection without a result
        // callback, or to object detection.
        if (isLandscape) {
            System.out.println("-------------------------onSnapShot " + bitmap.getWidth() + " - " + bitmap.getHeight());
            if (bitmap.getWidth() < bitmap.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        String base64 = EncryptUtils.bitmapToBase64(addWatermark(bitmap));
        if (isFaceDetect) {
            System.out.println("-------------------------onSnapShot faceDetect");
            faceDetect(base64, false, "");
        } else {
            Tools.objDetect(base64);
        }
    }

    /**
     * Draws the current local time at (12, 20) on a mutable ARGB_8888 copy. The text is white when
     * the source pixel there is dark: RGB (30, 60, 90) averages 60, which is below 128, so white.
     * The source must be at least 13×21 pixels for getPixel.
     */
    public Bitmap addWatermark(Bitmap originalBitmap) {
        Bitmap watermarkedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(watermarkedBitmap);
        Paint paint = new Paint();

        // Set the watermark text and its position
        String watermarkText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        int x = 12; // adjust this value to change the left padding of the text
        int y = 20; // adjust this value to change the top padding of the text



        // Set the text size and color based on the text position
        paint.setTextSize(17);
        int pixel = originalBitmap.getPixel(x, y);
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        int gray = (red + green + blue) / 3;
        if (gray < 128) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }

        // Draw the text on the canvas
        canvas.drawText(watermarkText, x, y, paint);

        return watermarkedBitmap;
    }

    //保存图片
    public void saveBitmap(Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", System.currentTimeMillis() + "code.png");
            values.put("mime_type", "image/png");
            values.put("relative_path", Environment.DIRECTORY_PICTURES);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            boolean isSaveSuccess;
            if (TextUtils.isEmpty(uri.toString())) {
                Tools.showToast(this,"保存失败");
            } else {
                OutputStream os = getContentResolver().openOutputStream(uri);
                isSaveSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);//保存图片
                if (isSaveSuccess) {
                    Tools.showToast(this,"保存成功");
                } else {
                    Tools.showToast(this,"保存失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 一帧捕获完成的快照，使用api调用 MediaDataObserverPlugin 里的savePersonSnapshot是触发回调
     * 直接抓拍截图
     *
     * @param bitmap
     * @param b
     */
    @Override
    public void onPersonSnapShot(Bitmap bitmap, Boolean b) {
        // Switches to the main thread. It keeps the raw bitmap for saving and the base64 of the
        // converted bitmap for uploads, then shows the raw image in whichever photo views are
        // open.
        System.out.println("-------------------------onPersonSnapShot");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap convertBitmap = Tools.convertBitmap(bitmap);
                cameraBitmap = bitmap;
                cameraBase64 = EncryptUtils.bitmapToBase64(convertBitmap);
                if (cameraSubmitView != null) {
                    cameraSubmitView.changeUI(bitmap);
                }
                if (cameraMultipleTakePhotoView != null) {
                    cameraMultipleTakePhotoView.changeUI(bitmap);
                }
            }
        });
    }

    /**
     * 录制的音频数据，写入混合器
     */
    @Override
    public void onRecordAudioFrame(byte[] byteBuffer, int audioFrameType, int samples, int bytesPerSample, int channel, int samplerate, long renderTimeMs, int length) {
        // Copies exactly length bytes into a new array, so the muxer gets a buffer of the frame's
        // size and its own copy of the data.
        if (mediaMuxer != null) {
            byte[] buf = new byte[length];
            System.arraycopy(byteBuffer, 0, buf, 0, length);
            mediaMuxer.putAudioData(buf);
        }
    }

    /**
     * 播放前观察类
     */
    @Override
    public void onPlaybackAudioFrameBeforeMixing(int uid, byte[] bytes, int audioFrameType, int samples, int bytesPerSample, int channels, int samplesPerSec, long renderTimeMs, int bufferLength) {

    }

    /**
     * 远端图像观察类
     */
    @Override
    public void onRenderVideoFrame(int uid, byte[] bytes, int frameType, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs) {
    }

    /**
     * 远端音频观察类
     */
    @Override
    public void onPlaybackAudioFrame(byte[] byteBuffer, int audioFrameType, int samples, int bytesPerSample, int channel, int samplerate, long renderTimeMs, int length) {
    }

    /**
     * 播放混合回调
     */
    @Override
    public void onMixedAudioFrame(byte[] byteBuffer, int audioFrameType, int samples, int bytesPerSample, int channel, int samplerate, long renderTimeMs, int length) {
    }

}
