/*
 * Robolectric tests for the screen shown when the exam room closes. `open` logs in and drains the
 * activities login queued, optionally stops the server, then builds the screen and waits for its
 * remaining-login request. The tests check the title, the login-count label and the upload button.
 * They also check the finish button, which warns first only when a recording belonging to this
 * candidate and exam is left in the app's files directory. When the count request fails or gets an
 * error status, the label stays invisible.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.URLUtils;
import stubs.server.ExamServer;

/** The screen shown when the exam room closes. */
@RunWith(RobolectricTestRunner.class)
public class FinishedActivityTest {
    private ExamServer server;
    private ActivityController<FinishedActivity> controller;

    @After
    public void tearDown() throws Exception {
        // The controller stays null in no test here, but the guard keeps tearDown from failing if
        // a test stops before building the screen.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    /** Opened as LiveActivity.finish does: a plain intent after the candidate's session was kept. */
    private FinishedActivity open(boolean serverDown) throws Exception {
        // The empty loop below consumes every activity login queued, so later
        // `getNextStartedActivity` calls see only what this screen starts.
        MainActivity main = TestHost.login("E1001", "P0001");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Stopping the server here makes the screen's login-count request fail.
        if (serverDown) server.shutdown();
        controller = Robolectric.buildActivity(FinishedActivity.class).setup();
        TestHost.idle(10);
        return controller.get();
    }

    private static View finishButton(FinishedActivity fin) {
        // The finish button is the fourth child of the upload button's parent.
        return ((ViewGroup) fin.findViewById(R.id.upload_button).getParent()).getChildAt(3);
    }

    @Test
    public void showsExamAndLoginsUploadsAndWarnsWhileRecordingsRemain() throws Exception {
        server = TestHost.startServer();
        FinishedActivity fin = open(false);
        assertEquals("素描科目考试", ((TextView) fin.findViewById(R.id.finished_title)).getText().toString());
        TextView logins = fin.findViewById(R.id.loginNumber);
        assertEquals(View.VISIBLE, logins.getVisibility());
        // The canLoginNumber text is shown with its #N placeholder replaced by the remaining
        // count, 5.
        assertEquals(fin.getString(R.string.canLoginNumber).replace("#N", "5"), logins.getText().toString());
        // The recorded examId is compared through Number.doubleValue, so the check holds whichever
        // numeric type the recorded request gives.
        assertEquals(101.0, ((Number) server.records("person/remain/login/num").get(0).get("examId")).doubleValue(), 0);

        fin.findViewById(R.id.upload_button).performClick();
        assertEquals(UploadListActivity.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());

        // A recording of this exam remains: "finish" warns first, "upload" then goes to the login screen.
        Files.write(new File(fin.getFilesDir(), "1001_101_1700000000000_first.mp4").toPath(), new byte[100]);
        // The file written above starts with this candidate's 1001 and exam 101, so finishing must
        // warn before leaving.
        finishButton(fin).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fin.getString(R.string.upload_dialog_text), shadowOf(dialog).getMessage().toString());
        // Nothing is started until the dialog is answered.
        assertNull(shadowOf(fin).getNextStartedActivity());
        // The positive button leads to the login screen and finishes this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(1);
        Intent main = shadowOf(fin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(fin.isFinishing());
    }

    @Test
    public void finishWithoutRecordingsAndLoginCountFailure() throws Exception {
        server = TestHost.startServer();
        FinishedActivity fin = open(true);
        // With the server down, the count label stays INVISIBLE and the network_anomalies toast is
        // shown.
        assertEquals(View.INVISIBLE, fin.findViewById(R.id.loginNumber).getVisibility());
        assertEquals(fin.getString(R.string.network_anomalies), ShadowToast.getTextOfLatestToast());

        // Another candidate's recording does not hold the candidate back.
        Files.write(new File(fin.getFilesDir(), "4001_104_1700000000000_first.mp4").toPath(), new byte[100]);
        // The file above belongs to person 4001 and exam 104, so no dialog appears and finishing
        // goes straight to the login screen.
        finishButton(fin).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fin.isFinishing());
    }

    @Test
    public void anErrorStatusForTheLoginCountLeavesItHidden() throws Exception {
        server = TestHost.startServer();
        TestHost.login("E1001", "P0001");
        // The count is asked where the server answers "not found".
        RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit()
                .putString(URLUtils.SERVER_KEY, server.url() + "gone/").commit();
        // The stored server address in "userData" now points at a gone/ path, so the count request
        // gets a not-found status and the label stays INVISIBLE; commit writes it before the
        // screen is built.
        controller = Robolectric.buildActivity(FinishedActivity.class).setup();
        TestHost.idle(10);
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.loginNumber).getVisibility());
    }
}
