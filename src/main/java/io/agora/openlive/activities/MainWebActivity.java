/*
 * Hosts a WebView page whose title and address arrive as intent extras. JavaScript and DOM storage
 * are on, this activity is exposed to page scripts as "android", and the user agent gets a
 * non-breaking space and "ArtPlatform" appended. File chooser requests from the page are parked in
 * one of two callback fields and answered from onActivityResult under request code 1000. Request
 * code 2000 can replace the page with a returned address. The hardware back key is swallowed, so
 * backBtnClicked tears down the WebView and closes the screen.
 */
package io.agora.openlive.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.agora.openlive.R;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.WebViewMod;

public class MainWebActivity extends BaseActivity
{
    private String title;
    private String url;
    private boolean hide;
    WebViewMod webView;
    private Dialog mDialog;
    /**
     * Single-Uri callback stored by the openFileChooser overloads; chooseBelow answers it and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Multi-Uri callback from onShowFileChooser; it is checked only when the single-Uri one is
     * null, and chooseAbove answers it and then clears it.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Returned to the page when an OK result arrives without an Intent, and handed to the media
     * scanner after every OK result.
     */
    private Uri imageUri;
    private boolean toHome = false;
    private WebView mWebView;
    private int cameraType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        toHome = getIntent().getBooleanExtra("toHome", false);
        // The url extra is required: without it url is null and toString throws here.
        System.out.print("-------------------- url is "+url.toString());
        hide = getIntent().getBooleanExtra("hide", false);
        RelativeLayout layout = findViewById(R.id.web_title_layout);

        TextView titleText = this.findViewById(R.id.web_title_text);
        titleText.setText(title);

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Any certificate error cancels the load rather than proceeding, so the page fails
                // to load.
                handler.cancel();
            }
        });

        // Page scripts reach this activity through the global name android; on API 17 and later
        // only methods marked @JavascriptInterface are callable.
        webView.addJavascriptInterface(MainWebActivity.this, "android");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String UA = webView.getSettings().getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
            }

            private void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                Log.e("WebChooser", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;

            }


            // These overloads carry no @Override; each one funnels to the private overload, which
            // only stores the callback.
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )
            {
                Log.e("WebChooser", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                Log.e("WebChooser", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams)
            {
                Log.e("WebChooser", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = valueCallback;
                // Returning true tells the WebView that the app owns this request and will call
                // valueCallback later; the page waits until onActivityResult answers it.
                return true;

            }

        });
        // The suffix is appended to the default string read earlier, so servers still see the
        // stock WebView agent plus the marker.
        webView.getSettings().setUserAgentString(UA + ";\u00A0" + "ArtPlatform");

        webView.loadUrl(url);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1000)
        {
            // If both callbacks were set, the single-Uri path is answered first.
            if (null != mUploadCallbackBelow)
            {
                chooseBelow(resultCode, data);

            }
            else if (null != mUploadCallbackAboveL)
            {
                chooseAbove(resultCode, data);

            }

        }
        else if(requestCode==2000 && data != null)
        {
            String newUrl = data.getStringExtra("result");


            // A null, empty or whitespace-only result leaves the current page as it is.
            if(newUrl!= null && !newUrl.trim().isEmpty())
                webView.loadUrl(newUrl);
            System.out.println("--------------"+data.getStringExtra("result"));
        }

    }
    private void chooseBelow(int resultCode, Intent data)
    {
        Log.e("WebChooser", "返回调用方法--chooseBelow");
        // Every outcome calls onReceiveValue, passing null on a cancel or when the result Intent
        // has no data, because the WebView waits on this callback before it accepts another
        // chooser request.
        if (Activity.RESULT_OK == resultCode)
        {
            updatePhotos();
            if (data != null)
            {
                Uri result = data.getData();
                if (result != null)
                {
                    Log.e("WebChooser", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                }
                else
                {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            }
            else
            {
                Log.e("WebChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        }
        else
        {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        // Clearing the field lets onActivityResult send a later result to whichever callback is
        // pending at that point.
        mUploadCallbackBelow = null;
    }
    private void chooseAbove(int resultCode, Intent data)
    {

        Log.e("WebChooser", "返回调用方法--chooseAbove "+data);
        if (Activity.RESULT_OK == resultCode)
        {
            updatePhotos();
            if (null != data)
            {
                Uri result = data.getData();
                if (result != null)
                {
                    Uri[] resultUris = new Uri[]{result};

                    for (int i = 0; i < resultUris.length; i++)
                    {
                        Log.e("WebChooser", "系统返回URI：" + resultUris[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(resultUris);
                }
                else
                {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            }
            else
            {
                Log.e("WebChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        }
        else
        {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }
    private void updatePhotos()
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }


    /**
     * Returns true when some installed app resolves a VIEW intent for the URI parsed below.
     */
    public static boolean checkAliPayInstalled(Context context)
    {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {

            // Returning true consumes both the down and up events of the back key, so the system
            // never finishes the activity from it.
            return true;
        }
        else
        {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        webView.onResume();

    }



    @Override
    protected void onPause() {
        super.onPause();

        // backBtnClicked sets webView to null, so the pause that follows that close must not touch
        // it.
        if (webView != null) {
            webView.onPause();
        }
    }
    public void backBtnClicked(View view)
    {
       // Destroys the WebView before finishing and nulls the field so later lifecycle calls can
       // tell it is gone.
       if(webView!=null)
           webView.destroy();
       webView = null;
        finish();
    }



}
