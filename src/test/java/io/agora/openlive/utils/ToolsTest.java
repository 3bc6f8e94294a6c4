package io.agora.openlive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.activities.UserDataCenter;

/** The rules the screens rest on: the persisted session and the countdown text. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void sessionSurvivesAMissingOrEmptyFileAndReadsBackWhatWasPersisted() {
        Application app = RuntimeEnvironment.getApplication();
        UserDataCenter session = AgoraApplication.getUserDataCenter();
        new File(app.getFilesDir(), "persistentObject.txt").delete();
        Tools.getPersistentObject();
        assertSame(session, AgoraApplication.getUserDataCenter());
        Tools.persistentObject(app, "");
        Tools.getPersistentObject();
        assertSame(session, AgoraApplication.getUserDataCenter());

        session.setuToken("token-1");
        Tools.persistentObject(app, new Gson().toJson(session));
        session.setuToken("changed in memory");
        Tools.getPersistentObject();
        assertEquals("token-1", AgoraApplication.getUserDataCenter().getuToken());
    }

    @Test
    public void countdownShowsDaysOnlyFromTwentyFourHours() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("00:00:09", Tools.formatDuring(app, "9999"));
        assertEquals("23:59:59", Tools.formatDuring(app, "" + (24 * 3600 - 1) * 1000L));
        assertEquals("1" + app.getString(io.agora.openlive.R.string.day) + " 01:02:03",
                Tools.formatDuring(app, "" + (25 * 3600 + 123) * 1000L));
        assertEquals("2" + app.getString(io.agora.openlive.R.string.days) + " 00:00:00",
                Tools.formatDuring(app, "" + 48 * 3600 * 1000L));
    }
}
