/*
 * Fetches the exam's broadcast messages and turns them into a read-only list view. The constructor
 * starts broadcastCall at once; the reply's data is decrypted and parsed into AudioModels.
 * onBoardcastCallback follows whether or not parsing worked, and the owner then calls init(). init
 * shows only messages whose sendTime has passed and drops those ids from the unread-id file that
 * feeds the badge. A network failure shows a connection error and makes no callback.
 */
package io.agora.openlive.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.activities.PostRequest_Interface;
import io.agora.openlive.activities.UserDataCenter;
import io.agora.openlive.result.AudioModel;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The exam's broadcast messages. The list is requested at once; onBoardcastCallback tells the
 * owner that init() can build the view.
 */
public class BoardcastListView {

    private Context context;
    /**
     * Stays empty until a successful reply replaces it, so an init() before then shows nothing.
     */
    private List<AudioModel> list = new ArrayList<>();

    public BoardcastListView(Context context, RequestCallback requestCallback) {
        this.context = context;
        broadcastCall().enqueue(new Callback<ResultV2>() {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response) {
                try {
                    if (response.body() != null && response.body().getCode()) {
                        // A false code, a null body or a decrypt or parse exception leaves the
                        // list as it was.
                        list = new Gson().fromJson(EncryptUtils.decrypt(response.body().getData()), new TypeToken<List<AudioModel>>() {}.getType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestCallback.onBoardcastCallback();
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t) {
                Tools.connectFailure(context);
            }
        });
    }

    /** The signed broadcastList request of this candidate's exam (MyService uses it too). */
    public static Call<ResultV2> broadcastCall() {
        UserDataCenter data = AgoraApplication.getUserDataCenter();
        // TreeMap sorts the keys, so the signed JSON always has authKey, examId, personId and
        // timestamp in that order.
        Map<String, Object> params = new TreeMap<>();
        params.put("authKey", URLUtils.AES_KEY);
        // Both ids must be decimal ints, or parseInt throws NumberFormatException before any
        // request is made.
        params.put("examId", Integer.parseInt(data.getExamData().getId()));
        params.put("personId", Integer.parseInt(data.getPersonData().getId()));
        params.put("timestamp", "" + System.currentTimeMillis());
        Gson gson = new Gson();
        // The sign covers authKey, which is removed afterwards, so the key is signed but never
        // sent in the body. The sign must be computed before the remove.
        String sign = EncryptUtils.md5(gson.toJson(params));
        params.remove("authKey");
        return new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PostRequest_Interface.class)
                .broadcastList(sign, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params)));
    }

    /**
     * Shows the messages already sent and marks them read: the audioId file holds the unread ids
     * (the badge counts them), so the listed ones are removed from it.
     */
    public View init() {
        View view = LayoutInflater.from(context).inflate(R.layout.boardcast_list_view, null, false);
        List<String> contents = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (AudioModel model : list) {
            // Messages due in the future are not shown yet, so they also stay in the unread file.
            if (model.getSendTime() > System.currentTimeMillis()) {
                continue;
            }
            contents.add(model.getContent());
            ids.add("" + model.getId());
        }
        ((ListView) view.findViewById(R.id.boardcast_list)).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, contents));

        UserDataCenter data = AgoraApplication.getUserDataCenter();
        String name = data.getExamData().getId() + "_" + data.getPersonData().getId() + "_audioId";
        String unread = "";
        // Example: a file holding 3,5,7, with shown ids {3,5} is rewritten as 7, and the empty
        // piece after the trailing comma is skipped. An empty file is rewritten empty.
        for (String id : Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + name + ".txt").split(",")) {
            if (!id.isEmpty() && !ids.contains(id)) {
                unread += id + ",";
            }
        }
        Tools.writeAudioId(context, name, unread);
        return view;
    }
}
