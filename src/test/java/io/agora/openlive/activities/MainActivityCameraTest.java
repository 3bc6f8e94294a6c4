/*
 * Logs in to a multi-camera exam through MainActivity and picks the side position. It then follows
 * that choice into the channel request, the device-info report, the engine's channel and the saved
 * session. A second test logs in to the same position twice and checks the alert asking whether to
 * take the position over. The login helpers come from MainActivityLoginTest, and
 * loginAsSecondCamera returns right after pressing login, so callers wait for the next dialog
 * themselves.
 */
package io.agora.openlive.activities;

import static io.agora.openlive.activities.MainActivityLoginTest.launchAndLogin;
import static io.agora.openlive.activities.MainActivityLoginTest.press;
import static io.agora.openlive.activities.MainActivityLoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** A multi-camera exam, where the candidate picks the camera position this device takes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCameraTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Logs in to the multi-camera exam, picks the second position and presses login again. */
    private MainActivity loginAsSecondCamera() throws Exception {
        MainActivity main = launchAndLogin("E1002", "P0201");
        // The position group appears only after the first login press is answered, and the major
        // position starts ticked.
        until(() -> main.findViewById(R.id.cam_group).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.regist_check_s, tick(main, R.id.major_check_box));
        assertEquals(R.drawable.regist_check_n, tick(main, R.id.minor_check_box));
        ((View) main.findViewById(R.id.minor_check_box).getParent()).performClick();
        assertEquals(R.drawable.regist_check_n, tick(main, R.id.major_check_box));
        assertEquals(R.drawable.regist_check_s, tick(main, R.id.minor_check_box));
        press(main, R.string.login);
        return main;
    }

    /**
     * Returns the drawable resource id the box's image was created from: regist_check_s when
     * ticked and regist_check_n when not.
     */
    private static int tick(MainActivity main, int box) {
        return shadowOf(((ImageView) main.findViewById(box)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingAPositionSelectsTheClient() throws Exception {
        server = TestHost.startServer();
        MainActivity main = loginAsSecondCamera();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.exam_number).getVisibility());
        assertEquals("Front camera", ((TextView) main.findViewById(R.id.major_check_box_text)).getText().toString());
        assertEquals("Side camera", ((TextView) main.findViewById(R.id.minor_check_text)).getText().toString());
        // The confirmation dialog appears after the channel request, which carries clientType
        // second.
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("second", server.records("person/channel").get(0).get("clientType"));
        // Pressing yes sends the device info, also as second. The channel and token then carry a
        // -second suffix in both the engine config and the saved session.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        until(() -> server.records("person/deviceInfo").size() == 1);
        assertEquals("second", server.records("person/deviceInfo").get(0).get("clientType"));
        assertEquals("R2001-second", AgoraApplication.getInstance().engineConfig().getChannelName());
        UserDataCenter session = MainActivityLoginTest.readBack();
        assertEquals("R2001-second", session.getPersonData().getRoom());
        assertEquals("tk-2001-second", session.getPersonData().getToken());
        assertEquals(WarnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenPositionAsksBeforeLoggingInAgain() throws Exception {
        server = TestHost.startServer();
        loginAsSecondCamera();
        // The first login must reach its dialog before the second login starts, so the position is
        // already taken when it is asked for again.
        until(() -> ShadowDialog.getLatestDialog() != null);
        loginAsSecondCamera();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Side camera is already logged in on another device. Log in here as Side camera anyway?",
                shadowOf(taken).getMessage().toString());
        // Accepting takes the position anyway, and the confirm dialog that follows shows the
        // person number P0201 in its exam_id view.
        taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("P0201", ((TextView) confirm.findViewById(R.id.exam_id)).getText().toString());
    }
}
