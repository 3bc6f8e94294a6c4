/*
 * Bound service that supports a download. On Android O and later it promotes itself to the
 * foreground with a low-importance notification. A Timer reports the bytes counted since the
 * previous tick to callback every 500 ms. Clients drive the service through DownloadBind, which
 * resets the cancel flag and retry count, raises cancellation and stops the speed timer, while
 * onDestroy cancels both timers.
 */
package io.agora.openlive.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.sdk.android.oss.OSS;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.utils.DownloadListener;
import io.agora.openlive.utils.URLUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadBackgroundService extends Service implements DownloadListener {


    private Timer timer = new Timer();
    private Timer deviceTimer = new Timer();
    private OSS oss;
    private String uploadUrl;
    private String fileName;
    private boolean isUploading = false;
    private boolean isShowBlueToothDialog = false;
    private boolean isShowPhoneDialog = false;
    private  int retryCount = 5;
    private AlertDialog blueToothDialog;
    private AlertDialog phoneDialog;
    private TelephonyManager tm;
    private PhoneStateListener phoneStateListener;
    private boolean isZipDownload = false;
    private int downloadCount = 0;
    /**
     * Must be assigned before openSpeedTimer, because the speed task calls it on the Timer's
     * thread without a null check.
     */
    public DownloadBackgroundCallback callback;
    private boolean cancelDownload = false;

    private int bytesCount = 0;

    private TimerTask task;

    @Override
    public void onCreate() {
        NotificationManager manager = (NotificationManager) AgoraApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, and startForeground runs the service in
        // the foreground under notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            String description = URLUtils.APP_NAME;
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(id,description, importance);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(
                    getApplicationContext(), id).build();

            startForeground(1, notification);
        }


        super.onCreate();
    }

    /**
     * A TimerTask can be scheduled only once, so each start of the speed timer needs a fresh task.
     * After each report the counter is zeroed, so every report covers exactly one interval.
     */
    public void openSpeedTask() {
        task = new TimerTask(){
            @Override
            public void run() {
                callback.onDownloadingSpeedTestCallback(bytesCount);
                bytesCount = 0;
            }
        };
    }

    public void openSpeedTimer() {
        // A cancelled Timer cannot take new tasks, so the old one is cancelled and replaced.
        if (timer != null) {
            timer.cancel();
        }
        openSpeedTask();
        timer = new Timer();
        // Zero delay gives an immediate first report, then one every 500 ms; a report of 25000
        // bytes therefore means about 50000 bytes per second.
        timer.schedule(task, 0, 500);
    }



    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        deviceTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBind();
    }

    public class DownloadBind extends Binder {

        public void log() {
            Toast.makeText(DownloadBackgroundService.this, "服务", Toast.LENGTH_SHORT).show();
        }

        /**
         * Prepares for a new download by clearing the cancel flag and restoring five retries.
         */
        public void openTimer(DownloadBackgroundCallback callback){

            cancelDownload = false;
            retryCount = 5;
            System.out.println("------------------------download timer");
        }

        public void cancelDownload() {
            cancelDownload = true;
        }

        /**
         * Both references are nulled after cancelling, so a later onDestroy skips the timer and
         * openSpeedTimer starts from a fresh Timer.
         */
        public void closeTimer() {
            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }
            if(task != null) {
                task.cancel();
                task = null;
            }
        }
    }

    @Override
    public void onDownloading(final int progress) {
        System.out.println("-----------------onDownloading "+progress);
        if(isZipDownload) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = progress;

        }
    }

    @Override
    public void onDownloadFailed() {
        Message message = new Message();
        message.what = 3;
    }

    @Override
    public void onDownloadSuccess() {
        System.out.println("-----------------onDownloadSuccess");

        Message message = new Message();
        message.what = 5;
    }

}
