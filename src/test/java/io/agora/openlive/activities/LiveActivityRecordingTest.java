/*
 * Checks the room's local MP4 recording by reading the files it writes under URLUtils.SAVEPATH:
 * their names, whether they keep growing and whether they hold the camera's raw frames.
 * Pass-through encoders installed before each test let the test picture reach the file unchanged.
 * One test follows the parts across the split timer and a background-and-foreground cycle. The
 * other turns all-time recording off and drives recording from network-quality events.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.URLUtils;
import stubs.server.ExamServer;

/** Local recording of the camera and microphone into SAVEPATH. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityRecordingTest {
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    /** The device's encoders hand each whole frame and audio buffer on unchanged. */
    @Before
    public void setUp() {
        // Each video buffer holds 640 × 480 × 3 / 2 = 460800 bytes, one 640×480 frame at 1.5 bytes
        // a pixel. Copying in to out keeps the raw pixels, which hasCameraFrames later looks for.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    private static File[] recordings() {
        // Only .mp4 files count. All parts share the 1001_101_ prefix, so sorting by name orders
        // them by their millisecond timestamp.
        File[] files = new File(URLUtils.SAVEPATH).listFiles((dir, name) -> name.endsWith(".mp4"));
        Arrays.sort(files);
        return files;
    }

    private static boolean grows(File file) throws Exception {
        // A file grows if its length rises across 20 looper steps, while a closed part keeps its
        // length.
        long before = file.length();
        TestHost.idle(20);
        return file.length() > before;
    }

    /** A row of the device's test picture: 300 bytes counting up by one. */
    private static boolean hasCameraFrames(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        for (int i = 0, run = 0; i + 1 < b.length; i++) {
            // run counts consecutive bytes that each exceed the previous byte by one, and the byte
            // cast lets 127 be followed by -128. Any other step resets run, and 300 such steps
            // mark a row of the test picture.
            run = (byte) (b[i] + 1) == b[i + 1] ? run + 1 : 0;
            if (run >= 300) return true;
        }
        return false;
    }

    @Test
    public void recordsAllTheTimeInPartsAndClosesThePartOnBackground() throws Exception {
        server = TestHost.startServer();
        long entered = System.currentTimeMillis();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        File[] parts = recordings();
        assertEquals(1, parts.length);
        // A name such as 1001_101_<millis>_<clientType>.mp4 splits on _ and . into five fields.
        String[] name = parts[0].getName().split("[_.]");
        assertEquals("1001", name[0]);
        assertEquals("101", name[1]);
        assertTrue(Long.parseLong(name[2]) >= entered && Long.parseLong(name[2]) <= System.currentTimeMillis());
        assertEquals(AgoraApplication.getUserDataCenter().getClientType() + ".mp4", name[3] + "." + name[4]);
        assertTrue(grows(parts[0]));
        assertTrue(hasCameraFrames(parts[0]));

        // What the 15-minute part timer posts.
        Field timer = LiveActivity.class.getDeclaredField("localRecordHandler");
        timer.setAccessible(true);
        ((Handler) timer.get(room.get())).sendEmptyMessage(1);
        TestHost.idle(20);
        assertEquals(2, recordings().length);
        // After the split the first part stops growing and the new part grows, so only one part is
        // written at a time.
        assertTrue(!grows(parts[0]));
        assertTrue(grows(recordings()[1]));

        // Stopping closes the current part without opening another, and coming back starts a third
        // part.
        room.pause().stop();
        TestHost.idle(20);
        assertEquals(2, recordings().length);
        assertTrue(!grows(recordings()[1]));
        room.restart().start().resume();
        TestHost.idle(20);
        assertEquals(3, recordings().length);
        assertTrue(grows(recordings()[2]));
    }

    @Test
    public void withoutAllTimeRecordingRecordsOnlyWhileTheNetworkIsBad() throws Exception {
        server = TestHost.startServer("\"localAllRecord\": 1", "\"localAllRecord\": 0");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        TestHost.idle(20);
        assertEquals(0, recordings().length);
        // A quality report of 6 in each direction starts a recording. A later report of 2 in each
        // direction stops it without opening a new file.
        AgoraApplication.getInstance().rtcEngine().getEventHandler().onNetworkQuality(0, 6, 6);
        TestHost.idle(20);
        assertEquals(1, recordings().length);
        assertTrue(grows(recordings()[0]));
        AgoraApplication.getInstance().rtcEngine().getEventHandler().onNetworkQuality(0, 2, 2);
        TestHost.idle(20);
        assertTrue(!grows(recordings()[0]));
        assertEquals(1, recordings().length);
    }
}
