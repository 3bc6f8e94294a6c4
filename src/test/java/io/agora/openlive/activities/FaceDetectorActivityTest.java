/*
 * Robolectric tests for the face and ID-card check on camera preview frames. `open` must run
 * first: it logs in, registers fake cameras, builds the activity, and fires the preview surface
 * callbacks so the activity opens its camera, then keeps that camera for `frame` and `showCamera`.
 * `showCamera` feeds NV21 frames until the stub server has recorded the wanted number of checks.
 * The tests then inspect the recorded requests, the status text, dialogs and the next activity.
 * Two shadows make JPEG encoding and matrix-transformed bitmaps produce real pixels on the host,
 * so images sent to the server carry the frame's content.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** The face / ID-card check on camera frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FaceDetectorActivityTest.HostYuvImage.class, FaceDetectorActivityTest.HostBitmap.class})
public class FaceDetectorActivityTest {
    private ExamServer server;
    // Kept so tearDown can pause, stop and destroy the activity after each test that opened it.
    private ActivityController<FaceDetectorActivity> controller;
    // The activity's own camera, read by reflection in `open`; `frame` and `showCamera` fail until
    // it is set.
    private Camera camera;

    @After
    public void tearDown() throws Exception {
        // The controller is null when a test never opened the screen; camera info is static shadow
        // state, so it is cleared for the next test.
        if (controller != null) controller.pause().stop().destroy();
        ShadowCamera.clearCameraInfo();
        server.shutdown();
    }

    /** Logs in, opens the face check as the app does and brings its camera preview up. */
    private FaceDetectorActivity open(String examNum, String personNum) throws Exception {
        return open(examNum, personNum, false);
    }

    /** As above; frontOnly: a device whose one camera (0) faces the front. */
    private FaceDetectorActivity open(String examNum, String personNum, boolean frontOnly) throws Exception {
        // The activity login started is taken. If it is the notice screen, a plain
        // FaceDetectorActivity intent skips the notice and the sound check; otherwise login's own
        // intent is used unchanged.
        Intent next = shadowOf(TestHost.login(examNum, personNum)).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(WarnActivity.class.getName())) {
            // after the notice and the sound check, as CheckSoundActivity starts it
            next = new Intent(RuntimeEnvironment.getApplication(), FaceDetectorActivity.class);
        }
        // A phone: camera 0 at the back, camera 1 at the front; no face detection in hardware.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // By default camera 0 faces back and camera 1 faces front; with frontOnly, a single front
        // camera is registered as id 0.
        ShadowCamera.addCameraInfo(0, frontOnly ? front : back);
        if (!frontOnly) ShadowCamera.addCameraInfo(1, front);
        controller = Robolectric.buildActivity(FaceDetectorActivity.class, next).setup();
        FaceDetectorActivity face = controller.get();
        SurfaceView preview = face.findViewById(R.id.surfaceView);
        // The fake surface holder does not create a surface by itself, so each registered callback
        // is told the surface exists, which is what makes the activity open its camera.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        camera = ReflectionHelpers.getField(face, "mCamera");
        // The front camera must be the one opened: id 1 on the two-camera phone, id 0 when it is
        // the only camera.
        assertEquals(frontOnly ? 0 : 1, ShadowCamera.getLastOpenedCameraId());
        return face;
    }

    /** NV21 preview frames: a plain grey one, or one with a pattern in it. */
    private byte[] frame(boolean varied) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full luma plane of width*height bytes followed by interleaved V/U bytes for
        // 2x2 blocks, half as many again; for 640x480 that is 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            int x = i % size.width, y = i / size.width;
            // Varied frames get a luma checkerboard of 40-pixel squares alternating 40 and 200;
            // for example x=45, y=10 gives (1+0)%2=1, so 200. All chroma bytes, and every byte of
            // the grey frame, are 128.
            nv21[i] = (byte) (varied && i < size.width * size.height ? ((x / 40 + y / 40) % 2) * 160 + 40 : 128);
        }
        return nv21;
    }

    /** The camera delivers the frame every 50 ms until the server has had `count` checks of `kind`. */
    private void showCamera(byte[] frame, String kind, int count) throws Exception {
        // At most 400 frames are delivered, stopping as soon as the server holds `count` records
        // of `kind`.
        for (int i = 0; i < 400 && server.records(kind).size() < count; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            TestHost.idle(1);
        }
        // The extra wait and exact equality make an additional, unexpected check fail the test.
        TestHost.idle(5);
        assertEquals(count, server.records(kind).size());
    }

    private static String status(FaceDetectorActivity face) {
        return ((TextView) face.findViewById(R.id.face_status_text)).getText().toString();
    }

    private static Intent nextStarted(FaceDetectorActivity face) throws Exception {
        // Polls up to 100 times with peek, which leaves the intent queued, then consumes it with
        // get.
        for (int i = 0; i < 100 && shadowOf(face).peekNextStartedActivity() == null; i++) {
            TestHost.idle(1);
        }
        return shadowOf(face).getNextStartedActivity();
    }

    @Test
    public void detectedFacePassesAndOpensTheExamRules() throws Exception {
        server = TestHost.startServer();
        FaceDetectorActivity face = open("E1001", "P0001");
        // The face listener the activity registered on the camera is handed one face, as a
        // detecting camera would report.
        Camera.FaceDetectionListener detector = ReflectionHelpers.getField(camera, "mFaceListener");
        detector.onFaceDetection(new Camera.Face[]{new Camera.Face()}, camera);
        showCamera(frame(true), "face/detect", 1);
        Map<String, Object> check = server.records("face/detect").get(0);
        // The recorded check passed and names person 1001.
        assertEquals(true, check.get("result"));
        assertEquals("1001", check.get("personId"));
        assertEquals(face.getString(R.string.face_status_ok), status(face));
        assertEquals(ExamWarnActivity.class.getName(), nextStarted(face).getComponent().getClassName());
    }

    @Test
    public void failedChecksRetryThenSkipIsReported() throws Exception {
        // With the server's verifyNum text changed from 3 to 1, the skip dialog appears after the
        // second failed check.
        server = TestHost.startServer("\"verifyNum\": 3", "\"verifyNum\": 1");
        FaceDetectorActivity face = open("E1001", "P0001");
        // The uniform grey frame is sent, and the server records it as a failed check.
        byte[] blank = frame(false);
        showCamera(blank, "face/detect", 1);
        assertEquals(false, server.records("face/detect").get(0).get("result"));
        assertEquals(face.getString(R.string.face_status_fail), status(face));
        showCamera(blank, "face/detect", 2);
        AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(skip);
        // Accepting the skip opens the exam rules and reports a skipVerify event to the room
        // status endpoint.
        skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);
        assertEquals(ExamWarnActivity.class.getName(), shadowOf(face).getNextStartedActivity().getComponent().getClassName());
        assertEquals("skipVerify", server.records("person/room/status").get(0).get("eventType"));
    }

    @Test
    public void aSingleFrontCameraIsTheOneOpened() throws Exception {
        server = TestHost.startServer();
        open("E1001", "P0001", true);
        showCamera(frame(true), "face/detect", 1);
        assertEquals(true, server.records("face/detect").get(0).get("result"));
    }

    @Test
    public void idCardCheckStoresThePhotoOfACandidateWithoutOne() throws Exception {
        server = TestHost.startServer();
        // This candidate goes through the ID-card check, so the frames lead to face/id requests
        // rather than face/detect.
        FaceDetectorActivity face = open("E1006", "P0601");
        showCamera(frame(true), "face/id", 1);
        Map<String, Object> check = server.records("face/id").get(0);
        assertEquals("110101199001016001", check.get("id_number"));
        assertEquals(true, check.get("result"));
        assertEquals(face.getString(R.string.face_status_ok), status(face));
        // The image sent for the ID check is the same one stored through person/photo/edit.
        assertEquals(check.get("img"), server.records("person/photo/edit").get(0).get("img"));
        assertEquals(0, server.records("face/detect").size());
    }

    @Test
    public void interviewGoesStraightToTheLiveRoom() throws Exception {
        server = TestHost.startServer();
        FaceDetectorActivity face = open("E1003", "P0301");
        showCamera(frame(true), "face/detect", 1);
        Intent room = nextStarted(face);
        assertEquals(LiveActivity.class.getName(), room.getComponent().getClassName());
        // This exam skips the rules and opens LiveActivity with key_client_role set to 1.
        assertEquals(1, room.getIntExtra("key_client_role", 0));
    }

    /** The device's YUV encoder: NV21 to JPEG. */
    @Implements(YuvImage.class)
    public static class HostYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed, so its data and size are available
         * here.
         */
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws IOException {
            byte[] d = real.getYuvData();
            int w = real.getWidth(), h = real.getHeight();
            BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int sx = x + rect.left, sy = y + rect.top, uv = w * h + sy / 2 * w + (sx & ~1);
                    int l = d[sy * w + sx] & 255, v = (d[uv] & 255) - 128, u = (d[uv + 1] & 255) - 128;
                    img.setRGB(x, y, clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u));
                }
            }
            // ImageIO reports false when no JPEG writer is found, and that result is returned as
            // the compression result.
            return ImageIO.write(img, "jpg", out);
        }

        /**
         * Bounds the value to 0..255 before truncating: 300.4 becomes 255 and -3 becomes 0.
         */
        private static int clamp(double c) {
            return (int) Math.max(0, Math.min(255, c));
        }
    }

    /** Legacy bitmaps drop their pixels under a rotating matrix; the device transforms them. */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class HostBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
            // With no matrix or an identity matrix, the legacy shadow's copy keeps the pixels, so
            // it is used as is.
            if (m == null || m.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
            }
            float[] v = new float[9];
            m.getValues(v);
            // Android's matrix values are ordered scaleX, skewX, transX, skewY, scaleY, transY;
            // they are reordered into AffineTransform's m00, m10, m01, m11, m02, m12 order, and
            // the perspective values are ignored.
            AffineTransform t = new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]);
            // The output size is the bounding box of the transformed source rectangle; a 90 degree
            // rotation of 640x480 gives 480x640.
            Rectangle2D box = t.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
            int dw = (int) Math.round(box.getWidth()), dh = (int) Math.round(box.getHeight());
            int[] in = new int[w * h], out = new int[dw * dh];
            src.getPixels(in, 0, w, x, y, w, h);
            try {
                AffineTransform inverse = t.createInverse();
                for (int dy = 0; dy < dh; dy++) {
                    for (int dx = 0; dx < dw; dx++) {
                        // Each output pixel centre is mapped back through the inverse transform
                        // and takes the source pixel it lands in; pixels landing outside the
                        // source stay 0.
                        Point2D p = inverse.transform(new Point2D.Double(box.getX() + dx + 0.5, box.getY() + dy + 0.5), null);
                        int sx = (int) Math.floor(p.getX()), sy = (int) Math.floor(p.getY());
                        if (sx >= 0 && sy >= 0 && sx < w && sy < h) out[dy * dw + dx] = in[sy * w + sx];
                    }
                }
            } catch (NoninvertibleTransformException e) {
                // A singular matrix, such as a zero scale, cannot be inverted and is turned into
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            return Bitmap.createBitmap(out, dw, dh, src.getConfig());
        }
    }
}
