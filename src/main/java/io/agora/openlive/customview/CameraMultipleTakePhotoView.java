/*
 * Runs a countdown photo capture inside a dialog view, saves the mirrored shot as a JPEG and
 * uploads it to OSS, then reports the object URL to the owner. initView must be called first,
 * because it inflates cameraSubmitView, reads the step configuration and wires the buttons, and
 * every other method reads widgets from that view. Timer threads, OSS callbacks and Retrofit
 * callbacks never touch widgets directly: they post numbered messages to cameraActionHandler,
 * which updates the UI on its looper. If the OSS credentials are missing at submit time,
 * getOssInfo fetches and stores them, then calls cameraFaceSubmit again so the upload branch runs.
 */
package io.agora.openlive.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.LiveActivity;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.result.FaceDetectResult;
import io.agora.openlive.result.OssInfoResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.Steps;
import io.agora.openlive.ui.VideoTakePictureContainer;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.LoadDialogUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// 多人拍照视图：倒计时拍照、保存到本地并上传到OSS，结果通过消息更新界面
public class CameraMultipleTakePhotoView {

    /**
     * Index into configList of the step being shown; initView sets it to 0 and nothing in this
     * class moves it.
     */
    private int step;
    private Context context;
    private RequestCallback callBack;
    /**
     * Countdown value. The timer thread decrements it and the handler reads it to update the
     * label.
     */
    private int cameraStart;
    private boolean isfront;
    private View cameraSubmitView;
    private Timer cameraTimer;
    /**
     * One-shot timer that sends code 2 three seconds after a QR match.
     */
    private Timer decodeTimer;
    private boolean isLandscape;  //摄像头横竖屏
    /**
     * Receives the final uploaded URL through onCameraOssFinishCallback, separately from the
     * RequestCallback that is asked to take the picture.
     */
    private CameraMultipleCallback cmcallback;

    /**
     * context is later cast to LiveActivity in resetOneCamera, setDetectResult, verifyQRCode and
     * initView, so on those paths it must be that activity.
     */
    public CameraMultipleTakePhotoView(Context context, RequestCallback requestCallback, boolean isLandscape, CameraMultipleCallback cmcallback) {
        this.context = context;
        this.callBack = requestCallback;
        this.isLandscape = isLandscape;
        this.cmcallback = cmcallback;
    }

    private boolean isCanRetake = true;

    private int verifyQRCount = 0;
    /**
     * Number of timer ticks before capture. It keeps this default only until initView replaces it
     * with the step's countDown plus one.
     */
    private int countDown = 3;
    private ArrayList configList;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object. That
     * makes it the single place where widget changes happen. Codes: 1 countdown tick, 2 notify
     * owner, 4 show success, 5 show failure, 6 verify QR text.
     */
    private Handler cameraActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick shows the already-decremented value, so with countDown 4 the label reads
            // 3, 2, 1 and then 0.
            if (msg.what == 1) {

                System.out.println("cameraStart is " + cameraStart);

                TextView textView = (TextView) cameraSubmitView.findViewById(R.id.multiple_person_snapshot_timer_text);
                textView.setText(cameraStart + "");
                textView.setVisibility(View.VISIBLE);

                // At zero the label is hidden and the count is reset, so the next click starts
                // from the full value. The timer is cancelled before capture is requested, so the
                // capture callback fires only once per countdown.
                if (cameraStart <= 0) {
                    textView.setVisibility(View.INVISIBLE);

                    cameraStart = countDown;
                    if (cameraTimer != null) {
                        cameraTimer.cancel();
                        cameraTimer.purge();
                        cameraTimer = null;
                    }
                    callBack.onTakePictureCallback();
                }
            }
            // Code 2 only forwards uploadUrlFinal to the owner. Codes 4 and the delayed tasks in
            // setDetectResult and verifyQRCode lead here.
            if (msg.what == 2) { //成功
                System.out.println("--------------msg.obj is " + msg.obj);
                cameraFaceOnSucess();
            } else if (msg.what == 4) {
                // Code 4 comes from a finished OSS upload or from submitSuccess. It swaps the fail
                // layout for the success layout.
                System.out.println("成功！！！！！！！！！！");
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_fail_layout)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_success_layout)).setVisibility(View.VISIBLE);
                ((TextView) cameraSubmitView.findViewById(R.id.multiple_verify_success_text)).setText(R.string.succeeded_in_submission);

                Message msgSucess = new Message();
                msgSucess.what = 2;
                // Success is shown first and the owner is notified afterwards through code 2.
                // uploadUrlFinal stays null if no upload has completed.
                cameraActionHandler.sendMessage(msgSucess);

            } else if (msg.what == 5) {
                // Code 5 comes from an upload failure, any failure in getOssInfo, or
                // submitFailure. It shows the fail layout and leaves the captured photo in place.
                System.out.println("失败！！！！！！！！！！");
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_success_layout)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_fail_layout)).setVisibility(View.VISIBLE);
                ((TextView) cameraSubmitView.findViewById(R.id.multiple_verify_fail_text)).setText(R.string.failed_in_submission);
            } else if (msg.what == 6){
                // Code 6 carries the decoded QR text from detectQRCode, so verifyQRCode runs on
                // the handler's thread and not on the decoder's.
                System.out.println("msg.obj is " + msg.obj);
                verifyQRCode((String)msg.obj,"local");

            }
        }
    };

    /**
     * Any running countdown is cancelled first, so repeated clicks restart the count instead of
     * running two timers that both decrement cameraStart.
     */
    private void setCameraTimerTask() {
        if (cameraTimer != null) {
            cameraTimer.cancel();
            cameraTimer.purge();
            cameraTimer = null;
        }

        cameraTimer = new Timer();
        cameraStart = countDown;

        TimerTask cameraTask = new TimerTask() {
            @Override
            public void run() {
                cameraStart--;

                Message message = new Message();
                message.what = 1;
                cameraActionHandler.sendMessage(message);
            }
        };
        // The first tick comes after 100 ms and then one every second. With countDown 4 the ticks
        // show 3 at 0.1 s, 2 at 1.1 s, 1 at 2.1 s and 0 at 3.1 s, when capture is requested.
        cameraTimer.schedule(cameraTask, 100, 1000);

    }

    /**
     * Click handler for the camera icon; it only starts the countdown, and the photo arrives later
     * through changeUI.
     */
    public void cameraButtonOnClicked() {
        setCameraTimerTask();
    }

    private Dialog mDialog;
    private OSS oss;
    String uploadUrlFinal; //oss上返回的地址
    String fileUrl; // 本地保存的图片地址
    boolean isUploading = false; //判断是否是正在上传；
    /**
     * Called with the captured frame. The frame is shown mirrored and saved, and the buttons
     * switch to retake and submit mode. fileUrl is overwritten on every capture, so a submit
     * always uploads the latest shot.
     */
    public void changeUI(Bitmap bitmap) {
        System.out.println("---------------changeUI");
        ((ImageView) cameraSubmitView.findViewById(R.id.multiple_person_shade_image)).setVisibility(View.INVISIBLE);

        ImageView imageView = (ImageView) cameraSubmitView.findViewById(R.id.multiple_person_snapshot_image);
        Bitmap mirroredBitmap = mirrorBitmap(bitmap);
        imageView.setImageBitmap(mirroredBitmap);
        // File name is examId_personId_millis.jpg; for exam 12, person 34 at time 1000 it becomes
        // SAVEPATH/12_34_1000.jpg.
        fileUrl = URLUtils.SAVEPATH + "/" +  AgoraApplication.getInstance().getUserDataCenter().getExamData().getId() + "_"+ AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "_"+ System.currentTimeMillis() + ".jpg";
        saveBitmap(mirroredBitmap, fileUrl);
        imageView.setVisibility(View.VISIBLE);

        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_one_button_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_two_button_layout)).setVisibility(View.VISIBLE);
        ((TextView) cameraSubmitView.findViewById(R.id.multiple_shot_button)).setText(R.string.retake);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_submit_layout)).setVisibility(View.VISIBLE);

    }

    //水平镜像翻转图片
    private Bitmap mirrorBitmap(Bitmap bitmap) {
        // A scale of -1 on x with 1 on y flips left to right and keeps the height unchanged.
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
                System.out.println("camera Bitmap width is " + bitmap.getWidth() + " height is " + bitmap.getHeight());

                // The flip is done by createBitmap with the matrix, with filtering on, and it
                // returns a new bitmap; the caller's bitmap is left as it was.
                bitmap =  Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return bitmap;
    }

    /**
     * Restores the pre-capture layout: mask shown, snapshot and result layouts hidden, one-button
     * mode. fileUrl and uploadUrlFinal are not cleared, and the saved file stays on disk.
     */
    public void resetOneCamera(View view){

        ((ImageView) cameraSubmitView.findViewById(R.id.multiple_person_shade_image)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_success_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_verify_fail_layout)).setVisibility(View.INVISIBLE);

        ((ImageView) cameraSubmitView.findViewById(R.id.multiple_person_snapshot_image)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_one_button_layout)).setVisibility(View.VISIBLE);
        ((ImageView) cameraSubmitView.findViewById(R.id.multiple_camera_icon)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_shot_text)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_two_button_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.multiple_re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));

    }

    /**
     * Submit click handler. It uploads when OSS credentials are already held; otherwise it fetches
     * them first, and getOssInfo calls back into this method on success.
     */
    public void cameraFaceSubmit(View view) {

        System.out.println("------------------------------submit----------------------");


        // The upload uses fileUrl from the last changeUI.
        if (AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult() != null){
            System.out.println("----------------- 需要上传 getOssInfoResult != null ");
            uploadPhoto(context,fileUrl);
        } else {
            System.out.println("----------------- 需要上传 getOssInfoResult = null ");
            // When user or exam data is absent, neither branch runs and no success or failure
            // message is posted.
            if (AgoraApplication.getInstance().getUserDataCenter() != null && AgoraApplication.getInstance().getUserDataCenter().getExamData() !=null){

                getOssInfo();
            }
        }


    }

    /**
     * @param context
     * @param pathUrl 本地路径
     */
    public void uploadPhoto(Context context, String pathUrl) {

        // This guard stops a second submit tap from starting a parallel upload. The flag is
        // cleared only when the upload completes or fails.
        if (isUploading) {
            System.out.println("----------正在上传");
            return;
        }
        isUploading = true;
        // The loading dialog is dismissed in both upload callbacks.
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");
        SharedPreferences preferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
        // Endpoint and bucket stored under "userData" take precedence; the values from the OSS
        // info result are only defaults when those keys are absent.
        String endpoint = preferences.getString("endpoint",AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getEndpoint());
        String bucket = preferences.getString("bucket",AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getBucketName());
        String access = AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getAccessKeyId();
        String secret = AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getAccessKeySecret();
        String token = AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getSecurityToken();
        // Temporary credentials: key id, secret and security token all come from the same OSS info
        // result.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(access, secret, token);
        // 网络配置
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(10); // 失败后最大重试次数
        // A new client is built on every upload, so fresh credentials from getOssInfo take effect
        // at once.
        oss = new OSSClient(context, endpoint, credentialProvider, conf);

        ObjectMetadata objectMetadata = new ObjectMetadata();
        // The object is uploaded as public-read, so the plain URL built in the success callback
        // can be opened without credentials.
        objectMetadata.setHeader("x-oss-object-acl", "public-read");
        // Only the part after the last "/" is used, so the object name matches the local file
        // name.
        String fileName = pathUrl.substring(pathUrl.lastIndexOf("/") + 1);
        // Object key is the configured ossPath followed by the file name; ossPath is concatenated
        // as is, with no separator added.
        final String uploadUrl = AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getOssPath() + fileName;
        System.out.println("------------file.getAbsolutePath() is " + pathUrl);
        String uri = AgoraApplication.getInstance().getUserDataCenter().getOssVideoInfoResult().getOssPath() + fileName;
        // The local path is rebuilt from SAVEPATH and the file name; it matches fileUrl because
        // changeUI wrote the file there.
        String path = URLUtils.SAVEPATH + "/" + pathUrl.substring(pathUrl.lastIndexOf("/") + 1);
        // For example, a 2.5 MiB photo is sent as three parts of 1, 1 and 0.5 MiB.
        MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(bucket, uri, path, objectMetadata);
        // 分片大小1M，分片合并完成（onSuccess）时视为上传成功
        multipartUploadRequest.setPartSize(1048576);
        multipartUploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                System.out.println("------------[testMultipartUpload] - " + currentSize + " " + totalSize);
            }
        });
        // 异步上传时可以设置回调。
        OSSAsyncTask task = oss.asyncMultipartUpload(multipartUploadRequest, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                // Runs on an OSS worker thread, which is why the UI change is posted as code 4 and
                // not made here.
                OSSLog.logInfo(result.getServerCallbackReturnBody());
                // Completion is taken from here, once the parts are joined into the object, not
                // from progress reaching the total.
                mDialog.dismiss();

                isUploading = false;

                uploadUrlFinal = "https://" + bucket + "." + endpoint.replace("http://", "") + "/" + uploadUrl;
                System.out.println("------------upload url is " + bucket + "." + endpoint.replace("http://", "") + "/" + uploadUrl);
                Message msgSuccess = new Message();
                msgSuccess.what = 4;
                cameraActionHandler.sendMessage(msgSuccess);
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
                // clientException (local or network errors) is not logged; only the server's raw
                // message is. Both cases lead to the same code 5 failure view.
                if (serviceException != null) {
                    OSSLog.logError(serviceException.getRawMessage());
                }
                mDialog.dismiss();
                Message msgReceiveFail = new Message();
                msgReceiveFail.what = 5;
                cameraActionHandler.sendMessage(msgReceiveFail);
                // Clearing the flag lets the user tap submit again to retry the whole upload.
                isUploading = false;
            }
        });
    }

    //获取oss 信息
    private void getOssInfo(){
        // Requests OSS credentials for this exam and room; the response data arrives encrypted.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        //创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // TreeMap sorts the keys, so the JSON that is signed always lists authKey, examId,
        // fileType and room in that order.
        Map<String, Object> params = new TreeMap<>();

        params.put("authKey", URLUtils.AES_KEY);
        // parseInt throws NumberFormatException if the exam id is not numeric, before any request
        // is sent.
        params.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        params.put("fileType", "video");
        params.put("room", AgoraApplication.getInstance().getUserDataCenter().getPersonData().getRoom());

        Gson gson = new Gson();
        // The signature is the MD5 of the JSON that still holds authKey. The key is then removed,
        // so it is signed but never sent in the body.
        String signString = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String content = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        // The signature goes to ossInfo as its first argument and the JSON without authKey as the
        // body.
        retrofit2.Call<ResultV2> call = request.ossInfo(signString, requestBody);

        call.enqueue(new retrofit2.Callback<ResultV2>() {
            @Override
            public void onResponse(retrofit2.Call<ResultV2> call, retrofit2.Response<ResultV2> response) {
                // Success needs both a parsed body and a true code; anything else is reported as
                // failure code 5.
                if (response.body() != null && response.body().getCode()) {
                    try {
                        Gson gson = new Gson();
                        System.out.println();
                        // The data field is decrypted with EncryptUtils before Gson parses it into
                        // OssInfoResult.
                        OssInfoResult ossInfoResult= gson.fromJson(EncryptUtils.decrypt(response.body().getData()), OssInfoResult.class);

                        System.out.println("------------ ossInfoResult is " + ossInfoResult);
                        AgoraApplication.getInstance().getUserDataCenter().setOssVideoInfoResult(ossInfoResult);

                        Gson userGson = new Gson();//转化成json字符穿
                        String userJson = userGson.toJson(AgoraApplication.getInstance().getUserDataCenter());

                        // The whole user data center, now including the OSS info, is saved as JSON
                        // and read back.
                        Tools.persistentObject(context,userJson); //持久化保存
                        Tools.getPersistentObject();//读取储存
                        // Calling submit again now takes the upload branch, because
                        // getOssVideoInfoResult is set.
                        cameraFaceSubmit(null);
                    } catch (Exception e) {
                        // Decryption, parsing, persistence or the resubmit itself throwing ends
                        // here as code 5.
                        Message msgFail = new Message();
                        msgFail.what = 5;
                        cameraActionHandler.sendMessage(msgFail);
                        e.printStackTrace();
                    }
                } else {

                    Message msgFail = new Message();
                    msgFail.what = 5;
                    cameraActionHandler.sendMessage(msgFail);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResultV2> call, Throwable throwable) {
                // Network or conversion failure from Retrofit also becomes code 5.
                Message msgFail = new Message();
                msgFail.what = 5;
                cameraActionHandler.sendMessage(msgFail);
            }
        });
    }

    //保存图片到文件
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        // Missing parent directories are created first, so the first save into SAVEPATH works.
        try {
            File file = new File(path);
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            //压缩图片
            boolean isSuccesss = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // Returns the result of compress (JPEG at quality 100); any FileNotFoundException or
            // IOException gives false.
            return isSuccesss;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }


    /**
     * Handles a face detection reply. A pass shows the success layout and calls back after a
     * delay; a fail or an empty reply shows the fail layout with the skip option.
     */
    public void setDetectResult(retrofit2.Response<FaceDetectResult> response) {
        if(response.body()!=null&&response.body().getCode()==0){
            // Pass needs code 0 and confidence at least the first threshold parsed as a float. For
            // example, 0.82 against "0.8" passes and 0.75 fails.
            if(response.body().getConfidence()>=Float.parseFloat(response.body().getThresholds().get(0).toString())){
                System.out.println("有人脸---请求成功");
                //显示成功倒计时
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.VISIBLE);
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
                TimerTask task = new TimerTask(){
                    public void run() {
                        Message msgSuccess = new Message();
                        msgSuccess.what = 2;
                        cameraActionHandler.sendMessage(msgSuccess);
                    }
                };
                Timer timer = new Timer();
                // The success layout stays visible for 3000 ms before code 2 notifies the owner.
                timer.schedule(task, 3000);
            }else{
                //显示失败
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
                ((RelativeLayout)cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
                // A low-confidence result and a failed request lead to the same fail view.
                isCanRetake = true;
                System.out.println("没人脸---请求成功");
            }
        }else {
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            isCanRetake = true;
            System.out.println("没人脸---请求不成功");
        }
    }

    /**
     * Hands the owner the URL of the last completed upload.
     */
    public void cameraFaceOnSucess(){

        cmcallback.onCameraOssFinishCallback(uploadUrlFinal);

    }


    /**
     * Compares the decoded text with the person's QR code, ignoring case. A match shows success
     * and notifies the owner 3 seconds later; a mismatch shows failure with a retake option.
     */
    public void verifyQRCode(String result,String method){

        // For example, "abc123" matches a stored "ABC123".
        if (result.equalsIgnoreCase(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getQrCode())){
            TimerTask task = new TimerTask(){
                public void run() {
                    Message msgSuccess = new Message();
                    msgSuccess.what = 2;
                    cameraActionHandler.sendMessage(msgSuccess);
                }
            };
            decodeTimer = new Timer();
            // decodeTimer is overwritten on each match; each one sends a single code 2 after 3000
            // ms.
            decodeTimer.schedule(task, 3000);
            // 二维码验证成功
            ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).clearAnimation();
            ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.VISIBLE);
            callBack.updateStatusCallback("qr_code_match");


        } else {
            // The status update is sent before the fail layout changes.
            callBack.updateStatusCallback("qr_code_mismatch");

            ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).clearAnimation();
            ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
            ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
            ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.INVISIBLE);
            ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
            ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.VISIBLE);
            ((TextView) cameraSubmitView.findViewById(R.id.shot_button)).setText(R.string.retake_qr);
            ((RelativeLayout)cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
            isCanRetake = true;
        }

    }
    /**
     * Can be called from any thread: it only posts code 6, and verification runs on the handler's
     * looper.
     */
    public void detectQRCode(String result){
        Message message = new Message();
        message.what = 6;
        message.obj = result;
        cameraActionHandler.sendMessage(message);
    }

    /**
     * Lets outside code produce the same result as a finished upload: the success view, then code
     * 2 to the owner.
     */
    public void submitSuccess(){

        Message msg = new Message();
        msg.what = 4;
        cameraActionHandler.sendMessage(msg);
    }
    /**
     * Outside counterpart of an upload failure; shows the fail view through code 5.
     */
    public void submitFailure(){

        Message msg = new Message();
        msg.what = 5;
        cameraActionHandler.sendMessage(msg);
    }

    /**
     * Must be called before any other method. It resets the step and the upload flag, inflates the
     * layout, loads the mask, wires the buttons and attaches the camera surface. The returned view
     * is the one every other method updates.
     */
    public View initView(ArrayList configList){
        this.step = 0;
        this.isfront = true;
        this.configList = configList;
        // Clearing the flag here means a new view never stays blocked by an upload from an earlier
        // one.
        this.isUploading = false;

        // Each element is cast to Steps; an empty list throws IndexOutOfBoundsException here.
        Steps currentStep = (Steps)configList.get(step);
        // The extra one makes the first tick show the configured number; with getCountDown 3,
        // countDown becomes 4 and the label shows 3, 2, 1, 0.
        countDown = currentStep.getCountDown() + 1;

        cameraSubmitView = LayoutInflater.from(context).inflate(R.layout.dialog_camera_multiple_take_photo, null, false);

        // The mask is loaded by the last segment of its URL from filesDir/images/ with ".png"
        // appended; for example, a URL ending in "/m1" loads images/m1.png.
        final String shadeImagePath = currentStep.getMaskUrl().substring(currentStep.getMaskUrl().lastIndexOf("/") + 1);
        Bitmap bitmap = Tools.getNativeImage((((LiveActivity) context).getBaseContext().getFilesDir() + "/images/") + shadeImagePath + ".png");
        ImageView shadeImageView = (ImageView) cameraSubmitView.findViewById(R.id.multiple_person_shade_image);
        shadeImageView.setImageBitmap(bitmap);
        shadeImageView.setVisibility(View.VISIBLE);
        ((TextView)cameraSubmitView.findViewById(R.id.multiple_take_photo_text)).setText(R.string.menu_take_photo);


        // Camera icon starts the countdown, the retake layout resets, and the submit layout
        // uploads.
        cameraSubmitView.findViewById(R.id.multiple_camera_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("---------------------cameraSubmitView onclick");
                cameraButtonOnClicked();
            }
        });

        cameraSubmitView.findViewById(R.id.multiple_re_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOneCamera(v);
            }
        });

        cameraSubmitView.findViewById(R.id.multiple_camera_submit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraFaceSubmit(v);
            }
        });


        VideoTakePictureContainer cameraPersonVideoContainer = (VideoTakePictureContainer) cameraSubmitView.findViewById(R.id.multiple_live_video_container);
        // The surface from prepareRtcVideo(0, true) fills cell 0 of the container, giving the live
        // preview that the countdown captures.
        SurfaceView cameraSurfaceView = ((LiveActivity) context).prepareRtcVideo(0, true);
        int cellIndex = 0;
        cameraPersonVideoContainer.addUserVideoSurface(cellIndex, cameraSurfaceView, true, true, false);

        return cameraSubmitView;

    }

}
