/*
 * Drive the step sequence of the room's photo-check dialog from its "Photo check" and "Submit
 * work" menu items. MediaDataObserverPlugin.the().showPicture sets the bitmap the camera sees, and
 * showPicture(null) goes back to the normal frame. The stub server records each face/detect,
 * qrcode/scan and person/room/status post. reports() and lastReport() read the status posts in
 * order. The looper helpers pick, until and text come from LiveActivityMenuTest. Each test checks
 * which step's brief shows, which layout is visible after a tap, and which event type reaches the
 * server.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/**
 * The menu's photo checks (CameraSubmitView). Pictures held up to the camera are 200x200: in
 * LEGACY graphics a bitmap made with a matrix has no pixels, and the app scales larger ones so.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityMenuPhotoTest {
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        // The plugin comes from a static accessor, so the picture is cleared before leaving the
        // room and no later test sees it.
        MediaDataObserverPlugin.the().showPicture(null);
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    /**
     * Encodes the text as a 200x200 QR matrix and turns it into opaque black and white pixels in
     * row-major order. Index i maps to x = i % 200 and y = i / 200, so i = 401 is the pixel at (1,
     * 2).
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) pixels[i] = bits.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    private List<Object> reports() {
        // Event types of all status posts in the order the server received them.
        return server.records("person/room/status").stream().map(r -> r.get("eventType")).collect(Collectors.toList());
    }

    private Map<String, Object> lastReport() {
        // Indexes by the size of reports(), so an empty record list throws
        // IndexOutOfBoundsException at index -1.
        return server.records("person/room/status").get(reports().size() - 1);
    }

    private static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both return false.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the camera button and waits out the 3 s countdown and the snapshot. */
    private static void shoot(Dialog check) throws Exception {
        check.findViewById(R.id.camera_icon).performClick();
        LiveActivityMenuTest.until(() -> shown(check, R.id.person_snapshot_image));
    }

    @Test
    public void photoCheckRunsEachStepAndPutsTheVideoBack() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // Keeps the grid's first child so the end of the test can prove the video view was
        // rebuilt.
        ViewGroup grid = live.findViewById(R.id.live_video_grid_layout);
        View video = grid.getChildAt(0);
        LiveActivityMenuTest.pick(live, "Photo check");
        Dialog check = ShadowDialog.getLatestDialog();

        // face_match: the snapshot goes to the face check (mirrored, so blank in LEGACY graphics: no face).
        assertEquals("请正对镜头", LiveActivityMenuTest.text(check, R.id.camera_infomation_text));
        shoot(check);
        assertTrue(shown(check, R.id.person_snapshot_image));
        // Counts the detections so far, so the one added by submitting is found at this index.
        int checks = server.records("face/detect").size();
        check.findViewById(R.id.camera_submit_layout).performClick();
        LiveActivityMenuTest.until(() -> shown(check, R.id.verify_fail_layout));
        List<Map<String, Object>> faces = server.records("face/detect");
        assertEquals(checks + 1, faces.size());
        // The face check's recorded result is false for the blank snapshot.
        assertEquals(false, faces.get(checks).get("result"));
        assertTrue(shown(check, R.id.verify_fail_layout));
        // Retaking restores the single camera button, hides the snapshot and offers a skip.
        check.findViewById(R.id.re_layout).performClick();
        assertTrue(shown(check, R.id.camera_one_button_layout));
        assertFalse(shown(check, R.id.person_snapshot_image));
        assertTrue(shown(check, R.id.camera_skip_layout));
        check.findViewById(R.id.camera_skip_layout).performClick();
        TestHost.idle(5);
        // Skipping the face step is reported as skipPhotoVerify.
        assertEquals("skipPhotoVerify", lastReport().get("eventType"));

        // verify_qr_code: the candidate holds up their own code.
        assertEquals("请将二维码对准镜头", LiveActivityMenuTest.text(check, R.id.camera_infomation_text));
        MediaDataObserverPlugin.the().showPicture(qrCode("QR-P0001"));
        // The QR step takes no shoot or submit: one tap starts scanning, and a match is reported
        // with the image attached.
        check.findViewById(R.id.camera_icon).performClick();
        LiveActivityMenuTest.until(() -> reports().contains("qr_code_match"));
        assertEquals("qr_code_match", lastReport().get("eventType"));
        assertTrue(lastReport().containsKey("img"));
        assertTrue(shown(check, R.id.verify_success_layout));
        // The step only advances after the success banner hides.
        LiveActivityMenuTest.until(() -> !shown(check, R.id.verify_success_layout));

        // A step without a check: the photo is reported as the work.
        MediaDataObserverPlugin.the().showPicture(null);
        assertEquals("请拍摄桌面", LiveActivityMenuTest.text(check, R.id.camera_infomation_text));
        shoot(check);
        check.findViewById(R.id.camera_submit_layout).performClick();
        LiveActivityMenuTest.until(() -> shown(check, R.id.verify_success_layout));
        assertEquals("submit_work", lastReport().get("eventType"));
        assertTrue(lastReport().containsKey("img"));
        assertEquals("Submitted successfully", LiveActivityMenuTest.text(check, R.id.verify_success_text));
        // Success on the last step closes the whole dialog by itself.
        LiveActivityMenuTest.until(() -> !check.isShowing());
        assertFalse(check.isShowing());
        assertTrue(grid.getChildAt(0) instanceof SurfaceView);
        // Once the dialog is closed, the grid holds a SurfaceView that is a different instance
        // from the original view.
        assertNotSame(video, grid.getChildAt(0));
    }

    /** Enters the room and opens the photo check without its face step: QR code, then a plain photo. */
    private Dialog openPhotoCheckWithoutFaceStep() throws Exception {
        // Passes the face_match step's entry, trailing comma included, with an empty replacement,
        // so the check begins at the QR step.
        server = TestHost.startServer("{\"step\": 1, \"algorithmType\": \"face_match\", \"verifyType\": \"photo_verify\", \"maskUrl\": \"{server}files/mask-face\", "
                + "\"brief\": \"请正对镜头\", \"briefCn\": \"请正对镜头\", \"briefEn\": \"Face the camera\", \"countDown\": 3},", "");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivityMenuTest.pick(room.get(), "Photo check");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void qrMismatchScanFallbackAndAFailedReport() throws Exception {
        Dialog check = openPhotoCheckWithoutFaceStep();
        LiveActivity live = room.get();

        // Nothing readable: after six misses the algorithm server's scan is asked too.
        int[] white = new int[200 * 200];
        // A plain white picture holds no code to read.
        java.util.Arrays.fill(white, 0xFFFFFFFF);
        MediaDataObserverPlugin.the().showPicture(Bitmap.createBitmap(white, 200, 200, Bitmap.Config.ARGB_8888));
        check.findViewById(R.id.camera_icon).performClick();
        LiveActivityMenuTest.until(() -> !server.records("qrcode/scan").isEmpty());
        // The scan request is recorded, and its result is empty.
        assertEquals("", server.records("qrcode/scan").get(0).get("result"));
        assertFalse(reports().contains("qr_code_match") || reports().contains("qr_code_mismatch"));

        // Someone else's code: mismatch, then skip.
        MediaDataObserverPlugin.the().showPicture(qrCode("QR-P0002"));
        // No new tap is needed: scanning keeps running after the misses, and picks up the new
        // picture.
        LiveActivityMenuTest.until(() -> reports().contains("qr_code_mismatch"));
        assertEquals("qr_code_mismatch", lastReport().get("eventType"));
        assertTrue(shown(check, R.id.verify_fail_layout));
        // After a mismatch, the shot button reads "Scan again".
        assertEquals("Scan again", LiveActivityMenuTest.text(check, R.id.shot_button));
        check.findViewById(R.id.camera_skip_layout).performClick();
        TestHost.idle(5);
        // Skipping the QR step is reported as skipQrCodeVerify.
        assertEquals("skipQrCodeVerify", lastReport().get("eventType"));

        // The work's report does not reach the server.
        assertEquals("请拍摄桌面", LiveActivityMenuTest.text(check, R.id.camera_infomation_text));
        MediaDataObserverPlugin.the().showPicture(null);
        shoot(check);
        // The server is shut before the submit, so the report cannot be delivered. tearDown shuts
        // it down again afterwards.
        server.shutdown();
        check.findViewById(R.id.camera_submit_layout).performClick();
        LiveActivityMenuTest.until(() -> shown(check, R.id.verify_fail_layout));
        assertTrue(shown(check, R.id.verify_fail_layout));
        assertEquals("Submission failed", LiveActivityMenuTest.text(check, R.id.verify_fail_text));
        // A failed submit leaves the dialog open on the fail layout.
        assertTrue(check.isShowing());
    }

    @Test
    public void aRepeatedQrMatchAdvancesOnceAndAClosedCheckStaysClosed() throws Exception {
        Dialog check = openPhotoCheckWithoutFaceStep();
        LiveActivity live = room.get();
        // The camera button is tapped again after the match, while its banner shows.
        MediaDataObserverPlugin.the().showPicture(qrCode("QR-P0001"));
        check.findViewById(R.id.camera_icon).performClick();
        LiveActivityMenuTest.until(() -> reports().contains("qr_code_match"));
        // The second tap lands while the first match's banner shows, and it is also reported as
        // qr_code_match.
        check.findViewById(R.id.camera_icon).performClick();
        LiveActivityMenuTest.until(() -> reports().stream().filter("qr_code_match"::equals).count() == 2);
        MediaDataObserverPlugin.the().showPicture(null);
        LiveActivityMenuTest.until(() -> !shown(check, R.id.verify_success_layout));
        // After 70 more rounds the check still shows the desk step, so the two matches advanced it
        // only once.
        TestHost.idle(70);
        assertTrue(check.isShowing());
        assertEquals("请拍摄桌面", LiveActivityMenuTest.text(check, R.id.camera_infomation_text));
        check.findViewById(R.id.camera_x_layout).performClick();

        // A work's check closed while "Submitted successfully" shows.
        LiveActivityMenuTest.pick(live, "Submit work");
        Dialog work = ShadowDialog.getLatestDialog();
        shoot(work);
        work.findViewById(R.id.camera_submit_layout).performClick();
        LiveActivityMenuTest.until(() -> shown(work, R.id.verify_success_layout));
        // Closed with the X while "Submitted successfully" still shows.
        work.findViewById(R.id.camera_x_layout).performClick();
        ViewGroup grid = live.findViewById(R.id.live_video_grid_layout);
        View video = grid.getChildAt(0);
        // The grid's first child is still the same instance after 30 rounds, so the closed check's
        // success handling does not rebuild the video again.
        TestHost.idle(30);
        assertSame(video, grid.getChildAt(0));
    }
}
