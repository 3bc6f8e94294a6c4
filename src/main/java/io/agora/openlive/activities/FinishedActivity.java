/*
 * Shows the end-of-exam screen: the exam name from the shared user data center, an upload entry
 * when the exam has an upload window, and a server-reported count of remaining logins. Each
 * onStart re-reads that data and re-sends the count request, so coming back to the screen
 * refreshes it. The finish handler scans the save directory for this person's and this exam's mp4
 * files. If any are found it shows a blocking warning; otherwise it returns straight to
 * MainActivity.
 */
package io.agora.openlive.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.utils.BaseActivity;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;

import java.io.File;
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

public class FinishedActivity extends BaseActivity
{
    /**
     * Created on the first warning only; once it is non-null, showWarnDialog neither builds nor
     * shows a second dialog.
     */
    private AlertDialog.Builder builder;
    private TextView loginNumberText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Tools.getPersistentObject();
        TextView title = (TextView) this.findViewById(R.id.finished_title);
        title.setText(AgoraApplication.getInstance().getUserDataCenter().getExamData().getExamName());
        loginNumberText = (TextView) this.findViewById(R.id.loginNumber);
        // Hidden again on every start so a count from an earlier visit is not shown while the new
        // request is in flight.
        loginNumberText.setVisibility(View.INVISIBLE);
        AppCompatTextView uploadButton = this.findViewById(R.id.upload_button);

        // The button shows if either bound of the upload window is positive; for example, start 0
        // and end 1 still shows it.
        if(AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadStartTime()>0||AgoraApplication.getInstance().getUserDataCenter().getExamData().getUploadEndTime()>0)
        {
            uploadButton.setVisibility(View.VISIBLE);
            uploadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent it = new Intent(FinishedActivity.this, UploadListActivity.class);
                    startActivity(it);
                }
            });
        }
        else
        {
            uploadButton.setVisibility(View.GONE);
        }

        checkLoginNumber();
    }


    public void finishedClicked(View view)
    {
        // A file counts as a video of this attempt only if its absolute path contains "mp4", the
        // person id and the exam id as plain substrings.
        File[] files = Tools.getDirFiles(URLUtils.SAVEPATH + "/");
        ArrayList<File> videoFiles = new ArrayList<File>();
        for (int i = 0; i < files.length; i++)
        {
            if (!files[i].isDirectory() && files[i].getAbsolutePath().contains("mp4") && files[i].getAbsolutePath().contains(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()) && files[i].getAbsolutePath().contains(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()))
            {
                videoFiles.add(files[i]);
            }
        }
        if(videoFiles.size()>0)
            showWarnDialog();
        else
        {
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes every activity above an existing MainActivity in the
            // task before delivering the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }

    public void showWarnDialog()
    {
        if (builder == null) {
            builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable and has only a positive button, so confirming is the
            // only way out; it leads to MainActivity just like the no-video path.
            builder.setCancelable(false);
            builder.setMessage(R.string.upload_dialog_text);
            builder.setPositiveButton(getResources().getString(R.string.upload_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent = new Intent(FinishedActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });
            builder.show();
        }
    }

    private void checkLoginNumber()
    {
        PostRequest_Interface request = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PostRequest_Interface.class);

        // A TreeMap orders keys alphabetically, so the hashed JSON always lists authKey,
        // clientType, examId, personId and timestamp in that order.
        Map<String, Object> data = new TreeMap<String, Object>();
        data.put("authKey", URLUtils.AES_KEY);
        // String concatenation turns a null client type into "null", so both a null value and the
        // literal text "null" in any letter case are sent as "first".
        if (("" + AgoraApplication.getInstance().getUserDataCenter().getClientType()).equalsIgnoreCase("null"))
            data.put("clientType", "first");
        else
            data.put("clientType", AgoraApplication.getInstance().getUserDataCenter().getClientType());

        // Both ids must be decimal integer strings; otherwise Integer.parseInt throws
        // NumberFormatException during onStart.
        data.put("examId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getExamData().getId()));
        data.put("personId", Integer.parseInt(AgoraApplication.getInstance().getUserDataCenter().getPersonData().getId()));
        data.put("timestamp", "" + System.currentTimeMillis());

        Gson gson = new Gson();
        // The md5 covers the map while authKey is still in it. The key is then removed, so the
        // body carries four fields and the key only enters through the sign query parameter.
        String sign = EncryptUtils.md5(gson.toJson(data));
        data.remove("authKey");

        request.loginNumber(sign, RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                gson.toJson(data))).enqueue(new Callback<ResultV2>()
        {
            @Override
            public void onResponse(Call<ResultV2> call, Response<ResultV2> response)
            {
                if (response.body() == null)
                    return;
                System.out.println("response.body().getData() is =" + response.body().getData());

                if (response.body().getCode() == true)
                {
                    // canInt stays -1 when decrypting or parsing throws, which leads to the hidden
                    // branch. A decrypted "3" gives canInt 3 and canLoginNumber "3".
                    String canLoginNumber = "0";
                    int canInt = -1;
                    try
                    {
                        canInt = Integer.parseInt(EncryptUtils.decrypt(response.body().getData()));
                        canLoginNumber = gson.fromJson(EncryptUtils.decrypt(response.body().getData()), String.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (canInt < 0)
                    {
                        loginNumberText.setText( "");
                        loginNumberText.setVisibility(View.INVISIBLE);

                    }
                    else
                    {
                        loginNumberText.setVisibility(View.VISIBLE);
                        // The "#N" marker in the canLoginNumber string resource is replaced by the
                        // decrypted count text.
                        loginNumberText.setText(getResources().getString(R.string.canLoginNumber).replace("#N", canLoginNumber));
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultV2> call, Throwable t)
            {
                // A transport failure only shows a short centered toast; the count text stays
                // hidden, as onStart left it.
                Toast toast = Toast.makeText(FinishedActivity.this, getResources().getString(R.string.network_anomalies), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

}
