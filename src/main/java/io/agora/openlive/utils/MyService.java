/*
 * Service bound by the screens, brought to the foreground on O and later. init stores the calling
 * BaseActivity as the target of upload, download and location-prompt callbacks, and the binder's
 * open methods start three jobs. Uploads run on a Timer thread every 5 s through the synchronized
 * uploadFiles, which fetches OSS settings when the session lacks them, pushes each pending
 * recording as a multipart upload and appends its name to the upload records. Broadcast downloads
 * run on a one-off thread guarded by the downloading flag, and location fixes arrive on the main
 * looper and are stored in the application. Results reach the screen through mainHandler.
 */
package io.agora.openlive.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.activities.DownloadBackgroundCallback;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.activities.UploadListCallback;
import io.agora.openlive.activities.UserDataCenter;
import io.agora.openlive.customview.BoardcastListView;
import io.agora.openlive.result.LoginResult.DownloadBroadcast;
import io.agora.openlive.result.OssInfoResult;
import io.agora.openlive.result.ResultV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Foreground service kept bound by every screen: it uploads the mp4 recordings to OSS, downloads
 * the exam's scheduled broadcast audio and keeps the device location up to date.
 */
public class MyService extends Service implements LocationListener {

    /**
     * Uploads and downloads run on worker threads, so their callbacks to the screen are posted
     * through this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer uploadTimer;
    /**
     * Set on the main thread when a download starts and cleared by the download thread; a request
     * made while it is set is ignored.
     */
    private boolean downloading;
    /**
     * Once true, later openLocationTimer calls register no more listeners; onDestroy removes the
     * updates.
     */
    private boolean locating;
    private UploadListCallback uploadCallback;
    private DownloadBackgroundCallback downloadCallback;
    /**
     * Screen asked to prompt the user when GPS is off.
     */
    private BaseActivity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService on O+, so it must enter the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id must match the one given to the builder; low importance shows the
            // notice without sound.
            manager.createNotificationChannel(new NotificationChannel("upload", URLUtils.APP_NAME, NotificationManager.IMPORTANCE_LOW));
            // The notification id must be nonzero for startForeground.
            startForeground(2, new Notification.Builder(this, "upload")
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(URLUtils.APP_NAME)
                    .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MyBind, but all of them drive the same service state.
        return new MyBind();
    }

    @Override
    public void onDestroy() {
        // Timer.cancel does not interrupt an upload already running; that run finishes on its own
        // thread.
        stopUpload();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    public class MyBind extends Binder {

        public void init(BaseActivity activity) {
            // BaseActivity serves as both callbacks; a later init replaces the earlier screen for
            // all three roles.
            uploadCallback = activity;
            downloadCallback = activity;
            MyService.this.activity = activity;
        }

        /** Uploads this candidate's recordings of this exam, every 5 s. */
        public void openUploadTimer() {
            startUpload(false);
        }

        /** Uploads every recording in SAVEPATH, every 5 s. */
        public void openAllUploadTimer() {
            startUpload(true);
        }

        public void stopUploadTimer() {
            stopUpload();
        }

        public void openDownloadMp3(BaseActivity activity) {
            // The callback is replaced even when the request is then ignored.
            downloadCallback = activity;
            UserDataCenter data = AgoraApplication.getUserDataCenter();
            // Needs a session with exam, person and broadcast data; a download already running
            // also makes this a no-op.
            if (downloading || data.getExamData() == null || data.getPersonData() == null || data.getBroadcast() == null) {
                return;
            }
            downloading = true;
            new Thread(() -> {
                boolean ok = downloadMp3(data.getBroadcast().getDir());
                // Cleared before the failure is posted; on success nothing is posted, and screens
                // read the saved list instead.
                downloading = false;
                if (!ok) {
                    mainHandler.post(() -> downloadCallback.onDownloadingOnFailureCallback());
                }
            }).start();
        }

        /** Keeps AgoraApplication's location fresh from the GPS and network providers. */
        public void openLocationTimer() {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Location is off: the screen asks the user to turn it on.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Only prompts; the rest still runs, so the network provider can be used while GPS
                // is off.
                activity.locationPermissions();
            }
            // Either fine or coarse permission is enough to continue.
            if (locating || (ContextCompat.checkSelfPermission(MyService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MyService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // Set only when a provider is enabled, so a call made while both are off can
                    // register later.
                    locating = true;
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        // Stores the last known fix at once, so the app has a location before the
                        // first update.
                        onLocationChanged(last);
                    }
                    // Updates at most every 10 s with no minimum distance, delivered on the main
                    // looper.
                    manager.requestLocationUpdates(provider, 10000, 0, MyService.this, Looper.getMainLooper());
                }
            }
        }
    }

    private void startUpload(final boolean all) {
        // Replaces any earlier timer; a run of the old timer still in progress holds the new one
        // back through the synchronized uploadFiles.
        stopUpload();
        uploadTimer = new Timer();
        // Fixed delay: a tick that is still uploading holds the next one back.
        uploadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uploadFiles(all);
            }
        }, 0, 5000);
    }

    private void stopUpload() {
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    /**
     * Uploads, one at a time, the finished recordings `<personId>_<examId>_<startMs>_<clientType>.mp4`
     * not yet recorded as uploaded. An uploaded file stays in SAVEPATH: the upload lists show it
     * as done when its name is in the upload record. One run at a time: a restarted timer's run
     * waits for the one still uploading, then reads the record it wrote.
     */
    private synchronized void uploadFiles(boolean all) {
        UserDataCenter data = AgoraApplication.getUserDataCenter();
        File[] files = new File(URLUtils.SAVEPATH).listFiles();
        boolean session = data.getExamData() != null && data.getPersonData() != null;
        // Returns when the directory cannot be listed, when per-exam mode has no session, or when
        // there are no OSS settings and none can be fetched (fetching needs a session).
        if (files == null || (!all && !session) || (data.getOssVideoInfoResult() == null && (!session || fetchOssInfo(data) == null))) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String[] parts = name.split("_");
            // Reread for every file because each upload below appends to the record. All mode
            // reads the combined record, otherwise the current exam's.
            String done = all ? Tools.readAllUploadObject() : Tools.readUploadObject(data.getExamData().getId(), data.getPersonData().getId());
            // Skips names not shaped like 12_34_567_x.mp4, empty files, recorded files, the file
            // now being written and, outside all mode, other persons' or exams' files.
            if (!name.matches("\\d+_\\d+_\\d+_.+\\.mp4") || file.length() == 0 || Tools.isInUploadRecord(done, name) || name.equals(data.getNowWriteFileName())
                    || (!all && !name.startsWith(data.getPersonData().getId() + "_" + data.getExamData().getId() + "_"))) {
                continue;
            }
            // The session's OSS settings are used for every file, including other exams' files in
            // all mode.
            String key = upload(file, data.getOssVideoInfoResult());
            if (key == null) {
                return;   // tried again on the next tick
            }
            // Readers open the per-exam record as (examId, personId).
            Tools.writeUploadObject(this, Tools.readUploadObject(parts[1], parts[0]) + name + ",", parts[1], parts[0]);
            // Also appended to the combined record read by all mode.
            Tools.writeAllUploadObject(this, Tools.readAllUploadObject() + name + ",");
            // The uploaded object key is handed to the screen on the main thread.
            mainHandler.post(() -> uploadCallback.onUploadFinishedCallback(key));
        }
    }

    /** Fetches the exam's OSS settings as the notice screen does and keeps them in the persisted session. */
    private OssInfoResult fetchOssInfo(UserDataCenter data) {
        Map<String, Object> params = new TreeMap<>();
        // TreeMap keeps the keys in alphabetical order, so the JSON that is hashed for the sign
        // has a fixed layout; authKey goes into the hash only and is removed before sending.
        params.put("authKey", URLUtils.AES_KEY);
        // Sent as a JSON number, not a string.
        params.put("examId", Integer.parseInt(data.getExamData().getId()));
        params.put("fileType", "video");
        params.put("room", data.getPersonData().getRoom());
        Gson gson = new Gson();
        String sign = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        try {
            ResultV2 result = new Retrofit.Builder().baseUrl(URLUtils.UTIL_BASE_URL).addConverterFactory(GsonConverterFactory.create()).build()
                    .create(PostRequest_Interface.class)
                    .ossInfo(sign, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params))).execute().body();
            // getCode() is the success flag; any other outcome yields null and the caller tries
            // again on a later tick.
            if (result == null || !result.getCode()) {
                return null;
            }
            // The reply's data field is Base64 AES ciphertext of the settings JSON.
            data.setOssVideoInfoResult(gson.fromJson(EncryptUtils.decrypt(result.getData()), OssInfoResult.class));
            // Saves the whole session, so other screens and later runs find the settings without
            // fetching them again.
            Tools.persistentObject(this, gson.toJson(data));
            return data.getOssVideoInfoResult();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Multipart upload with the session's OSS settings; returns the object key, or null on failure. */
    private String upload(File file, OssInfoResult info) {
        // Stored endpoint and bucket values, when present, take precedence over the session's OSS
        // settings.
        SharedPreferences preferences = getSharedPreferences("userData", Context.MODE_PRIVATE);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000);
        conf.setSocketTimeout(60 * 1000);
        // Up to 5 concurrent part requests and 10 retries, with 60 s connect and socket timeouts.
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(10);
        OSSClient oss = new OSSClient(getApplicationContext(), preferences.getString("endpoint", info.getEndpoint()),
                new OSSStsTokenCredentialProvider(info.getAccessKeyId(), info.getAccessKeySecret(), info.getSecurityToken()), conf);
        ObjectMetadata metadata = new ObjectMetadata();
        // Objects are created with a public-read ACL.
        metadata.setHeader("x-oss-object-acl", "public-read");
        // The file name is appended directly to ossPath, so any separator must already end
        // ossPath.
        String key = info.getOssPath() + file.getName();
        String path = file.getAbsolutePath();
        MultipartUploadRequest request = new MultipartUploadRequest(preferences.getString("bucket", info.getBucketName()), key, path, metadata);
        // 1 MiB parts.
        request.setPartSize(1048576);
        // Progress goes to the screen with the local path so it can match the right list entry.
        request.setProgressCallback((OSSProgressCallback<MultipartUploadRequest>) (r, current, full) ->
                mainHandler.post(() -> uploadCallback.onUploadingCallback(current, full, path)));
        try {
            // Blocks this timer thread until the whole file has been sent or the upload fails.
            oss.multipartUpload(request);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the exam's broadcasts, downloads each scheduled mp3 into filesDir/<dir>/ and keeps
     * the list in the persisted session (screens reload it from disk).
     */
    private boolean downloadMp3(String dir) {
        try {
            ResultV2 result = BoardcastListView.broadcastCall().execute().body();
            if (result == null || !result.getCode()) {
                return false;
            }
            ArrayList<DownloadBroadcast> list = new Gson().fromJson(EncryptUtils.decrypt(result.getData()), new TypeToken<ArrayList<DownloadBroadcast>>() {}.getType());
            ArrayList<DownloadBroadcast> scheduled = new ArrayList<>();
            OkHttpClient client = new OkHttpClient();
            for (DownloadBroadcast broadcast : list) {
                // Only mp3 entries with a positive send time are downloaded and kept; all others
                // are dropped from the saved list.
                if (broadcast.getFileUri() == null || !broadcast.getFileUri().endsWith(".mp3") || broadcast.getSendTime() <= 0) {
                    continue;
                }
                File file = new File(Tools.getLocalFilepath(this, broadcast.getFileUri(), dir));
                // A file already on disk is reused without downloading it again.
                if (!file.exists()) {
                    okhttp3.Response response = client.newCall(new Request.Builder().url(broadcast.getFileUri()).build()).execute();
                    // Any failed response aborts the whole run with false, and the list is not
                    // saved.
                    if (!response.isSuccessful()) {
                        response.close();
                        return false;
                    }
                    file.getParentFile().mkdirs();
                    // Written to a .part file and renamed afterwards, so an interrupted download
                    // never carries the final name that the exists() check above accepts.
                    File part = new File(file.getPath() + ".part");
                    BufferedSink sink = Okio.buffer(Okio.sink(part));
                    sink.writeAll(response.body().source());
                    sink.close();
                    response.close();
                    part.renameTo(file);
                }
                scheduled.add(broadcast);
            }
            UserDataCenter data = AgoraApplication.getUserDataCenter();
            // Replaces the previous list with only the scheduled broadcasts.
            data.setDownloadBroadcast(scheduled);
            Tools.persistentObject(this, new Gson().toJson(data));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Runs on the main looper given in requestLocationUpdates.
        AgoraApplication.getInstance().setLocation(location);
    }

    // Abstract before API 30, so they are kept for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
