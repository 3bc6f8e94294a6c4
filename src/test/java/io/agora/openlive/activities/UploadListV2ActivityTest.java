/*
 * Drives the upload-all screen end to end against a local stub exam server. Each test logs in and
 * accepts the notice, writes local recordings, then opens the screen. The first test then checks
 * each file's bytes on the server, the per-video records and the list rows. The second test checks
 * that a pause and resume does not stop the uploads, and that the screen can be left once they
 * finish. The recording, row and polling helpers come from UploadListActivityTest.
 */
package io.agora.openlive.activities;

import static io.agora.openlive.activities.UploadListActivityTest.idleUntilText;
import static io.agora.openlive.activities.UploadListActivityTest.recording;
import static io.agora.openlive.activities.UploadListActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.Tools;
import stubs.server.ExamServer;

/** Every local recording, uploaded from the login screen's "upload video". */
@RunWith(RobolectricTestRunner.class)
public class UploadListV2ActivityTest {
    private ExamServer server;
    private ActivityController<UploadListV2Activity> controller;

    @After
    public void tearDown() throws Exception {
        // The controller stays null if a test fails before the screen is built; in that case only
        // the server is shut down.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void uploadsEveryRecordingFromTheLoginScreen() throws Exception {
        server = TestHost.startServer();
        UploadListActivityTest.loginAndReadNotice(server);
        // The leading fields of the name come back as person, exam and client type: 1001, 101 and
        // "first" here, as the video record assertion shows. This file is 1536 KiB, far larger
        // than the 4 KiB second one.
        File own = recording("1001_101_1700000000000_first.mp4", 1536 * 1024);
        File other = recording("4001_104_1700000500000_second.mp4", 4096);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.upload_video_text).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadListV2Activity.class.getName(), intent.getComponent().getClassName());
        // Only create() has run, so the status text is read before start; it already counts two
        // videos, one per recording.
        controller = Robolectric.buildActivity(UploadListV2Activity.class, intent).create();
        TextView status = controller.get().findViewById(R.id.upload_status_text);
        assertEquals("上传中，2个视频需上传", status.getText().toString());
        controller.start().resume().visible();

        idleUntilText(status, "文件上传完毕");
        // Extra idle rounds let work queued after the status change run before the server and list
        // are checked.
        TestHost.idle(10);
        // Both files are expected under the logged-in session's exam/person path, including the
        // recording whose name carries 4001 and 104.
        String path = "exam/101/1001/";
        assertArrayEquals(Files.readAllBytes(own.toPath()), server.object(path + own.getName()));
        assertArrayEquals(Files.readAllBytes(other.toPath()), server.object(path + other.getName()));
        assertTrue(Tools.readAllUploadObject().contains(own.getName()));
        Set<String> people = new HashSet<>();
        // Each video record is reduced to personId/examId/clientType; a set ignores order, so the
        // two uploads may be recorded in either order.
        for (Map<String, Object> video : server.records("person/video/add")) {
            people.add(video.get("personId") + "/" + video.get("examId") + "/" + video.get("clientType"));
        }
        assertEquals(Set.of("1001/101/first", "4001/104/second"), people);
        ListView list = controller.get().findViewById(R.id.upload_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Both rows must reach 100 percent.
        assertEquals(100, row(list, 0).getProgress());
        assertEquals(100, row(list, 1).getProgress());
    }

    @Test
    public void theListGoesOnWhenTheScreenComesBackAndThenLetsTheCandidateLeave() throws Exception {
        server = TestHost.startServer();
        UploadListActivityTest.loginAndReadNotice(server);
        recording("1001_101_1700000000000_first.mp4", 1536 * 1024);
        controller = Robolectric.buildActivity(UploadListV2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadListV2Activity.class).putExtra("canBack", false)).setup();
        // A pause and resume straight after setup is the screen coming back; the upload must still
        // finish afterwards.
        controller.pause().resume();
        TextView status = controller.get().findViewById(R.id.upload_status_text);
        idleUntilText(status, "文件上传完毕");
        ((ViewGroup) status.getParent()).getChildAt(0).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
