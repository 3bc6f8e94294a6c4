/*
 * Builds a view holding a QR code for the current exam and person. initView reads both numbers
 * from the application's user data center, wraps them in a ScanResult, serialises it to JSON with
 * Gson and renders that string as a QR bitmap. clientType is left null, so Gson's default output
 * has only examNum and personNum, e.g. {"examNum":"E1","personNum":"P1"}.
 */
package io.agora.openlive.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.result.ScanResult;
import io.agora.openlive.utils.QRCodeUtil;

public class QRCodeView {
    private Context context;

    public QRCodeView(Context context) {
        this.context = context;
    }

    /**
     * Each call inflates and returns a new view.
     */
    public View init(){
        return initView();
    }


    public View initView(){
        // Inflated without a parent, so the caller decides where the view is attached.
        View holder = LayoutInflater.from(context).inflate(R.layout.dialog_qrcode, null, false);

        String examNum = AgoraApplication.getInstance().getUserDataCenter().getExamData().getNum();

        String personNum = AgoraApplication.getInstance().getUserDataCenter().getPersonData().getNum();

        ScanResult scanResult = new ScanResult();
        scanResult.setExamNum(examNum);
        scanResult.setPersonNum(personNum);

        String dataStr = new Gson().toJson(scanResult);

        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(dataStr, 200,200);
        ImageView imageView = (ImageView) holder.findViewById(R.id.qrcode_image);
        imageView.setImageBitmap(bitmap);
        return holder;
    }

}
