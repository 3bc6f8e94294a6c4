/*
 * Static helpers for an Android client covering bitmap transforms, time and size formatting,
 * toasts and a dialog, plain-text records in app-private storage, and asynchronous Retrofit calls
 * to a backend. The signed calls uploadLog, updateStatus and videoAdd build the same way: a
 * TreeMap of parameters including an auth key is turned into JSON with Gson and MD5-hashed into a
 * signature, then the key is removed and the remaining JSON is sent as the body together with that
 * signature. objDetect signs the exact body it sends with an API secret instead. Many methods read
 * the UserDataCenter held by AgoraApplication, so it must be populated (for example by
 * getPersistentObject) before they run. Record files are written with openFileOutput and read back
 * from paths rebuilt under getFilesDir, so each writer and reader pair must build the same file
 * name.
 */
package io.agora.openlive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.activities.UserDataCenter;
import io.agora.openlive.customview.RequestCallback;
import io.agora.openlive.result.AudioModel;
import io.agora.openlive.result.ObjDetectResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.ResultV2Str;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Most members are static; path, localFilePath, createFile and writeFile belong to an instance and
 * need a Tools object.
 */
public class Tools {


    /**
     * One retry counter is shared by every uploadLog chain, so overlapping uploads of different
     * log files draw on the same budget of three retries.
     */
    public static int logRetryCount = 0;

    String path = "/storage/emulated/0/DCIM/output.mp4";

    /**
     * Built from the current time when the instance is created, with an .mp4 suffix; createFile
     * later replaces it with a new .mp3 path.
     */
    String localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record" + System.currentTimeMillis() + ".mp4";

    /**
     * Returns false when the file is absent and also when building the File throws, for example
     * because a null path makes new File throw NullPointerException.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                System.out.println("文件不存在");
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        System.out.println("文件存在");
        return true;
    }

    /**
     * 获取
     *
     * @param context
     * @param personId
     * @param examId
     * @return
     */
    public static String getIsGetExam(Context context, String personId, String examId) {

        // The key is personId and examId joined with no separator, so ("1","23") and ("12","3")
        // share the key "123"; the result is "" until setIsGetExam has stored "1".
        SharedPreferences preferences = context.getSharedPreferences("getExam", context.MODE_PRIVATE);

        return preferences.getString(personId + examId, "");

    }

    /**
     * 设置
     *
     * @param context
     * @param personId
     * @param examId
     */
    public static void setIsGetExam(Context context, String personId, String examId) {

        SharedPreferences preferences = context.getSharedPreferences("getExam", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();//获取编辑器

        editor.putString(personId + examId, "1");

        // commit writes synchronously, so a getIsGetExam call made right after this returns
        // already sees "1".
        editor.commit();

    }


    /**
     * Decodes with default options; the result is whatever BitmapFactory returns, which is null
     * when the path cannot be read or decoded.
     */
    public static Bitmap getNativeImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(imagePath, options);
        return BitmapFactory.decodeFile(imagePath, options);
    }


    /**
     * 往服务器获取图片
     *
     * @param urlStr
     * @return
     */
    public static  Bitmap getHttpBitmap(String urlStr) {

        URL myFileUrl = null;
        Bitmap bitmap = null;

        try {
            // A malformed URL returns null at once, without opening a connection.
            myFileUrl = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            // HttpURLConnection treats a timeout of zero as no timeout, so connect waits until the
            // connection succeeds or fails.
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();

            // decodeStream returns null for data that is not an image; an IOException also leaves
            // bitmap null, so callers cannot tell these two cases apart.
            bitmap = BitmapFactory.decodeStream(is);

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;

    }

    /**
     * Returns a horizontally mirrored copy of the same width and height; createBitmap applies the
     * (-1, 1) scale around the source rectangle, so the flipped pixels land back at x from 0 to
     * width and the input bitmap is left unchanged.
     */
    public static Bitmap convertBitmap(Bitmap inputBitmap) {

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        Canvas canvas = new Canvas();

        Matrix m = new Matrix();
        m.postScale(-1, 1);   //镜像水平翻转

        Bitmap newBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, width, height, m, true);

        canvas.drawBitmap(newBitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);

        return newBitmap;

    }


    /**
     * Scales the image so its shorter edge equals edgeLength, then crops the centred edgeLength
     * square; a null bitmap or an edgeLength of zero or less gives null.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {

        if (null == bitmap || edgeLength <= 0) {

            return null;

        }

        Bitmap result = bitmap;

        int widthOrg = bitmap.getWidth();

        int heightOrg = bitmap.getHeight();

        // Only images larger than edgeLength in both dimensions are processed; any other bitmap is
        // returned as is, so it may not be square.
        if (widthOrg > edgeLength && heightOrg > edgeLength) {

            // Example: 400x300 with edgeLength 150 gives longerEdge 150*400/300 = 200, a 200x150
            // scaled image, xTopLeft (200-150)/2 = 25 and yTopLeft 0, so the crop is the 150x150
            // block starting at x 25.
            int longerEdge = edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg);

            int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;

            int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;

            //从图中截取正中间的正方形部分。
            int xTopLeft = (scaledWidth - edgeLength) / 2;

            // A failure while scaling or cropping returns null rather than the uncropped bitmap.
            int yTopLeft = (scaledHeight - edgeLength) / 2;

            try {

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

                Matrix matrix = new Matrix();
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength, matrix, true);

                scaledBitmap.recycle();

            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    /**
     * 获取系统语言类型
     *
     * @return zh:中文。en:英文
     */
    public static String getLanguage(Context context) {
        // Returns the language code of the configuration's primary locale, such as "zh" or "en".
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Creates the toast with empty text and sets the message afterwards, then centres it on screen
     * for the long duration.
     */
    public static void showToast(Context context, String message) {

        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);

        toast.setText(message);

        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }

    /**
     * Same as showToast but shown for the short duration.
     */
    public static void showToastShort(Context context, String message) {

        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        toast.setText(message);

        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }

    /**
     * Shows the network_anomalies string resource as a long, centred toast.
     */
    public static void connectFailure(Context context) {

        Tools.showToast(context, context.getResources().getString(R.string.network_anomalies));

    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * timeStamp must be epoch milliseconds as a decimal string, otherwise parseLong throws
     * NumberFormatException; only the time of day is returned and the date is dropped.
     */
    public static String formatTimeStamp(String timeStamp) {
        Date date = new Date();
        date.setTime(Long.parseLong(timeStamp));

        // Used when the user data centre holds no time info; for example "0" formats as "08:00:00"
        // in this zone.
        String timeZone = "Asia/Shanghai";

        if (AgoraApplication.getInstance().getUserDataCenter().getTimeInfo() != null) {
            timeZone = AgoraApplication.getInstance().getUserDataCenter().getTimeInfo().getTimeZone();
        }

        String pattern = "HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // TimeZone.getTimeZone falls back to GMT for an unknown zone id, so an invalid server
        // value formats in GMT instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);

    }


    /**
     * Turns a millisecond count into "HH:mm:ss", or into "<days><day or days string> HH:mm:ss"
     * once it reaches 24 hours; days are not zero-padded.
     */
    public static String formatDuring(Context context, String mss) {
        String result = "";
        long millis = Long.parseLong(mss);
        // Each unit keeps only its remainder: 90061000 ms gives hours 25, minutes 61000/60000 = 1
        // and seconds 1000/1000 = 1.
        long hours = millis / (1000 * 60 * 60);
        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (millis % (1000 * 60)) / 1000;
        String hoursStr = hours + "";
        if (hours < 10) hoursStr = "0" + hours;
        String minutesStr = minutes + "";
        if (minutes < 10) minutesStr = "0" + minutes;
        String secondsStr = seconds + "";
        if (seconds < 10) secondsStr = "0" + seconds;

        // For 90061000 ms, days = 25/24 = 1 and dayHours = 25 % 24 = 1, giving "1" + the singular
        // day string + " 01:01:01"; 3723000 ms gives "01:02:03".
        long days = hours / 24;

        if (days < 1) {
            result = hoursStr + ":" + minutesStr + ":" + secondsStr;
        } else {
            long dayHours = hours % 24;
            String dayHoursStr = (dayHours + "");
            if (dayHours < 10) {
                dayHoursStr = "0" + dayHours;
            }
            // The plural resource is chosen only when days is greater than 1, so exactly one day
            // uses the singular form.
            result = days + context.getResources().getString(days > 1 ? R.string.days : R.string.day) + " " + dayHoursStr + ":" + minutesStr + ":" + secondsStr + "";
        }
        return result;
    }

    //    上传日志文件，失败时最多重试3次
    public static void uploadLog(String logFilePath) {

        // A missing path or a directory ends the upload silently, with no retry and no change to
        // the counter.
        File file = new File(logFilePath);
        if (!file.exists()) {
            return;
        }
        if (!file.isFile()) {
            return;
        }

        // The whole log is read into memory and sent as the loggerStr value.
        String logger = Tools.fetchLoggerStr(logFilePath);

        String baseUrl = URLUtils.UTIL_BASE_URL;

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // TreeMap keeps keys in sorted order, so the JSON hashed for the signature has the same
        // key order whenever the values are the same.
        Map<String, Object> params = new TreeMap<>();
        String authKey = URLUtils.AES_KEY;
        params.put("authKey",authKey);
        params.put("loggerStr", logger);
        params.put("roomNum", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getRoom());
        params.put("timestamp",System.currentTimeMillis()+"");

        Gson gson = new Gson();
        String json = gson.toJson(params);

        // The hash covers the JSON that still contains authKey, so the key takes part in the
        // signature while never being sent itself.
        String sign = EncryptUtils.md5(json);

        // Removing authKey and serialising again gives the body actually posted, which differs
        // from the hashed text only by the missing key.
        params.remove("authKey");
        json = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json);
        Call<ResultV2> call = request.uploadLogFile(sign, requestBody);
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                // Success needs both a body and getCode() returning true; the counter is reset and
                // the local log deleted so it is not uploaded again.
                if (response.body() != null && response.body().getCode()) {
                    logRetryCount = 0;
                    file.delete();
                } else {
                    // A retry calls uploadLog again, which re-reads the file and re-signs with a
                    // fresh timestamp; starting from 0 this allows at most four attempts in total.
                    if (logRetryCount < 3) {
                        logRetryCount++;
                        Tools.uploadLog(logFilePath);
                    } else {
                        logRetryCount = 0;
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                if (logRetryCount < 3) {
                    logRetryCount++;
                    Tools.uploadLog(logFilePath);
                } else {
                    // Resetting after the last retry lets the next, unrelated upload start with a
                    // full budget again.
                    logRetryCount = 0;
                }
            }
        });

    }

    /**
     * Reads the file as text in 1024-character chunks using the platform default charset; if an
     * exception occurs, whatever was read up to that point is returned, which is "" when the file
     * cannot be opened.
     */
    public static String fetchLoggerStr(String logFilePath) {
        File file = new File(logFilePath);
        FileInputStream fin = null;

        StringBuilder builder = new StringBuilder("");
        try {
            fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fin);
            char[] buffer = new char[1024];
            int i = reader.read(buffer);

            while (i > 0) {
                String string = new String(buffer, 0, i);
                builder.append(string);

                i = reader.read(buffer);
            }

            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Sends an image to the detection service, choosing the endpoint from the algorithm info uri,
     * then its bakUri, then the URLUtils default; key and secret are overridden whenever the
     * algorithm info supplies them.
     */
    public static void objDetect(String img) {

        System.out.println("------------------------objDetect");

        String baseUrl = URLUtils.UTIL_Algorithmic_URL;
        String apiKey = URLUtils.APIKey;
        String apiSecret = URLUtils.APISecret;

        // getAlgorithmInfo() must be non-null here, since every branch calls a getter on it.
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri() != null) {
            baseUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri();
        } else if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri() != null){
            baseUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri();
        }

        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey() != null) {
            apiKey = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey();
        }

        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret() != null) {
            apiSecret = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret();
        }

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // A HashMap is enough here because the signature is computed over the exact JSON string
        // that is sent, whatever its key order.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> info = new HashMap<>();
        info.put("examId", AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        info.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());


        Gson gson = new Gson();
        params.put("img", img);
        params.put("info", info);
        String json = gson.toJson(params);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json);
        // The credential passed with the body is "apiKey:signature", where the signature comes
        // from signParams over the body JSON and apiSecret.
        Call<ObjDetectResult> call = request.objcetDetect(requestBody, apiKey + ":" + io.agora.openlive.activities.EncryptUtils.signParams(json, apiSecret));
        call.enqueue(new Callback<ObjDetectResult>() {
            // Both callbacks only print a line; the detection result in the response body is not
            // read.
            @Override
            public void onResponse(Call<ObjDetectResult> call, Response<ObjDetectResult> response) {
                System.out.println("detect obj 请求成功");
            }

            @Override
            public void onFailure(Call<ObjDetectResult> call, Throwable t) {
                System.out.println("detect obj 请求失败");

            }
        });

    }

    //    录音相关
    private void createFile() {
        // Each call points localFilePath at a new timestamped .mp3 file in the external storage
        // root and creates it empty if absent; a creation failure is only printed.
        localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record" + System.currentTimeMillis() + ".mp3";
        File file = new File(localFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes data to a new file, creating missing parent directories first; returns false for an
     * existing file, so it never overwrites, and false on any exception.
     */
    public boolean writeFile(String path, byte[] data) {
        FileOutputStream dos = null;
        try {
            File f = new File(path);
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (f.exists()) {
                return false;
            } else {
                f.createNewFile();
            }
            dos = new FileOutputStream(path);
            dos.write(data);
            // Syncing the descriptor forces the bytes to storage before true is returned; the
            // stream is closed in finally on every path.
            dos.getFD().sync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Writes to the app-private file "<fileName>.txt"; MODE_PRIVATE replaces any earlier content,
     * and getBytes uses the default charset.
     */
    public static void writeAudioId(Context context, String fileName, String writeStr) {
        try {
            FileOutputStream out = context.openFileOutput(fileName + ".txt", Context.MODE_PRIVATE);
            out.write(writeStr.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Converts bytes to mebibytes by dividing by 1024 twice: 5242880 bytes gives 5.0.
     */
    private static double formatSize(long bytes) {
        double sizeMb = 0;
        double sizeKb;
        sizeKb = (float) bytes / 1024;
        sizeMb = (float) sizeKb / 1024;
        return sizeMb;
    }

    /**
     * 返当前可用存储空间的大小
     *
     * @return
     */
    public static double checkFreeMemory() {
        // Measures free space on the external storage volume that is available to the app.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // availableBlocks times blockSize gives free bytes; 1000000 blocks of 4096 bytes are
        // 4096000000 bytes, which formatSize returns as 3906.25, while the gigabyte figure is only
        // printed.
        long availableBytes = availableBlocks * blockSize;
        float availableGb = availableBytes / 1024 / 1024 / 1024.0f;
        System.out.println("++++++++++++++++++" + availableGb);
        return formatSize(availableBytes);
    }


    /**
     * Posts a signed status report for eventType; callBack may be null, and it hears true only for
     * a successful "submit_work" and false for any failed request.
     */
    public static void updateStatus(RequestCallback callBack, final String eventType, float battery, int downLink, int upLink, String img, int charging) {

        // totalMemory is the heap the runtime currently holds, reported in megabytes, for example
        // 134217728 bytes gives 128.0.
        float memory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024.0 * 1024.0));

        String baseUrl = URLUtils.UTIL_BASE_URL;

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new TreeMap<>();
        String authKey = URLUtils.AES_KEY;
        params.put("authKey",authKey);
        // 客户端关键数值提取
        params.put("battery", battery);  //电池电量
        params.put("charging", charging);  //充电状态
        params.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());
        params.put("cpu", 0);   //cpu使用率
        params.put("downLink", downLink); //下行网络速度

        params.put("eventType", eventType);

        if (AgoraApplication.getInstance().getUserDataCenter() != null) {
            if (AgoraApplication.getInstance().getUserDataCenter().getExamData() != null) {
                // Exam and person ids must be decimal integer strings, otherwise parseInt throws
                // before any request is built.
                params.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
            }

        }

        // The image is attached only for these event types, compared without regard to case; other
        // events send no img key.
        if (eventType.equalsIgnoreCase("qr_code_match") || eventType.equalsIgnoreCase("qr_code_mismatch") || eventType.equalsIgnoreCase("skipPhotoVerify") || eventType.equalsIgnoreCase("skipQrCodeVerify") || eventType.equalsIgnoreCase("submit_work") ) {

            params.put("img", img);

        }

        // Coordinates are included only when the exam has openLocation equal to 1 and the
        // application currently holds a location.
        if (AgoraApplication.getInstance().getUserDataCenter().getExamData() != null && AgoraApplication.getInstance().getUserDataCenter().getExamData().getOpenLocation() == 1) {

            if (AgoraApplication.getInstance().getLocation() != null) {

                params.put("latitude", AgoraApplication.getInstance().getLocation().getLatitude());

                params.put("longitude", AgoraApplication.getInstance().getLocation().getLongitude());

            }

        }


        params.put("memory", memory);  //内存占用(MB)

        if (AgoraApplication.getInstance().getUserDataCenter() != null) {
            if (AgoraApplication.getInstance().getUserDataCenter().getPersonData() != null) {
                params.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
            }
        }

        // time is sent as a number and timestamp as a string; they come from separate clock reads
        // and can differ by a millisecond.
        params.put("time", System.currentTimeMillis());

        params.put("timestamp",System.currentTimeMillis()+"");

        params.put("upLink", upLink);


        Gson gson = new Gson();

        String json = gson.toJson(params);

        String sign = EncryptUtils.md5(json);

        params.remove("authKey");
        json = gson.toJson(params);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json);
        Call<ResultV2Str> call = request.updateStatusData(sign, requestBody);
        call.enqueue(new Callback<ResultV2Str>() {
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {

                // Any response with a body counts as success here, whatever its content; among
                // successes only "submit_work" triggers the callback, so other events with a body
                // get no call.
                if (response != null && response.body() != null) {

                    if (eventType.equalsIgnoreCase("submit_work") ) {
                        if (callBack != null) {
                            callBack.updateStatusRequestCallback(eventType, true);
                        }

                    }

                } else {

                    if ( callBack != null ) {
                        callBack.updateStatusRequestCallback(eventType, false);
                    }

                }

            }

            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable t) {

                // Network failures report false for every event type, not just "submit_work".
                if ( callBack != null ) {
                    callBack.updateStatusRequestCallback(eventType, false);
                }

            }
        });

    }

    /**
     * Replaces the whole content of all_upload.txt in the app files directory; readAllUploadObject
     * and getAllUploadName read that same file.
     */
    public static void writeAllUploadObject(Context context, String object) {

        try {
            FileOutputStream out = context.openFileOutput("all_upload.txt", Context.MODE_PRIVATE);
            out.write(object.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lines are joined with no separator, so line breaks vanish; a missing file is logged and
     * gives "".
     */
    public static String readAllUploadObject() {
        String fileName = AgoraApplication.getInstance().getBaseContext().getFilesDir().getPath() + "/all_upload.txt";
        String res = "";
        File file = new File(fileName);
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    res += line;
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return res;
    }


    /** Whether the file at this path is one of the comma-ended names of an upload record. */
    public static boolean isInUploadRecord(String record, String filePath) {
        // The leading comma lets the first entry match and the file name must be followed by a
        // comma: record "a.mp4,b.mp4," with path "/x/b.mp4" checks ",a.mp4,b.mp4," for ",b.mp4,"
        // and finds it.
        return ("," + record).contains("," + filePath.substring(filePath.lastIndexOf("/") + 1) + ",");
    }

    /**
     * Overwrites "<personId>_<examId>_upload.txt"; readUploadObject rebuilds this exact name under
     * getFilesDir.
     */
    public static void writeUploadObject(Context context, String str, String personId, String examId) {
        try {
            FileOutputStream out = context.openFileOutput(personId + "_" + examId + "_" + "upload.txt", Context.MODE_PRIVATE);
            out.write(str.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same line-joining read as readAllUploadObject, returning "" when the file is missing.
     */
    public static String readUploadObject(String personId, String examId) {
        String fileName = AgoraApplication.getInstance().getBaseContext().getFilesDir().getPath() + "/" + personId + "_" + examId + "_" + "upload.txt";
        String res = "";
        File file = new File(fileName);
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    res += line;
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return res;
    }
    /**
     * The content is encoded with EncryptUtils.encodeToString before being written to
     * "<personId>_<examId>.txt", and getDelayObject reverses that.
     */
    public static void writeDelayObject(Context context, String str, String personId, String examId) {
        System.out.println("-------content is " + str);
        try {
            str = EncryptUtils.encodeToString(str);
            FileOutputStream out = context.openFileOutput(personId + "_" + examId + ".txt", Context.MODE_PRIVATE);
            out.write(str.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads, decodes and parses the list stored by writeDelayObject; a missing file gives "", and
     * Gson returns null for empty input, so callers can receive null rather than an empty list.
     */
    public static ArrayList<AudioModel> getDelayObject(String personId, String examId) {

        String jsonArray = readDelayObject(personId, examId);

        try {
            // If decoding fails, the exception is printed and the undecoded text is passed to Gson
            // as it stands.
            jsonArray = EncryptUtils.decodeToString(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("-------------jsonArray str+ " + jsonArray);
        Gson gson = new Gson();
        ArrayList<AudioModel> objects = gson.fromJson(jsonArray, new TypeToken<List<AudioModel>>() {
        }.getType());
        System.out.println("-------------jsonArray is +jsonArray+ " + objects);
        return objects;
    }


    /**
     * The path must match the one writeDelayObject creates through openFileOutput, which also
     * lives in getFilesDir.
     */
    public static String readDelayObject(String personId, String examId) {
        String fileName = AgoraApplication.getInstance().getBaseContext().getFilesDir().getPath() + "/" + personId + "_" + examId + ".txt";
        System.out.println("------------readDelayObject path is " + fileName);
        String res = "";
        File file = new File(fileName);
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    res += line;
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return res;
    }

    /**
     * Encodes the whole string and overwrites persistentObject.txt; getPersistentObject reads it
     * back.
     */
    public static void persistentObject(Context context, String str) {
        try {
            str = EncryptUtils.encodeToString(str);
            FileOutputStream out = context.openFileOutput("persistentObject.txt", Context.MODE_PRIVATE);
            out.write(str.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getPersistentObject() {

        String jsonArray = readPersistentObject();

        try {
            jsonArray = EncryptUtils.decodeToString(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        // Replaces the application's user data centre; with no stored file the JSON is "", Gson
        // returns null, and the centre becomes null.
        AgoraApplication.getInstance().setUserDataCenter(gson.fromJson(jsonArray, UserDataCenter.class));

    }


    /**
     * Uses the same line-joining read as the other record readers, returning "" when the file is
     * missing.
     */
    public static String readPersistentObject() {
        String fileName = AgoraApplication.getInstance().getBaseContext().getFilesDir().getPath() + "/persistentObject.txt";
        String res = "";
        File file = new File(fileName);
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    res += line;
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return res;
    }


    /**
     * 取某一目录中所有文件列表
     *
     * @param filePath
     * @return
     */
    public static File[] getDirFiles(String filePath) {
        // listFiles returns null when the path is not a directory or cannot be read, so callers
        // must check for null.
        File file = new File(filePath);
        return file.listFiles();
    }


    /**
     * 删除某文件
     *
     * @param
     */
    public static void deleteFile(String path) { // 根据文件路径删除文件
        // The result of delete is ignored; a missing file is simply left missing.
        File file = new File(path);
        file.delete();
    }

    /**
     * 根据路径得到文件大小
     */
    public static double getAutoFileOrFilesSize(String filePath) {
        // Returns the size in mebibytes of a file or of a whole directory tree; any exception
        // yields 0.
        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getFileSizes(file);
            } else {
                size = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return formatSize(size);
    }

    /**
     * 取得目录文件大小
     *
     * @param f
     * @return
     * @throws Exception
     */
    public static long getFileSizes(File f) throws Exception {
        long size = 0;
        // listFiles gives null for an unreadable directory, making the loop throw; both size
        // callers catch that and report 0.
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                // Subdirectories are summed recursively, so the total covers the whole tree below
                // f.
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }


    /**
     * 取得文件大小
     *
     * @param f
     * @return
     * @throws Exception
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            // The size is taken from available() on a fresh stream, which for a plain file is its
            // byte length.
            size = fis.available();
            fis.close();
        } else {
            // A missing file is created empty as a side effect, so asking for its size leaves a
            // zero-byte file behind.
            f.createNewFile();
        }

        return size;
    }

    /**
     * 上传完视频
     *
     * @param ossPath
     */
    public static void videoAdd(String ossPath) {

        // Tells the backend that a video was uploaded, deriving every field from the file name at
        // ossPath.
        System.out.println("------------------------传完视频 调用接口");

        String baseUrl = URLUtils.UTIL_BASE_URL;

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new TreeMap<>();
        String authKey = URLUtils.AES_KEY;
        params.put("authKey",authKey);


        // clientType is the text after the last underscore, up to its first dot:
        // "videos/7_9_5000_phone.mp4" gives "phone".
        String[] nameParts = ossPath.split("_");
        String clientTypeFile = nameParts[nameParts.length - 1];
        String[] clientTypeAndExtension = clientTypeFile.split("\\.");

        System.out.println("-----------------------getClientType is " + ossPath);

        params.put("clientType", clientTypeAndExtension[0]);


        Map<String, Object> data = new TreeMap<>();

        data.put("ossPath", ossPath);

        long startTime = 0;
        // The third underscore field of the file name, with ".mp4" removed, is the start time; the
        // example gives 5000, and a non-numeric value throws NumberFormatException.
        String startT = ossPath.substring(ossPath.lastIndexOf("/") + 1).replace(".mp4", "").split("_")[2];

        startTime = Long.parseLong(startT);
        data.put("startTime", startTime);

        List<Map<String, Object>> maps = new ArrayList<>();
        maps.add(data);
        params.put("data", maps);


        String[] pathSegments = ossPath.split("/");
        String lastName = pathSegments[pathSegments.length - 1];
        String[] names = lastName.split("_");
        // Person and exam ids are the first two fields of the file name, sent here as strings; a
        // name with fewer than three fields throws ArrayIndexOutOfBoundsException.
        String examId = names[1];

        String personId = names[0];

        params.put("examId", examId);
        params.put("personId", personId);

        Gson gson = new Gson();

        String json = gson.toJson(params);

        String sign = EncryptUtils.md5(json);

        params.remove("authKey");

        json = gson.toJson(params);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json);
        Call<ResultV2> call = request.videoAdd(sign, requestBody);
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null && response.body().getCode()) {
                    System.out.println("------------------------传完视频 调用接口 response is " + response.toString());
                }

            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {

                System.out.println("---------- video add response.body() throwable is " + t);
            }
        });


    }

    /**
     * 获取一个文件的MD5值(可处理大文件)
     *
     * @return MD5
     */
    public static String getFileMD5(File file) {
        // Directories and missing paths give null before any reading starts.
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest;

        FileInputStream in;

        byte buffer[] = new byte[1024];

        int len;

        try {
            // Hashes the file in 1024-byte chunks, so memory use does not grow with file size; any
            // exception returns null.
            digest = MessageDigest.getInstance("MD5");

            in = new FileInputStream(file);

            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }

            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bytesToHexString(digest.digest());
    }

    /**
     * 下面这个函数用于将字节数组换成成16进制的字符串
     */
    public static String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so -1 becomes "ff", and
            // one-digit values get a leading 0, so 10 becomes "0a"; an MD5 digest therefore gives
            // 32 characters.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    /**
     * 读取txt文本内容
     *
     * @param
     * @return
     */


    public static String ReadTxtFile(String strFilePath) {
        // Like the other readers, line breaks are dropped when lines are joined, and a missing
        // file gives "".
        String path = strFilePath;
        String content = ""; //文件内容字符串
        //打开文件
        File file = new File(path);

        //如果path是传递过来的参数，可以做一个非目录的判断
        if (file.isDirectory()) {
            Log.d("TestFile", "The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);

                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    content += line;
                }
                instream.close();

            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return content;
    }


    /**
     * 解压ZIP文件
     *
     * @param zipPath   zip文件 的目录
     * @param targetDir 要解压到文件夹的 目标
     * @throws IOException
     */
    public static void unzipFile(String zipPath, String targetDir) throws IOException {
        // Extracts every file entry into targetDir, creating the directory if needed.
        Log.i("ContentValues", "开始解压的文件： " + zipPath + "\n解压的目标路径：" + targetDir);


        File fileDir = new File(targetDir);
        if (!fileDir.exists()) {
            //创建目标目录
            fileDir.mkdirs();
        }
        //创建于zip文件关联的流
        FileInputStream fis = new FileInputStream(zipPath);

        //创建zip输入流
        ZipInputStream zis = new ZipInputStream(fis);

        //获取第一个压缩文件
        ZipEntry entry = zis.getNextEntry();
        //保存读写的字节数
        int size = -1;

        // Entries are copied through a 1 MiB buffer, reading until the current entry reports no
        // more data.
        byte[] buf = new byte[1024 * 1024];
        while (entry != null) {
            Log.i("ContentValues", "解压文件 入口 1： " + entry);
            //如果当前的不是目录
            if (!entry.isDirectory()) {
                String fileName = entry.getName();
                Log.i("ContentValues", "解压文件 原来 文件的位置： " + fileName);
                // Folder parts of the entry name are discarded, so entries with the same file name
                // in different folders end up at one path and the later one overwrites the
                // earlier.
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                Log.i("ContentValues", "解压文件 的名字： " + fileName);

                File targetFile = new File(targetDir + File.separator + fileName);
                targetFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(targetFile);


                while ((size = zis.read(buf)) > 0) {
                    fos.write(buf, 0, size);
                }

                fos.close();
            }
            //获取下一个指向
            entry = zis.getNextEntry();
            Log.i("ContentValues", "解压文件 入口 2： " + entry);

        }
        //关闭输入流
        zis.close();
        Log.i("ContentValues", "解压完成");


    }

    /**
     * Returns the text after the last "/", or the whole string when it has no slash.
     */
    public static String getFileName(Context context, String fileUrl) {

        return fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

    }

    public static String getLocalFilepath(Context context, String fileUrl, String fileName) {
        String rootPath = context.getFilesDir().getPath();

        String dirName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

        String[] split = dirName.split("\\.");

        // Example: fileUrl "a/b/pack.zip" with fileName "res" gives "<filesDir>/res/pack.zip".
        return rootPath + "/" + fileName + "/" + dirName;

    }

    /**
     * Same walk as getAutoFileOrFilesSize but returns raw bytes, with 0 on any exception.
     */
    public static double getFileOrFilesSize(String filePath) {
        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getFileSizes(file);
            } else {
                size = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        return size;
    }

    /**
     * Shows title in a one-button dialog that only the confirm button dismisses; context must be
     * an Activity, because it is cast to one below.
     */
    public static void showSocketOneButtonDialog(final Context context, String title, String text) {

        String tip = "";

        if (text != null && !text.trim().isEmpty()) {
            tip = text;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_exam_cheating, null, false);
        final AlertDialog backgroundDialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        TextView textView = view.findViewById(R.id.tipTextView);

        textView.setText(title);

        Button confirmButton = view.findViewById(R.id.dialog_confirm_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backgroundDialog.dismiss();

            }
        });

        // Skipping a finishing activity avoids showing a dialog on a window that is going away.
        if (!((Activity) context).isFinishing()) {

            backgroundDialog.setCanceledOnTouchOutside(false);

            backgroundDialog.show();

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            int width = dm.widthPixels;

            // The layout is set after show so it applies to the dialog's window: a 1080-pixel-wide
            // screen gives 1080/4*3 = 810 pixels.
            backgroundDialog.getWindow().setLayout(width / 4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);

        }

    }

    /**
     * Reduces the upload record to distinct "personId_examId" prefixes:
     * "7_9_5000_a.mp4,7_9_6000_b.mp4,8_9_x.mp4," gives {"7_9","8_9"}, and an empty record gives an
     * empty set.
     */
    public static Set getAllUploadName(){
        String allname = readAllUploadObject();
        
        // 去掉末尾的逗号后按逗号拆分为文件名数组
        allname = allname.trim().replaceAll(",$", "");
        String[] fileNames = allname.split(",");
        
        // 使用Set来存储不重复的名称对
        Set<String> uniquePairs = new HashSet<>();
        
        // 遍历所有文件名
        for (String fileName : fileNames) {
            // 跳过空字符串
            if (fileName.isEmpty()) {
                continue;
            }
            
            // 分割文件名获取前两部分
            String[] parts = fileName.split("_");
            // Names with no underscore have no id pair and are ignored.
            if (parts.length >= 2) {
                // 将前两部分组合作为key
                String pair = parts[0] + "_" + parts[1];
                uniquePairs.add(pair);
            }
        }
        
        // 打印结果
        System.out.println("不同的用户ID+考试ID组合数: " + uniquePairs.size());
        System.out.println("组合如下:");
        for (String pair : uniquePairs) {
            System.out.println(pair);
        }
        return uniquePairs;
    }

}
