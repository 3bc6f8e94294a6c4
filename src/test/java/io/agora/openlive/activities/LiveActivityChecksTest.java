/*
 * Robolectric tests for the live room's periodic work. Because the real heartbeat timer beats only
 * once a minute, `heartbeat` calls the room's private battery check and status update by
 * reflection. `battery` posts a sticky battery broadcast, and `playOut` advances the clock past
 * the engine's one-second mix. The first test covers repeated face checks, a due broadcast mixed
 * after the start clip, the recorded audio ids, the button turning red, and the low-battery clip
 * at three levels. The second covers broadcasts downloaded on the notice screen: the start clip
 * plays on entry, and the scheduled clip plays only once its send time has passed.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.rtc.RtcEngine;
import stubs.server.ExamServer;

/** The heartbeat, its broadcast messages and low-battery clips, scheduled broadcasts; the periodic face check. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityChecksTest {
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        // DataSource.reset clears the static file-descriptor transform set by the first test, so
        // it does not reach later tests.
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
        DataSource.reset();
    }

    /** What the room's 60 s heartbeat timer runs (a minute per beat is too long to wait for here). */
    private static void heartbeat(LiveActivity live) throws Exception {
        // Both methods are private, so they are looked up and opened by reflection; the battery
        // check runs before the status update, as listed for a beat.
        Method battery = LiveActivity.class.getDeclaredMethod("checkBatteryLow");
        Method status = LiveActivity.class.getDeclaredMethod("updateBoardcastStatus", String.class);
        battery.setAccessible(true);
        status.setAccessible(true);
        battery.invoke(live);
        status.invoke(live, "broadcast");
        TestHost.idle(4);
    }

    private static MediaPlayer lowBatteryPlayer(LiveActivity live) throws Exception {
        // The room's player for the low-battery clip, read by reflection.
        Field player = LiveActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(live);
    }

    private static DataSource clip(LiveActivity live, String asset) throws Exception {
        android.content.res.AssetFileDescriptor fd = live.getAssets().openFd(asset);
        // The expected source is built from the same asset descriptor, so it equals what the room
        // gave its player under the active transform.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private static void battery(int level) throws Exception {
        // The level is reported out of a scale of 100, so a level of 15 is 15 percent.
        AgoraApplication.getInstance().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        TestHost.idle(1);
    }

    /** Plays out a mix of the engine (it reports the end a second after the start). */
    private static void playOut() throws Exception {
        TestHost.idle(10);
        // Waiting 1100 ms passes the engine's end report one second after the start, and the idle
        // after it lets the room react to that report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestHost.idle(10);
    }

    @Test
    public void heartbeatPlaysBroadcastsInTurnAndLowBatteryClipsAndFaceChecksRepeat() throws Exception {
        // Every source reports 1000 ms, so a low-battery clip has ended once 1100 ms have passed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        // The server's faceFrequency is lowered from 60 to 2, so face checks repeat within the
        // wait below.
        server = TestHost.startServer("\"faceFrequency\": \"60\"", "\"faceFrequency\": \"2\"");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        RtcEngine engine = AgoraApplication.getInstance().rtcEngine();

        TestHost.idle(80);
        List<Map<String, Object>> faces = server.records("face/detect");
        assertTrue(faces.size() >= 2);
        Map<String, Object> face = faces.get(0);
        // Checks made from the room carry objdet, the person in an info map, and a 640x480 JPEG
        // encoded in Base64.
        assertEquals(true, face.get("objdet"));
        assertEquals("1001", ((Map<?, ?>) face.get("info")).get("personId"));
        assertEquals(true, face.get("result"));
        BufferedImage shot = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) face.get("img"))));
        assertEquals(640, shot.getWidth());
        assertEquals(480, shot.getHeight());

        // The broadcast is due one second in the past, so the next heartbeat picks it up.
        server.scheduleBroadcast("E1001", 3, "请保持安静", System.currentTimeMillis() - 1000, true);
        assertEquals(R.drawable.more_button, shadowOf(live.findViewById(R.id.exam_finish_btn).getBackground()).getCreatedFromResId());
        heartbeat(live);
        // The heartbeat sent one broadcast status report.
        assertEquals(1, TestHost.reports(server, "broadcast"));
        // Only the start clip from the server's files path is mixed until it ends; then the due
        // broadcast follows.
        assertEquals(List.of(server.url() + "files/bc-start.mp3"), engine.getMixingFiles());
        playOut();
        assertEquals(List.of(server.url() + "files/bc-start.mp3", server.url() + "files/bc-3.mp3"), engine.getMixingFiles());
        // The ids of the played clips are appended, each followed by a comma, to a file named by
        // exam and person.
        assertEquals("1,3,", new String(Files.readAllBytes(new File(live.getFilesDir(), "101_1001_audioId.txt").toPath())));
        // Once a broadcast has played, the finish button's background switches from more_button to
        // more_button_red.
        assertEquals(R.drawable.more_button_red, shadowOf(live.findViewById(R.id.exam_finish_btn).getBackground()).getCreatedFromResId());
        playOut();

        for (int level : new int[]{25, 15, 5}) {
            battery(level);
            // Up to 11 beats are tried per level, because the clip need not play on the first beat
            // after the level changes.
            for (int beat = 0; beat < 11 && !lowBatteryPlayer(live).isPlaying(); beat++) {
                heartbeat(live);
            }
            assertTrue("clip at " + level + "%", lowBatteryPlayer(live).isPlaying());
            assertEquals(clip(live, "low_battery_en.mp3"), shadowOf(lowBatteryPlayer(live)).getDataSource());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // The 1000 ms clip is over once 1100 ms have passed.
            assertFalse(lowBatteryPlayer(live).isPlaying());
        }
    }

    @Test
    public void downloadedBroadcastsPlayOnEntryOnceSentAndLaterAtTheirSendTime() throws Exception {
        // The server's delayMute text is changed from 0 to 1.
        server = TestHost.startServer("\"delayMute\": 0", "\"delayMute\": 1");
        MainActivity main = TestHost.login("E1001", "P0001");
        // Due 12 s ahead, so the broadcast has not yet been sent when the room opens.
        long due = System.currentTimeMillis() + 12000;
        server.scheduleBroadcast("E1001", 3, "距离考试结束还有 50 分钟", due, false);
        // The notice screen after login has MyService download the exam's broadcasts.
        ActivityController<WarnActivity> warn = Robolectric.buildActivity(WarnActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Downloads land in the broadcast folder of the app's files directory; the loop waits up
        // to 100 idles for the scheduled clip.
        String dir = main.getFilesDir() + "/broadcast/";
        for (int i = 0; i < 100 && !new File(dir + "bc-3.mp3").exists(); i++) TestHost.idle(1);
        // The notice screen is paused and stopped before the room is opened over it.
        warn.pause().stop();
        room = TestHost.openRoom(server);
        RtcEngine engine = AgoraApplication.getInstance().rtcEngine();
        // On entry, the downloaded local start clip is mixed, not the server URL.
        assertEquals(List.of(dir + "bc-start.mp3"), engine.getMixingFiles());
        playOut();
        while (System.currentTimeMillis() < due - 1500) TestHost.idle(1);
        // Up to 1.5 s before the due time, only the start clip has been mixed.
        assertEquals(1, engine.getMixingFiles().size());
        while (System.currentTimeMillis() < due + 1500) TestHost.idle(1);
        // By 1.5 s after the due time, the downloaded scheduled clip has been added.
        assertEquals(List.of(dir + "bc-start.mp3", dir + "bc-3.mp3"), engine.getMixingFiles());
    }
}
