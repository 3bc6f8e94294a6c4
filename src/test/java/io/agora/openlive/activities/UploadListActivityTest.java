/*
 * Tests UploadListActivity, which lists the logged-in candidate's recordings from the files folder
 * and has MyService upload them to the stub's object store, recording each with person/video/add.
 * Each test first logs in and opens the notice screen so the session holds the stub's storage
 * settings. It then writes recordings named person_exam_startTime_clientType.mp4 and waits on the
 * status text. The cases are which files belong on the list, back being held while uploading, a
 * pause and resume, a second binding from another screen, and the file still being recorded.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.result.OssInfoResult;
import io.agora.openlive.utils.Tools;
import stubs.server.ExamServer;

/** The upload list of this candidate's exam, uploaded by MyService. */
@RunWith(RobolectricTestRunner.class)
public class UploadListActivityTest {
    private ExamServer server;
    /**
     * Only the tests that open the list set this; it stays null otherwise.
     */
    private ActivityController<UploadListActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Skipped when a test never built the list.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
        AgoraApplication.getUserDataCenter().setNowWriteFileName(null); // the session outlives the test
    }

    /** Logs in and reads the notice screen, which fetches and keeps the storage (OSS) settings. */
    static void loginAndReadNotice(ExamServer server) throws Exception {
        // TestHost.login ends on the confirmed login, whose next started activity is the notice
        // screen.
        MainActivity main = TestHost.login("E1001", "P0001");
        Intent warn = shadowOf(main).getNextStartedActivity();
        ActivityController<WarnActivity> notice = Robolectric.buildActivity(WarnActivity.class, warn).setup();
        // Takes up to 100 idle steps and stops once the session's OSS endpoint is a prefix of the
        // stub's URL. No assertion follows, so missing settings show up only in the upload checks.
        for (int i = 0; i < 100; i++) {
            OssInfoResult oss = AgoraApplication.getUserDataCenter().getOssVideoInfoResult();
            if (oss != null && server.url().startsWith(oss.getEndpoint())) break;
            TestHost.idle(1);
        }
        // The settings stay in the session after the notice screen is destroyed.
        notice.pause().stop().destroy();
    }

    static File recording(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run, while files
        // of different sizes get different contents.
        new Random(size).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Waits up to 400 idle steps, more than until allows, and fails with the current text as the
     * message when the part never appears.
     */
    static void idleUntilText(TextView text, String part) throws Exception {
        for (int i = 0; i < 400 && !text.getText().toString().contains(part); i++) TestHost.idle(1);
        assertTrue(text.getText().toString(), text.getText().toString().contains(part));
    }

    static ProgressBar row(ListView list, int i) {
        // Passing null as the convert view builds a fresh row, so its progress reflects the
        // adapter's current data.
        return list.getAdapter().getView(i, null, list).findViewById(R.id.upload_progressBar);
    }

    @Test
    public void uploadsThisExamsRecordingsAndHoldsBackUntilDone() throws Exception {
        server = TestHost.startServer();
        loginAndReadNotice(server);
        File big = recording("1001_101_1700000000000_first.mp4", 1536 * 1024);
        File small = recording("1001_101_1700000900000_first.mp4", 2048);
        // This file belongs to person 4001 and exam 104, so it is neither listed nor uploaded for
        // this candidate.
        File other = recording("4001_104_1700000000000_first.mp4", 1024);

        // Created only: MyService is bound (and starts uploading) when the screen resumes.
        controller = Robolectric.buildActivity(UploadListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadListActivity.class).putExtra("canBack", false)).create();
        UploadListActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.upload_status_text);
        ListView list = activity.findViewById(R.id.upload_list_view);
        // Before resume, the status already counts the two files of exam 101 for person 1001.
        assertTrue(status.getText().toString(), status.getText().toString().contains("上传中，2个文件需上传"));
        assertEquals(2, list.getAdapter().getCount());
        View back = ((ViewGroup) status.getParent()).getChildAt(0);
        // Back is refused while files are pending: a toast is shown and the screen stays open.
        back.performClick();
        assertEquals("考试数据上传中，禁止关闭App", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Set<String> sizes = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            sizes.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.upload_size_text)).getText().toString());
            assertEquals(0, row(list, i).getProgress());
        }
        // Sizes are megabytes with two decimals: 1536 * 1024 bytes gives 1.50M, and 2048 bytes,
        // about 0.002, gives .00M with no leading zero. A set is used because row order is not
        // checked.
        assertEquals(Set.of("1.50M", ".00M"), sizes);

        // Resuming binds MyService, which uploads the two files.
        controller.start().resume().visible();
        idleUntilText(status, "文件上传完毕");
        TestHost.idle(10);
        String path = "exam/101/1001/";
        assertArrayEquals(Files.readAllBytes(big.toPath()), server.object(path + big.getName()));
        assertArrayEquals(Files.readAllBytes(small.toPath()), server.object(path + small.getName()));
        // The other candidate's recording never reaches this exam's path.
        assertNull(server.object(path + other.getName()));
        List<Map<String, Object>> videos = server.records("person/video/add");
        assertEquals(2, videos.size());
        for (Map<String, Object> video : videos) {
            assertEquals("first", video.get("clientType"));
            assertEquals("101", video.get("examId"));
            assertEquals("1001", video.get("personId"));
            Map<?, ?> data = (Map<?, ?>) ((List<?>) video.get("data")).get(0);
            String ossPath = (String) data.get("ossPath");
            assertTrue(ossPath, ossPath.equals(path + big.getName()) || ossPath.equals(path + small.getName()));
            // The start time is the third underscore-separated part of the path.
            // exam/101/1001/1001_101_1700000000000_first.mp4 splits into exam/101/1001/1001, 101,
            // 1700000000000 and first.mp4, so startTime must be 1700000000000.
            assertEquals(Long.parseLong(ossPath.split("_")[2]), ((Number) data.get("startTime")).longValue());
        }
        boolean reported = false;
        // Any room status event local_video_completed with clientType first counts; other events
        // are ignored.
        for (Map<String, Object> s : server.records("person/room/status")) {
            reported |= "local_video_completed".equals(s.get("eventType")) && "first".equals(s.get("clientType"));
        }
        assertTrue(reported);
        assertEquals(100, row(list, 0).getProgress());
        assertEquals(100, row(list, 1).getProgress());

        // With everything uploaded, back now finishes the screen.
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theListGoesOnWhenTheScreenComesBack() throws Exception {
        server = TestHost.startServer();
        loginAndReadNotice(server);
        recording("1001_101_1700000000000_first.mp4", 1536 * 1024);
        // The list is fully set up, then paused and resumed, and uploading must still reach the
        // completed text afterwards.
        controller = Robolectric.buildActivity(UploadListActivity.class).setup();
        controller.pause().resume();
        idleUntilText(controller.get().findViewById(R.id.upload_status_text), "文件上传完毕");
    }

    @Test
    public void aRecordingGoesUpOnceWhenTheNextScreenBindsTheService() throws Exception {
        server = TestHost.startServer();
        loginAndReadNotice(server);
        File big = recording("1001_101_1700000000000_first.mp4", 6 * 1024 * 1024);
        File small = recording("1001_101_1700000900000_first.mp4", 2048);
        // The finished screen starts uploading; its upload button opens the list, which binds again.
        ActivityController<FinishedActivity> finished = Robolectric.buildActivity(FinishedActivity.class).setup();
        // One idle step lets the finished screen begin before the list is built and binds as well.
        TestHost.idle(1);
        controller = Robolectric.buildActivity(UploadListActivity.class).setup();
        idleUntilText(controller.get().findViewById(R.id.upload_status_text), "文件上传完毕");
        TestHost.idle(10);
        // Two records for two files: neither recording was added twice despite the two bindings.
        assertEquals(2, server.records("person/video/add").size());
        // readUploadObject returns the uploaded names for exam 101 and person 1001 as one
        // comma-separated string, and each of the two names appears once.
        List<String> record = Arrays.asList(Tools.readUploadObject("101", "1001").split(","));
        assertEquals(2, record.size());
        assertTrue(record.containsAll(List.of(big.getName(), small.getName())));
        finished.pause().stop().destroy();
    }

    @Test
    public void theRecordingStillBeingWrittenIsLeftForLater() throws Exception {
        server = TestHost.startServer();
        loginAndReadNotice(server);
        File done = recording("1001_101_1700000000000_first.mp4", 4096);
        File writing = recording("1001_101_1700000500000_first.mp4", 2048);
        // The room keeps the name of the file it records into in the session it persists.
        UserDataCenter session = AgoraApplication.getUserDataCenter();
        session.setNowWriteFileName(writing.getName());
        // Persisting the session as JSON puts the name where the room would have saved it.
        Tools.persistentObject(RuntimeEnvironment.getApplication(), new Gson().toJson(session));

        controller = Robolectric.buildActivity(UploadListActivity.class).setup();
        // Waits up to 200 steps for the first video record, then idles 20 more so a second upload,
        // if one started, would also be recorded.
        for (int i = 0; i < 200 && server.records("person/video/add").isEmpty(); i++) TestHost.idle(1);
        TestHost.idle(20);
        assertEquals(1, server.records("person/video/add").size());
        assertArrayEquals(Files.readAllBytes(done.toPath()), server.object("exam/101/1001/" + done.getName()));
        assertNull(server.object("exam/101/1001/" + writing.getName()));
        // The status still reads one file to upload.
        assertTrue(((TextView) controller.get().findViewById(R.id.upload_status_text)).getText().toString().contains("上传中，1个文件需上传"));
    }
}
