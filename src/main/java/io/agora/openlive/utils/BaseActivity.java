/*
 * Shared base for the app's screens: it registers each instance with ActivityCollector, measures
 * the display and status bar, and relaunches MainActivity in a cleared task when recreated from
 * saved state. Each onStart checks runtime permissions, adding fine location when the exam data's
 * openLocation is 1. Each onResume starts and binds MyService, and the binder starts timers chosen
 * by the class of the current foreground activity; onPause stops the upload timer, unbinds and
 * stops the service. It also consumes the back key, keeps font scale at 1, hides the keyboard on
 * taps outside an EditText, and blocks multi-window use with a full-screen dialog. Upload,
 * download and RTC callbacks default to no-ops or simple actions that subclasses can override.
 */
package io.agora.openlive.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.DownloadBackgroundCallback;
import io.agora.openlive.activities.DownloadBackgroundService;
import io.agora.openlive.activities.LiveActivity;
import io.agora.openlive.activities.MainActivity;
import io.agora.openlive.activities.UploadListCallback;
import io.agora.openlive.activities.UploadListV2Activity;
import io.agora.openlive.rtc.EngineConfig;
import io.agora.openlive.rtc.EventHandler;
import io.agora.openlive.stats.StatsManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * Implements the upload, download and RTC callback interfaces so that this instance can be handed
 * to the service binder through init and openDownloadMp3.
 */
public class BaseActivity extends AppCompatActivity implements UploadListCallback, DownloadBackgroundCallback, EventHandler {

    /**
     * onRequestPermissionsResult only handles results carrying this code and ignores results for
     * any other request.
     */
    private static final int PERMISSION_REQ_CODE = 16;

    private ServiceConnection serviceConnection;
    private ServiceConnection downloadServiceConnection;

    /**
     * Recreated on every onResume; onPause and finish use it to stop the service.
     */
    Intent bindIntent;
    private Intent downloadIntent;

    /**
     * Stays null until the first onServiceConnected call; it is not cleared on unbind, so it can
     * still point at the last binder after onPause.
     */
    private MyService.MyBind myBind;
    private DownloadBackgroundService.DownloadBind downBind;


    private AlertDialog permissionDialog;
    /**
     * A non-null value also serves as the "already showing" flag in locationPermissions.
     */
    private AlertDialog locationDialog;
    private AlertDialog MultiWindowModeChangedDialog;


    View decorView;

    /**
     * Base list checked in onStart. onStart may swap it for a five-entry list that adds fine
     * location, and nothing swaps it back for the life of this instance.
     */
    private String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * 状态栏高度
     */
    protected int mStatusBarHeight;

    /**
     * Filled once in onCreate through getDisplayMetrics; it is not refreshed on rotation.
     */
    protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();


    /**
     * Keeps more than one multi-window dialog from being stacked when the mode callback fires
     * repeatedly.
     */
    private boolean isShowMultiWindowModeChangedDialog = false;
    /**
     * Passed as the last argument of every Tools.updateStatus call here; it stays 0 until a
     * subclass calls setBetteryCharging.
     */
    protected int betteryCharg = 0;

    protected void setBetteryCharging(int status) {
        betteryCharg = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the system is recreating this screen, so MainActivity is started
        // with NEW_TASK|CLEAR_TASK to wipe the task. This method still continues with the normal
        // setup below.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onCreate(savedInstanceState);

        URLUtils.initURLUtils();
        // Paired with removeActivity in onDestroy; the class is stored alongside the instance.
        ActivityCollector.addActivity(this, this.getClass());

        setGlobalLayoutListener();


        getDisplayMetrics();
        initStatusBarHeight();
    }


    /**
     * 首次布局完成后回调 onGlobalLayoutCompleted（只触发一次）
     */
    private void setGlobalLayoutListener() {
        // The listener removes itself before calling the hook, so onGlobalLayoutCompleted runs
        // once even if the hook triggers another layout pass.
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onGlobalLayoutCompleted();
            }
        });
    }


    /**
     * Empty hook for subclasses that need measured view sizes; it runs after the first global
     * layout.
     */
    protected void onGlobalLayoutCompleted() {

    }


    /**
     * Writes the default display's metrics into mDisplayMetrics rather than returning them.
     */
    private void getDisplayMetrics() {
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    private void initStatusBarHeight() {
        mStatusBarHeight = WindowUtil.getSystemStatusBarHeight(BaseActivity.this);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Ignores the caller's nonRoot flag and always passes true, so the whole task moves back
        // even when this activity is not the task root.
        return super.moveTaskToBack(true);
    }


    @Override
    protected void onStart() {
        URLUtils.initURLUtils();
        super.onStart();
        // Sends a location status update only when the exam enables location and the application
        // already holds a location.
        if (AgoraApplication.getUserDataCenter().getExamData() != null) {
            if (AgoraApplication.getUserDataCenter().getExamData().getOpenLocation() == 1) {
                if (AgoraApplication.getInstance().getLocation() != null) {
                    Tools.updateStatus(null, "location", 0, 0, 0, "", betteryCharg);
                }
            }
        }
        if (AgoraApplication.getUserDataCenter().getExamData() != null) {
            if (AgoraApplication.getUserDataCenter().getExamData().getOpenLocation() == 1) {
                // Replaced before checkPermission below so that the permission check covers fine
                // location as well.
                PERMISSIONS = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            }
        }
        checkPermission();
    }

    @Override
    protected void onResume() {
        URLUtils.initURLUtils();
        super.onResume();
        bindIntent = new Intent(this, MyService.class);
        // From Android 8.0 a service started from the background must be promoted to the
        // foreground, so startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(bindIntent);
        } else {
            startService(bindIntent);
        }

        // A new connection object is created on every resume, and the service is bound again each
        // time; onPause releases it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                System.out.println("------onServiceConnected " + MyActivityManager.getInstance().getCurrentActivity().getClass());

                // The cast assumes the binder comes from MyService, which bindIntent targets.
                myBind = (MyService.MyBind) service;

                myBind.init(BaseActivity.this);

                // The upload timer runs on every screen except MainActivity, LiveActivity and
                // UploadListV2Activity. For example, a LiveActivity in front gets only the mp3
                // download and, if enabled, the location timer.
                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    if (!MyActivityManager.getInstance().getCurrentActivity().getClass().equals(MainActivity.class) &&
                            !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(LiveActivity.class) &&
                            !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(UploadListV2Activity.class)
                    ) {
                        myBind.openUploadTimer();
                    }
                }


                // UploadListV2Activity gets openAllUploadTimer in place of the plain upload timer.
                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(UploadListV2Activity.class)) {
                        myBind.openAllUploadTimer();
                    }
                }

                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    if (!MyActivityManager.getInstance().getCurrentActivity().getClass().equals(MainActivity.class)) {
                        myBind.openDownloadMp3(BaseActivity.this);
                    }
                }


                // The location timer starts only when the exam data has openLocation equal to 1.
                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    System.out.println("--------------------------myBind.openLocationTimer()");
                    if (AgoraApplication.getUserDataCenter() != null) {
                        if (AgoraApplication.getUserDataCenter().getExamData() != null) {
                            if (AgoraApplication.getUserDataCenter().getExamData().getOpenLocation() == 1) {
                                myBind.openLocationTimer();
                            }
                        }
                    }
                }


            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                System.out.println("------onServiceDisconnected");
            }
        };
        // BIND_AUTO_CREATE creates the service if the earlier start has not yet brought it up.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;

    }

    private void requestPermissions() {

        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQ_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_CODE) {
            boolean granted = true;
            // The loop stops at the first denial. An empty grantResults array, which is delivered
            // when the request is cancelled, leaves granted true, so no dialog appears.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }
            if (!granted) {
                toastNeedPermissions();
            }
        }
    }


    private void toastNeedPermissions() {
        // The dialog is built on the window context of the activity currently in front, which may
        // be a different screen from this one.
        View localView = LayoutInflater.from(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).inflate(R.layout.dialog_exam_cheating, null, false);
        permissionDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).setView(localView).create();

        TextView alertTipsTextView = localView.findViewById(R.id.tipTextView);
        alertTipsTextView.setText(getResources().getString(R.string.permission_required));

        Button config_btn = localView.findViewById(R.id.dialog_confirm_button);
        config_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                // The confirm button leads to the settings screen, where the user can grant the
                // permissions by hand.
                PermissionUtil.getInstance(MyActivityManager.getInstance().getCurrentActivity()).GoToSetting();
            }
        });
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
        //设置显示大小
        DisplayMetrics dm = MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext().getResources().getDisplayMetrics();
        int pxWidth = dm.widthPixels;
        // Width is 3/4 of the screen, with the division done first: 1080 px gives 270*3 = 810, and
        // 1082 px also gives 810.
        permissionDialog.getWindow().setLayout(pxWidth / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    protected void locationPermissions() {
        // Returns while a location dialog is already open; the field is reset to null only when
        // its confirm button is pressed.
        if (locationDialog != null) {
            return;
        }
        View localView = LayoutInflater.from(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).inflate(R.layout.dialog_exam_cheating, null, false);
        locationDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).setView(localView).create();

        TextView alertTipsTextView = localView.findViewById(R.id.tipTextView);
        alertTipsTextView.setText(getResources().getString(R.string.permission_location_required));

        Button config_btn = localView.findViewById(R.id.dialog_confirm_button);
        config_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                locationDialog.dismiss();
                locationDialog = null;
                LocationManager locationManager = (LocationManager) BaseActivity.this.getSystemService(Context.LOCATION_SERVICE);
                // The location source settings screen opens only when the GPS provider is off.
                // Request code 0 is not handled by onRequestPermissionsResult.
                boolean gpsLocation = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                if (!gpsLocation) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }

            }
        });
        locationDialog.setCanceledOnTouchOutside(false);
        locationDialog.show();
        //设置显示大小
        DisplayMetrics dm = MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext().getResources().getDisplayMetrics();
        int pxWidth = dm.widthPixels;
        locationDialog.getWindow().setLayout(pxWidth / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Requests the whole PERMISSIONS array as soon as any one entry is missing; the system prompts
     * only for the entries not yet granted.
     */
    public void checkPermission() {
        boolean granted = true;
        for (String per : PERMISSIONS) {
            if (!permissionGranted(per)) {
                granted = false;
                break;
            }
        }

        if (!granted) {
            requestPermissions();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("-----------------on onPause " + MyActivityManager.getInstance().getCurrentActivity().getClass());
        // The upload timer is stopped before unbinding, while myBind is still usable.
        if (myBind != null) {
            myBind.stopUploadTimer();
        }

        if (serviceConnection != null) {
            // Cleared after unbinding so that a second onPause without an onResume in between does
            // not unbind the same connection twice.
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        // stopService does not end a service while another screen's binding is still active, so
        // the service can outlive this call.
        if (bindIntent != null) {
            stopService(bindIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void finish() {
        // Stops the upload timer and the service but does not unbind; unbinding happens in
        // onPause.
        super.finish();
        System.out.println("-----------------on finish");
        if (myBind != null) {
            myBind.stopUploadTimer();
        }

        if (bindIntent != null) {
            stopService(bindIntent);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here makes the font-scale reset run as soon as the user changes the
        // system font size.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Any font scale other than 1 triggers a reset. The fresh Configuration holds default
        // values in every field, fontScale 1 included, and it is applied to this activity's
        // resources.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed for both press and release on every subclass screen, so back
        // navigation never reaches the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch-down is checked; the event is still passed on, so the tapped view
        // handles it normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 点击位置在输入框之外时返回 true
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText counts; any other focused view or no focus returns false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();

            // Bounds are strict, so an edge tap counts as outside. For an EditText at (100,200)
            // sized 300x50, a tap at x=100 or y=250 hides the keyboard.
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }

        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A view detached from its window has no token, so nothing is hidden in that case.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        System.out.println("------onMultiWindowModeChanged is " + isInMultiWindowMode);
        if(isInMultiWindowMode){
            // The status report is sent only when person data with a non-null id exists; the
            // dialog is shown either way.
            if (AgoraApplication.getInstance().getUserDataCenter().getPersonData() != null && AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() != null) {
                System.out.println("------------------------- multiWindow");
                Tools.updateStatus(null, "multiWindow", 100F, 1, 1, null, betteryCharg);
            }
            // The dialog cannot be cancelled by back or by an outside touch, and it fills the
            // window until the screen leaves multi-window mode.
            if (!isShowMultiWindowModeChangedDialog) {
                isShowMultiWindowModeChangedDialog = true;
                View customView = LayoutInflater.from(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).inflate(R.layout.dialog_exam_background_cheating, null, false);

                MultiWindowModeChangedDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext())
                        .setView(customView)
                        .create();

                TextView alertTipsTextView = customView.findViewById(R.id.tipTextView);
                alertTipsTextView.setText("本软件禁止分屏或小窗使用，请全屏后继续使用");

                MultiWindowModeChangedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MyActivityManager.getInstance().getCurrentActivity().finish();
                        isShowMultiWindowModeChangedDialog = false;
                    }
                });
                MultiWindowModeChangedDialog.setCanceledOnTouchOutside(false);
                MultiWindowModeChangedDialog.setCancelable(false);
                MultiWindowModeChangedDialog.show();
                MultiWindowModeChangedDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            }
        }else{
            // Leaving multi-window only acts if this instance showed the dialog; it then reports
            // closeMultiWindow and dismisses the dialog.
            if (MultiWindowModeChangedDialog != null && isShowMultiWindowModeChangedDialog) {
                if (AgoraApplication.getInstance().getUserDataCenter().getPersonData() != null && AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() != null) {
                    System.out.println("------------------------- closeMultiWindow");
                    Tools.updateStatus(null, "closeMultiWindow", 100F, 1, 1, null, betteryCharg);
                }
                MultiWindowModeChangedDialog.dismiss();
                isShowMultiWindowModeChangedDialog = false;
            }
        }
    }


    @Override
    public void onUploadFinishedCallback(String fileName){
        System.out.println("----------------onUploadFinishedCallback is " + fileName);
        // Each finished upload's file name is passed to Tools.videoAdd.
        Tools.videoAdd(fileName);
    }

    @Override
    public void onUploadingCallback(long total, long current, String fileName) {
    }



    private AlertDialog downloadFailureDialog;
    /**
     * Set to true when the failure dialog is first shown and never reset, so every later failure
     * retries the mp3 download without showing a dialog.
     */
    private boolean isShowDownloadFailureDialog = false;


    @Override
    public void onDownloadingCallback(int size, int progress){
    }

    @Override
    public void onDownloadingSpeedTestCallback(int speed){
    }

    @Override
    public void onDownloadingOnFailureCallback(){
        if (MyActivityManager.getInstance().getCurrentActivity() != null) {
            // Failures that arrive while LiveActivity is in front are ignored, with no dialog and
            // no retry.
            if (!MyActivityManager.getInstance().getCurrentActivity().getClass().equals(LiveActivity.class)) {

                if (isShowDownloadFailureDialog) {
                    myBind.openDownloadMp3(this);

                } else {
                    isShowDownloadFailureDialog = true;
                    View localView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_exam_cheating, null, false);
                    downloadFailureDialog = new AlertDialog.Builder(this.getWindow().getContext()).setView(localView).create();

                    TextView tips = localView.findViewById(R.id.tipTextView);
                    tips.setText(getResources().getString(R.string.download_mp3_fail));

                    Button retryBtn = localView.findViewById(R.id.dialog_confirm_button);
                    retryBtn.setText(getResources().getString(R.string.retry));
                    retryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadFailureDialog.dismiss();
                            // Retry dismisses the dialog and starts the mp3 download again through
                            // the service binder.
                            myBind.openDownloadMp3(BaseActivity.this);
                        }
                    });
                    downloadFailureDialog.setCanceledOnTouchOutside(false);
                    downloadFailureDialog.show();
                    // Width comes from the base context's metrics, giving the same 3/4-width rule
                    // as the other dialogs.
                    DisplayMetrics dm = this.getBaseContext().getResources().getDisplayMetrics();
                    int pxWidth = dm.widthPixels;
                    downloadFailureDialog.getWindow().setLayout(pxWidth / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }

    }

    @Override
    public void onDownloadingFinishCallback(){

    }

    protected AgoraApplication application() {
        // The cast requires the manifest to use AgoraApplication as the application class; the RTC
        // helpers below all go through it.
        return (AgoraApplication) getApplication();
    }

    protected RtcEngine rtcEngine() {
        return application().rtcEngine();
    }

    protected EngineConfig config() {
        return application().engineConfig();
    }

    protected StatsManager statsManager() {
        return application().statsManager();
    }

    protected void registerRtcEventHandler(EventHandler handler) {
        // Handlers are registered with and removed from the application's list, so a subclass
        // should remove its handler before it is destroyed.
        application().registerEventHandler(handler);
    }

    protected void removeRtcEventHandler(EventHandler handler) {
        application().removeEventHandler(handler);
    }

    //EventHandler
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onUserOffline(int uid, int reason) {

    }

    @Override
    public void onAudioMixingStateChanged(int uid, int reason) {

    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {

    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

    }

    @Override
    public void onLastmileQuality(int quality) {

    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats) {

    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {

    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {

    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {

    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onConnectionLost() {

    }
}
