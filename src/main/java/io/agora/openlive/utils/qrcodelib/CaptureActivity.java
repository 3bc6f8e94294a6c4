/*
 * Opening the camera waits for both onResume and surfaceCreated: each calls openCamera, which
 * returns early until the other has happened, and onPause or surface destruction releases it. Each
 * preview frame may start a decode on a new thread; the volatile decoding flag admits one decode
 * at a time and drops frames meanwhile, so the shared reader serves one decode at a time. A failed
 * decode clears the flag, and a success finishes with the text.
 */
package io.agora.openlive.utils.qrcodelib;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import io.agora.openlive.R;

/**
 * QR code scanner: camera preview, each frame decoded off the UI thread; returns the text as extra "result".
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    private volatile boolean decoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the reader to QR codes keeps it from trying other barcode formats on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null || holder == null) return;
        try {
            camera = Camera.open(0);
            // Only the on-screen preview is rotated; the frame bytes keep the sensor's
            // orientation, which QR decoding tolerates.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Releasing here frees a partly opened camera and leaves camera null, so a later call
            // can try again.
            Log.e(TAG, "open camera", e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // Clearing the callback first stops frames from reaching onPreviewFrame for a camera being
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding) return;
        decoding = true;
        final Camera.Size size = cam.getParameters().getPreviewSize();
        new Thread(() -> decode(data, size.width, size.height)).start();
    }

    // 解析一帧 NV21 的亮度数据，成功则带回结果
    private void decode(byte[] data, int width, int height) {
        String text = null;
        try {
            // Only the first width * height bytes, the NV21 luminance plane, are read, over the
            // whole frame and without mirroring.
            text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (Exception ignored) {
        } finally {
            // Resetting in finally clears the reader's state whether or not decoding threw.
            reader.reset();
        }
        if (text == null) {
            // The flag is cleared only on failure; after a success it stays set, so no further
            // frame is decoded before finish.
            decoding = false;
            return;
        }
        final String result = text;
        runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra("result", result));
            finish();
        });
    }
}
