/*
 * Runs a multi-step capture flow over a live camera preview, where each entry of the config list
 * is a Steps item whose algorithm type selects a face photo with a countdown, a QR-code scan, or a
 * plain work submission. initView inflates the landscape or portrait layout, wires the buttons,
 * attaches the local video surface and shows step 0. The camera, retake, submit and skip buttons
 * then move the current step through capture, submit and result. Capture, saving, face detection
 * and status reporting are delegated to the RequestCallback, and results come back through
 * changeUI, setDetectResult, detectQRCode, submitSuccess and submitFailure. Timer threads and
 * several public entry points post numbered messages to one Handler, which changes the views and
 * advances the step index that every method shares; once the last step is passed,
 * onFinishedCallback fires.
 */
package io.agora.openlive.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.LiveActivity;
import io.agora.openlive.result.FaceDetectResult;
import io.agora.openlive.result.Steps;
import io.agora.openlive.ui.VideoTakePictureContainer;
import io.agora.openlive.utils.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

public class CameraSubmitView {

  /**
   * Must be a LiveActivity, because it is cast to one for the video surface, runOnUiThread and
   * drawable lookups.
   */
  private Context context;
  /**
   * Receives every capture, save, detect, status and finish request. QR capture and bitmap saving
   * call it on new background threads; the other calls come from the handler's thread or the
   * caller's thread.
   */
  private RequestCallback callBack;
  /**
   * Chooses between the landscape and the vertical dialog layout in initView.
   */
  private boolean isLandscape;
  private View cameraSubmitView;

  private Dialog mDialog;
  /**
   * Raw list of Steps entries indexed by step; every lookup casts the entry to Steps.
   */
  private ArrayList configList;
  /**
   * Cleared while a face or QR submission is pending and set again on any result or step advance;
   * while it is false, retake on a face step does nothing.
   */
  private boolean isCanRetake = true;
  private int verifyQRCount = 0;

  public CameraSubmitView(Context context,RequestCallback callBack,boolean isLandscape) {
    this.context=context;
    this.callBack=callBack;
    this.isLandscape=isLandscape;
  }

  /**
   * Resets to the first step and re-arms changeUI through isfront before building views, so
   * calling it again restarts the flow with a new list. The list needs at least one Steps entry,
   * since personShot reads index 0 at once.
   */
  public View initView(ArrayList configList) {
    step=0;
    isfront=true;
    this.configList = configList;
    if(isLandscape) {
      cameraSubmitView = LayoutInflater.from(context).inflate(R.layout.dialog_camera_submit, null, false);
    }else{
      cameraSubmitView = LayoutInflater.from(context).inflate(R.layout.dialog_camera_submit_vertical, null, false);
    }
    ((TextView)cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_photo);
    cameraSubmitView.findViewById(R.id.camera_icon)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                cameraButtonOnClicked();
              }
            });
    cameraSubmitView.findViewById(R.id.re_layout)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                resetOneCamera(view);
              }
            });
    cameraSubmitView.findViewById(R.id.camera_submit_layout)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                cameraFaceSubmit(view);
              }
            });

    // Skip goes through the handler as message 8, which reports the skip and then advances exactly
    // as a pass does.
    cameraSubmitView.findViewById(R.id.camera_skip_layout)
            .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Message message = new Message();
                message.what = 8;
                cameraActionHandler.sendMessage(message);
              }
            });
    ((VideoTakePictureContainer)cameraSubmitView.findViewById(R.id.live_video_container)).addUserVideoSurface(0,((LiveActivity)context).prepareRtcVideo(0, true), true,true,false);

    // Runs last because it needs both the inflated view and configList to be set.
    personShot();
    return cameraSubmitView;

  }

  /**
   * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
   * constructs this object, and every code below runs there. Codes: 1 countdown tick, 2 advance a
   * step, 4 and 5 submission result, 6 QR scan result, 7 full reset, 8 skip.
   */
  private Handler cameraActionHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Each tick shows the value the timer thread has just decremented. With countDown 4 the
      // label reads 3, 2, 1 and finally 0, at which point it is hidden at once.
      if (msg.what == 1) {
        System.out.println("cameraStart is "+cameraStart);
        TextView cameraTextView = ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text));
        cameraTextView.setText("" + cameraStart);
        cameraTextView.setVisibility(View.VISIBLE);
        // At zero the counter is reloaded and the timer dropped, so the next camera button press
        // can start a fresh countdown, and only then is the picture requested.
        if (cameraStart <= 0) {
          cameraTextView.setVisibility(View.INVISIBLE);
          cameraStart=countDown;
          cameraTimer.cancel();
          cameraTimer = null;
          callBack.onTakePictureCallback();
        }

      } else if (msg.what == 2) {
        // Posted by the delayed timers after a pass or a successful submission; it moves to the
        // next step or finishes the flow.
        cameraFaceOnSucess();
      }else if(msg.what==4){
        System.out.println("成功！！！！！！！！！！");
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.VISIBLE);
        ((TextView) cameraSubmitView.findViewById(R.id.verify_success_text)).setText(R.string.succeeded_in_submission);
        // The success text stays up for 1 s, then message 2 advances the step. The timer is kept,
        // so stopTimer can cancel the advance.
        TimerTask task = new TimerTask() {
          @Override
          public void run() {

            Message message = new Message();
            message.what = 2;
            cameraActionHandler.sendMessage(message);
          }
        };
        decodeTimer = new Timer();
        decodeTimer.schedule(task, 1000);

      }else if(msg.what==5){
        System.out.println("失败！！！！！！！！！！");
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
        ((TextView) cameraSubmitView.findViewById(R.id.verify_fail_text)).setText(R.string.failed_in_submission);
      }else if(msg.what==6){
        System.out.println("msg.obj is "+msg.obj);
        // The scan text arrives in msg.obj, put there by detectQRCode.
        verifyQRCode((String) msg.obj,"local");
      } else if (msg.what == 7) {

        // This cancels a pending step advance left by a QR match or a success banner, so it
        // cannot fire after the reset.
        if(decodeTimer!=null) {
          decodeTimer.cancel();
          decodeTimer.purge();
          decodeTimer=null;
        }
        // Only a running face countdown is stopped here. Clearing cameraTimer lets
        // cameraButtonOnClicked start a new one later.
        if(cameraTimer!=null) {
          cameraTimer.cancel();
          cameraTimer=null;
          cameraStart=countDown;
          ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
        }

        ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);

        ImageView shadeImage = ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image));
        shadeImage.setVisibility(View.INVISIBLE);
        shadeImage.clearAnimation();

        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.INVISIBLE);

        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
        ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_shot_text)).setVisibility(View.VISIBLE);
        ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
        // The step goes back to 0 and isfront is cleared, so changeUI ignores any picture that
        // arrives after the stop until initView runs again.
        step=0;
        isfront=false;
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
      }else if(msg.what==8){
        // The current step is read before cameraFaceOnSucess increments it, so the status names
        // the step being left. A type other than these two sends no status but still advances.
        Steps data = (Steps) configList.get(step);
        if (data.getAlgorithmType().equalsIgnoreCase("face_match")) {
          callBack.updateStatusCallback("skipPhotoVerify");
        }else if (data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {
          callBack.updateStatusCallback("skipQrCodeVerify");
        }
        cameraFaceOnSucess();
      }

    }
  };

  /**
   * Seconds left in the face countdown; it is decremented on the timer thread and read on the
   * handler thread.
   */
  private int cameraStart;
  /**
   * One more than the step's configured countdown and reloaded for each step; the extra unit is
   * the tick at which the label shows 0 and the picture is taken.
   */
  private int countDown = 3;
  /**
   * Non-null only while a face countdown is running.
   */
  private Timer cameraTimer;
  /**
   * Prepares the view for the current step: the mask overlay, the brief text and the button layout
   * for the step's type. The mask file name is the text after the last slash of the URL, for
   * example "a/b/frame" gives frame and loads filesDir + "/images/frame.png". A URL without a
   * slash is used whole, since lastIndexOf returns -1.
   */
  private void personShot() {


    Steps data = (Steps) configList.get(step);
        countDown=data.getCountDown()+1;
        // A null or empty mask URL leaves the overlay as it already was.
        if(data.getMaskUrl()!=null&&!data.getMaskUrl().equalsIgnoreCase("")) {
          String maskUrlName = data.getMaskUrl().substring(data.getMaskUrl().lastIndexOf("/") + 1);
          Bitmap bitmap = Tools.getNativeImage(((LiveActivity) context).getBaseContext().getFilesDir()
                  + "/images/" + maskUrlName + ".png");
          ImageView shadeImage = ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image));
          shadeImage.clearAnimation();
          shadeImage.setImageBitmap(bitmap);
          shadeImage.setVisibility(View.VISIBLE);
        }
        TextView infoTextView = ((TextView) cameraSubmitView.findViewById(R.id.camera_infomation_text));
        // A brief whose text is "null" in any letter case counts as absent and clears the label.
        if(data.getBrief()!=null&&!data.getBrief().equalsIgnoreCase("null")){
          infoTextView.setText(data.getBrief());
        }else{
          infoTextView.setText("");
        }

        // Types other than these two leave the button layouts unchanged.
        if (data.getAlgorithmType().equalsIgnoreCase("face_match")) {
          ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
          ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
          ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_shot_text)).setVisibility(View.VISIBLE);
          ((TextView) cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_photo);
          ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
          ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
        }else if(data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
          ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
          ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
          ((TextView) cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_qrcode);
          ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
          ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
        }


  }


  /**
   * For a face step it starts the countdown, which ends in onTakePictureCallback. For a QR step it
   * requests a capture on a new thread at once and starts pulsing the shade overlay while the scan
   * runs.
   */
  public void cameraButtonOnClicked() {
    Steps data = (Steps) configList.get(step);
    if(!data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {

      ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);
      // A press during a running countdown is ignored, so repeated taps do not stack timers.
      if(cameraTimer==null) {
        cameraTimer = new Timer();
        setCameraTimerTask();
      }
    }else{
      ((TextView)cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_taking_qrcode);
      // The capture request runs off the calling thread, so the click handler returns without
      // waiting for it.
      new Thread(new Runnable() {

        @Override
        public void run() {
          callBack.onTakePictureCallback();
        }
      }).start();
      ((LiveActivity)context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ImageView shadeImage = ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image));
          // Scales the overlay from 1.0 to 1.3 around its centre every 1.5 s and repeats until
          // clearAnimation is called by verifyQRCode, resetOneCamera, personShot,
          // cameraFaceOnSucess or message 7.
          Animation animation=new ScaleAnimation(1.0f,1.3f,1.0f, 1.3f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
          animation.setDuration(1500);
          animation.setRepeatCount(Animation.INFINITE);
          animation.setFillAfter(false);
          shadeImage.startAnimation(animation);
        }
      });

    }
  }

  /**
   * Loads the counter and schedules a tick after 100 ms, then one every second. Example: countDown
   * 4 gives ticks showing 3, 2, 1 and 0 at about 0.1 s, 1.1 s, 2.1 s and 3.1 s, and the last tick
   * takes the picture.
   */
  private void setCameraTimerTask() {
    cameraStart = countDown;

    TimerTask cameraTask = new TimerTask() {
      @Override
      public void run() {

        cameraStart--;
        Message message = new Message();
        message.what = 1;
        cameraActionHandler.sendMessage(message);
      }
    };


    cameraTimer.schedule(cameraTask, 100, 1000);
  }

  /**
   * Posts message 7 so the reset runs on the handler's thread, whichever thread calls it.
   */
  public void stopTimer(){
    Message message = new Message();
    message.what = 7;
    cameraActionHandler.sendMessage(message);
  }

  /**
   * Gate for changeUI; initView sets it and message 7 clears it.
   */
  private boolean isfront=false;
  /**
   * Handles a captured picture for the current step. A face step shows the snapshot with retake
   * and submit buttons and hides skip. A QR step hides the snapshot and asks the callback to save
   * the bitmap on a new thread.
   */
  public void changeUI(Bitmap bitmap) {
    System.out.println("---------------changeUI");
    if(isfront) {
      Steps data = (Steps)configList.get(step);
      if(!data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {

        ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).setVisibility(View.INVISIBLE);

        ImageView memberImgView = ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image));
        memberImgView.setImageBitmap(bitmap);
        memberImgView.setVisibility(View.VISIBLE);

        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.VISIBLE);
        ((TextView) cameraSubmitView.findViewById(R.id.shot_button)).setText(R.string.retake);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.INVISIBLE);
      }else{
        ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);
        System.out.println("拍了一张");
        // Saving runs on its own thread, so the caller is not blocked.
        new Thread(new Runnable() {

          @Override
          public void run() {
            callBack.onSaveBitmapCallback();
          }
        }).start();
      }
    }
  }

  /**
   * On a QR step it always returns to the single scan button. On a face step it restores the mask
   * and the capture button only while isCanRetake is true, which means not while a face submission
   * is waiting for its result.
   */
  public void resetOneCamera(View view) {
    Steps data = (Steps) configList.get(step);
    if(data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")) {
      ImageView shadeImage = ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image));
      shadeImage.clearAnimation();
      ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
      ((TextView) cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_qrcode);
      ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
    }else if(isCanRetake) {
      ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.INVISIBLE);
      ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
      ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_shot_text)).setVisibility(View.VISIBLE);
      ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
    }
  }

  /**
   * Submits the current step by type. Face and QR steps grey out both buttons and block retake
   * until a result arrives; face steps call onFacedetectCallback, and QR steps save the bitmap on
   * a new thread.
   */
  public void cameraFaceSubmit(View view) {
    System.out.println("------------------------------submit----------------------");
    Steps data = (Steps) configList.get(step);

      System.out.println("cameraFaceSubmit------------------------------data.getAlgorithmType()---------------------- is "+data.getAlgorithmType());
    if(data.getAlgorithmType().equalsIgnoreCase("face_match")){
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
      isCanRetake=false;

      // The outcome returns through setDetectResult.
      callBack.onFacedetectCallback(true,data.getVerifyType());
    }else if(data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
      isCanRetake = false;
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.graybuttonstyle));
      // Any exception thrown by the save is printed and swallowed, so a failure there leaves the
      // buttons grey.
      new Thread(new Runnable() {

        @Override
        public void run() {
          try{
            callBack.onSaveBitmapCallback();
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      }).start();
    }else if(data.getAlgorithmType().equalsIgnoreCase("null")){
      // The literal type text "null" marks a step with nothing to capture; submit only reports the
      // status and does not advance.
      callBack.updateStatusCallback("submit_work");
    }
  }

  /**
   * A pass needs a non-null body, code 0, and a confidence at least equal to the first threshold.
   * Example: confidence 0.82 with threshold "0.8" passes and advances after 3 s. Any other result
   * shows the failure banner, shows skip and re-enables retake. It changes views directly rather
   * than through the handler, so it has to be called on the UI thread.
   */
  public void setDetectResult(Response<FaceDetectResult> result) {
    if(result.body() != null&&result.body().getCode()==0){
      // The first threshold is read as text and parsed as a float; a missing or non-numeric entry
      // throws here.
      if (result.body().getConfidence() >= Float.parseFloat(result.body().getThresholds().get(0).toString())) {
        System.out.println("有人脸---请求成功");
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
        // The success banner stays up for 3 s before message 2 moves to the next step. The timer
        // is kept, so stopTimer can cancel it.
        TimerTask task = new TimerTask() {
          @Override
          public void run() {
            Message message = new Message();
            message.what = 2;
            cameraActionHandler.sendMessage(message);
          }
        };
        decodeTimer = new Timer();
        decodeTimer.schedule(task, 3000);
      }else{
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
        isCanRetake=true;
        System.out.println("没人脸---请求成功");
      }
    }else{
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
      isCanRetake=true;
      System.out.println("没人脸---请求不成功");
    }
  }

  /*
  摄像机识别脸通过
   */

  private int step=0;
  /**
   * Returns the buttons to their normal style, re-enables retake and moves to the next step. If
   * one remains, it loads that step's countdown, mask, brief and buttons, and restores both
   * banners to their default verify texts (message 4 may have changed the success text). Past the
   * last step it calls onFinishedCallback instead.
   */
  public void cameraFaceOnSucess() {
    System.out.println("----------------cameraFaceOnSucess");
    ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.bluebuttonstyle));
    ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
    isCanRetake=true;
    // The index is moved before the bounds check, so after the last step it equals
    // configList.size().
    step=step + 1;
    if (step < configList.size()) {
      System.out.println("=--------------进来了 step is "+step);
      Steps data = (Steps) configList.get(step);
      countDown=data.getCountDown()+1;
              // Here only a null URL skips the overlay.
              if(data.getMaskUrl()!=null) {
                String maskUrlName = data.getMaskUrl().substring(data.getMaskUrl().lastIndexOf("/") + 1);
                Bitmap bitmap = Tools.getNativeImage(((LiveActivity) context).getBaseContext().getFilesDir()
                        + "/images/" + maskUrlName + ".png");
                ImageView shadeImage = ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image));
                shadeImage.clearAnimation();
                shadeImage.setImageBitmap(bitmap);
                shadeImage.setVisibility(View.VISIBLE);
              }

              TextView infoTextView = ((TextView) cameraSubmitView.findViewById(R.id.camera_infomation_text));
              if(data.getBrief()!=null&&!data.getBrief().equalsIgnoreCase("null")){
                infoTextView.setText(data.getBrief());
              }else{
                infoTextView.setText("");
              }

              ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.INVISIBLE);
              ((TextView) cameraSubmitView.findViewById(R.id.verify_success_text)).setText(R.string.verify_status_success);

              ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.INVISIBLE);
              ((TextView) cameraSubmitView.findViewById(R.id.verify_fail_text)).setText(R.string.verify_status_fail);


              ((ImageView) cameraSubmitView.findViewById(R.id.person_snapshot_image)).setVisibility(View.INVISIBLE);


              if(data.getAlgorithmType().equalsIgnoreCase("face_match")) {
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
                ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
                ((TextView) cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_photo);
                ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
              }else if(data.getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.VISIBLE);
                ((ImageView) cameraSubmitView.findViewById(R.id.camera_icon)).setVisibility(View.VISIBLE);
                ((TextView) cameraSubmitView.findViewById(R.id.take_photo_text)).setText(R.string.menu_take_qrcode);
                ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
                ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.INVISIBLE);
              }

      System.out.println(" data is " + data.getMaskUrl());
    }else{
      System.out.println("=--------------没进来 step is "+step);
      // Reached when the step just passed was the last one in the list.
      callBack.onFinishedCallback();
    }
  }


  /**
   * Compares the scanned text, ignoring letter case, with the QR code stored for the current
   * person; scanResult must be non-null. A match shows the success banner and advances after 3 s.
   * A mismatch shows the failure banner with skip and a QR retake button.
   */
  public void verifyQRCode(String scanResult,String state){
    if(scanResult.equalsIgnoreCase(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getQrCode())) {
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          Message message = new Message();
          message.what = 2;
          cameraActionHandler.sendMessage(message);
        }
      };
      // This timer is kept in a field so that stopTimer (message 7) can cancel the pending
      // advance. One left by an earlier match is cancelled, so a second match advances once.
      if (decodeTimer != null) {
        decodeTimer.cancel();
      }
      decodeTimer = new Timer();
      decodeTimer.schedule(task, 3000);
      ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).clearAnimation();
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_success_layout)).setVisibility(View.VISIBLE);

      // The status is reported right away, while the step advance follows 3 s later.
      callBack.updateStatusCallback("qr_code_match");
    }else{
      // Retake is enabled again, so resetOneCamera can restore the scan button.
      callBack.updateStatusCallback("qr_code_mismatch");
      ((ImageView) cameraSubmitView.findViewById(R.id.person_shade_image)).clearAnimation();
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.verify_fail_layout)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_submit_layout)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_skip_layout)).setVisibility(View.VISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_one_button_layout)).setVisibility(View.INVISIBLE);
      ((TextView) cameraSubmitView.findViewById(R.id.person_snapshot_timer_text)).setVisibility(View.INVISIBLE);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.camera_two_button_layout)).setVisibility(View.VISIBLE);
      ((TextView) cameraSubmitView.findViewById(R.id.shot_button)).setText(R.string.retake_qr);
      ((RelativeLayout) cameraSubmitView.findViewById(R.id.re_layout)).setBackground(((LiveActivity)context).getBaseContext().getResources().getDrawable(R.drawable.whitebuttonstyle));
      isCanRetake = true;
    }
  }
  /**
   * Holds the latest delayed step advance, from a QR match, a face pass or a submission success,
   * so that message 7 can cancel it.
   */
  private Timer decodeTimer;

  /**
   * Hands the scan text to the handler as message 6, so a scanner can call it from any thread.
   */
  public void detectQRCode(String scanResult){
    Message message = new Message();
    message.what = 6;
    message.obj=scanResult;
    cameraActionHandler.sendMessage(message);
  }

  /**
   * Posts message 4, which shows the submission success text and then advances after 1 s.
   */
  public void submitSuccess(){
    Message message = new Message();
    message.what = 4;
    cameraActionHandler.sendMessage(message);
  }
  /**
   * Posts message 5, which shows the failure text and leaves the current step in place.
   */
  public void submitFailure(){
    Message message = new Message();
    message.what = 5;
    cameraActionHandler.sendMessage(message);
  }



}
