/*
 * Runs a speaker check before an exam: the user plays a bundled voice clip, which unlocks the
 * button that leads to FaceDetectorActivity. onResume rebuilds a prepared MediaPlayer every time
 * the screen returns. checkSoundOnClicked starts that player with a pulsing speaker icon, and the
 * completion listener stops the pulse when the clip ends. onConfirmExamClicked stops any playback
 * before moving on, and the floating button opens MainWebActivity on URLUtils.CSURL.
 */
package io.agora.openlive.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.agora.openlive.R;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.floatingview.FloatRootView;
import io.agora.openlive.utils.floatingview.FloatingManage;
import io.agora.openlive.utils.floatingview.listener.FloatClickListener;

import java.io.IOException;

public class CheckSoundActivity extends io.agora.openlive.utils.BaseActivity implements FloatClickListener {
    private MediaPlayer mediaPlayer;
    private AppCompatTextView start_broadcast_button;
    private boolean isCanNext = false;
    private AssetManager assetManager;
    /**
     * Null until checkSoundOnClicked first starts playback. The completion listener dereferences
     * it, which holds because the clip only plays after this has been assigned.
     */
    private Animation alphaAnimation;
    private FloatingManage floatingManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_check);
        start_broadcast_button = findViewById(R.id.start_broadcast_button);
        start_broadcast_button.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.lightbluebuttonstyle));
        // Stays disabled, with the light style, until the clip has been played at least once in
        // checkSoundOnClicked.
        start_broadcast_button.setEnabled(false);
        if(floatingManage == null) {
            floatingManage = new FloatingManage(this,this);
            floatingManage.add();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Without storage permission request code 1 is sent. The player plays a clip from the
        // app's assets, which needs no permission, so it is built either way.
        if (ContextCompat.checkSelfPermission(CheckSoundActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        initMediaPlayer();
    }

    /**
     * Chooses the clip by language: speakercn.mp3 for "zh" and speakeren.mp3 for anything else. It
     * prepares the clip synchronously, so start() can be called as soon as this returns. An I/O
     * error is only printed, which leaves an unprepared player in mediaPlayer.
     */
    private void initMediaPlayer() {
        try {
            // Each call releases the previous mediaPlayer and replaces it with a new instance.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            assetManager = getAssets();
            try {
                String fileName = "speakeren.mp3";
                if(Tools.getLanguage(this).equalsIgnoreCase("zh")) {
                    fileName = "speakercn.mp3";
                }
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName);
                // openFd returns a descriptor into the packaged asset data, so the start offset
                // and length are needed to select just this clip.
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Cancel followed by reset returns the speaker icon from mid-fade to its
                        // normal state.
                        alphaAnimation.cancel();
                        alphaAnimation.reset();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * mediaPlayer is non-null here because onResume builds it before the screen takes input. After
     * stop() the player must be prepared again, which happens when onResume runs on return from
     * the next screen.
     */
    public void onConfirmExamClicked(View view) {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if(alphaAnimation != null) {
            alphaAnimation.cancel();
            alphaAnimation.reset();
        }
        System.out.println("调用了");
        FaceDetectorActivity.start(CheckSoundActivity.this);
    }

    /**
     * Every tap enables the next button, but while the clip is playing a second tap neither
     * restarts it nor stacks another animation.
     */
    public void checkSoundOnClicked(View view) {
        isCanNext = true;
        start_broadcast_button.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
        start_broadcast_button.setEnabled(true);
        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            ImageView speaker_icon = (ImageView)findViewById(R.id.speaker_icon);
            // Fades from full to 10% opacity over 2000 ms and back in reverse, so one full pulse
            // takes 4 s and repeats until playback completes.
            alphaAnimation = new AlphaAnimation(1,0.1f);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setDuration(2000);
            speaker_icon.startAnimation(alphaAnimation);
        }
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
