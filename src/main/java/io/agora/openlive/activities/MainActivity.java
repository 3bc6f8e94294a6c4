/*
 * Runs the login screen of an exam client: the candidate types or scans an exam number and a
 * registration number, ticks the privacy box, and a signed Retrofit login decides whether to show
 * camera-position choices, a confirmation dialog, or the upload list. Each server call builds a
 * TreeMap of parameters that includes authKey, takes the MD5 of its Gson JSON as postKey, then
 * removes authKey and sends the rest as the JSON body. Login results are stored on the
 * application's user data center and read later by the dialogs and navigation methods. The isClick
 * flag, selectClient and camNum carry state from one tap or callback to the next.
 */
package io.agora.openlive.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.customview.MyDialog;
import io.agora.openlive.result.LoginResult;
import io.agora.openlive.result.ParseQRCodeResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.ScanResult;
import io.agora.openlive.result.SelectClientResult;
import io.agora.openlive.result.UpdateCheckResult;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.PackageUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.floatingview.FloatRootView;
import io.agora.openlive.utils.floatingview.FloatingManage;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;
import io.agora.openlive.utils.qrcodelib.CaptureActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements FloatClickListener so the floating button added in onCreate calls back into
 * onClick(FloatRootView).
 */
public class MainActivity extends BaseActivity implements FloatClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private EditText mExamNumber;
    private EditText mRegisterNumber;
    private TextView version;

    private ImageView major_check_box;
    private ImageView minor_check_box;

    /**
     * Starts true so a plain login without touching the position choices uses camNum 0;
     * onMajorClick and onMinorClick keep this and isMinorSelected mutually exclusive.
     */
    private boolean isMajorSelected = true;
    private boolean isMinorSelected = false;
    /**
     * Must be true before onStartBroadcastClicked will send anything; flipped only by
     * mainPrivacyOnClicked.
     */
    private boolean isPrivacySelected = false;
    /**
     * In-flight guard for loginReq and selectClientreq: set before a request is enqueued and
     * cleared in its callbacks, so repeated taps while a call is pending do nothing.
     */
    private boolean isClick = false;
    /**
     * When true, the next login tap sends selectClientreq with the chosen position instead of a
     * fresh login; set once the camera-position group is shown.
     */
    private boolean selectClient = false;

    /**
     * Kept as a field so the confirmation dialog's own button listeners can dismiss it.
     */
    private MyDialog myDialog;
    private ImageView privacy_radio;

    private RelativeLayout cam_group;

    private FloatingManage floatingManage;

    /**
     * Camera position sent by selectClientreq: 0 maps to "first", 1 to "second", anything else to
     * "app".
     */
    private int camNum;
    /**
     * Labels taken from the exam's client description in changeCamGroupUI; selectClientreq puts
     * them into the already-logged-in warning text.
     */
    private String clientName1;
    private String clientName2;

    /**
     * Builds the views and starts the update check before the launcher test, so the check is
     * enqueued even when this instance finishes at once; its callback checks isFinishing before
     * showing anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        initUI();
        checkVersion();

        //判断是否是启动页，如果是启动页，则关闭该Activity
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // A launcher MAIN intent arriving while this activity is not the task root means the
            // app is already running under it, so this copy closes instead of stacking a second
            // login screen.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }
        // Adds the floating support button only once for this activity instance.
        if(floatingManage == null){
            floatingManage = new FloatingManage(this, this);
            floatingManage.add();
        }
    }


    /**
     * Looks up the views, hides the camera-position group until a multi-client exam needs it, and
     * turns the tail of the privacy sentence into a link to the agreement PDF.
     */
    private void initUI() {

        mExamNumber = (EditText) findViewById(R.id.exam_number);
        mRegisterNumber = (EditText) findViewById(R.id.registration_number);
        version = findViewById(R.id.version);
        version.setText(getResources().getString(R.string.version) + PackageUtils.getVersionName(getApplicationContext()));
        major_check_box = (ImageView) findViewById(R.id.major_check_box);
        minor_check_box = (ImageView) findViewById(R.id.minor_check_box);
        privacy_radio = (ImageView) findViewById(R.id.main_privacy_radio_image);
        cam_group = (RelativeLayout) findViewById(R.id.cam_group);
        cam_group.setVisibility(View.INVISIBLE);
        isClick = false;

        TextView main_privacy_text = (TextView) findViewById(R.id.main_privacy_policies_text);
        final String text = getBaseContext().getResources().getString(R.string.main_privacy);
        final String pdfURL ;
        final int pdfIndex;
        // Language decides how many trailing characters of the privacy string form the link: 34
        // for non-Chinese, 9 for Chinese, plus the matching PDF and, for non-Chinese, an English
        // title image.
        if (!Tools.getLanguage(MainActivity.this).equalsIgnoreCase("zh")){
            pdfIndex = 34;
            pdfURL = URLUtils.DOCS_URL + "ai_proctor/docs/agreement_en.pdf";
            ((ImageView)findViewById(R.id.text_logo)).setImageDrawable(getResources().getDrawable(R.drawable.regist_titleimg_en));
        }else {
            pdfIndex = 9;
            pdfURL = URLUtils.DOCS_URL + "ai_proctor/docs/agreement_zh.pdf";
        }
        // The clickable and coloured spans both cover text.length() - pdfIndex to the end; for a
        // 100-character English string the link is characters 66 to 99.
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PrivacyPoliciesActivity.class);
                intent.putExtra("url", pdfURL);
                startActivity(intent);
            }
        }, text.length() - pdfIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the colour span is inclusive at the start, so text inserted at the link's first
        // position would be coloured but not clickable.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_blue)), text.length() - pdfIndex, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        main_privacy_text.setText(spannableString);
        // LinkMovementMethod is what makes the ClickableSpan receive taps.
        main_privacy_text.setMovementMethod(LinkMovementMethod.getInstance());

        // The upload text opens the V2 upload list directly, without logging in.
        TextView btnUpload = findViewById(R.id.upload_video_text);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoUploadListV2Activity();
            }
        });

    }


    /**
     * Shows the candidate's exam id, room and photo from the stored login data and asks them to
     * confirm before entering; it needs setPersonData and setExamData to have run in loginReq
     * first.
     */
    public void confirmDialog() {
        //进入考试提醒
        myDialog = new MyDialog(this, R.style.MyDialog);
        myDialog.setExamId(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getNum());
        myDialog.setRoomId(AgoraApplication.getInstance().getUserDataCenter().getExamData().getNum());
        myDialog.setPersonImg(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getPhoto());
        myDialog.setYesOnclickListener(getResources().getString(R.string.dialog_confirm), new MyDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Entry is allowed up to endTime plus delayTime: with endTime 1,000,000
                        // and delayTime 60,000 a tap at 1,050,000 goes to the warning screen,
                        // while 1,070,000 falls through to the upload-window test.
                        long nowTime = System.currentTimeMillis();
                        if (nowTime <= Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime()) + AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime()) {
                            myDialog.dismiss();
                            gotoWarnActivity();
                        } else {
                            // After the entry window the dialog closes only inside the upload
                            // window; outside both windows a tap leaves the dialog open and does
                            // nothing.
                            if (nowTime >= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadStartTime() && nowTime <= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadEndTime()){
                                myDialog.dismiss();
                                gotoUploadListActivity(null,true);
                            }
                        }
                    }
                });
            }
        });

        //重新输入
        myDialog.setNoOnclickListener(getResources().getString(R.string.dialog_retry), new MyDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                //重选摄像头
                changeloginUI();
                // mainPrivacyOnClicked flips the tick; since a login needs it ticked, this
                // normally clears it, so the candidate must agree again before retrying.
                // selectClient and camNum are reset so the next tap runs a fresh login as the main
                // position.
                mainPrivacyOnClicked(null);
                selectClient = false;
                camNum = 0;
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    /**
     * 选择框的UI封装
     */
    public void choiceDialog(LoginResult.Exam exam) {
        // Offered when a login falls inside both the exam window and the upload window: cancel
        // continues into the exam, confirm opens the upload list. The dialog cannot be dismissed
        // by back or outside taps.
        View dialog_view = LayoutInflater.from(MainActivity.this).inflate(R.layout.two_btn_dialog_layout, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setView(dialog_view)
                .create();
        dialog.setCancelable(false);

        TextView mCancelButton = dialog_view.findViewById(R.id.btn_cancel_high_opion);
        TextView mConfirmButton = dialog_view.findViewById(R.id.btn_agree_high_opion);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A multi-client exam with no client type lets the candidate pick a position; the
                // next login tap sends selectClientreq with that choice.
                if (exam.getMultiClient() && exam.getClientType() == null){
                    changeCamGroupUI(exam);
                    selectClient = true;
                    return;
                }

                // A "third;app" client type skips the choice and registers this device as the
                // second position straight away.
                if (exam.getMultiClient() && exam.getClientType().toString().equalsIgnoreCase("third;app")) {
                    AgoraApplication.getInstance().getUserDataCenter().setClientType("second");
                    camNum = 1;
                    selectClientreq();
                } else if (exam.getMultiClient() && !exam.getClientType().toString().equalsIgnoreCase("third;app")){
                    changeCamGroupUI(exam);
                    selectClient = true;
                } else {
                    // Single-client exams go straight to confirmation as the first client.
                    confirmDialog();
                    AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
                }
            }
        });

        // Picks the upload path; gotoUploadListActivity sets the client type from the exam before
        // persisting.
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUploadListActivity(exam, true);
                dialog.dismiss();
            }
        });

        dialog.show();
        // Width is set after show(), when the window exists; integer division gives 6/7 of the
        // screen, for example 1080 / 7 = 154, times 6 = 924 pixels.
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 登录
     *
     */
    public void onStartBroadcastClicked(View view) {

        // Both flags are read, but the selection handlers never leave both true, so camNum ends up
        // 0 or 1 from the radio state.
        if (isMajorSelected) {
            camNum = 0;
        }
        if (isMinorSelected) {
            camNum = 1;
        }
        // An empty exam number is reported first; the registration hint appears only when the exam
        // number is filled in.
        if (TextUtils.isEmpty(mExamNumber.getText()) || TextUtils.isEmpty(mRegisterNumber.getText())) {
            String hint = new String();
            if (TextUtils.isEmpty(mExamNumber.getText())) {
                hint = getResources().getString(R.string.exam_number_hint);
            } else if (TextUtils.isEmpty(mRegisterNumber.getText())) {
                hint = getResources().getString(R.string.registration_number_hint);
            }
            Tools.showToast(MainActivity.this, hint);
            return;
        }
        if (!isPrivacySelected) {
            Tools.showToast(MainActivity.this, getResources().getString(R.string.main_privacy_toast));
            return;
        }

        // Once the position group is showing, the typed fields are hidden and the stored login
        // data is reused, so only the position request is sent.
        if (selectClient) {
            selectClientreq();
        } else {
            loginReq();
        }

    }

    /**
     * 扫一扫
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used by scanBtnOnClicked for the scanner activity.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            if (data != null) {
                //返回的文本内容
                final String result = data.getStringExtra("result");
                System.out.println("data result is " + result);
                // Codes starting with "YSS" are sent to the server for decoding; any other text is
                // read locally as a JSON ScanResult with the two numbers.
                if (result.startsWith("YSS")) {
                    parseQRCodeReq(result);
                } else {
                    try {
                        // onActivityResult already runs on the main thread, so the Runnable runs
                        // at once and fills both fields from the scan.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                ScanResult scanResult = gson.fromJson(result, ScanResult.class);
                                mExamNumber.setText(scanResult.getExamNum());
                                mRegisterNumber.setText(scanResult.getPersonNum());
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * 跳转至WarnActivity -- 你可以在此做一些错误检查
     */
    public void gotoWarnActivity() {
        // The device report is only enqueued; the screen change below does not wait for it.
        deviceInfoReq();
        Gson gson = new Gson();
        // Saves the whole user data center as JSON through Tools.persistentObject before the next
        // screen starts.
        Tools.persistentObject(MainActivity.this, gson.toJson(AgoraApplication.getInstance().getUserDataCenter()));
        // The exam type "interview" routes to FaceDetectorActivity; every other type, including
        // none matching, goes to WarnActivity.
        Intent intent = AgoraApplication.getInstance().getUserDataCenter().getExamData().getExamType().equals("interview") ?
                new Intent(this, FaceDetectorActivity.class)
                : new Intent(this, WarnActivity.class);
        String channel = AgoraApplication.getInstance().getUserDataCenter().getPersonData().getRoom();
        // The room from the person data, set at login and possibly replaced by selectClientreq,
        // becomes the channel name on config().
        config().setChannelName(channel);
        startActivity(intent);
    }

    /**
     * 跳转至UploadListActivity -- 你可以在此做一些错误检查
     */
    public void gotoUploadListActivity(LoginResult.Exam exam, boolean cancancel) {
        // Client type is "second" only for a multi-client exam whose client type equals
        // "third;app" ignoring case; every other case, including a null exam, is "first".
        if (null != exam) {
            if (exam.getMultiClient()) {
                if (exam.getClientType() != null) {
                    if (exam.getClientType().toString().equalsIgnoreCase("third;app")) {
                        AgoraApplication.getInstance().getUserDataCenter().setClientType("second");
                    } else {
                        AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
                    }
                } else {
                    AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
                }
            } else {
                AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
            }
        } else {
            AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
        }
        Gson gson = new Gson();
        // Persisted after the client type is set so the saved copy carries it.
        Tools.persistentObject(MainActivity.this, gson.toJson(AgoraApplication.getInstance().getUserDataCenter()));
        Intent intent = new Intent(this, UploadListActivity.class);
        intent.putExtra("canBack", cancancel);
        startActivity(intent);
    }

    /**
     * Opens the newer upload list without touching or saving login data; back is always allowed.
     */
    public void gotoUploadListV2Activity() {
        Intent intent = new Intent(this, UploadListV2Activity.class);
        intent.putExtra("canBack", true);
        startActivity(intent);
    }

    /**
     * 获取二维码包含的信息
     *
     */
    private void parseQRCodeReq(String result) {
        //创建 网络请求接口 的实例
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(PostRequest_Interface.class);
        //用TreeMap存储多个参数
        Map<String, String> params = new TreeMap();
        // TreeMap keeps keys sorted, so the JSON hashed for postKey has a fixed key order:
        // authKey, content, timestamp.
        params.put("authKey", URLUtils.AES_KEY);
        params.put("content", result);
        params.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();
        // The digest is taken while authKey is still present; the body sent afterwards holds only
        // content and timestamp.
        String postKey = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String requestBody = gson.toJson(params);
        //获取 call 对象
        final Call<ResultV2> call = request.parseQRCode(postKey, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody));

        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                //处理返回的数据结果
                if (response.body() == null || !response.body().getCode()) {
                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                String exam_num_temp = "";
                String person_num_temp = "";
                ParseQRCodeResult parseQRCodeResult = null;
                try {
                    System.out.println("------------ parseQRCodeResult");
                    parseQRCodeResult = new Gson().fromJson(EncryptUtils.decrypt(response.body().getData()), ParseQRCodeResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When data is null both fields are cleared to empty strings; otherwise they take
                // the decrypted exam and person numbers.
                if (response.body().getData() != null) {
                    exam_num_temp = parseQRCodeResult.getExamNum();
                    person_num_temp = parseQRCodeResult.getPersonNum();
                }
                mExamNumber.setText(exam_num_temp);
                mRegisterNumber.setText(person_num_temp);
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                Tools.connectFailure(MainActivity.this);
            }
        });

    }

    /**
     * 上报设备信息
     *
     */
    private void deviceInfoReq() {
        //创建 网络请求接口 的实例
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(PostRequest_Interface.class);
        //用Map存储多个参数
        Map<String, Object> os = new HashMap<>();
        // Reports OS, app name and version, device brand plus model and MAC address, with the exam
        // and person ids parsed from strings to integers.
        os.put("name", "android");
        os.put("ver", Build.VERSION.RELEASE);
        Map<String, Object> app = new HashMap<>();
        app.put("name", PackageUtils.getAppName(getApplicationContext()));
        app.put("ver", PackageUtils.getVersionName(getApplicationContext()));
        // A TreeMap so the top-level keys serialize alphabetically, from app to timestamp, before
        // hashing.
        Map<String, Object> params = new TreeMap();
        params.put("app", app);
        params.put("authKey", URLUtils.AES_KEY);
        if (AgoraApplication.getInstance().getUserDataCenter() != null) {
            params.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());
        }
        params.put("device", Build.BRAND + Build.MODEL);
        params.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        params.put("mac", PackageUtils.getMacAddress());
        params.put("os", os);
        params.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        params.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();
        // Same signing steps as the other requests: hash with authKey, then remove it for the
        // body.
        String postKey = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String requestBody = gson.toJson(params);
        //获取 call 对象
        final Call<ResultV2> call = request.deviceInfo(postKey, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody));

        // Both callbacks ignore the result, so a failed report never blocks entering the exam.
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                System.out.println("deviceInfo 请求成功");
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {

            }
        });

    }

    /**
     * 检查更新
     *
     */
    private void checkVersion() {
        //创建 网络请求接口 的实例
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(PostRequest_Interface.class);
        //用TreeMap存储多个参数
        Map<String, String> params = new TreeMap();
        // The update query names the app, environment and current version name, signed like the
        // other requests.
        params.put("appName", "youxun");
        params.put("authKey", URLUtils.AES_KEY);
        params.put("env", "android_online");
        params.put("timestamp", System.currentTimeMillis() + "");
        params.put("ver", PackageUtils.getVersionName(getApplicationContext()));
        Gson gson = new Gson();
        String postKey = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String requestBody = gson.toJson(params);
        //获取 call 对象
        final Call<ResultV2> call = request.updateCheck(postKey, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody));
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                // isFinishing stops a dialog from being built on an activity that onCreate has
                // already finished.
                if (response.body() == null || isFinishing()) {
                    return;
                }
                //处理返回的数据结果
                if (response.body().getCode()) {
                    UpdateCheckResult checkResult = null;
                    try {
                        checkResult = new Gson().fromJson(EncryptUtils.decrypt(response.body().getData()), UpdateCheckResult.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final UpdateCheckResult finalUpdateCheckResult = checkResult;

                    // The prompt appears only when the decrypted result has the forcast flag and a
                    // non-empty URL; a decrypt failure leaves checkResult null and nothing is
                    // shown.
                    if (checkResult != null && checkResult.getForcast() && checkResult.getUrl() != null && checkResult.getUrl().length() > 0) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.ver_update_msg);
                        builder.setPositiveButton(getResources().getString(R.string.ver_update_btn),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Setting the dialog's mShowing field to false makes the
                                        // dismissal that follows a button click see it as already
                                        // closed, so the non-cancelable prompt stays on screen
                                        // after the user opens the link.
                                        try {
                                            //根据源码分析反射
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            //设置修改访问权限
                                            field.setAccessible(true);
                                            //将Show的值设置为false，告诉Dialog已经关闭
                                            field.set(dialog, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Opens the update URL with ACTION_VIEW in whatever app
                                        // handles it.
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri content_url = Uri.parse(finalUpdateCheckResult.getUrl());
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    }
                                });
                        builder.show();
                    }

                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {

                System.out.println("----------------onFailure is " + throwable);
            }
        });

    }

    /**
     * Swaps the two number fields for the camera-position group and labels the choices from the
     * exam's client description.
     */
    private void changeCamGroupUI(LoginResult.Exam exam) {
        mExamNumber.setVisibility(View.INVISIBLE);
        mRegisterNumber.setVisibility(View.INVISIBLE);
        cam_group.setVisibility(View.VISIBLE);
        if (exam.getClientDesc() != null) {
            TextView major_check_box_text = (TextView) findViewById(R.id.major_check_box_text);
            major_check_box_text.setText(exam.getClientDesc().getZh_1());
            clientName1 = exam.getClientDesc().getZh_1();
            TextView minor_check_text = (TextView) findViewById(R.id.minor_check_text);
            minor_check_text.setText(exam.getClientDesc().getZh_2());
            clientName2 = exam.getClientDesc().getZh_2();
            // Chinese labels are set first and overwritten with the English ones when the device
            // language is not "zh"; with no client description the labels and stored names stay as
            // they were.
            if (!Tools.getLanguage(MainActivity.this).equalsIgnoreCase("zh")){
                major_check_box_text.setText(exam.getClientDesc().getEn_1());
                minor_check_text.setText(exam.getClientDesc().getEn_2());
                clientName1 = exam.getClientDesc().getEn_1();
                clientName2 = exam.getClientDesc().getEn_2();
            }

        }
    }

    /**
     * Restores the typed-login layout with both fields emptied.
     */
    private void changeloginUI() {
        mExamNumber.setVisibility(View.VISIBLE);
        mExamNumber.setText("");
        mRegisterNumber.setVisibility(View.VISIBLE);
        mRegisterNumber.setText("");
        cam_group.setVisibility(View.INVISIBLE);
    }

    private void selectClientreq() {
        System.out.println("--------------selectClientreq----------------");
        // Shares isClick with loginReq, so a position request cannot start while a login or
        // another position request is pending.
        if (isClick) {
            return;
        }
        isClick = true;
        //创建 网络请求接口 的实例
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(PostRequest_Interface.class);
        //用TreeMap存储多个参数
        Map<String, Object> params = new TreeMap();
        params.put("authKey", URLUtils.AES_KEY);
        // The chosen position is written both to the request and to the user data center, so the
        // stored client type matches what the server was told.
        if (camNum == 0){
            params.put("clientType", "first");
            AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
        } else if (camNum == 1){
            params.put("clientType", "second");
            AgoraApplication.getInstance().getUserDataCenter().setClientType("second");
        } else {
            params.put("clientType", "app");
            AgoraApplication.getInstance().getUserDataCenter().setClientType("app");
        }
        // Needs exam and person ids from a completed login; parseInt turns their string ids into
        // integers for the body.
        params.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        params.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        params.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();
        String postKey = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String requestBody = gson.toJson(params);

        //获取 call 对象
        final Call<ResultV2> call = request.selectClient(postKey, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody));

        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                //处理返回的数据结果
                isClick = false;
                // Clearing isClick before checking the body lets the user retry after any server
                // reply.
                if (response.body() == null || !response.body().getCode()) {
                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                SelectClientResult clientResult = null;
                try {
                    clientResult = new Gson().fromJson(EncryptUtils.decrypt(response.body().getData()), SelectClientResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server's room and token replace those from login; gotoWarnActivity later
                // uses this room as the channel name.
                AgoraApplication.getInstance().getUserDataCenter().getPersonData().setRoom(clientResult.getRoom());
                AgoraApplication.getInstance().getUserDataCenter().getPersonData().setToken(clientResult.getToken());

                boolean logged = clientResult.isLogged();

                // The already-logged-in warning is shown only when the exam's stored client type
                // is set and is not "third;app"; otherwise, or when not logged, the flow goes
                // straight to confirmation.
                if (AgoraApplication.getInstance().getUserDataCenter().getExamData().getClientType() != null && !AgoraApplication.getInstance().getUserDataCenter().getExamData().getClientType().equalsIgnoreCase("third;app")) {
                    if (logged) {
                        String camText = "";
                        if (camNum == 0){
                            camText = getResources().getString(R.string.camera_msg_major);
                        } else if (camNum == 1){
                            camText = getResources().getString(R.string.camera_msg_minor);
                        }

                        // When both position names are known, the fixed position labels inside the
                        // localized message are replaced by the exam's own names.
                        if(clientName1 != null &&clientName2 != null) {
                            camText = camText.replace("1号机位", clientName1);
                            camText = camText.replace("2号机位", clientName2);
                        }
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(camText);
                        builder.setPositiveButton(getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        confirmDialog();
                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel returns to the position screen; the user can pick
                                        // again and tap login.
                                        isClick = false;
                                    }
                                });
                        builder.show();
                    } else {
                        confirmDialog();
                    }
                } else {
                    confirmDialog();
                }

            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                isClick = false;
                Tools.connectFailure(MainActivity.this);
            }
        });

    }

    /**
     * 登录请求
     *
     */
    private void loginReq() {
        // Ignores taps while a request is in flight; isClick is cleared in both callbacks.
        if (isClick) {
            return;
        }
        isClick = true;
        //创建 网络请求接口 的实例
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(PostRequest_Interface.class);
        //用TreeMap存储多个参数
        Map<String, Object> params = new TreeMap();
        params.put("authKey", URLUtils.AES_KEY);
        // Both numbers are trimmed, so leading or trailing spaces from typing or scanning are not
        // sent.
        params.put("examNum", mExamNumber.getText().toString().trim());
        params.put("personNum", mRegisterNumber.getText().toString().trim());
        params.put("timestamp", System.currentTimeMillis() + "");
        Gson gson = new Gson();
        String postKey = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String requestBody = gson.toJson(params);
        //获取 call 对象
        final Call<ResultV2> call = request.login(postKey, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody));

        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                isClick = false;
                //处理返回的数据结果
                if (response.body() == null) {
                    return;
                }
                System.out.println("------------response.body() is " + response.body().getCode());
                if (response.body().getCode()) {
                    LoginResult temp = null;
                    try {
                        temp = new Gson().fromJson(EncryptUtils.decrypt(response.body().getData()), LoginResult.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final LoginResult loginResult = temp;
                    // A device clock more than 30 seconds from the server time blocks login:
                    // device 1,000,000 ms against server 1,040,000 ms differs by 40,000 and shows
                    // the dialog, leaving nothing stored.
                    if (loginResult.getTimeInfo() != null) {
                        if (Math.abs(System.currentTimeMillis() - Long.parseLong(loginResult.getTimeInfo().getTime())) > 30000) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                            builder.setCancelable(false);
                            builder.setMessage(getResources().getString(R.string.device_time_msg));
                            builder.setPositiveButton(getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.out.println("点了确认");

                                        }
                                    });
                            builder.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.out.println("点了取消");
                                        }
                                    });
                            builder.show();
                            return;
                        }
                        // Time info is stored only after it passes the clock check.
                        AgoraApplication.getInstance().getUserDataCenter().setTimeInfo(loginResult.getTimeInfo());
                    }

                    // These stored values are what confirmDialog, selectClientreq and the
                    // navigation methods read later.
                    AgoraApplication.getInstance().getUserDataCenter().setPersonData(loginResult.getPerson());
                    AgoraApplication.getInstance().getUserDataCenter().setExamData(loginResult.getExam());
                    AgoraApplication.getInstance().getUserDataCenter().setAlgorithmInfo(loginResult.getAlgorithm());
                    AgoraApplication.getInstance().getUserDataCenter().setBroadcast(loginResult.getBroadcast());
                    AgoraApplication.getInstance().getUserDataCenter().setuToken(loginResult.getuToken());

                    long nowTime = System.currentTimeMillis();
                    // Inside the entry window (end time plus delay) the candidate may take the
                    // exam; after it only uploading is possible.
                    if (nowTime <= Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getEndTime()) + AgoraApplication.getInstance().getUserDataCenter().getExamData().getDelayTime()) {
                        // Being inside both the entry and upload windows lets the candidate choose
                        // in choiceDialog.
                        if (nowTime >= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadStartTime() &&
                                nowTime <= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadEndTime()) {
                            choiceDialog(loginResult.getExam());
                        } else {
                            // Same branching as choiceDialog's cancel button: pick a position,
                            // register as second for "third;app", or confirm as first for
                            // single-client exams.
                            if (loginResult.getExam().getMultiClient() && loginResult.getExam().getClientType() == null) {
                                changeCamGroupUI(loginResult.getExam());
                                selectClient = true;
                                return;
                            }
                            if (loginResult.getExam().getMultiClient() && loginResult.getExam().getClientType().toString().equalsIgnoreCase("third;app")) {
                                AgoraApplication.getInstance().getUserDataCenter().setClientType("second");
                                camNum = 1;
                                selectClientreq();
                            } else if (loginResult.getExam().getMultiClient() && !loginResult.getExam().getClientType().toString().equalsIgnoreCase("third;app")) {
                                changeCamGroupUI(loginResult.getExam());
                                selectClient = true;
                            } else {
                                confirmDialog();

                                AgoraApplication.getInstance().getUserDataCenter().setClientType("first");
                            }
                        }
                    } else {
                        // After the entry window the upload list opens only inside the upload
                        // window; otherwise a toast says the time is outside both.
                        if (nowTime >= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadStartTime() &&
                                nowTime <= AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadEndTime()) {
                            gotoUploadListActivity(loginResult.getExam(), true);
                        } else {
                            Tools.showToast(MainActivity.this, "未在登录或上传时间内");
                        }
                    }
                } else {
                    int code = -1;
                    Gson gsons = new Gson();
                    String result_temp = "0";
                    // The failure code comes as an encrypted string in the message; if decryption
                    // or parsing fails, result_temp stays "0".
                    try {
                        result_temp = gsons.fromJson(EncryptUtils.decrypt(response.body().getMessage()), String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With "0" or any unlisted number the switch falls to the default network
                    // message.
                    code = Integer.parseInt(result_temp);
                    String msg = new String();
                    System.out.println("-----------------msg is " + msg);
                    // Codes 5 and 11 show the same entry-time-passed message; 500 is a system
                    // error.
                    switch (code) {
                        case 1:
                            msg = getResources().getString(R.string.test_ticket_is_nil);
                            break;
                        case 2:
                            msg = getResources().getString(R.string.candidate_id_is_nil);
                            break;
                        case 3:
                            msg = getResources().getString(R.string.incorrect_input);
                            break;
                        case 4:
                            msg = getResources().getString(R.string.test_hasnt_started_yet);
                            break;
                        case 5:
                            msg = getResources().getString(R.string.enter_test_room_time_has_passed);
                            break;
                        case 6:
                            msg = getResources().getString(R.string.candidate_logged_in_on_other_devices);
                            break;
                        case 7:
                            msg = getResources().getString(R.string.candidate_paper_submitted);
                            break;
                        case 8:
                            msg = getResources().getString(R.string.cantLoginNumber);
                            break;
                        case 9:
                            msg = getResources().getString(R.string.abandon);
                            break;
                        case 11:
                            msg = getResources().getString(R.string.enter_test_room_time_has_passed);
                            break;
                        case 500:
                            msg = getResources().getString(R.string.system_anomalies);
                            break;
                        default:
                            msg = getResources().getString(R.string.network_anomalies);
                            break;
                    }
                    Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                isClick = false;
                System.out.println("--------------------返回结果---throwable->" + throwable);
                Tools.connectFailure(MainActivity.this);
            }
        });
    }

    /**
     * Only acts when the main position is not already chosen, swapping both check images and flags
     * together.
     */
    public void onMajorClick(View view) {
        if (!isMajorSelected) {
            major_check_box.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_s));
            minor_check_box.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_n));
            isMajorSelected = true;
            isMinorSelected = false;
        }

    }

    /**
     * Mirror of onMajorClick for the second position.
     */
    public void onMinorClick(View view) {
        if (!isMinorSelected) {
            minor_check_box.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_s));
            major_check_box.setImageDrawable(getResources().getDrawable(R.drawable.regist_check_n));
            isMinorSelected = true;
            isMajorSelected = false;
        }

    }

    /**
     * Toggles the agreement tick and its image; the view argument is unused, which lets
     * confirmDialog call it with null.
     */
    public void mainPrivacyOnClicked(View view) {
        if (isPrivacySelected) {
            privacy_radio.setImageDrawable(getResources().getDrawable(R.drawable.radio_n));
            isPrivacySelected = false;
        } else {
            privacy_radio.setImageDrawable(getResources().getDrawable(R.drawable.radio_s));
            isPrivacySelected = true;
        }
    }

    /**
     * Starts the scanner with request code 1001, which onActivityResult checks.
     */
    public void scanBtnOnClicked(View view) {
        System.out.println("点击了");
        startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class), 1001);
    }

    /**
     * Floating button tap opens the customer-service web page in MainWebActivity with its title
     * and display extras.
     */
    @Override
    public void onClick(FloatRootView view) {
        //点击事件
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MainWebActivity.class);
        intent.putExtra( "hide",false );
        intent.putExtra( "title","客服咨询" );
        intent.putExtra( "toHome",false );
        intent.putExtra( "url", URLUtils.CSURL);
        startActivity(intent);
    }
}
