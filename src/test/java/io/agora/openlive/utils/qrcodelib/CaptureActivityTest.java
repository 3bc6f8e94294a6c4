/*
 * Walks the scan path from the login screen. The scan button starts the scanner for a result, and
 * the preview surface is brought up by hand. Camera frames are fed in until one holding a QR code
 * makes the scanner return its text. The login screen then fills the two numbers: a "YSS" code is
 * sent to the server to parse, while other text is read locally as JSON with no server call.
 * withText finds the scan button by its label, and qrFrame builds frames holding a code.
 */
package io.agora.openlive.utils.qrcodelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.activities.MainActivity;
import stubs.server.ExamServer;

/** The scan button opens the app's scanner, which decodes camera frames; the login fields take the numbers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void scannedCodesFillTheTwoNumbers() throws Exception {
        server = TestHost.startServer();
        // One camera is registered so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(5);
        // The scan button is found by its visible label, not by id.
        withText(main.findViewById(android.R.id.content), main.getString(R.string.scan)).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner: the preview surface comes up, the camera previews into it, a frame with a QR code arrives.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The host makes no surfaces: the surface comes up as on a device once the window shows.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        // The scanner's private camera field is read so frames can be fed into its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame is width*height*3/2 bytes, the NV21 size; for 640x480 that is 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);   // a blank frame first
        // Feeds up to 20 coded frames, one per idle round, until the scanner finishes.
        for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
            TestHost.idle(1);
            shadowOf(camera).invokePreviewCallback(qrFrame("YSS-E1001-P0001", size.width, size.height));
        }
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("YSS-E1001-P0001", result.getStringExtra("result"));

        // Back on the login screen: a "YSS" code is parsed by the server.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        TestHost.idle(20);
        // Exactly one parse request is made for the YSS code.
        assertEquals(1, server.records("parse/qrCode").size());
        assertEquals("E1001", ((EditText) main.findViewById(R.id.exam_number)).getText().toString());
        assertEquals("P0001", ((EditText) main.findViewById(R.id.registration_number)).getText().toString());

        // Any other code is read as JSON.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", "{\"examNum\":\"E1002\",\"personNum\":\"P0201\"}"));
        TestHost.idle(2);
        assertEquals("E1002", ((EditText) main.findViewById(R.id.exam_number)).getText().toString());
        assertEquals("P0201", ((EditText) main.findViewById(R.id.registration_number)).getText().toString());
        // Still one request: the JSON code made no server call.
        assertEquals(1, server.records("parse/qrCode").size());
    }

    /**
     * Depth-first search for the first TextView whose text equals the label; returns null if none
     * matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** An NV21 frame whose luminance plane shows the QR code of the text on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code fills the largest centred square: for 640x480 the side is 480 and the left
        // offset is 80.
        int side = Math.min(width, height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the chroma bytes after the luminance plane neutral; the loop below overwrites
        // only the first width*height bytes.
        Arrays.fill(frame, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && m.get(x - left, y - top);
                // Dark modules become 0, and every other luminance byte, margins included, becomes
                // 255, white.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
