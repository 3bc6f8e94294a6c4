/*
 * Shows the exam notice in a WebView and holds the user at a confirmation checkbox.
 * onJoinAsBroadcaster toggles the checkbox. onConfirmExamClicked then asks the server, through
 * request.loginNumber with a signed JSON body, whether login is allowed. A nonzero decrypted
 * answer starts LiveActivity with the incoming intent's extras, while a refusal or error shows a
 * toast and re-enables the check. canCheckLogin keeps a second request from starting while one is
 * pending.
 */
package io.agora.openlive.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.floatingview.FloatRootView;
import io.agora.openlive.utils.floatingview.FloatingManage;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExamWarnActivity extends io.agora.openlive.utils.BaseActivity implements FloatClickListener {

    private boolean isSelected = false;
    private ImageView checkBox;
    private Dialog mDialog;
    /**
     * Cleared when a login check is sent, and set again on refusal, error, failure or onStart.
     * After a success it stays false until the activity starts again.
     */
    private boolean canCheckLogin = true;

    private FloatingManage floatingManage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_warn);
        if(floatingManage == null) {
            floatingManage = new FloatingManage(this,this);
            floatingManage.add();
        }
    }

    /**
     * Accepts only http or https URLs whose host ends with an allowed suffix, so the exact host
     * and any subdomain of it both pass. A malformed URL throws URISyntaxException to the caller.
     */
    private static boolean checkDomain(String url) throws URISyntaxException {
        if (!(url.startsWith("http://") || url.startsWith("https://")))
            return false;
        String[] allowedUrls = {"wap-cm.exam-service.example"};

        URI uri = new URI(url);
        String inputDomain = uri.getHost();
        System.out.println("---------------------inputDomain is "+inputDomain);

        for (int i = 0; i < allowedUrls.length; i++) {
            if (inputDomain.endsWith(allowedUrls[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
        // Re-enabling here lets a user who returns from LiveActivity run the check again.
        canCheckLogin = true;
        checkBox = (ImageView) findViewById(R.id.exam_warn_check_box);
        WebView mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();  // 证书无效时不加载
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels-150));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(false);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setUseWideViewPort(true);

        // Any language other than "zh" gets the English notice.
        String language = "zh";
        if(!(Tools.getLanguage(this).equalsIgnoreCase("zh"))){
            language = "en";
        }
        // The exam id must be numeric, because parseInt throws NumberFormatException otherwise and
        // nothing here catches it.
        String url = "https://wap-cm.exam-service.example/cm/wap/exam/doc/" + URLUtils.ENV + "/" + Integer.parseInt(AgoraApplication.getUserDataCenter().getExamData().getId()) + "/note4exam/" + language;
        try {
            // A URL outside the allowed hosts is not loaded, and the WebView stays empty.
            if (checkDomain(url)) {
                mWebView.loadUrl(url);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tap flips isSelected and swaps the checkbox image between its selected and unselected
     * drawables.
     */
    public void onJoinAsBroadcaster(View view) {
        if(!isSelected){
            //选中
            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.warn_selected));
            isSelected = true;
        } else {
            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.warn_select));
            isSelected = false;
        }
    }

    /**
     * The login check runs only after the box has been ticked; otherwise a toast asks the user to
     * confirm.
     */
    public void onConfirmExamClicked(View view) {
        if(isSelected) {
            checkLoginNumber();
        } else {
            Tools.showToast(this,getResources().getString(R.string.please_make_sure));
        }
    }

    /**
     * 本场考试验证登录人数,提前校验
     */
    private void checkLoginNumber(){
        if(!canCheckLogin) {
            Tools.showToast(this,"请勿重复点击");
            return;
        }
        canCheckLogin = false;
        // A new client is built for each check. Connecting may take up to 10 s and each read or
        // write 5 s, and the whole call is cut off at 10 s.
        OkHttpClient httpClient = new OkHttpClient
                .Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.SECONDS)
                .callTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();

        // 创建 Retrofit 对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) // 设置 网络请求 Url
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())// 设置使用Gson解析
                .build();

        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        //对 发送请求 进行封装
        Map<String, Object> params = new TreeMap<>();
        // TreeMap sorts its keys, so the JSON order is fixed: authKey, clientType, examId,
        // personId, timestamp when hashed, and the same without authKey when sent.
        params.put("authKey", URLUtils.AES_KEY);
        // Concatenating with "" turns a null client type into "null", so a null value, or the
        // literal string "null", is sent as "first".
        if(((""+AgoraApplication.getUserDataCenter().getClientType()).equalsIgnoreCase("null"))) {
            params.put("clientType", "first");
        } else {
            params.put("clientType", AgoraApplication.getUserDataCenter().getClientType());
        }
        // The ids go in as Integers, so Gson writes them as JSON numbers; a non-numeric id throws
        // before the request is built.
        params.put("examId",Integer.parseInt(AgoraApplication.getUserDataCenter().getExamData().getId()));
        params.put("personId",Integer.parseInt(AgoraApplication.getUserDataCenter().getPersonData().getId()));
        params.put("timestamp", System.currentTimeMillis()+"");
        Gson gson = new Gson();
        // The sign is the MD5 of the JSON with authKey included. authKey must be removed only after
        // hashing, so the body sent omits it.
        String sign = io.agora.openlive.utils.EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        String dataStr = gson.toJson(params);
        Call<ResultV2> call = request.loginNumber(sign, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), dataStr));
        // Retrofit delivers enqueue callbacks on Android's main thread, so the toasts and
        // startActivity below run on the UI thread.
        call.enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                if(response.body() != null && response.body().getCode()) {
                    System.out.println("response.body().getData() is ="+response.body().getData());
                    // canLogin stays 0 if decryption or parsing fails, so an unreadable answer is
                    // treated as a refusal.
                    int canLogin = 0;
                    try {
                        canLogin = Integer.parseInt(io.agora.openlive.utils.EncryptUtils.decrypt(response.body().getData()));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(canLogin == 0) {
                        canCheckLogin = true;
                        Tools.showToast(ExamWarnActivity.this,ExamWarnActivity.this.getResources().getString(R.string.cantLoginNumber));
                    } else {
                        // Copying getIntent() passes this screen's extras on to LiveActivity.
                        Intent intent =  new Intent(getIntent());
                        intent.setClass(getApplicationContext(), LiveActivity.class);
                        startActivity(intent);
                    }
                } else {
                    canCheckLogin = true;
                    Tools.showToast(ExamWarnActivity.this,ExamWarnActivity.this.getResources().getString(R.string.network_anomalies));
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable throwable) {
                // A transport failure re-enables the check so the user can retry.
                canCheckLogin = true;
                Tools.connectFailure(ExamWarnActivity.this);
            }
        });
    }

    @Override
    public void onClick(FloatRootView floatRootView) {
        Intent intent = new Intent();
        intent.setClass(this,MainWebActivity.class);
        intent.putExtra("hide",false);
        intent.putExtra("title","客服咨询");
        intent.putExtra("toHome",false);
        intent.putExtra("url",URLUtils.CSURL);
        startActivity(intent);
    }
}
