/*
 * Downloads a PDF from the URL given in the launching intent and shows it in a PDFView. onCreate
 * reads the "url" extra and starts an asynchronous OkHttp request. The response body is streamed
 * into the app's internal files directory, named after the URL's last path segment. On success the
 * UI thread rebuilds that same path and hands the file to the viewer, whose page, load and draw
 * callbacks do nothing.
 */
package io.agora.openlive.activities;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import io.agora.openlive.R;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PrivacyPoliciesActivity extends BaseActivity implements DownloadListener,OnPageChangeListener, OnLoadCompleteListener, OnDrawListener {

    /**
     * Set once in onCreate; both the download and onDownloadSuccess derive the file name from it,
     * so it must not change before the file is shown.
     */
    private String url;
    private Dialog mDialog;
    private PDFView pdfView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policies);
        url = getIntent().getStringExtra("url");
        System.out.println("url is "+url);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        // The request runs off the main thread, so onCreate returns before any file exists and the
        // viewer stays empty until onDownloadSuccess.
        downloadFile(url);

    }

    public void downloadFile(final String url) {
        long startTime = System.currentTimeMillis();
        Log.i("DOWNLOAD", "startTime=" + startTime);
        // 异步请求
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        // OkHttp runs both callbacks on a worker thread, not the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("DOWNLOAD", "download failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = getBaseContext().getFilesDir().getPath();
                System.out.println("savePath is "+savePath);
                try {
                    // A non-2xx status becomes an IOException, so it reaches the catch block
                    // instead of an error body being written to disk.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    is = response.body().byteStream();
                    response.body().contentLength();
                    // The name is everything after the last '/', e.g. a URL ending in
                    // "/docs/policy.pdf" saves "policy.pdf"; with no '/', lastIndexOf gives -1 and
                    // the whole URL becomes the name. An existing file with that name is
                    // overwritten.
                    File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // 下载完成
                    runOnUiThread(() -> onDownloadSuccess());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike success, this runs directly on the OkHttp worker thread.
                    onDownloadFailed();
                } finally {
                    // Each stream closes in its own try, so a failed close of one still lets the
                    // other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }




    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {

    }

    @Override
    public void onDownloadSuccess() {

        String savePath = getBaseContext().getFilesDir().getPath();
        // Must match the name used when saving, or the viewer opens a different or missing file.
        File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
        displayFromFile(file);
        Log.i("DOWNLOAD", "download success");
    }

    @Override
    public void onDownloading(int progress) {

    }

    @Override
    public void onDownloadFailed() {

    }

    private void displayFromFile(File file) {

        pdfView.fromFile(file)
                .onPageChange(this)
                .onLoad(this)
                .onDraw(this)
                .showMinimap(false)
                .swipeVertical(true)
                .enableSwipe(true)
                .load();


    }



    public void backBtnClicked(View view) {
        finish();
    }
}
