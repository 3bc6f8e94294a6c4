/*
 * Shows a non-dismissable-by-outside-tap dialog with an exam id, a room id and a person photo,
 * plus one "no" area whose click is forwarded to a listener. Callers set the ids, photo URL and
 * listener before the dialog is first created, because onCreate reads those fields once. The photo
 * is downloaded on a new background thread by getHttpBitmap, stored in bimage, and changeStatus
 * posts a message so the handler sets the bitmap on the looper thread that built the dialog.
 */
package io.agora.openlive.customview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.agora.openlive.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LiveDialog extends Dialog{
    private RelativeLayout no;
    private Button yes;
    private TextView examIdTextView, roomIdTextView;
    private ImageView personImg;
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;

    /**
     * Read only in initData during onCreate, so a value set after the dialog has been created does
     * not reach the views.
     */
    private String examIdStr, roomIdStr, imageStr;


    private String yesStr, noStr;
    private Context context;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @SuppressLint("HandlerLeak")
        public void handleMessage(android.os.Message msg) {
            personImg.setImageBitmap(bimage);
        };
    };

    /**
     * theme is a style resource id passed to Dialog; the context is kept for the locale and
     * drawable lookups in initView.
     */
    public LiveDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * A null label keeps any earlier label, but the listener is always replaced, so passing null
     * removes it.
     */
    public void setNoOnclickListener( String str, onNoOnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener( String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_dialog);

        // Taps outside the dialog no longer dismiss it; the back key still follows Dialog's
        // cancelable setting.
        setCanceledOnTouchOutside(false);

        // initView must run first because initData and initEvent use the views it finds.
        initView();
        initData();
        initEvent();

    }

    private void initView(){
        no = (RelativeLayout) findViewById(R.id.no);
        examIdTextView = (TextView) findViewById(R.id.exam_id);
        roomIdTextView = (TextView) findViewById(R.id.room_id);
        personImg = (ImageView) findViewById(R.id.personImg);
        // Any language other than "zh" swaps in the English placeholder; for "zh" the layout's own
        // image stays until a download arrives.
        if (!context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")){
            personImg.setImageDrawable(context.getResources().getDrawable(R.drawable.nophoto_en));
        }
    }

    private void initData(){
        if (examIdStr != null){
            examIdTextView.setText(examIdStr);
        }

        if (roomIdStr != null){
            roomIdTextView.setText(roomIdStr);
        }

        if (imageStr != null){
            // Runs the download off the calling thread; any exception thrown inside is caught and
            // dropped, leaving the placeholder shown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bimage = getHttpBitmap(imageStr);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    private void initEvent(){
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null){
                    noOnclickListener.onNoClick();
                }
            }
        });

    }

    public void setExamId(String examId) {
        examIdStr = examId;
    }

    public void setRoomId(String roomId) {
        roomIdStr = roomId;
    }

    public void setPersonImg(String img) {
        imageStr = img;
    }

    private Bitmap bimage;
    private Bitmap getHttpBitmap(String url) {
        // A malformed URL only prints a trace and leaves this null, so openConnection then throws
        // a NullPointerException that escapes this method and is swallowed by the thread in
        // initData.
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            // A timeout of zero means the connect waits with no limit.
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, and the handler then passes
            // that null to setImageBitmap.
            bimage = bitmap = BitmapFactory.decodeStream(is);
            // Posted before the stream is closed; the handler reads bimage, which was assigned on
            // the line above.
            changeStatus();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void changeStatus() {
        android.os.Message message = new android.os.Message();
        handler.sendMessage(message);
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public interface onYesOnclickListener{
        void onYesOnclick();
    }
}
