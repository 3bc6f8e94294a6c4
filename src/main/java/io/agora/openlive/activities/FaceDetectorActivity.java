/*
 * Runs an exam check-in identity check: it opens a camera into a round-clipped preview and waits
 * for a face, using hardware face detection or, where the device has none, a 10-second polling
 * timer. While shouldDetect is armed, one preview frame is turned from NV21 into a JPEG bitmap,
 * rotated, base64-encoded and posted to an algorithm service, either as an ID-card comparison or
 * as a face check with anti-spoofing. Every outcome feeds changeStatus, a small state machine: 1
 * ready, then 3 s later 2 checking, which arms capture, then 3 pass or 4 fail. A pass moves on to
 * the next screen after 2 s; a failure retries until detectCount reaches verifyNum, then 5 shows a
 * skip dialog. Status events and photo uploads go to the base server, signed with an MD5 digest.
 */
package io.agora.openlive.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.FaceDetectResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.ResultV2Str;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.floatingview.FloatRootView;
import io.agora.openlive.utils.floatingview.FloatingManage;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements FloatClickListener so that taps on the floating button added in onResume arrive at
 * onClick.
 */
public class FaceDetectorActivity extends io.agora.openlive.utils.BaseActivity implements FloatClickListener {

    private static final String TAG = FaceDetectorActivity.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult: a grant recreates the activity and a
     * denial finishes it.
     */
    private static final int REQUEST_CAMERA_CODE = 0x0100;

    private SurfaceView surfaceView;
    private ImageView statusImage;
    private TextView statusText;
    private TextView tipText;

    private SurfaceHolder mHolder;

    private Camera mCamera;

    private AlertDialog.Builder builder;
    /**
     * Shared between changeStatus and the preview callbacks. changeStatus(2) sets it, and the
     * first preview frame that sees it clears it, so each checking round submits at most one
     * image.
     */
    private Boolean shouldDetect = false;
    /**
     * Failed attempts so far, compared with verifyNum in changeStatus(4). Setting it to verifyNum
     * + 1 sends the next failure straight to the skip dialog.
     */
    private int detectCount = 0;
    /**
     * Number of retries allowed after a failure, read from the exam data in initViews.
     */
    private int verifyNum = 0;

    /**
     * Starts this screen with no extras; gotoExamWarnActivity copies whatever intent started it
     * when it moves on to the live screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FaceDetectorActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // initViews and openSurfaceView run on every onStart, so coming back to the activity
        // rebuilds the layout, restarts the status cycle at 1 and registers a fresh surface
        // callback.
        super.onStart();
        Tools.getPersistentObject();
        initViews();
        openSurfaceView();
    }

    private void initViews() {
        setContentView(R.layout.activity_face);
        surfaceView = findViewById(R.id.surfaceView);
        // Clips the preview to a rounded rectangle with a 270 px corner radius. The rectangle
        // starts at 0,0 and takes its size from the view's visible area, so a fully visible
        // 600x600 view gives (0,0,600,600), which is close to a circle.
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                Rect selfRect = new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                outline.setRoundRect(selfRect, 270);
            }
        });
        // Without this flag the outline would only shape the shadow and would not clip the camera
        // image.
        surfaceView.setClipToOutline(true);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotaterepeat);

        ImageView imageView = findViewById(R.id.face_circle);
        imageView.startAnimation(animation);

        statusText = findViewById(R.id.face_status_text);
        statusImage = findViewById(R.id.face_status_image);
        tipText = findViewById(R.id.tip_status_text);

        // The retry budget has to be loaded before changeStatus(1) starts the cycle, because case
        // 4 compares detectCount against it.
        verifyNum = AgoraApplication.getInstance().getUserDataCenter().getExamData().getVerifyNum();
        System.out.println("-------------------------verifyNum is "+verifyNum);
        changeStatus(1);
    }

    private FloatingManage floatingManage;

    @Override
    protected void onResume() {
        super.onResume();
        // A new FloatingManage is created and added on every resume.
        floatingManage = new FloatingManage(this, this);
        floatingManage.add();
    }

    /**
     * Turns a status code into a handler message, because callers run on Timer threads and
     * Retrofit callbacks, while the views must be changed by the handler. Case 1 schedules case 2
     * after 3000 ms, and case 2 arms shouldDetect. In case 4, with verifyNum = 2, the first
     * failure moves detectCount from 0 to 1 and retries, the second moves it from 1 to 2 and
     * retries, and the third finds 2 >= 2 and posts 5. The default case only shows the ready text
     * and schedules nothing.
     */
    public void changeStatus(int status) {
        Message message = new Message();
        switch (status) {
            case 1:
                message.what = 1;
                handler.sendMessage(message);

                //判断人脸识别机制
                TimerTask task1 = new TimerTask() {
                    public void run() {
                        changeStatus(2);
                    }
                };
                Timer timer1 = new Timer();
                timer1.schedule(task1, 3000);
                break;
            case 2:
                message.what = 2;
                // The flag is set before the message is sent, so a preview frame can be captured
                // even before the checking text appears.
                shouldDetect = true;
                handler.sendMessage(message);
                break;
            case 3:
                message.what = 3;
                handler.sendMessage(message);
                break;
            case 4:
                if (detectCount >= verifyNum) {
                    message.what = 5;
                    handler.sendMessage(message);
                } else {
                    message.what = 4;
                    // The count goes up only on failures that lead to a retry, and each retry
                    // restarts the full cycle through case 1, which means 3 s ready and then 3 s
                    // checking.
                    detectCount++;
                    handler.sendMessage(message);
                    //继续识别
                    TimerTask task4 = new TimerTask() {
                        public void run() {
                            changeStatus(1);
                        }
                    };
                    Timer timer4 = new Timer();
                    timer4.schedule(task4, 3000);
                }

                break;
            default:
                message.what = 1;
                handler.sendMessage(message);
                break;
        }
    }

    /**
     * For exam type "interview" it copies this activity's intent, sets the client role extra to 1
     * and opens LiveActivity. Any other type opens ExamWarnActivity with no extras.
     */
    public void gotoExamWarnActivity() {

        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getExamType().equals("interview")) {
            Intent i = new Intent(getIntent());
            i.putExtra("key_client_role", 1);
            i.setClass(getApplicationContext(), LiveActivity.class);
            startActivity(i);
        } else {

            Intent intent = new Intent(FaceDetectorActivity.this, ExamWarnActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Built during field initialisation while the activity is being constructed on the main
     * thread, so handleMessage runs there and may touch the views. Codes 1 to 5 match those posted
     * by changeStatus.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    statusText.setText(R.string.face_status_ready);
                    tipText.setText(R.string.tip_status_ready);
                    statusImage.setImageDrawable(null);
                    break;
                case 2:
                    statusText.setText(R.string.face_status_checking);
                    tipText.setText(R.string.tip_status_checking);
                    statusImage.setImageDrawable(null);
                    break;
                case 3:
                    statusText.setText(R.string.face_status_ok);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_ok));
                    // Navigation waits 2000 ms so the success icon stays visible before the next
                    // screen opens.
                    TimerTask task3 = new TimerTask() {
                        public void run() {
                            gotoExamWarnActivity();
                        }
                    };
                    Timer timer3 = new Timer();
                    timer3.schedule(task3, 2000);
                    break;
                case 4:
                    statusText.setText(R.string.face_status_fail);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.reconize_status_fail));
                    break;
                case 5:
                    // The builder is never reset, so the skip dialog is shown at most once per
                    // activity instance. It cannot be cancelled, so the only way forward is the
                    // confirm button.
                    if (builder == null) {
                        builder = new AlertDialog.Builder(FaceDetectorActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.skip_verification);
                        builder.setPositiveButton(getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        gotoExamWarnActivity();
                                        // Reports "skipVerify" together with curImg, the last
                                        // image that was submitted, if there was one.
                                        updateStatus("skipVerify");
                                    }
                                });

                        builder.show();
                    }
                    break;
                default:
                    statusText.setText(R.string.face_status_ready);

                    break;
            }
        }
    };


    /**
     * When at least one face is reported, it stops the fallback polling timer and installs a
     * preview callback. Each such detection event replaces the previous callback, but capture
     * still happens only while shouldDetect is set.
     */
    private class FaceDetectorListener implements Camera.FaceDetectionListener {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faces.length > 0) {
                stopFaceTimer();
                try {
                    mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            if (shouldDetect) {
                                // The flag is cleared before the slow conversion and the network
                                // call, so the frames that follow are skipped until
                                // changeStatus(2) arms it again.
                                shouldDetect = false;
                                Log.e("Camera", "onPreviewFrame()");
                                byte[] rawImage = convertYuvToJpeg(data, camera);
                                Bitmap originBitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                                Matrix matrix = new Matrix();
                                matrix.setRotate(-90); //参数为正则顺时针旋转，为负则逆时针旋转。

                                // The crop uses the full preview size, and the -90 rotation undoes
                                // the 90-degree display rotation, which affects only the on-screen
                                // preview and not the frame bytes. A square 720x720 preview stays
                                // 720x720.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(
                                        originBitmap,
                                        0,0,
                                        camera.getParameters().getPreviewSize().width,
                                        camera.getParameters().getPreviewSize().height,
                                        matrix,
                                        false);

                                String curImg = EncryptUtils.bitmapToBase64(rotatedBitmap);

                                // Verify type "idCard" compares the face against the registered ID
                                // data. Any other type runs the anti-spoof face check.
                                if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVerifyType().equals("idCard")) {
                                    idCardAuth(curImg);
                                } else {
                                    faceDetect(curImg);
                                }
                            }
                        }
                    });
                } catch (Exception e) {

                }
            } else {
                Log.e("tag", "【FaceDetectorListener】类的方法：【onFaceDetection】: 没有脸部");
            }
        }

    }


    /**
     * The camera is opened only in surfaceCreated, and only when mCamera is null. surfaceDestroyed
     * sets it back to null, so the next surface creation opens it again.
     */
    private void openSurfaceView() {
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mCamera == null) {
                    int cameraCount = 0;
                    cameraCount = Camera.getNumberOfCameras();
                    System.out.println("--------------face numberOfCameras is " + cameraCount);
                    // With more than one camera it opens index 1. Otherwise it opens index 0, and
                    // both branches of the facing check do the same.
                    if (cameraCount > 1) {
                        mCamera = Camera.open(1);
                    } else {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(0, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCamera = Camera.open(0);
                        } else {
                            mCamera = Camera.open(0);
                        }
                    }
                    try {
                        int w = 0, h = 0;
                        Camera.Parameters params = mCamera.getParameters();
                        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
                        // the last square preview size wins
                        for (Camera.Size size : previewSizes) {
                            if (size.width == size.height) {
                                w = size.width;
                                h = size.height;
                            }
                        }

                        // The listener is registered before preview and detection start, so no
                        // detection event arrives without a handler.
                        mCamera.setFaceDetectionListener(new FaceDetectorListener());
                        if (0 != w && 0 != h) {
                            params.setPreviewSize(w, h);
                            mCamera.setParameters(params);
                        }
                        mCamera.setPreviewDisplay(holder);

                        // This rotates only what is drawn on screen. Frames passed to preview
                        // callbacks keep the sensor orientation, which is why the capture code
                        // rotates them itself.
                        mCamera.setDisplayOrientation(90);
                        // surfaceChanged, which follows surface creation, starts the preview and
                        // calls startFaceDetection again.
                        startFaceDetection();// 开始脸部检测
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                // Restarts the preview in a fixed order: stop (errors ignored), rebind to the
                // holder, start, then restart face detection, which needs a running preview.
                if (mHolder.getSurface() == null) {
                    // preview surface does not exist
                    Log.e(TAG, "mHolder.getSurface() == null");
                    return;
                }

                // stop preview before making changes
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping camera preview: " + e.getMessage());
                    /* ignore: tried to stop a non-existent preview */
                }

                // start preview with new settings
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                    startFaceDetection(); // 开始脸部检测
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The preview callback is cleared before stopping and releasing, so no capture
                // code runs against a released camera. Setting mCamera to null lets surfaceCreated
                // reopen it.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked.
        if (requestCode == REQUEST_CAMERA_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            } else {
                finish();
            }
        }
    }


    /**
     * The last base64 frame, set by idCardAuth and faceDetect. updateStatus and editPersonPhotoReq
     * read it later, so it stays null until a frame has been submitted.
     */
    private String curImg;

    /**
     * Sends a status event to the base server. The TreeMap keeps the keys in sorted order, so the
     * JSON has a fixed key order. The MD5 of the JSON that includes authKey becomes the authority
     * argument, and the body is then built again without authKey.
     */
    private void updateStatus(String eventType) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> docMap = new TreeMap<String, Object>();
        docMap.put("authKey", URLUtils.AES_KEY);
        docMap.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());
        docMap.put("eventType", eventType);
        // Exam and person ids must be numeric strings, because parseInt throws on anything else
        // before any request is sent.
        docMap.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        docMap.put("img", curImg);
        docMap.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        // "time" is sent as a number and "timestamp" as a string. They come from separate clock
        // reads, so they can differ by a millisecond.
        docMap.put("time", System.currentTimeMillis());
        docMap.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();


        // The digest must be taken before authKey is removed; the removal keeps the key itself out
        // of the body.
        String authority = io.agora.openlive.utils.EncryptUtils.md5(gson.toJson(docMap));
        docMap.remove("authKey");
        String docStr = gson.toJson(docMap);

        Call<ResultV2Str> call = request
                .updateStatus(authority, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), docStr));
        // The response is only logged, and failures are ignored, so a lost status event is never
        // retried.
        call.enqueue(new Callback<ResultV2Str>() {
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {
                System.out.println("UpdateStatus 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable t) {

            }
        });
    }


    /**
     * Fallback polling state used only when the camera reports no face-detection support.
     * startFaceTimer creates both, and stopFaceTimer cancels the timer.
     */
    Timer facetimer;
    Handler timehandler;

    /**
     * 身份认证
     */
    private void idCardAuth(String curImg) {
        // Stores the frame for later uploads. It then resolves the service URL and credentials,
        // posts the ID comparison and maps the reply to changeStatus(3) or changeStatus(4).
        this.curImg = curImg;

        // When the person has no ID card and no stored photo, nothing can be compared. detectCount
        // is pushed past verifyNum so this failure goes straight to the skip dialog, and the
        // captured frame is uploaded as the person's photo. With an ID card, or with a photo but
        // no ID card, the request goes ahead.
        if (AgoraApplication.getInstance().getUserDataCenter().getPersonData().getIdCard() == null
                || AgoraApplication.getInstance().getUserDataCenter().getPersonData().getIdCard().length() == 0) {

            if (AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto() == null
                    || AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto().length() == 0) {
                detectCount = verifyNum + 1;
                changeStatus(4);

                editPersonPhotoReq();
                return;
            }
        }

        // Only null counts as missing here. The configured uri is tried first, then bakUri, then
        // the built-in default; an empty string would be used as it is.
        String examUrl;
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri() != null) {
            examUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri();
        } else if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri() != null) {
            examUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri();
        } else {
            examUrl = URLUtils.UTIL_Algorithmic_URL;
        }

        // Key and secret follow the same null-only fallback to the built-in credentials.
        String myKey = "";
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey() != null) {
            myKey = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey();
        } else {
            myKey = URLUtils.APIKey;
        }

        String mySecret = "";
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret() != null) {
            mySecret = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret();
        } else {
            mySecret = URLUtils.APISecret;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(examUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("examId", AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        infoMap.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        infoMap.put("type", "login_verify");
        infoMap.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());

        // Body layout: name, img, type "1", id_number and personId at the top level, with the exam
        // and client details nested under "info".
        Map<String, Object> params = new HashMap<>();
        params.put("name", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPerson());
        params.put("img", curImg);
        params.put("type", 1 + "");
        params.put("id_number", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getIdCard());
        params.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        params.put("info", infoMap);

        Gson gson = new Gson();
        String jsonBig = gson.toJson(params);

        // The exact JSON string sent as the body is the one signed with the secret. The header
        // argument is key:signature, so the body must not be serialized again after signing.
        Call<FaceDetectResult> call = request
                .idCardAuth(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBig),
                        myKey + ":" + EncryptUtils.signParams(jsonBig, mySecret));

        call.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        // A pass needs code 0 and a confidence at or above the first threshold,
                        // parsed as a float. With thresholds [0.8, ...], a confidence of 0.85
                        // gives status 3 and 0.75 gives status 4.
                        if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                            changeStatus(3);
                            // After a pass, the matched frame is stored as the person's photo if
                            // none exists yet.
                            if ((AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto() == null
                                    || AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto().length() == 0)) {

                                editPersonPhotoReq();
                            }
                        } else {
                            changeStatus(4);
                        }
                    } else {
                        // Any non-zero code, an empty body or a transport failure counts as one
                        // failed attempt.
                        changeStatus(4);
                    }
                } else {
                    changeStatus(4);
                }

            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable t) {
                changeStatus(4);
            }
        });
    }

    /**
     * Uploads curImg as the person's photo, using the same sorted-map and MD5 authority scheme as
     * updateStatus with fewer fields. Its result is only logged.
     */
    private void editPersonPhotoReq() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> docMap = new TreeMap<String, Object>();
        docMap.put("authKey", URLUtils.AES_KEY);
        docMap.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        docMap.put("img", curImg);
        docMap.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        docMap.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();

        String authority = io.agora.openlive.utils.EncryptUtils.md5(gson.toJson(docMap));
        docMap.remove("authKey");
        String docStr = gson.toJson(docMap);

        Call<ResultV2> call = request
                .editPersonPhoto(authority, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), docStr));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if (response.body() != null) {
                    // In this response type the code is a boolean, not the numeric code used by
                    // the algorithm replies.
                    if (response.body().getCode()) {
                        System.out.println("edit photo success");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {

            }
        });
    }

    /**
     * 人脸认证
     */
    private void faceDetect(String curImg) {
        // Uses the same URL, key and secret resolution as idCardAuth. Here the top level holds
        // personId, img, anti_spoof true, objdet false and type "1", and the exam details are
        // nested under "info".
        this.curImg = curImg;


        String examUrl;
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri() != null) {
            examUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getUri();
        } else if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri() != null) {
            examUrl = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getBakUri();
        } else {
            examUrl = URLUtils.UTIL_Algorithmic_URL;
        }

        String myKey = "";
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey() != null) {
            myKey = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getKey();
        } else {
            myKey = URLUtils.APIKey;
        }

        String mySecret = "";
        if (AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret() != null) {
            mySecret = AgoraApplication.getInstance().getUserDataCenter().getAlgorithmInfo().getSecret();
        } else {
            mySecret = URLUtils.APISecret;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(examUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("examId", AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        params.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        params.put("type", "login_verify");
        System.out.println("------clientType------ is " + AgoraApplication.getInstance().getUserDataCenter().getClientType());
        params.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());

        Gson gson = new Gson();

        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("personId", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId());
        infoMap.put("img", curImg);
        infoMap.put("anti_spoof", true);
        infoMap.put("type", "1");
        infoMap.put("info", params);
        infoMap.put("objdet", false);

        String jsonBig = gson.toJson(infoMap);

        Call<FaceDetectResult> call = request
                .faceDetect(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBig),
                        myKey + ":" + EncryptUtils.signParams(jsonBig, mySecret));

        call.enqueue(new Callback<FaceDetectResult>() {
            @Override
            public void onResponse(Call<FaceDetectResult> call, Response<FaceDetectResult> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        System.out.println("---------------------response.body().isIs_fake() is "+response.body().isIs_fake());
                        // A pass needs code 0, is_fake false and a confidence at or above the
                        // first threshold. A frame flagged as fake fails whatever its confidence.
                        if (!response.body().isIs_fake()) {
                            if (response.body().getConfidence() >= Float.parseFloat(response.body().getThresholds().get(0).toString())) {
                                changeStatus(3);
                            } else {
                                changeStatus(4);
                            }
                        } else {
                            changeStatus(4);
                        }
                    } else {
                        try {
                            // Code -2 pushes detectCount past verifyNum, so this failure opens the
                            // skip dialog instead of a retry.
                            if (response.body().getCode() == -2) {
                                detectCount = verifyNum + 1;
                            }
                        } catch (Exception e) {

                        }

                        changeStatus(4);
                    }
                } else {
                    changeStatus(4);
                }

            }

            @Override
            public void onFailure(Call<FaceDetectResult> call, Throwable t) {
                changeStatus(4);
            }
        });
    }


    /**
     * YUV 转换成 jpg
     * */
    public byte[] convertYuvToJpeg(byte[] data, Camera camera){
        // Encodes the whole preview frame as a JPEG at quality 100, reading the preview size from
        // the camera parameters each time it is needed. The data must match that size, or YuvImage
        // will not accept it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // NV21 is the default preview format of the camera
        YuvImage image = new YuvImage(data,
                ImageFormat.NV21,
                camera.getParameters().getPreviewSize().width,
                camera.getParameters().getPreviewSize().height,
                // no strides given: the rows are assumed to be contiguous
                null);

        // Now let’s convert the image object using the JPEG format into an array of bytes in baos
        image.compressToJpeg(
                new Rect(0, 0, // Start x and y; in this case, 0, 0
                        camera.getParameters().getPreviewSize().width,
                        camera.getParameters().getPreviewSize().height),
                100, // JPEG quality, 0 to 100
                baos);

        return baos.toByteArray();
    }

    /**
     * Hardware detection is used when the camera can report at least one face, and an exception on
     * start is only printed. Otherwise polling takes over and installs the capture callback
     * without waiting for a face.
     */
    public void startFaceDetection() {
        int maxFace = mCamera.getParameters().getMaxNumDetectedFaces();
        if (maxFace > 0) {
            try {
                mCamera.startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // 如果手机不支持人脸检测，则隔10秒检测一次,利用定时任务
            startFaceTimer();
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one polling timer runs at a time. The first
     * tick fires at once and then one fires every 10000 ms. Each tick reaches autoFaceDetect
     * through timehandler on the looper of the calling thread.
     */
    public void startFaceTimer() {
        stopFaceTimer();
        facetimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                timehandler.sendMessage(message);
            }
        };

        // timehandler must be assigned before schedule, because the task reads the field when it
        // runs, and with a 0 ms delay it may run right away.
        timehandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    autoFaceDetect();
                }
                super.handleMessage(msg);
            }
        };
        facetimer.schedule(task, 0, 10000);
    }


    /**
     * Installs the same capture callback as the face listener, but without any face check. Each
     * polling tick replaces it, and capture still depends on shouldDetect.
     */
    private void autoFaceDetect() {
        try {
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (shouldDetect) {
                        shouldDetect = false;
                        Log.e("Camera", "onPreviewFrame()");
                        byte[] rawImage = convertYuvToJpeg(data, camera);
                        Bitmap originBitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                        Matrix matrix = new Matrix();
                        matrix.setRotate(-90); //参数为正则顺时针旋转，为负则逆时针旋转。

                        Bitmap rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0,
                                camera.getParameters().getPreviewSize().width,
                                camera.getParameters().getPreviewSize().height, matrix, false);
                        String curImg = EncryptUtils.bitmapToBase64(rotatedBitmap);
                        if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getVerifyType().equals("idCard")) {
                            idCardAuth(curImg);
                        } else {
                            faceDetect(curImg);
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Also called when hardware detection finds a face, so polling and hardware detection do not
     * both stay active.
     */
    private void stopFaceTimer() {

        if (facetimer != null) {
            facetimer.cancel();
            facetimer = null;
        }
    }

    @Override
    protected void onStop() {
        // Only the polling timer is stopped here; the camera is released in surfaceDestroyed.
        stopFaceTimer();
        super.onStop();
    }

    @Override
    public void onClick(FloatRootView floatRootView) {
        Intent it = new Intent();
        it.setClass(this, MainWebActivity.class);
        it.putExtra("hide", false);
        it.putExtra("title", "客服咨询");
        it.putExtra("toHome", false);
        it.putExtra("url", URLUtils.CSURL);
        startActivity(it);
    }
}
