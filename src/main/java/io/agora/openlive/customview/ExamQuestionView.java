/*
 * Builds a collapsible exam panel for a live session: the constructor starts an asynchronous,
 * signed Retrofit request for the question list, and its outcome reaches the caller through
 * handler message 1. initView inflates the panel and reads the first question's show window. When
 * there is a question, it starts a one-second timer whose message 2 switches the panel between the
 * question and a no-question notice. A fetch button, or an earlier fetch record, loads the paper
 * page into a WebView that exposes this object to page script. isOpen and isShowExamQuestion are
 * shared by the click toggle and the timer handler.
 */
package io.agora.openlive.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.LiveActivity;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.result.QuestionResult;
import io.agora.openlive.result.ResultV2Str;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.LoadDialogUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * The UI shown is the layout that initView inflates and returns. This class has no drawing code of
 * its own and supplies the context, resources and JavaScript bridge.
 */
public class ExamQuestionView extends View {
    private View boardcastview;

    private Context context;

    private RequestCallback callBack;

    private Dialog examDialog;

    /**
     * True while the panel is expanded to full screen; examTextOnClicked is the only place that
     * flips it.
     */
    private boolean isOpen = false;

    private RelativeLayout bottom_container;
    private TextView examQuestion;
    private AppCompatTextView exam_question_botton;

    /**
     * Epoch milliseconds bounding, inclusively, when the first question is shown; set in initView
     * and read on each timer tick.
     */
    long showStart;
    long showEnd;
    private TextView exam_question_stem;
    private String stem;
    /**
     * Id of the first question, placed in the paper page's URL path.
     */
    private long questionId;
    /**
     * Null until the question request answers. It then holds the decoded list, or an empty list
     * after a failure, and only its first entry is used.
     */
    ArrayList<QuestionResult> questionData;
    /**
     * Created when this view is constructed, so its messages run on that thread's looper; the
     * timer thread and the network callback post here instead of touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            switch (m.what) {
                case 1:
                    // arg1 is 1 after a successful fetch, and 0 when its data can't be read or
                    // the server answers with message code 1 to 5.
                    callBack.onExamQuestionCallback(m.arg1);
                    break;
                case 2:
                    // The window check is inclusive at both ends: with showStart 1000 and showEnd
                    // 5000, ticks at 1000 and 5000 both show the question and a tick at 5001 does
                    // not.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime >= showStart && currentTime <= showEnd) {
                        isShowExamQuestion = true;
                        boardcastview.setVisibility(View.VISIBLE);
                        TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                        no_question.setVisibility(View.INVISIBLE);
                        if (isOpen) {
                            // An empty record from Tools.getIsGetExam for this person and exam
                            // offers the fetch button. Any other value loads the page, but only
                            // when no WebView has been set up yet.
                            if (Tools.getIsGetExam(context, AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId(), AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()).equalsIgnoreCase("")) {
                                exam_question_botton.setVisibility(View.VISIBLE);
                            } else {
                                exam_question_botton.setVisibility(View.INVISIBLE);
                                if (webView == null) {
                                    setWebviewQuestion();
                                }
                            }
                        }

                    } else {
                        isShowExamQuestion = false;
                        boardcastview.setVisibility(View.VISIBLE);
                        if (webView != null) {
                            // Blanks the page while the time is outside the window; the WebView
                            // object itself is kept.
                            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                        }
                        // Before showStart the notice keeps its layout text; only after showEnd
                        // does it switch to the timeout text.
                        if (currentTime > showEnd) {
                            TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                            no_question.setText(R.string.no_question_timeout);
                        }
                        if (isOpen) {
                            TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                            no_question.setVisibility(View.VISIBLE);
                        }
                        exam_question_botton.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Exists only after initView found at least one question; stopTimer cancels and clears it.
     */
    private Timer questionTimer;

    /**
     * True while the current time is inside the first question's show window.
     */
    private boolean isShowExamQuestion = false;

    /**
     * The int argument only chooses the initial visibility and shadows the isOpen field.
     * questionData is read here, so if the constructor's request has not answered yet the panel is
     * hidden and no timer starts.
     */
    public View initView(int isOpen) {
        boardcastview = LayoutInflater.from(context)
                .inflate(R.layout.living_exam_question, null, false);
        videoContainer = (FrameLayout) boardcastview.findViewById(R.id.video_container);
        if (isOpen == 0) {
            boardcastview.setVisibility(View.INVISIBLE);
        } else {
            boardcastview.setVisibility(View.VISIBLE);
        }
        bottom_container = (RelativeLayout) boardcastview.findViewById(R.id.bottom_container);
        bottom_container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                examTextOnClicked(v);
            }
        });
        exam_question_stem = (TextView) boardcastview.findViewById(R.id.exam_question_stem);
        exam_question_botton = (AppCompatTextView) boardcastview.findViewById(R.id.exam_question_botton);

        exam_question_botton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the button, loads the paper and reports get_paper. It then records the
                // fetch, so later window checks and initView go straight to the page.
                v.setVisibility(View.INVISIBLE);
                setWebviewQuestion();
                callBack.updateStatusCallback("get_paper");
                Tools.setIsGetExam(context, AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId(), AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
            }
        });

        if (questionData == null || questionData.size() < 1) {
            boardcastview.setVisibility(View.INVISIBLE);
        } else {
            showStart = questionData.get(0).getShowStart();
            showEnd = questionData.get(0).getShowEnd();
            questionData.get(0).getDetail();
            questionId = questionData.get(0).getId();
            stem = questionData.get(0).getStem();
            long currentTime = System.currentTimeMillis();
            if (currentTime >= showStart && currentTime <= showEnd) {
                boardcastview.setVisibility(View.VISIBLE);
                TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                no_question.setVisibility(View.INVISIBLE);
                isShowExamQuestion = true;
                if (!Tools.getIsGetExam(context, AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId(), AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()).equalsIgnoreCase("")) {
                    exam_question_botton.setVisibility(View.INVISIBLE);
                    setWebviewQuestion();
                } else {
                    exam_question_botton.setVisibility(View.VISIBLE);
                }
                // isOpen is still false here, so this simulated click expands the panel to full
                // screen and sets isOpen.
                bottom_container.callOnClick();
            } else {
                boardcastview.setVisibility(View.VISIBLE);
                TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                no_question.setVisibility(View.VISIBLE);
                exam_question_botton.setVisibility(View.INVISIBLE);
                isShowExamQuestion = false;
                bottom_container.callOnClick();
            }

            questionTimer = new Timer();
            setQuestionTimerTask();
        }
        return boardcastview;
    }

    private void setQuestionTimerTask() {
        // The first tick comes after 100 ms and then one every 1000 ms. The task runs on the
        // Timer's own thread, so it only posts message 2 and leaves view work to the handler.
        questionTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        }, 100, 1000);
    }

    /**
     * Purging and then cancelling drops queued ticks; nulling the field makes a repeat call do
     * nothing.
     */
    public void stopTimer() {
        if (questionTimer != null) {
            questionTimer.purge();
            questionTimer.cancel();
            questionTimer = null;
        }
    }

    /**
     * Toggles the panel. Collapsing shrinks the clicked view to 45 by 30 dp with an up arrow, and
     * expanding sizes it to the full display in pixels with a down arrow. The context must be a
     * LiveActivity, or the cast used to read the display fails.
     */
    public void examTextOnClicked(View v) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        examQuestion = (TextView) boardcastview.findViewById(R.id.exam_question);
        ImageView arrowImage = (ImageView) boardcastview.findViewById(R.id.exam_arrow_image);
        if (isOpen) {
            isOpen = false;
            examQuestion.setVisibility(View.GONE);
            // On collapse, whichever of the notice or the button belongs to the current window
            // state is hidden.
            if (!isShowExamQuestion) {
                TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                no_question.setVisibility(View.INVISIBLE);
            } else {
                exam_question_botton.setVisibility(View.INVISIBLE);
            }
            layoutParams.height = Tools.dip2px(context, 30);
            layoutParams.width = Tools.dip2px(context, 45);
            arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_icon));
        } else {
            isOpen = true;
            examQuestion.setText(getResources().getString(R.string.exam_question_open));
            examQuestion.setVisibility(View.VISIBLE);
            if (!isShowExamQuestion) {
                TextView no_question = (TextView) boardcastview.findViewById(R.id.no_question);
                no_question.setVisibility(View.VISIBLE);
            } else {
                if (Tools.getIsGetExam(context, AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId(), AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()).equalsIgnoreCase("")) {
                    exam_question_botton.setVisibility(View.VISIBLE);
                } else {
                    exam_question_botton.setVisibility(View.INVISIBLE);
                }
            }
            Display display = ((LiveActivity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            System.out.println("------------screenWidth is " + screenWidth + "  screenHeight is " + screenHeight);
            layoutParams.height = screenHeight;
            layoutParams.width = screenWidth;
            arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_icon));
        }
        v.setLayoutParams(layoutParams);
    }

    WebView webView;

    /**
     * The question request starts here, so callBack and context must be ready to use before any
     * response can arrive.
     */
    public ExamQuestionView(Context context, RequestCallback callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
        getExamQuestion();
    }

    /**
     * Accepts only http or https URLs whose host ends with an entry of filterHost. A string that
     * URI cannot parse throws URISyntaxException to the caller.
     */
    private static boolean checkDomain(String urlStr) throws URISyntaxException {


        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            return false;
        }

        String filterHost[] = new String[]{
                "wap.exampaper.example"};

        URI uri = new URI(urlStr);
        String inputDomain = uri.getHost();
        System.out.println("---------------------inputDomain is " + inputDomain);

        // Matches the single entry in filterHost.
        int size = 1;
        boolean flag = false;
        for (int i = 0; i < size; i++) {
            if (inputDomain.endsWith(filterHost[i])) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void setWebviewQuestion() {
        try {
            // A failure to create the loading dialog is ignored, and onPageFinished skips
            // dismissal when examDialog is null.
            examDialog = LoadDialogUtils.createLoadingDialog(context, "");
        } catch (Exception e) {

        }
        webView = (WebView) boardcastview.findViewById(R.id.exam_question_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load rather than proceeding with it.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (examDialog != null) {
                    examDialog.dismiss();
                }
            }
        });
        /******************解决webview嵌套在scrollview中的上下拖拽问题**************************************/
        webView.setOnTouchListener((view, motionEvent) -> {
            // During a drag, the parent is asked not to intercept, so the page scrolls inside its
            // scrolling container; returning false still hands the event to the WebView.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // Only one full-screen custom view is allowed at a time: a second request is
                // refused at once by telling its callback it was hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                videoContainer.addView(view);
                videoContainer.setVisibility(View.VISIBLE);
                customViewCallback = callback;

                Display display = ((LiveActivity) context).getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                System.out.println("------------screenWidth is " + screenWidth + "  screenHeight is " + screenHeight);
                // bottom_container is stretched to the display size in pixels with zero margins
                // while the custom view plays; onHideCustomView keeps that size but restores 20 dp
                // side margins.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                layoutParams.height = screenHeight;
                layoutParams.width = screenWidth;
                layoutParams.setMargins(0, 0, 0, 0);
                bottom_container.setLayoutParams(layoutParams);
            }

            @Override
            public void onHideCustomView() {
                // Does nothing when no custom view is shown; otherwise it removes the view and
                // notifies the saved callback.
                if (customView == null) {
                    return;
                }
                videoContainer.removeView(customView);
                videoContainer.setVisibility(View.GONE);
                customView = null;
                customViewCallback.onCustomViewHidden();

                Display display = ((LiveActivity) context).getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                System.out.println("------------screenWidth is " + screenWidth + "  screenHeight is " + screenHeight);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottom_container.getLayoutParams();
                layoutParams.height = screenHeight;
                layoutParams.width = screenWidth;
                layoutParams.setMargins(Tools.dip2px(context, 20), 0, Tools.dip2px(context, 20), 0);
                bottom_container.setLayoutParams(layoutParams);
            }


        });
        WebSettings webSettings = webView.getSettings();
        // 让WebView能够执行javaScript
        webSettings.setJavaScriptEnabled(true);
        // Blocks http resources from loading inside the https paper page.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 让WebView加载完网页后扩大比例以适应屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        // 我们需要让该webview支持DOM storage API 方法
        webSettings.setDomStorageEnabled(true);

        webSettings.setBlockNetworkImage(false);// 解决图片不显示
        // 它的缩放比率
        webSettings.setUseWideViewPort(true);
        // 下面两个方法   是触摸屏幕不能放大的问题
        //设置是否支持缩放
        webSettings.setSupportZoom(true);
        //设置内置的缩放控件,如果这个是false的话，就是不能缩放，他就不会显示出来这个缩放按钮
        webSettings.setBuiltInZoomControls(true);
        // Both names expose this same object, so page script can call onImageClick under either
        // one.
        webView.addJavascriptInterface(this, "AppBridge");
        webView.addJavascriptInterface(this, "AndroidJSBridge");
        // The exam id is parsed as an int, so a non-numeric or out-of-range id throws
        // NumberFormatException. The path has the shape ENV/examId/questionId?pid=personId&t=now,
        // and t changes on every load.
        String WebViews_URL =
                URLUtils.ENV + "/" + Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()) + "/" + questionId
                        + "?pid=" + AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId() + "&t=" + System.currentTimeMillis();
        String url = "https://wap.exampaper.example/cm/wap/exam/paper/" + WebViews_URL;
        try {
            // 加载需要显示的网页
            if (checkDomain(url)) {
                webView.loadUrl(url);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onImageClick(String imgUrl) {
        System.out.println("---------------imgUrl is " + imgUrl);
        // Runs when page script calls it, on a WebView background thread rather than the main
        // thread; the URL goes straight to the caller.
        callBack.onWebImageClickCallback(imgUrl);
    }

    /**
     * Unwraps at most one ContextWrapper level and returns null when neither the context nor its
     * base is an Activity.
     */
    private Activity getActivityFromContext(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        return null;
    }

    /**
     * These hold the full-screen view handed over by the WebChromeClient, the container it is
     * added to and the callback to notify when it is hidden; customView is null while none is
     * shown.
     */
    private View customView;
    private FrameLayout videoContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private void getExamQuestion() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // A TreeMap keeps its keys sorted, so the signed JSON always lists authKey, examId,
        // personId and timestamp in that order.
        Map<String, Object> questionBody = new TreeMap<String, Object>();
        System.out.println("UserDataCenter.getInstance().getExamData().getId() is " + AgoraApplication.getInstance().getUserDataCenter().getExamData().getId());
        questionBody.put("authKey", URLUtils.AES_KEY);
        questionBody.put("examId", Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        questionBody.put("personId", Long.parseLong(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        questionBody.put("timestamp", System.currentTimeMillis() + "");

        Gson gson = new Gson();
        // The key argument is the EncryptUtils.md5 result for the JSON that still holds authKey.
        // authKey is then removed, so the body sent carries only examId, personId and timestamp.
        String key = EncryptUtils.md5(gson.toJson(questionBody));

        questionBody.remove("authKey");
        // 发起请求
        String json = gson.toJson(questionBody);
        Call<ResultV2Str> call = request.questions(key, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

        call.enqueue(new retrofit2.Callback<ResultV2Str>() {
            @Override
            public void onResponse(Call<ResultV2Str> call, Response<ResultV2Str> response) {
                // A non-success HTTP status has no body: told as a network failure.
                if (response.body() == null) {
                    Tools.connectFailure(context);
                    return;
                }
                //    先判断返回码
                if (response.body().getCode()) {

                    // Starts as an empty list, so a decrypt or parse failure still leaves an empty
                    // list. Message 1 is sent either way, with arg1 0 after such a failure.
                    questionData = new ArrayList<>();
                    int read = 1;
                    try {
                        System.out.println("response is " + EncryptUtils.decrypt(response.body().getData()));
                        String json = EncryptUtils.decrypt(response.body().getData());
                        Gson gson = new Gson();
                        questionData = gson.fromJson(json, new TypeToken<List<QuestionResult>>() {
                        }.getType());
                        System.out.println("======getExamQuestion======json Array is " + questionData.size());
                    } catch (Exception e) {
                        read = 0;
                    }
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = read;
                    handler.sendMessage(message);

                } else {
                    // A failure answer also resets questionData to an empty list. The message is
                    // decrypted and parsed as a JSON string, and if either step throws, mesStr
                    // stays 0.
                    questionData = new ArrayList<>();
                    Gson gson = new Gson();
                    String mesStr = "0";
                    try {
                        mesStr = gson.fromJson(EncryptUtils.decrypt(response.body().getMessage()), String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("response.body().getMessage() is " + response.body().getMessage());
                    // Codes 1 to 5 each report arg1 0 through message 1. Any other code, including
                    // the default 0, sends no message, so the caller gets no callback.
                    if (mesStr.equalsIgnoreCase("1")) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    } else if (mesStr.equalsIgnoreCase("2")) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    } else if (mesStr.equalsIgnoreCase("3")) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    } else if (mesStr.equalsIgnoreCase("4")) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    } else if (mesStr.equalsIgnoreCase("5")) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2Str> call, Throwable t) {
                // A transport failure only goes to Tools.connectFailure: questionData stays as it
                // was and no message is sent.
                Tools.connectFailure(context);
            }
        });
    }
}
