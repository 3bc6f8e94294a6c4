/*
 * Logs candidate P0401 into exam E1004 and follows the two ways to UploadListActivity: through a
 * choice dialog while the exam still runs, or straight away once it has ended.
 * loginToUploadWindowExam asserts the started intent and the persisted session. The second test
 * then builds the list from that intent and checks that both recordings reach the stub's object
 * store and are recorded.
 */
package io.agora.openlive.activities;

import static io.agora.openlive.activities.MainActivityLoginTest.launchAndLogin;
import static io.agora.openlive.activities.MainActivityLoginTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** Logging in during an exam's video upload window leads to the upload list of that exam. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUploadTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Intent loginToUploadWindowExam(boolean examRunning) throws Exception {
        MainActivity main = launchAndLogin("E1004", "P0401");
        // While the exam runs, login shows a choice dialog whose btn_agree_high_opion button opens
        // the list and closes the dialog.
        if (examRunning) {
            until(() -> ShadowDialog.getLatestDialog() != null);
            Dialog choice = ShadowDialog.getLatestDialog();
            choice.findViewById(R.id.btn_agree_high_opion).performClick();
            assertTrue(!choice.isShowing());
        } else {
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still returns it.
            until(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertTrue(ShadowDialog.getLatestDialog() == null);
        }
        Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadListActivity.class.getName(), upload.getComponent().getClassName());
        // On this way the list is started with canBack true, unlike the false that
        // UploadListActivityTest passes itself.
        assertTrue(upload.getBooleanExtra("canBack", false));
        // The persisted session, where the screens started next read it, must hold exam 104 and
        // person 4001.
        UserDataCenter session = MainActivityLoginTest.readBack();
        assertEquals("104", session.getExamData().getId());
        assertEquals("4001", session.getPersonData().getId());
        return upload;
    }

    @Test
    public void duringTheExamTheChoiceDialogOpensTheUploadList() throws Exception {
        // The exam's upload window opens 30 minutes before its end.
        server = TestHost.startServer("\"endTime\": \"@-30\"", "\"endTime\": \"@30\"");
        loginToUploadWindowExam(true);
    }

    @Test
    public void afterTheExamTheUploadListOpensDirectlyAndUploads() throws Exception {
        server = TestHost.startServer();
        // Both names start with person 4001 and exam 104, the candidate and exam of this login, so
        // both belong on the list.
        File first = UploadListActivityTest.recording("4001_104_1700000000000_first.mp4", 4096);
        File second = UploadListActivityTest.recording("4001_104_1700000900000_first.mp4", 2048);
        // A restarted app: no storage settings in the session (the notice screen fetches them, and it is not on this way).
        AgoraApplication.getUserDataCenter().setOssVideoInfoResult(null);
        ActivityController<UploadListActivity> list = Robolectric.buildActivity(UploadListActivity.class, loginToUploadWindowExam(false)).setup();
        // Waits for the completed status text, then idles further so the stub records every
        // request the upload made.
        UploadListActivityTest.idleUntilText(list.get().findViewById(R.id.upload_status_text), "文件上传完毕");
        TestHost.idle(10);
        assertEquals(2, server.records("person/video/add").size());
        // Uploaded objects are stored under exam/104/4001/ plus the file name, byte for byte.
        assertArrayEquals(Files.readAllBytes(first.toPath()), server.object("exam/104/4001/" + first.getName()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), server.object("exam/104/4001/" + second.getName()));
        list.pause().stop().destroy();
    }
}
