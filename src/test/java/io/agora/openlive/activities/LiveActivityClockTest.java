/*
 * Robolectric tests that open LiveActivity against a stub ExamServer and check how the exam clock
 * drives the room. Each test hands TestHost.startServer the timing fields in TIMES together with
 * an edited copy of them, enters room E1001 as P0001, and then runs the looper. The tests check
 * the time label, the back button and the question panel's timer. They also check the end
 * announcement the engine mixes and the go_back, exit and log-upload records the server keeps.
 * tearDown leaves the room before shutting the server down.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.customview.ExamQuestionView;
import io.agora.openlive.result.LoginResult;
import io.agora.openlive.utils.URLUtils;
import stubs.server.ExamServer;

/** The exam clock, going back before the start, the engine's log sent on leaving, the recording closed on exit. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityClockTest {
    /**
     * Exam timing fields of the stub data. Tests change only the start, the end or the delay (in
     * ms, per the delay test's comment).
     */
    private static final String TIMES = "\"examType\": \"exam\", \"startTime\": \"@-10\", \"endTime\": \"@60\", \"delayTime\": 0";
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        // room stays null when enterRoom never returned, and then only the server is shut.
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    /**
     * Formats an epoch-millisecond string as HH:mm:ss in the Asia/Shanghai zone, so the expected
     * label does not depend on the JVM's default zone. For example, "0" gives "08:00:00" (UTC+8).
     * A string that is not plain digits makes Long.parseLong throw NumberFormatException.
     */
    private static String hms(String epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date(Long.parseLong(epochMs)));
    }

    @Test
    public void beforeTheStartTheBackButtonLeavesAndTheLogIsSent() throws Exception {
        // Moving startTime from "@-10" to "@1" puts the room before the exam's start.
        server = TestHost.startServer(TIMES, TIMES.replace("@-10", "@1"));
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        TestHost.idle(30);
        View back = live.findViewById(R.id.nav_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        LoginResult.Exam exam = AgoraApplication.getUserDataCenter().getExamData();
        // The label joins both times with eight spaces. Both times come from the exam data the app
        // holds after login.
        assertEquals("Start: " + hms(exam.getStartTime()) + "        End: " + hms(exam.getEndTime()),
                ((TextView) live.findViewById(R.id.exam_time)).getText().toString());
        // No face detection has been asked for while the exam has not begun.
        assertTrue(server.records("face/detect").isEmpty());
        // The panel's private timer field is read by reflection: non-null means its clock is
        // running.
        Field clock = ExamQuestionView.class.getDeclaredField("questionTimer");
        clock.setAccessible(true);
        assertNotNull(clock.get(live.examQuestionView));

        back.performClick();
        TestHost.idle(20);
        assertTrue(live.isFinishing());
        // The question panel's clock stops with the room.
        assertNull(clock.get(live.examQuestionView));
        // Leaving by back is reported once as go_back.
        assertEquals(1, TestHost.reports(server, "go_back"));
        List<Map<String, Object>> logs = server.records("upload/agora/log");
        // The engine log is uploaded exactly once, tagged with room R1001, and holds the engine's
        // joinChannel line.
        assertEquals(1, logs.size());
        assertEquals("R1001", logs.get(0).get("roomNum"));
        assertTrue(((String) logs.get(0).get("loggerStr")).contains("joinChannel R1001 uid 1001"));
        // No .log file is left in the app's external files directory after the upload.
        assertEquals(0, live.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".log")).length);
    }

    /** Runs the looper until the room has opened the finished screen (at most about 30 s). */
    private static void assertFinished(LiveActivity live) throws Exception {
        // finished latches true through |= once FinishedActivity appears among the started
        // intents.
        boolean finished = false;
        for (int i = 0; i < 600 && !finished; i++) {
            TestHost.idle(1);
            Intent next;
            // Drains every queued intent each round, because other activities may be started
            // before FinishedActivity.
            while ((next = shadowOf(live).getNextStartedActivity()) != null) {
                finished |= next.getComponent().getClassName().equals(FinishedActivity.class.getName());
            }
        }
        assertTrue(finished);
        assertTrue(live.isFinishing());
    }

    @Test
    public void withoutDelayTheRoomClosesAfterTheEndAnnouncement() throws Exception {
        // The exam ends 15 s from now (epoch ms), while the candidate is in the room.
        server = TestHost.startServer(TIMES, TIMES.replace("@60", "" + (System.currentTimeMillis() + 15000)));
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The engine plays a clip for 1 s of the main looper's clock.
        for (int i = 0; i < 600 && !live.isFinishing(); i++) {
            // Advancing the main looper by 100 ms per round lets the clip's one second elapse in
            // about ten rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TestHost.idle(1);
        }
        assertFinished(live);
        List<String> mixed = AgoraApplication.getInstance().rtcEngine().getMixingFiles();
        // The message includes the whole list, so a failure shows what was mixed instead.
        assertTrue(mixed.toString(), mixed.contains(server.url() + "ai_proctor/exam_files/end_msg_en.mp3"));
        assertEquals(1, TestHost.reports(server, "exit"));
    }

    @Test
    public void theDelayCountsDownThenTheRoomClosesWithTheEndAnnouncement() throws Exception {
        // A fresh test JVM takes seconds over its first screen: spend them before the exam's 20 s of delay start.
        ExamServer warmUp = TestHost.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        warmUp.shutdown();
        // The end is now and a 20000 ms delay follows, so the room enters its delay countdown
        // instead of closing.
        server = TestHost.startServer(TIMES, TIMES.replace("@60", "@0").replace("\"delayTime\": 0", "\"delayTime\": 20000"));
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        TestHost.idle(30);
        String text = ((TextView) live.findViewById(R.id.exam_time)).getText().toString();
        // The countdown's seconds must read 00 to 19, because the [01]\d pattern allows nothing
        // higher from a 20 s delay.
        assertTrue(text, text.matches("考试延时中00:00:[01]\\d"));
        List<String> mixed = AgoraApplication.getInstance().rtcEngine().getMixingFiles();
        // The end announcement is already mixed when the delay begins, yet no exit has been
        // reported.
        assertTrue(mixed.toString(), mixed.get(0).endsWith("/end_msg_en.mp3"));
        assertEquals(0, TestHost.reports(server, "exit"));

        assertFinished(live);
        assertEquals(1, TestHost.reports(server, "exit"));
        // Takes the first .mp4 in the save folder; listFiles order is not fixed, and an empty
        // result throws ArrayIndexOutOfBoundsException.
        File part = new File(URLUtils.SAVEPATH).listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        long size = part.length();
        TestHost.idle(20);
        // An unchanged size after 20 more rounds shows nothing is still written to the recording.
        assertEquals(size, part.length());
    }
}
