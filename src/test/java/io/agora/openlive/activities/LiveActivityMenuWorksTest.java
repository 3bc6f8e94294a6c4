/*
 * Drives the room's "Submit paper" panel end to end against an ExamServer stub. Each photo is
 * taken in its own dialog and uploaded to object storage, then listed in a works submission whose
 * verdict returns as a dialog and a mixed sound. The tests share the exam server, an optional
 * second storage server and the room controller through fields that tearDown releases. The helpers
 * advance the Robolectric looper with LiveActivityMenuTest.until instead of sleeping, so each step
 * waits only until the view state it needs appears. A last test checks that repeated camera
 * commands switch the engine only when the requested camera changes.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.URLUtils;
import io.agora.rtc.RtcEngine;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.server.ExamServer;

/**
 * The menu's "submit works": photos uploaded to OSS, submitted, the result by WebSocket; the
 * invigilator's camera switch by WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityMenuWorksTest {
    /**
     * Every test starts server, but only the retake test sets storage, which is why tearDown
     * checks storage for null and not server.
     */
    private ExamServer server, storage;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        // room stays null if enterRoom threw, so this guard keeps tearDown from hiding that
        // failure behind a NullPointerException.
        if (room != null) TestHost.leaveRoom(room);
        if (storage != null) storage.shutdown();
        server.shutdown();
        // The session outlives the test: the next one fetches its own storage settings.
        AgoraApplication.getUserDataCenter().setOssVideoInfoResult(null);
    }

    /** Taps a work's slot, takes its photo after the countdown and uploads it. Returns the photo dialog. */
    private static Dialog photograph(Dialog panel, int slot) throws Exception {
        ((ViewGroup) panel.findViewById(R.id.camera_multiple_works)).getChildAt(slot).performClick();
        // One idle step lets the slot's click open the take dialog, so getLatestDialog below
        // returns that dialog rather than the panel.
        TestHost.idle(1);
        Dialog take = ShadowDialog.getLatestDialog();
        take.findViewById(R.id.multiple_camera_icon).performClick();
        // Waiting for the snapshot image to become visible makes sure the submit click below acts
        // on a picture that has already been taken.
        LiveActivityMenuTest.until(() -> take.findViewById(R.id.multiple_person_snapshot_image).getVisibility() == View.VISIBLE);
        take.findViewById(R.id.multiple_camera_submit_layout).performClick();
        // The test treats the take dialog closing as the end of the upload, and the storage
        // assertions that follow a call rely on this wait.
        LiveActivityMenuTest.until(() -> !take.isShowing());
        return take;
    }

    private static boolean tells(Dialog dialog, String tip) {
        // Dialogs without a tip view answer false instead of throwing, and calling equals on tip
        // means a null text also answers false.
        return dialog.findViewById(R.id.tipTextView) != null && tip.equals(LiveActivityMenuTest.text(dialog, R.id.tipTextView));
    }

    /** Runs the looper until the latest dialog tells this. */
    private static Dialog waitForDialog(String tip) throws Exception {
        LiveActivityMenuTest.until(() -> tells(ShadowDialog.getLatestDialog(), tip));
        // The assertion repeats the condition, so if until stops waiting without the tip
        // appearing, the test fails here.
        assertTrue(tells(ShadowDialog.getLatestDialog(), tip));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void worksAreUploadedSubmittedAndPassed() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        LiveActivityMenuTest.pick(live, "Submit paper");
        Dialog panel = ShadowDialog.getLatestDialog();
        // The default exam data gives two work slots, so this test takes two photos.
        assertEquals(2, ((ViewGroup) panel.findViewById(R.id.camera_multiple_works)).getChildCount());

        Dialog take = photograph(panel, 0);
        assertFalse(take.isShowing());
        // The shown bitmap is built from the capture through a matrix. Mapping the unit vector (1,
        // 0) through that matrix gives x = -1, which proves a horizontal mirror: the capture's
        // left edge ends up on the right.
        Bitmap shown = ((BitmapDrawable) ((ImageView) take.findViewById(R.id.multiple_person_snapshot_image)).getDrawable()).getBitmap();
        float[] right = {1, 0};
        shadowOf(shown).getCreatedFromMatrix().mapVectors(right);
        assertEquals(-1, right[0], 1e-4);
        // The first upload fetches the storage settings. The second upload below reuses them, so
        // the count stays at 1 while two objects reach storage.
        assertEquals(1, server.records("person/upload/ossInfo").size());
        photograph(panel, 1);
        assertEquals(1, server.records("person/upload/ossInfo").size());
        assertEquals(2, server.objectKeys().size());

        panel.findViewById(R.id.camera_multiple_submit_button).performClick();
        Dialog result = waitForDialog("Passed");
        // The submission carries the work URLs as a JSON array string under "works", which Gson
        // reads into a String[].
        String[] works = new Gson().fromJson((String) server.records("person/submit/works").get(0).get("works"), String[].class);
        assertEquals(2, works.length);
        for (String work : works) {
            // The key starts just after the slash before "exam/". For a URL ending in
            // /exam/101/1001/101_1001_1700.jpg, the key is exam/101/1001/101_1001_1700.jpg, and
            // substring(14) drops the 14-character exam/101/1001/ prefix to leave the file name
            // under SAVEPATH.
            String key = work.substring(work.indexOf("/exam/") + 1);
            assertTrue(work, work.startsWith("https://exam-bucket.127.0.0.1:") && key.matches("exam/101/1001/101_1001_\\d+\\.jpg"));
            // Byte equality ties each submitted URL to the photo saved on the device, not just to
            // some object in storage.
            assertArrayEquals(Files.readAllBytes(new File(URLUtils.SAVEPATH, key.substring(14)).toPath()), server.object(key));
        }
        // The waiting dialog must have been shown and must already be closed by the time the
        // verdict appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> tells(d, "Submitted, waiting for the result…") && !d.isShowing()));
        assertEquals("作品已通过审核", LiveActivityMenuTest.text(result, R.id.tipContentTextView));
        assertEquals("I understand", LiveActivityMenuTest.text(result, R.id.dialog_confirm_button));
        // A pass mixes the exam server's paper-pass sound into the engine's audio.
        assertTrue(AgoraApplication.getInstance().rtcEngine().getMixingFiles().contains(server.url() + "files/paper-pass.mp3"));
        result.findViewById(R.id.dialog_confirm_button).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void worksMissingFromTheServersStorageAreToBeRetaken() throws Exception {
        server = TestHost.startServer("\"countDown\": 3, \"works\": 2", "\"countDown\": 1, \"works\": 1");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The app's storage setting points at another OSS than the one the server checks.
        storage = ExamServer.start(new File("stubs/server/exam-data.json"));
        // storage.url() ends with a slash, as the server.url() + "files/…" joins show. The
        // substring drops that slash before the URL is saved as the endpoint preference.
        RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit()
                .putString("endpoint", storage.url().substring(0, storage.url().length() - 1)).commit();
        LiveActivityMenuTest.pick(live, "Submit paper");
        Dialog panel = ShadowDialog.getLatestDialog();

        // Submitting with no photo only raises the Take photo toast, and the empty records list
        // shows that nothing reached the submit endpoint.
        panel.findViewById(R.id.camera_multiple_submit_button).performClick();
        TestHost.idle(2);
        assertEquals("Take photo", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records("person/submit/works").isEmpty());

        photograph(panel, 0);
        // The photo went to the second storage, so the exam server's own check does not find it
        // and answers Not passed.
        assertEquals(1, storage.objectKeys().size());
        panel.findViewById(R.id.camera_multiple_submit_button).performClick();
        Dialog result = waitForDialog("Not passed");
        assertEquals("作品未通过审核，请重新拍摄", LiveActivityMenuTest.text(result, R.id.tipContentTextView));
        assertTrue(AgoraApplication.getInstance().rtcEngine().getMixingFiles().contains(server.url() + "files/paper-nopass.mp3"));
        // Confirming the failure reopens a take dialog with a camera button. A works panel other
        // than the first one is also showing, so the retake starts from a new panel.
        result.findViewById(R.id.dialog_confirm_button).performClick();
        TestHost.idle(1);
        Dialog take = ShadowDialog.getLatestDialog();
        assertTrue(take.isShowing());
        assertNotNull(take.findViewById(R.id.multiple_camera_icon));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != panel && d.isShowing()
                && d.findViewById(R.id.camera_multiple_works) != null));
    }

    @Test
    public void aRefusedStorageRequestOrJoinShowsTheFailureAndLeavesTheScreenFree() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivityMenuTest.pick(room.get(), "Submit paper");
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.camera_multiple_works)).getChildAt(0).performClick();
        TestHost.idle(1);
        Dialog take = ShadowDialog.getLatestDialog();
        take.findViewById(R.id.multiple_camera_icon).performClick();
        LiveActivityMenuTest.until(() -> take.findViewById(R.id.multiple_person_snapshot_image).getVisibility() == View.VISIBLE);

        // The storage settings request answers 404 (none is kept from an earlier notice screen).
        AgoraApplication.getInstance().getUserDataCenter().setOssVideoInfoResult(null);
        // UTIL_BASE_URL is a static field that every later request and test reads, so the test
        // keeps its value and puts it back once the failure has been seen.
        String base = URLUtils.UTIL_BASE_URL;
        URLUtils.UTIL_BASE_URL = server.url() + "none/";
        take.findViewById(R.id.multiple_camera_submit_layout).performClick();
        // The refused settings request shows up as the fail layout while the take dialog stays
        // open.
        LiveActivityMenuTest.until(() -> take.findViewById(R.id.multiple_verify_fail_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, take.findViewById(R.id.multiple_verify_fail_layout).getVisibility());
        URLUtils.UTIL_BASE_URL = base;

        // A storage that takes the part but refuses to join it, answering only once let go.
        CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
        // asked signals that the joining request reached the stub. go holds that request until the
        // test has checked the screen, and answered records whether the reply has been sent.
        AtomicBoolean answered = new AtomicBoolean();
        MockWebServer oss = new MockWebServer();
        oss.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Part uploads (PUT) succeed with an ETag, and the request carrying the uploads
                // parameter starts a multipart upload with id u. Any other request, the join,
                // blocks and then fails with InvalidPart.
                if (r.getMethod().equals("PUT")) return new MockResponse().setHeader("ETag", "\"E\"");
                if (r.getRequestUrl().queryParameterNames().contains("uploads")) {
                    return new MockResponse().setBody("<InitiateMultipartUploadResult><UploadId>u</UploadId></InitiateMultipartUploadResult>");
                }
                asked.countDown();
                // The five-second cap keeps the stub's thread from waiting forever if the test
                // never counts go down.
                go.await(5, TimeUnit.SECONDS);
                answered.set(true);
                return new MockResponse().setResponseCode(400).setBody("<Error><Code>InvalidPart</Code></Error>");
            }
        });
        // Port 0 lets the system pick a free port, which getPort reads back for the endpoint
        // preference.
        oss.start(InetAddress.getByName("127.0.0.1"), 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit().putString("endpoint", "http://127.0.0.1:" + oss.getPort()).commit();
        // The retake control clears the earlier failure so that the camera button can be pressed
        // again.
        take.findViewById(R.id.multiple_re_layout).performClick();
        take.findViewById(R.id.multiple_camera_icon).performClick();
        LiveActivityMenuTest.until(() -> take.findViewById(R.id.multiple_person_snapshot_image).getVisibility() == View.VISIBLE);
        take.findViewById(R.id.multiple_camera_submit_layout).performClick();
        // until returns here while the stub is still blocked, which shows the upload is not
        // holding the UI thread.
        LiveActivityMenuTest.until(() -> asked.getCount() == 0);
        // The screen is free while the upload runs.
        assertFalse(answered.get());
        go.countDown();
        LiveActivityMenuTest.until(() -> take.findViewById(R.id.multiple_verify_fail_layout).getVisibility() == View.VISIBLE);
        // Five more idle steps give any delayed handler time to dismiss the dialog or swap the
        // layouts. The checks below show that the failure stays on screen.
        TestHost.idle(5);
        assertTrue(take.isShowing());
        assertEquals(View.VISIBLE, take.findViewById(R.id.multiple_verify_fail_layout).getVisibility());
        assertEquals(View.INVISIBLE, take.findViewById(R.id.multiple_verify_success_layout).getVisibility());
        oss.shutdown();
    }

    @Test
    public void invigilatorSwitchesTheCameraOncePerChange() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        RtcEngine engine = AgoraApplication.getInstance().rtcEngine();
        // The engine starts on the front camera.
        assertTrue(engine.isCameraFront());
        server.sendCamera("P0001", "camera_back");
        LiveActivityMenuTest.until(() -> !engine.isCameraFront());
        assertFalse(engine.isCameraFront());
        // A second camera_back must leave the camera alone. If it toggled the camera, the
        // camera_front that follows would flip it back to the rear, and the wait below would not
        // succeed.
        server.sendCamera("P0001", "camera_back");
        server.sendCamera("P0001", "camera_front");
        LiveActivityMenuTest.until(engine::isCameraFront);
        assertTrue(engine.isCameraFront());
    }
}
