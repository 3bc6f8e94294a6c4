/*
 * Builds one row per UploadListModel. It shows the size with two decimals and "M", and a 0 to 100
 * progress bar from currentSize over fullSize, or 0 when fullSize is negative. The bar is forced
 * to 100 when the file's path is already in the upload record.
 */
package io.agora.openlive.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.UploadListModel;
import io.agora.openlive.utils.Tools;

import java.text.DecimalFormat;
import java.util.List;

public class UploadListAdapter extends ArrayAdapter {
    private final int resourceId;
    /**
     * Overwritten on every getView call, so it only holds the row most recently drawn.
     */
    private UploadListModel uploadListModel;
    private Context context;
    public UploadListAdapter(Context context, int textViewResourceId,
                             List<UploadListModel> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context=context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        uploadListModel = (UploadListModel) getItem(position); // 获取当前项的实例

        // Inflates a new row on every call; convertView is not reused.
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);

        TextView upload_size_text=(TextView) view.findViewById(R.id.upload_size_text);
        // "#.00" always prints two decimals and drops a leading zero, e.g. 3.456 gives "3.46" and
        // 0.5 gives ".50".
        DecimalFormat df = new DecimalFormat( "#.00" );
        upload_size_text.setText(df.format(uploadListModel.getSize())+"M");

        ProgressBar pb=(ProgressBar)view.findViewById(R.id.upload_progressBar);
        pb.setMax(100);
        System.out.println("------------ uploadListModel.getFullSize() is "+uploadListModel.getFullSize());
        if(uploadListModel.getFullSize()<0){
            pb.setProgress(0);
        }else {

            // Float division, e.g. 250 of 1000 gives 0.25 and a progress of 25; a fullSize of 0
            // gives 0/0 = NaN, which casts to 0.
            float persent=uploadListModel.getCurrentSize()/(uploadListModel.getFullSize()*1.0f);
            System.out.println("------------ persent is "+persent);
            pb.setProgress((int)(persent*100f));
        }
        // The upload record is read again for every row drawn.
        String uploadString= Tools.readUploadObject(AgoraApplication.getUserDataCenter().getExamData().getId(),AgoraApplication.getUserDataCenter().getPersonData().getId());
        if(Tools.isInUploadRecord(uploadString, uploadListModel.getFileUri())){
            pb.setProgress(100);
        }
        return view;
    }
}
