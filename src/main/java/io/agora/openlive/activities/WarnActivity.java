/*
 * Shows the exam notice page in a WebView, requires the user to tick an acknowledgement before
 * moving on to the sound check, and fetches the OSS video upload settings in the background. Each
 * onStart opens a loading dialog, builds the notice URL from the environment, exam id and
 * language, and loads it only when checkDomain accepts it. It then calls getOssInfo, whose reply
 * is decrypted, stored in UserDataCenter and persisted. The tick state lives in isSelected, which
 * onJoinAsBroadcaster flips and onConfirmExamClicked checks. A floating button added in onCreate
 * opens a support page through onClick.
 */
package io.agora.openlive.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.OssInfoResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.LoadDialogUtils;
import io.agora.openlive.utils.MyActivityManager;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.floatingview.FloatRootView;
import io.agora.openlive.utils.floatingview.FloatingManage;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WarnActivity extends BaseActivity implements FloatClickListener {

    private Dialog mDialog;
    private ImageView checkBox;
    /**
     * Toggled by onJoinAsBroadcaster; onConfirmExamClicked proceeds only while this is true.
     */
    private boolean isSelected = false;
    private FloatingManage floatingManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn);
        // onCreate runs once per instance, so the floating button is added once, with this
        // activity as its click listener.
        if(floatingManage==null){
            floatingManage = new FloatingManage(this,this);
            floatingManage.add();
        }

    }

    /**
     * Accepts only http or https URLs whose host ends with one of the listed domains. Any other
     * scheme returns false before the URL is parsed.
     */
    private static boolean checkDomain(String url) throws URISyntaxException {
        if(url.startsWith("http://") || url.startsWith("https://")) {
            String[] validDomains = new String[]{"wap.examdocs.example"};
            URI uri = new URI(url);
            String inputDomain = uri.getHost();
            System.out.println("---------------------inputDomain is " + inputDomain);
            for(int i = 0; i < validDomains.length; ++i) {
                String validDomain = validDomains[i];
                if(inputDomain.endsWith(validDomain)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();

        // The dialog is dismissed from onPageFinished. Each onStart dismisses the previous one and
        // creates a new one.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of continuing it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mDialog.dismiss();
            }
        });

        // Uses the full screen width and the screen height minus 150 pixels, leaving that height
        // for the rest of the layout.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels-150);
        myWebView.setLayoutParams(param);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setDomStorageEnabled(false);
        myWebView.getSettings().setBlockNetworkImage(false);
        myWebView.getSettings().setUseWideViewPort(true);

        String language = Tools.getLanguage(this);
        String finalLanguage = "";
        // Any language other than "zh", with case ignored, gets the English page.
        if(language.equalsIgnoreCase("zh")) {
            finalLanguage = "zh";
        } else {
            finalLanguage = "en";
        }

        // Needs getExamData() to be set in UserDataCenter. The path is ENV, then the exam id, then
        // note4person, and the language segment follows it.
        String docPath = URLUtils.ENV+ "/"+ AgoraApplication.getUserDataCenter().getExamData().getId() + "/note4person";
        String url = "https://wap.examdocs.example/cm/wap/exam/doc/"+docPath+"/" + finalLanguage;

        try {
            // When the check fails or the URL cannot be parsed, nothing is loaded.
            if(checkDomain(url)) {
                myWebView.loadUrl(url);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        checkBox = findViewById(R.id.check_box);
        // Runs on every onStart, so returning to this screen fetches and persists the OSS settings
        // again.
        getOssInfo();
    }

    /**
     * Flips the acknowledgement state and swaps the checkbox image to match it.
     */
    public void onJoinAsBroadcaster(View view) {
        if (!isSelected) {
            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.warn_selected));
            isSelected = true;
        } else {
            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.warn_select));
            isSelected = false;
        }
    }


    /**
     * Opens CheckSoundActivity only after the acknowledgement is ticked; otherwise it shows a
     * centred reminder toast. This activity stays open either way.
     */
    public void onConfirmExamClicked(View view) {
        if(isSelected) {
            startActivity(new Intent(this,CheckSoundActivity.class));
        } else {
            Toast toast = Toast.makeText(this,getResources().getString(R.string.please_make_sure_you_have_read),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    /**
     * 获取文件上传的Oss配置信息
     */
    private void getOssInfo() {

        Retrofit retrofit = new Retrofit.Builder()
                // 设置网络请求的Url地址
                .baseUrl(URLUtils.UTIL_BASE_URL)
                // 设置数据解析器
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface postRequest_interface = retrofit.create(PostRequest_Interface.class);

        // Signs the request the same way as UploadListV2Activity.updateStatus: keys are sorted
        // (authKey, examId, fileType, room), the MD5 covers the JSON with authKey, and authKey is
        // then removed from the body.
        Map<String, Object> mserialMap = new TreeMap<>();
        mserialMap.put("authKey", URLUtils.AES_KEY);
        // Integer.parseInt throws NumberFormatException if the exam id is not a plain integer, and
        // this happens before any request is made.
        mserialMap.put("examId", Integer.parseInt(AgoraApplication.getUserDataCenter().getExamData().getId()));
        mserialMap.put("fileType","video");
        mserialMap.put("room", AgoraApplication.getUserDataCenter().getPersonData().getRoom());

        Gson gson = new Gson();
        String sign_dataStr = gson.toJson(mserialMap);
        String sign = EncryptUtils.md5(sign_dataStr);
        mserialMap.remove("authKey");
        String dataStr = gson.toJson(mserialMap);

        Call<ResultV2> resultCall =  postRequest_interface.ossInfo(sign,RequestBody.create(MediaType.parse("application/json; charset=utf-8"), dataStr));
        resultCall.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                // getCode() acts as a boolean success flag here. A null body or a false code shows
                // the network-anomaly toast.
                if(response.body() != null && response.body().getCode()) {
                    try {
                        Gson gson = new Gson();
                        System.out.println();
                        // The data field arrives encrypted, and EncryptUtils.decrypt yields the
                        // JSON for OssInfoResult. Any exception thrown while decrypting, parsing
                        // or persisting is caught and only printed.
                        OssInfoResult ossInfoResult = gson.fromJson(EncryptUtils.decrypt(response.body().getData()), OssInfoResult.class);
                        System.out.println("------------ ossInfoResult is " + ossInfoResult);
                        AgoraApplication.getInstance().getUserDataCenter().setOssVideoInfoResult(ossInfoResult);

                        // Serializes and saves the whole UserDataCenter, then calls
                        // getPersistentObject right after the save.
                        String userDataJson = gson.toJson(AgoraApplication.getInstance().getUserDataCenter());
                        Tools.persistentObject(WarnActivity.this,userDataJson);
                        Tools.getPersistentObject();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast toast = Toast.makeText(WarnActivity.this,getResources().getString(R.string.network_anomalies),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                // Transport failures are passed to Tools.connectFailure.
                Tools.connectFailure(WarnActivity.this);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("-------warn----------on onStop " + MyActivityManager.getInstance().getCurrentActivity().getClass());
    }

    /**
     * Opens MainWebActivity on URLUtils.CSURL with hide=false, toHome=false and a title that reads
     * "customer service consultation".
     */
    @Override
    public void onClick(FloatRootView view) {
        Intent intent = new Intent();
        intent.setClass(this,MainWebActivity.class);
        intent.putExtra("hide",false);
        intent.putExtra("title","客服咨询");
        intent.putExtra("toHome",false);
        intent.putExtra("url",URLUtils.CSURL);
        startActivity(intent);
    }
}
