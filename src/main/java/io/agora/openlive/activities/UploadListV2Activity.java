/*
 * Lists the .mp4 recordings in the save folder with their sizes and upload progress, and shows how
 * many still need uploading. onCreate scans the folder once, deletes empty files, counts the files
 * not yet in the upload record and hands the list to UploadListV2Adapter. A one-second Timer then
 * posts message 1 to the handler, which rescans on the main thread, rebuilds the same shared list
 * in place and refreshes the adapter. Upload progress arrives through onUploadingCallback and
 * onUploadFinishedCallback and is held in fields that the next tick copies into the row of the
 * file being uploaded. Polling stops on pause, when every file is recorded or none remain, and
 * when the screen closes.
 */
package io.agora.openlive.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.agora.openlive.R;
import io.agora.openlive.result.ResultV2Str;
import io.agora.openlive.result.UploadListModel;
import io.agora.openlive.utils.BaseActivity;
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
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UploadListV2Activity extends BaseActivity implements UploadListCallback {

    private UploadListV2Adapter adapter;
    private List<UploadListModel> uploadListModelList;
    private TextView upload_status_text;
    private ListView upload_list_view;
    /**
     * openListTimer replaces this Timer rather than reusing it, because a cancelled Timer cannot
     * schedule again. It is null after stopUploadTimer.
     */
    private Timer timer = new Timer();
    /**
     * Posts one refresh message per run. It is rebuilt for every new schedule, because a TimerTask
     * can be scheduled only once.
     */
    private TimerTask listTask;
    /**
     * onCreate sets this from the file names it scans, and updateStatus sends it as clientType. It
     * stays "first" when no matching file exists.
     */
    private String cameraType = "first";
    /**
     * uploadedSize holds the highest currentSize reported by onUploadingCallback and
     * uploadFullSize the latest fullSize. Both go back to 0 when a file finishes.
     */
    private long uploadFullSize,uploadedSize = 0;
    /**
     * Path of the file named in the latest onUploadingCallback. The handler matches rows to it by
     * the part after the last slash.
     */
    private String uploadFilePath;

    /**
     * Read from the "canBack" intent extra, and true when the extra is absent. When false,
     * onBackBtnClicked lets the screen close only after uploads are complete.
     */
    private boolean canBack;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_list);
        upload_status_text = findViewById(R.id.upload_status_text);

        canBack = getIntent().getBooleanExtra("canBack",true);
        System.out.println("----------------------v2");
        File[] fileArray =  Tools.getDirFiles(URLUtils.SAVEPATH + "/");

        uploadListModelList = new ArrayList<>();


        for (int i = 0; i < fileArray.length; i++) {
            // Takes any non-directory whose full path contains "mp4" anywhere, not only names that
            // end in .mp4.
            if (!fileArray[i].isDirectory() && fileArray[i].getAbsolutePath().contains("mp4")) {
                String fileName = fileArray[i].getAbsolutePath().substring(fileArray[i].getAbsolutePath().lastIndexOf("/")+1);
                System.out.println("---------------------fileName is " + fileName);
                String[] sourceStrArray = fileName.split("_");
                // Takes the segment after the last underscore, minus ".mp4", so "12_34_first.mp4"
                // gives "first". A name without an underscore yields the whole name minus the
                // extension. Each matching file overwrites the value, so the last one in the array
                // wins.
                cameraType = sourceStrArray[sourceStrArray.length-1].replace(".mp4","");
                System.out.println("---------------------cameraType is " + cameraType);

                // Files of size zero or less are deleted instead of listed. The delete path is
                // rebuilt from SAVEPATH and the bare file name.
                if (Tools.getAutoFileOrFilesSize(fileArray[i].getAbsolutePath()) <= 0) {
                    Tools.deleteFile(URLUtils.SAVEPATH + "/" + fileArray[i].getAbsolutePath().substring(fileArray[i].getAbsolutePath().lastIndexOf("/") + 1));
                } else {
                    UploadListModel model = new UploadListModel();
                    model.setFileUri(fileArray[i].getAbsolutePath());
                    model.setSize(Tools.getAutoFileOrFilesSize(fileArray[i].getAbsolutePath()));
                    // A value of -1 tells the adapter this row has no progress to show yet.
                    model.setFullSize(-1);
                    model.setCurrentSize(-1);
                    uploadListModelList.add(model);
                }
            }
        }

        //底部文本
        System.out.println("-----------------uploadListModelList size is " + uploadListModelList.size());

        if (uploadListModelList.size() > 0) {
            int count = 0;
            // A file counts as uploaded when its bare file name is one of the comma-ended entries
            // of the stored upload record. count is the number of files not found there.
            String uploadString = Tools.readAllUploadObject();
            for (int i = 0; i < uploadListModelList.size(); i++) {
                if(Tools.isInUploadRecord(uploadString, uploadListModelList.get(i).getFileUri())) {
                   
                } else {
                    count++;
                }
            }
            // onBackBtnClicked reads the status text set here to decide whether the screen may
            // close.
            if (count == 0) {
                SpannableString spannableString = new SpannableString("文件上传完毕");
                upload_status_text.setText(spannableString);
            } else {
                String textStr = "上传中，" + count + "个视频需上传";
                SpannableString spannableString = new SpannableString(textStr);
                upload_status_text.setText(spannableString);
            }
        } else {
            upload_status_text.setText("无视频");
        }

        // 获取要显示数据的ListView组件
        upload_list_view = findViewById(R.id.upload_list_view);
        // The adapter holds this same list object, so the handler's clear-and-refill plus
        // notifyDataSetChanged updates the rows without creating a new adapter.
        adapter = new UploadListV2Adapter(UploadListV2Activity.this, R.layout.activity_upload_list_item, uploadListModelList);
        upload_list_view.setAdapter(adapter);

        // onResume runs right after onCreate and calls openListTimer again, which cancels this
        // schedule and starts a fresh one.
        openListTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops whenever the activity is paused. onResume starts it again.
        stopUploadTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openListTimer();
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity, the
     * main thread. The TimerTask runs on the Timer's own thread and only sends messages here, so
     * all list and view changes happen on the UI thread.
     */
    Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                File[] fileArray =  Tools.getDirFiles(URLUtils.SAVEPATH + "/");
                // The list is cleared and refilled on every tick, so row order follows the order
                // that getDirFiles returns.
                uploadListModelList.clear();
                for (int i = 0; i < fileArray.length; i++) {
                    if (!fileArray[i].isDirectory() && fileArray[i].getAbsolutePath().contains("mp4")) {
                        if (Tools.getAutoFileOrFilesSize(fileArray[i].getAbsolutePath()) <= 0) {
                            Tools.deleteFile(URLUtils.SAVEPATH + "/" + fileArray[i].getAbsolutePath().substring(fileArray[i].getAbsolutePath().lastIndexOf("/") + 1));
                        } else {
                            UploadListModel model = new UploadListModel();
                            model.setFileUri(fileArray[i].getAbsolutePath());
                            model.setSize(Tools.getAutoFileOrFilesSize(fileArray[i].getAbsolutePath()));
                            // A row shows live progress only if its path contains the bare file
                            // name of the latest reported upload. For example, uploadFilePath
                            // "/a/b/x_first.mp4" matches any path containing "x_first.mp4".
                            if (uploadFilePath != null && !uploadFilePath.trim().isEmpty() && fileArray[i].getAbsolutePath().contains(uploadFilePath.substring(uploadFilePath.lastIndexOf("/") + 1))) {
                                System.out.println("--------------onUploadingCallback is " + uploadFullSize + "  " + uploadedSize);
                                model.setFullSize(uploadFullSize);
                                model.setCurrentSize(uploadedSize);
                            } else {
                                model.setFullSize(-1);
                                model.setCurrentSize(-1);
                            }
                            uploadListModelList.add(model);
                        }
                    }
                }

                if (uploadListModelList.size() > 0) {
                    int count = 0;
                    String uploadString = Tools.readAllUploadObject();
                    for (int i = 0; i < uploadListModelList.size(); i++) {
                        if(Tools.isInUploadRecord(uploadString, uploadListModelList.get(i).getFileUri())) {
                        
                        } else {
                            count++;
                        }
                    }
                    // Polling stops once every listed file is in the upload record. Only onResume
                    // starts it again.
                    if (count <= 0) {
                        SpannableString spannableString = new SpannableString("文件上传完毕");
                        upload_status_text.setText(spannableString);
                        stopUploadTimer();
                    } else {
                        String textStr = "上传中，" + count + "个视频需上传";
                        SpannableString spannableString = new SpannableString(textStr);
                        upload_status_text.setText(spannableString);
                    }
                } else {
                    // When no files remain, the text says there are no videos and polling stops as
                    // well.
                    upload_status_text.setText("无视频");
                    stopUploadTimer();
                }

                // Redraws every row, and the adapter re-reads the upload record for each row it
                // draws.
                adapter.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts an event status to the service asynchronously. The response is only logged, and a
     * failure is ignored.
     */
    private void updateStatus(String eventType) {
        System.out.println("-----------------updateStatus is " + eventType);

        Retrofit retrofit = new Retrofit.Builder()
                // 设置网络请求的Url地址
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface postRequest_interface = retrofit.create(PostRequest_Interface.class);

        // The TreeMap keeps the keys sorted (authKey, clientType, eventType, time, timestamp), so
        // the JSON that gets hashed always has the same key order.
        Map<String, Object> mserialMap = new TreeMap<>();
        mserialMap.put("authKey", URLUtils.AES_KEY);
        mserialMap.put("clientType", cameraType);
        mserialMap.put("eventType", eventType);
        // time and timestamp come from two separate clock reads, one stored as a number and the
        // other as a string.
        mserialMap.put("time",System.currentTimeMillis());
        mserialMap.put("timestamp",System.currentTimeMillis()+"");
        Gson gson = new Gson();
        String sign_dataStr = gson.toJson(mserialMap);
        // The MD5 covers the JSON that still includes authKey. authKey is then removed, so the
        // body carries every field except the key, and the hash travels separately as sign.
        String sign = EncryptUtils.md5(sign_dataStr);
        mserialMap.remove("authKey");
        String dataStr = gson.toJson(mserialMap);

        Call<ResultV2Str> resultCall =  postRequest_interface.updateStatus(sign,RequestBody.create(MediaType.parse("application/json; charset=utf-8"), dataStr));
        resultCall.enqueue(new retrofit2.Callback<ResultV2Str>() {
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {
                System.out.println("-----------------updateStatus response is " + response.toString());
                System.out.println("UpdateStatus 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable t) {

            }
        });
    }

    /**
     * Only builds listTask. Scheduling happens in openListTimer.
     */
    public void timerTask() {
        // 初始化定时任务
        listTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Cancels any running timer and task first, so at most one polling schedule exists, and then
     * schedules a freshly built task.
     */
    public void openListTimer() {
        // 取消timer对象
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
        //设置开始时间为0,两次轮询之间的时长为1000ms
        timer = new Timer();
        timer.schedule(listTask,0,1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }

    @Override
    public void onUploadingCallback(long currentSize, long fullSize, String filePath) {
        // uploadedSize only moves forward: a report of 300 after 500 keeps 500. The reset to 0 in
        // onUploadFinishedCallback lets the next file start from zero.
        if (currentSize < uploadedSize) {

        } else {
            uploadedSize = currentSize;
        }
        // fullSize and filePath always take the latest report, even when the smaller currentSize
        // was ignored.
        uploadFullSize = fullSize;
        uploadFilePath = filePath;
    }

    @Override
    public void onUploadFinishedCallback(String filePath) {
        // Only the byte counts are reset, and uploadFilePath still names the finished file. Until
        // a new report arrives, the handler gives that row fullSize 0 and currentSize 0, so the
        // adapter shows 0 unless the upload record already lists the file.
        super.onUploadFinishedCallback(filePath);
        uploadedSize = 0;
        uploadFullSize = 0;
    }

    /**
     * Called from the layout. With canBack true the screen always closes. Otherwise it closes only
     * when the status says uploads are complete, does nothing when it says there are no videos,
     * and otherwise shows a toast refusing to close while uploads remain.
     */
    public void onBackBtnClicked(View view) {
        if (canBack) {
            finish();
            stopUploadTimer();
        } else {
            // The decision rests on a substring of the current status text, so changing the status
            // strings in onCreate or the handler changes this behaviour too.
            if (upload_status_text.getText().toString().contains("上传完毕")) {
                finish();
                stopUploadTimer();
            } else if (upload_status_text.getText().toString().contains("无视频")){
                return;
            } else {
                Tools.showToast(UploadListV2Activity.this,"考试数据上传中，禁止关闭App");
                return;
            }
        }
    }

    /**
     * Both fields are nulled, so repeated calls do nothing until openListTimer runs again.
     */
    public void stopUploadTimer() {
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
