/*
 * Drives MainActivity's login screen under Robolectric against the stub ExamServer. It checks the
 * form hints, the server's refusal toasts, the clock-mismatch dialog and the confirm dialog, and
 * what a confirmed login leaves in the session. Each test starts its own server and keeps it in
 * the field so tearDown can shut it down. The static helpers launch, type, press, until, readBack
 * and launchAndLogin are also imported by other activity tests. Waiting means idling the main
 * looper through TestHost until a condition holds, because server replies are handled only while
 * the looper runs.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.Tools;
import stubs.server.ExamServer;

/** Logging in on the login screen, from the form checks to the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLoginTest {
    /**
     * Every test assigns this before anything else, and tearDown shuts it down after each test.
     */
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Idles two steps after setup, so work the activity posted while starting runs before the
     * caller acts on the screen.
     */
    static MainActivity launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(2);
        return main;
    }

    /**
     * Overwrites both fields; an empty string is how the tests leave a field blank to trigger its
     * hint.
     */
    static void type(MainActivity main, String examNum, String personNum) {
        ((EditText) main.findViewById(R.id.exam_number)).setText(examNum);
        ((EditText) main.findViewById(R.id.registration_number)).setText(personNum);
    }

    /** Opens the login screen, types the two numbers, ticks the privacy box and presses login. */
    static MainActivity launchAndLogin(String examNum, String personNum) throws Exception {
        MainActivity main = launch();
        type(main, examNum, personNum);
        // The privacy box must be ticked first, otherwise login stops at the main_privacy_toast
        // hint, as formChecksGiveHintsBeforeAnyRequest shows.
        main.findViewById(R.id.main_privacy_radio_image).performClick();
        press(main, R.string.login);
        return main;
    }

    /** Clicks the view of the activity's window that shows this text. */
    static void press(Activity activity, int text) {
        // Searching from the decor view finds views anywhere in the window, matched against the
        // exact string of the resource.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        // When no view shows the text, the test fails with that text as the message.
        assertNotNull(activity.getString(text), view);
        view.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the string, buttons included since they extend TextView. It returns null when nothing in the
     * tree matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (replies from the server come in meanwhile). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Takes at most 100 idle steps, and the assertion afterwards turns a condition that never
        // holds into a failure instead of an endless wait.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) TestHost.idle(1);
        assertTrue(done.getAsBoolean());
    }

    /** The session as the next screens read it back. */
    static UserDataCenter readBack() {
        // Installing a fresh UserDataCenter first means the fields asserted afterwards come from
        // what getPersistentObject restores, not from the session the login left in memory.
        AgoraApplication.getInstance().setUserDataCenter(new UserDataCenter());
        Tools.getPersistentObject();
        return AgoraApplication.getUserDataCenter();
    }

    private void pressLoginForToast(MainActivity main) throws InterruptedException {
        // Comparing the toast count rather than the text lets a new toast with the same text as
        // the last one still end the wait.
        int before = ShadowToast.shownToastCount();
        press(main, R.string.login);
        until(() -> ShadowToast.shownToastCount() > before);
    }

    @Test
    public void formChecksGiveHintsBeforeAnyRequest() throws Exception {
        server = TestHost.startServer();
        MainActivity main = launch();
        // The empty exam number is checked first and gives exam_number_hint.
        type(main, "", "P0001");
        pressLoginForToast(main);
        assertEquals(main.getString(R.string.exam_number_hint), ShadowToast.getTextOfLatestToast());
        type(main, "E1001", "");
        pressLoginForToast(main);
        assertEquals(main.getString(R.string.registration_number_hint), ShadowToast.getTextOfLatestToast());
        type(main, "E1001", "P0001");
        pressLoginForToast(main);
        assertEquals(main.getString(R.string.main_privacy_toast), ShadowToast.getTextOfLatestToast());
        // No login request reaches the server while any form check fails.
        assertTrue(server.records("login").isEmpty());
    }

    @Test
    public void serverRefusalsGiveTheirToasts() throws Exception {
        // The changed qrCode entry adds an online flag for P0002; the sixth login uses P0002 and
        // expects the logged-in-on-other-devices toast.
        server = TestHost.startServer("\"qrCode\": \"QR-P0002\"}", "\"qrCode\": \"QR-P0002\", \"online\": true}");
        MainActivity main = launch();
        main.findViewById(R.id.main_privacy_radio_image).performClick();
        // logins[i] pairs with toasts[i]; for example, {"E9999", "P0001"} is refused with
        // test_ticket_is_nil.
        String[][] logins = {{"E9999", "P0001"}, {"E1001", "P9999"}, {"E1001", "P0201"}, {"E1005", "P0501"},
                {"E1007", "P0701"}, {"E1001", "P0002"}, {"E1001", "P0004"}};
        int[] toasts = {R.string.test_ticket_is_nil, R.string.candidate_id_is_nil, R.string.incorrect_input,
                R.string.test_hasnt_started_yet, R.string.enter_test_room_time_has_passed,
                R.string.candidate_logged_in_on_other_devices, R.string.candidate_paper_submitted};
        for (int i = 0; i < logins.length; i++) {
            type(main, logins[i][0], logins[i][1]);
            pressLoginForToast(main);
            List<Map<String, Object>> sent = server.records("login");
            // The stub records each login with a result code, and the codes run 1 to 7 in array
            // order, so attempt i must be recorded with i + 1.
            assertEquals(i + 1L, ((Number) sent.get(i).get("result")).longValue());
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Refusals appear only as toasts; no dialog is ever opened.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void deviceClockAheadOfServerShowsTimeDialog() throws Exception {
        // The stub's clockOffsetMin is changed from 0 to -1, and a one-minute difference is enough
        // to raise the time dialog.
        server = TestHost.startServer("\"clockOffsetMin\": 0", "\"clockOffsetMin\": -1");
        MainActivity main = launchAndLogin("E1001", "P0001");
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog == ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.device_time_msg), shadowOf(dialog).getMessage().toString());
        // The time dialog cannot be dismissed by back or by touching outside it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void deviceClockBehindServerShowsTimeDialog() throws Exception {
        server = TestHost.startServer("\"clockOffsetMin\": 0", "\"clockOffsetMin\": 1");
        MainActivity main = launchAndLogin("E1001", "P0001");
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.device_time_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void confirmDialogThenEnterStartsTheExam() throws Exception {
        server = TestHost.startServer();
        MainActivity main = launchAndLogin("E1001", "P0001");
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the person number in exam_id and the exam number in room_id.
        assertEquals("P0001", ((TextView) dialog.findViewById(R.id.exam_id)).getText().toString());
        assertEquals("E1001", ((TextView) dialog.findViewById(R.id.room_id)).getText().toString());
        ImageView photo = dialog.findViewById(R.id.personImg);
        // The server's photo is 64 px wide, the placeholder 96.
        until(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);

        // Confirming posts the device info, starts WarnActivity and sets the engine channel to the
        // room of exam E1001.
        dialog.findViewById(R.id.yes).performClick();
        until(() -> server.records("person/deviceInfo").size() == 1);
        Map<String, Object> device = server.records("person/deviceInfo").get(0);
        assertEquals(101L, device.get("examId"));
        assertEquals(1001L, device.get("personId"));
        assertEquals(WarnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("R1001", AgoraApplication.getInstance().engineConfig().getChannelName());
        // The session read back from storage holds person P0001, exam 101 and a token.
        UserDataCenter session = readBack();
        assertEquals("P0001", session.getPersonData().getNum());
        assertEquals("101", session.getExamData().getId());
        assertNotNull(session.getuToken());
    }

    @Test
    public void interviewExamEntersTheFaceCheck() throws Exception {
        server = TestHost.startServer();
        // TestHost.login runs the whole login and confirmation; exam E1003 leads to
        // FaceDetectorActivity instead of WarnActivity, on channel R3001.
        MainActivity main = TestHost.login("E1003", "P0301");
        assertEquals(FaceDetectorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("R3001", AgoraApplication.getInstance().engineConfig().getChannelName());
    }

    @Test
    public void retryClearsTheForm() throws Exception {
        server = TestHost.startServer();
        MainActivity main = launchAndLogin("E1001", "P0001");
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The no button closes the dialog and clears both fields without starting another screen.
        dialog.findViewById(R.id.no).performClick();
        TestHost.idle(1);
        assertFalse(dialog.isShowing());
        assertEquals("", ((EditText) main.findViewById(R.id.exam_number)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.registration_number)).getText().toString());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        // The privacy tick is reset too: logging in again asks for it.
        type(main, "E1001", "P0001");
        pressLoginForToast(main);
        assertEquals(main.getString(R.string.main_privacy_toast), ShadowToast.getTextOfLatestToast());
    }
}
