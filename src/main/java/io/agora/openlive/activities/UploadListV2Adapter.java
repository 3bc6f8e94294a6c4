/*
 * Renders each UploadListModel as a row showing its size to two decimals plus "M", and a progress
 * bar from 0 to 100. The bar uses currentSize divided by fullSize when fullSize is not negative,
 * and is forced to 100 when the file's name is in the upload record.
 */
package io.agora.openlive.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.agora.openlive.R;
import io.agora.openlive.result.UploadListModel;
import io.agora.openlive.utils.Tools;

import java.text.DecimalFormat;
import java.util.List;

public class UploadListV2Adapter extends ArrayAdapter {
    // 资源id
    private final int resourceId;
    private UploadListModel uploadListModel;
    private Context context;

    public UploadListV2Adapter(Context context, int textViewResourceId, List<UploadListModel> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        uploadListModel= (UploadListModel) getItem(position);
        // Inflates a new view for every row; convertView is never reused.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);


        TextView upload_size_text = view.findViewById(R.id.upload_size_text);

        DecimalFormat df = new DecimalFormat("#.00");
        // The pattern "#.00" always prints two decimals but drops a leading zero: 12.5 gives
        // "12.50M" and 0.5 gives ".50M".
        String sizeStr =  df.format(uploadListModel.getSize());
        upload_size_text.setText(sizeStr+"M");

        ProgressBar progressBar = view.findViewById(R.id.upload_progressBar);

        progressBar.setMax(100);
        System.out.println("------------ uploadListModel.getFullSize() is " + uploadListModel.getFullSize());
        if (uploadListModel.getFullSize() < 0) {
            progressBar.setProgress(0);
        } else {
             // For example, 300 of 1200 gives 0.25, shown as 25. 0 of 0 gives NaN, which the int
             // cast turns into 0.
             float persent = uploadListModel.getCurrentSize() / (uploadListModel.getFullSize() * 1.0f);
            System.out.println("------------ persent is " + persent);
            progressBar.setProgress((int) (persent * 100));
        }
        String uploadString = Tools.readAllUploadObject();
        if(Tools.isInUploadRecord(uploadString, uploadListModel.getFileUri())) {
            progressBar.setProgress(100);
        }
        return view;
    }

}
