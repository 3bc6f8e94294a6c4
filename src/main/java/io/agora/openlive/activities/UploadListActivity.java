/*
 * Shows the recorded mp4 files in the save folder whose paths contain the current person and exam
 * IDs, deletes empty ones, and shows each file's upload progress in a ListView. A status line
 * shows the allowed upload window and how many files are not yet in the upload record. A Timer
 * posts message 1 every second to the main-thread Handler, which rebuilds the shared list in place
 * from the folder and the progress fields set by onUploadingCallback. When nothing is left to
 * upload, or no file exists, it reports "local_video_completed" through a signed Retrofit POST and
 * stops the timer.
 */
package io.agora.openlive.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.ResultV2Str;
import io.agora.openlive.result.UploadListModel;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.DateTools;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.io.File;
import java.util.ArrayList;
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

public class UploadListActivity extends BaseActivity implements UploadListCallback {
    private TextView upload_status_text;
    private ListView upload_list_view;
    private TimerTask listTask;
    /**
     * Replaced by openListTimer and nulled by stopUploadTimer, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer timer =new Timer();
    /**
     * The same list instance is handed to the adapter, so refreshes must clear and refill it
     * rather than assign a new list.
     */
    private List<UploadListModel> uploadListModelList;
    private UploadListAdapter adapter;
    /**
     * Formatted once in onCreate from the exam data and reused by every refresh of the status
     * text.
     */
    private String startTime,endTime;
    /**
     * Progress of the file now uploading, written by the upload callbacks and copied into the
     * matching row on the next timer tick.
     */
    private long uploadFullSize;
    private long uploadedSize = 0L;
    private String uploadFilePath;
    /**
     * From the "canBack" intent extra, default true; when false, the back button only closes the
     * screen after uploads are complete.
     */
    private boolean canBack;
    /**
     * Sent as clientType; it is the last underscore-separated part of the last matching file name
     * without ".mp4", e.g. "a_b_second.mp4" gives "second", and stays "first" if no file matched.
     */
    private String cameraType="first";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_list);
        upload_status_text=(TextView)findViewById(R.id.upload_status_text);
        canBack=getIntent().getBooleanExtra("canBack",true);
        File Files[];
        Files=Tools.getDirFiles(URLUtils.SAVEPATH+"/");
        uploadListModelList=new ArrayList<>();
        for (int i=0; i<Files.length; i++) {
            if (!Files[i].isDirectory()) {
                // The checks are plain substring tests on the full path, not exact matches on
                // parts of the file name.
                if(Files[i].getAbsolutePath().contains("mp4")&&Files[i].getAbsolutePath().contains(AgoraApplication.getUserDataCenter().getPersonData().getId())&&Files[i].getAbsolutePath().contains(AgoraApplication.getUserDataCenter().getExamData().getId())){
                    String fileName=Files[i].getAbsolutePath().substring(Files[i].getAbsolutePath().lastIndexOf("/")+1);
                    System.out.println("---------------------fileName is "+fileName);
                    String[] names = fileName.split("_");
                    // Overwritten for each matching file, so the last one listed decides the
                    // value.
                    cameraType=names[names.length-1].replace(".mp4","");
                    System.out.println("---------------------cameraType is "+cameraType);
                    // Files of size zero or less are deleted and never become rows.
                    if(Tools.getAutoFileOrFilesSize(Files[i].getAbsolutePath())<=0){
                        Tools.deleteFile(URLUtils.SAVEPATH+"/"+Files[i].getAbsolutePath().substring(Files[i].getAbsolutePath().lastIndexOf("/")+1));
                    }else{
                        UploadListModel uploadListModel=new UploadListModel();
                        uploadListModel.setFileUri(Files[i].getAbsolutePath());
                        uploadListModel.setSize(Tools.getAutoFileOrFilesSize(Files[i].getAbsolutePath()));
                        // -1 means no progress is known yet; the adapter shows such a row at 0.
                        uploadListModel.setFullSize(-1);
                        uploadListModel.setCurrentSize(-1);

                        uploadListModelList.add(uploadListModel);
                    }
                }
            }
        }

        startTime= DateTools.longToString(AgoraApplication.getUserDataCenter().getExamData().getUploadStartTime(),"yyyy-MM-dd HH:mm:ss");
        endTime=DateTools.longToString(AgoraApplication.getUserDataCenter().getExamData().getUploadEndTime(),"yyyy-MM-dd HH:mm:ss");
        System.out.println("-----------------uploadListModelList size is "+uploadListModelList.size());
        if(uploadListModelList.size()>0){
            int count=0;
            // The record is read once per pass; count is the number of listed files whose path it
            // does not contain.
            String uploadString = Tools.readUploadObject(AgoraApplication.getUserDataCenter().getExamData().getId(), AgoraApplication.getUserDataCenter().getPersonData().getId());
            for (int i = 0; i < uploadListModelList.size(); i++) {
                if(!Tools.isInUploadRecord(uploadString, uploadListModelList.get(i).getFileUri())){
                    count++;
                }
            }
            if(count<=0){
                String canUploadTimeText = "可上传时间:\n" + startTime + " 至 " + endTime+"\n文件上传完毕";
                SpannableString spannableString = new SpannableString(canUploadTimeText);
                // The label before the newline is 6 characters, so red starts at the newline and
                // covers it plus the window; with 19-character times the window is 41 characters,
                // red covers 6 to 48 and blue covers 48 to the end.
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_red)),6,6+(startTime + " 至 " + endTime).length() + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)),6+(startTime + " 至 " + endTime).length() + 1,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                upload_status_text.setText(spannableString);
            }else{
                String canUploadTimeText = "可上传时间:\n" + startTime + " 至 " + endTime+ "\n上传中，"+count+"个文件需上传";
                SpannableString spannableString = new SpannableString(canUploadTimeText);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_red)),6,6+(startTime + " 至 " + endTime).length() + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)),6+(startTime + " 至 " + endTime).length() + 1,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                upload_status_text.setText(spannableString);
            }
        }else{
            // No matching file at all.
            upload_status_text.setText("无视频");
        }
        upload_list_view=(ListView)findViewById(R.id.upload_list_view);
        adapter=new UploadListAdapter(this,
                R.layout.activity_upload_list_item, uploadListModelList);
        upload_list_view.setAdapter(adapter);
        // Starts polling at once; onResume calls this again, and openListTimer cancels the running
        // timer first so two timers never run together.
        openListTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is not in the foreground and starts again in onResume.
        stopUploadTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openListTimer();
    }

    /**
     * Reports an event for this person and exam. A TreeMap keeps the JSON keys in alphabetical
     * order, so the MD5 sign is computed over a fixed key order.
     */
    private void updateStatus(final String status){
        System.out.println("-----------------updateStatus is "+status);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> bodyMap = new TreeMap<String, Object>();
        bodyMap.put("authKey", URLUtils.AES_KEY);
        bodyMap.put("clientType",  cameraType);
        bodyMap.put("eventType", status);
        // parseInt throws NumberFormatException if an ID is not numeric.
        bodyMap.put("examId", Integer.parseInt(AgoraApplication.getUserDataCenter().getExamData().getId()));
        bodyMap.put("personId", Integer.parseInt(AgoraApplication.getUserDataCenter().getPersonData().getId()));
        // time goes as a number and timestamp as a string, each from a separate clock read.
        bodyMap.put("time", System.currentTimeMillis());
        bodyMap.put("timestamp", ""+System.currentTimeMillis());

        Gson gson= new Gson();
        String jsonString = gson.toJson(bodyMap);

        // the sign covers the body including authKey, which is left out of the body that is sent
        String sign= EncryptUtils.md5(jsonString);

        bodyMap.remove("authKey");
        String jsonString2 = gson.toJson(bodyMap);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString2);

        Call<ResultV2Str> call = request.updateStatus(sign,body);
        // Asynchronous; a response is only logged, and a failure is ignored without a retry.
        call.enqueue(new Callback<ResultV2Str>() {
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {
                System.out.println("-----------------updateStatus response is "+response.toString());
                System.out.println("UpdateStatus 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable t) {
            }
        });

    }

    /**
     * Built on the main thread during construction, so handleMessage runs on the UI thread, where
     * view updates are allowed; only what == 1 is handled.
     */
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                File Files[];
                Files=Tools.getDirFiles(URLUtils.SAVEPATH+"/");
                // Cleared in place so the adapter keeps the same list.
                uploadListModelList.clear();
                for (int i=0; i<Files.length; i++) {
                    if (!Files[i].isDirectory()) {
                        if(Files[i].getAbsolutePath().contains("mp4")&&Files[i].getAbsolutePath().contains(AgoraApplication.getUserDataCenter().getPersonData().getId())&&Files[i].getAbsolutePath().contains(AgoraApplication.getUserDataCenter().getExamData().getId())){
                            if(Tools.getAutoFileOrFilesSize(Files[i].getAbsolutePath())<=0){
                                Tools.deleteFile(URLUtils.SAVEPATH+"/"+Files[i].getAbsolutePath().substring(Files[i].getAbsolutePath().lastIndexOf("/")+1));
                            }else{
                                UploadListModel uploadListModel=new UploadListModel();
                                uploadListModel.setFileUri(Files[i].getAbsolutePath());
                                uploadListModel.setSize(Tools.getAutoFileOrFilesSize(Files[i].getAbsolutePath()));

                                if(uploadFilePath!=null&&!uploadFilePath.trim().isEmpty()){
                                    // Only the row whose path contains the last segment of
                                    // uploadFilePath gets the live sizes. For example,
                                    // "/x/abc_second.mp4" matches on "abc_second.mp4", and every
                                    // other row gets -1.
                                    if(Files[i].getAbsolutePath().contains(uploadFilePath.substring(uploadFilePath.lastIndexOf("/")+1))){
                                        System.out.println("--------------onUploadingCallback is "+uploadFullSize+"  "+uploadedSize);
                                        uploadListModel.setFullSize(uploadFullSize);
                                        uploadListModel.setCurrentSize(uploadedSize);
                                    }else{
                                        uploadListModel.setFullSize(-1);
                                        uploadListModel.setCurrentSize(-1);
                                    }
                                }else{
                                    uploadListModel.setFullSize(-1);
                                    uploadListModel.setCurrentSize(-1);
                                }

                                uploadListModelList.add(uploadListModel);
                            }
                        }
                    }
                }
                // Same count and span layout as in onCreate, but reaching zero here also ends
                // polling.
                if(uploadListModelList.size()>0){
                    int count=0;
                    String uploadString = Tools.readUploadObject(AgoraApplication.getUserDataCenter().getExamData().getId(), AgoraApplication.getUserDataCenter().getPersonData().getId());
                    for (int i = 0; i < uploadListModelList.size(); i++) {
                        if(!Tools.isInUploadRecord(uploadString, uploadListModelList.get(i).getFileUri())){
                            count++;
                        }
                    }
                    if(count<=0){
                        String canUploadTimeText = "可上传时间:\n" + startTime + " 至 " + endTime+"\n文件上传完毕";
                        SpannableString spannableString = new SpannableString(canUploadTimeText);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_red)),6,6+(startTime + " 至 " + endTime).length() + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)),6+(startTime + " 至 " + endTime).length() + 1,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        upload_status_text.setText(spannableString);
                        // Reported once per timer start, since the timer stops right after; a
                        // restart in onResume that again finds nothing pending reports again.
                        updateStatus("local_video_completed");
                        stopUploadTimer();
                    }else{
                        String canUploadTimeText = "可上传时间:\n" + startTime + " 至 " + endTime+ "\n上传中，"+count+"个文件需上传";
                        SpannableString spannableString = new SpannableString(canUploadTimeText);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_red)),6,6+(startTime + " 至 " + endTime).length() + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)),6+(startTime + " 至 " + endTime).length() + 1,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        upload_status_text.setText(spannableString);
                    }

                }else{
                    // Having no videos is reported as completed as well.
                    upload_status_text.setText("无视频");
                    updateStatus("local_video_completed");
                    stopUploadTimer();
                }

                // Redraws the rows from the refilled list.
                adapter.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * A fresh TimerTask is needed for each start because a cancelled task cannot be scheduled
     * again. It only posts a message, since Timer runs on its own thread and views must be changed
     * on the main thread.
     */
    public void timerTask() {
        listTask = new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
    }

    /**
     * Tears down any existing timer and task, then schedules a new task with no delay and a 1000
     * ms period, so the first refresh runs immediately.
     */
    public void openListTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (listTask != null) {
            listTask.cancel();
            listTask = null;
        }

        timerTask();
        timer = new Timer();
        timer.schedule(listTask, 0, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }

    @Override
    public void onUploadingCallback(long currentSize, long fullSize, String fileUri) {
        if(currentSize>=uploadedSize){
            uploadedSize=currentSize;
        }
        uploadFullSize=fullSize;
        uploadFilePath=fileUri;
    }

    @Override
    public void onUploadFinishedCallback(String fileUri) {
        // The sizes reset so the next file starts from zero; uploadFilePath is kept, so the
        // finished file's row gets fullSize 0 until another file reports progress.
        super.onUploadFinishedCallback(fileUri);
        uploadedSize=0;
        uploadFullSize=0;
    }

    /**
     * Uses the status text to decide: with canBack false, the screen closes only when the text
     * contains "上传完毕" (upload finished), does nothing for "无视频" (no video), and otherwise shows a
     * toast.
     */
    public void onBackBtnClicked(View view) {

        if(!canBack){
            if(upload_status_text.getText().toString().contains("上传完毕")){
                finish();
                stopUploadTimer();
            }else if(upload_status_text.getText().toString().contains("无视频")){
            }else{
                Tools.showToast(this,"考试数据上传中，禁止关闭App");
            }
        }else{
            finish();
            stopUploadTimer();
        }

    }

    /**
     * The null checks make a second call do nothing, so it can run from onPause, the back button
     * and the handler in any order.
     */
    public void stopUploadTimer(){
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (listTask != null) {
            listTask.cancel();
            listTask = null;
        }
    }
}
