/*
 * Builds a row of photo slots and submits their URLs as the candidate's works. initView makes the
 * slots. Tapping a slot records it in current and asks the owner to take a photo. The owner passes
 * the resulting OSS URL to setPhoto, which fills that slot or else the first empty one. The submit
 * button sends a signed submitWorks request only when every slot has a URL; success closes the
 * panel and then reports the submission, and any failure shows a toast. initView must run before
 * setPhoto, since it creates slots and urls.
 */
package io.agora.openlive.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.activities.UserDataCenter;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.Steps;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.util.ArrayList;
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
 * The "submit works" panel: one photo slot per work (steps[0].works). A tapped slot is taken with
 * CameraMultipleTakePhotoView, whose OSS URL comes back through setPhoto; once every slot has a
 * URL the list is sent with submitWorks and the result arrives later on the WebSocket.
 */
public class CameraMultipleSubmitView {

    private Context context;
    private CameraMultipleCallback cameraCallback;
    private ImageView[] slots;
    private String[] urls;
    /**
     * Cleared after each successful setPhoto, so a URL that arrives with no tap fills the next
     * empty slot.
     */
    private int current = -1;   // slot being photographed, -1 = the first empty one

    public CameraMultipleSubmitView(Context context, RequestCallback requestCallback, boolean isLandscape, CameraMultipleCallback cameraCallback) {
        this.context = context;
        this.cameraCallback = cameraCallback;
    }

    /** configList: the Steps of the submit_works menu entry. */
    public View initView(final ArrayList configList) {
        View view = LayoutInflater.from(context).inflate(R.layout.camera_multiple_submit_view, null, false);
        LinearLayout works = view.findViewById(R.id.camera_multiple_works);
        // configList must be non-empty with a Steps at index 0. A works count of 0 or less still
        // yields one slot. With works 3, three slots share the row width equally (weight 1) at 120
        // dp high.
        int count = Math.max(1, ((Steps) configList.get(0)).getWorks());
        slots = new ImageView[count];
        urls = new String[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            slots[i] = new ImageView(context);
            slots[i].setImageResource(android.R.drawable.ic_menu_camera);
            slots[i].setOnClickListener(v -> {
                current = index;
                cameraCallback.onCameraOnclickCallback(configList);
            });
            works.addView(slots[i], new LinearLayout.LayoutParams(0, Tools.dip2px(context, 120), 1));
        }
        view.findViewById(R.id.camera_multiple_submit_button).setOnClickListener(v -> submit());
        return view;
    }

    public void setPhoto(String url) {
        int index = current;
        // Searches only when no slot was tapped, and stops at the first null. For example, urls
        // [a, null, null] gives index 1.
        for (int i = 0; index < 0 && i < urls.length; i++) {
            if (urls[i] == null) {
                index = i;
            }
        }
        // A null URL keeps current, so the tapped slot is still the target next time. With every
        // slot filled and none tapped, the URL is dropped.
        if (url == null || index < 0) {
            return;
        }
        urls[index] = url;
        current = -1;
        Glide.with(context).load(url).into(slots[index]);
    }

    private void submit() {
        for (String url : urls) {
            if (url == null) {
                Tools.showToast(context, context.getString(R.string.menu_take_photo));
                return;
            }
        }
        UserDataCenter data = AgoraApplication.getUserDataCenter();
        Map<String, Object> params = new TreeMap<>();
        Gson gson = new Gson();
        params.put("authKey", URLUtils.AES_KEY);
        params.put("examId", Integer.parseInt(data.getExamData().getId()));
        params.put("personId", Integer.parseInt(data.getPersonData().getId()));
        params.put("timestamp", "" + System.currentTimeMillis());
        // The URL array is nested as a JSON string inside the body, so it is encoded twice and the
        // sign covers that string.
        params.put("works", gson.toJson(urls));
        String sign = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PostRequest_Interface.class)
                .submitWorks(sign, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params)))
                .enqueue(new Callback<ResultV2>() {
                    @Override
                    public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                        // A reply with code false counts as a failure, the same as a network
                        // error.
                        submitted(response.body() != null && response.body().getCode());
                    }

                    @Override
                    public void onFailure(Call<ResultV2> call, Throwable t) {
                        submitted(false);
                    }
                });
    }

    private void submitted(boolean success) {
        if (success) {
            // The panel is closed first, and the submission is reported after that.
            cameraCallback.onCameraCloseCallback();
            cameraCallback.onCameraOnSubmitCallback();
        } else {
            Tools.showToast(context, context.getString(R.string.failed_in_submission));
        }
    }
}
