/*
 * Checks helper rules in Tools that the screens rely on. Reloading the saved session keeps the
 * in-memory one when the file is missing or empty; otherwise it replaces it with what was saved.
 * The countdown text adds a day count only from 24 hours. A status report reaches the server even
 * with no exam data, and the QR crop returns the requested square.
 */
package io.agora.openlive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.TestHost;
import io.agora.openlive.activities.UserDataCenter;
import stubs.server.ExamServer;

/** The rules the screens rest on: the persisted session, the countdown text, status reports and the QR-check crop. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void sessionSurvivesAMissingOrEmptyFileAndReadsBackWhatWasPersisted() {
        Application app = RuntimeEnvironment.getApplication();
        UserDataCenter session = AgoraApplication.getUserDataCenter();
        new File(app.getFilesDir(), "persistentObject.txt").delete();
        Tools.getPersistentObject();
        // With no file, the very same object must remain.
        assertSame(session, AgoraApplication.getUserDataCenter());
        // An empty saved text is ignored the same way.
        Tools.persistentObject(app, "");
        Tools.getPersistentObject();
        assertSame(session, AgoraApplication.getUserDataCenter());

        session.setuToken("token-1");
        // Saved with token-1 and then changed in memory; reloading must bring back the saved
        // value.
        Tools.persistentObject(app, new Gson().toJson(session));
        session.setuToken("changed in memory");
        Tools.getPersistentObject();
        assertEquals("token-1", AgoraApplication.getUserDataCenter().getuToken());
    }

    @Test
    public void countdownShowsDaysOnlyFromTwentyFourHours() {
        Application app = RuntimeEnvironment.getApplication();
        // The input is milliseconds as text: 9999 ms shows 9 seconds, with the leftover 999 ms
        // dropped.
        assertEquals("00:00:09", Tools.formatDuring(app, "9999"));
        // 86399 seconds, one short of a day, still shows hours only.
        assertEquals("23:59:59", Tools.formatDuring(app, "" + (24 * 3600 - 1) * 1000L));
        assertEquals("1" + app.getString(io.agora.openlive.R.string.day) + " 01:02:03",
                Tools.formatDuring(app, "" + (25 * 3600 + 123) * 1000L));
        assertEquals("2" + app.getString(io.agora.openlive.R.string.days) + " 00:00:00",
                Tools.formatDuring(app, "" + 48 * 3600 * 1000L));
    }

    @Test
    public void aStatusReportWithoutExamDataStillReachesTheServer() throws Exception {
        ExamServer server = TestHost.startServer();
        URLUtils.initURLUtils();
        UserDataCenter session = AgoraApplication.getUserDataCenter();
        // A session with only a person id, so the report has no exam or room data.
        AgoraApplication.getInstance().setUserDataCenter(new Gson().fromJson("{\"personData\": {\"id\": \"1001\"}}", UserDataCenter.class));
        try {
            Tools.updateStatus(null, "multiWindow", 100F, 1, 1, null, 0);
            // Polled, up to 100 rounds, until the server records the report.
            for (int i = 0; i < 100 && TestHost.reports(server, "multiWindow") == 0; i++) TestHost.idle(1);
            assertEquals(1, TestHost.reports(server, "multiWindow"));
        } finally {
            // The original session is put back even when an assertion fails, so later tests see
            // it.
            AgoraApplication.getInstance().setUserDataCenter(session);
            server.shutdown();
        }
    }

    @Test
    public void theQrCheckCropIsTheRequestedSquare() {
        Bitmap snapshot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // A 640x480 frame is cropped and scaled to 300 pixels a side.
        Bitmap square = Tools.centerSquareScaleBitmap(snapshot, 300);
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
    }
}
