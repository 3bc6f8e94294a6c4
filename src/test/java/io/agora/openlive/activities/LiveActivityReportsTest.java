/*
 * Checks what the room reports to the exam server and shows the candidate when it goes to the
 * background, a call rings, the window splits or the connection fails. It also checks that the
 * room keeps a single network callback however many battery broadcasts arrive. Each event is
 * raised through a Robolectric shadow or the stubbed engine's event handler, and the looper is
 * idled before TestHost.reports counts the matching reports on the server. dialogText and confirm
 * act on the latest dialog, so each check must read its dialog before another one opens.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.LocalService;
import io.agora.openlive.utils.RemoteService;
import io.agora.rtc.IRtcEngineEventHandler;
import stubs.server.ExamServer;

/** What the room reports and shows when the candidate leaves it, a call rings, the screen splits or the network fails. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityReportsTest {
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    /**
     * Asserting that the dialog is showing first keeps a dismissed dialog's text from passing the
     * check.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
    }

    @Test
    public void backgroundCallSplitScreenAndFailuresAreReportedAndShown() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        Application app = RuntimeEnvironment.getApplication();
        IRtcEngineEventHandler engine = AgoraApplication.getInstance().rtcEngine().getEventHandler();
        while (shadowOf(app).getNextStartedService() != null) ;

        // The services started while entering were drained above, so the list built below holds
        // only the services started on going to the background.
        room.pause().stop();
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "background"));
        assertTrue(AgoraApplication.getInstance().rtcEngine().getMixingFiles().get(0).endsWith("/background_en.mp3"));
        List<String> services = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(LocalService.class.getName()) && services.contains(RemoteService.class.getName()));
        // Returning sends a foreground report and shows the left-screen warning, which confirm
        // closes before the next event.
        room.restart().start().resume();
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "foreground"));
        assertEquals("You left the exam screen. This has been reported.", dialogText());
        confirm();

        TelephonyManager phone = (TelephonyManager) live.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing yields one interruption report and a dialog, and going back to idle yields an
        // interruptionback report.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "interruption"));
        assertEquals("A phone call interrupted the exam. This has been reported.", dialogText());
        confirm();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "interruptionback"));

        // The activity callback is called directly, and the split warning must close by itself
        // when multi-window ends, with no confirm.
        live.onMultiWindowModeChanged(true);
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "multiWindow"));
        Dialog split = ShadowDialog.getLatestDialog();
        assertEquals("本软件禁止分屏或小窗使用，请全屏后继续使用", ((TextView) split.findViewById(R.id.tipTextView)).getText().toString());
        live.onMultiWindowModeChanged(false);
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "closeMultiWindow"));
        assertTrue(!split.isShowing());

        // The error code passed here leads to one rejoin_fail report and the network failure
        // dialog.
        engine.onError(17);
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "rejoin_fail"));
        assertEquals("The network connection failed. Please check your network.", dialogText());
        confirm();
        ConnectivityManager connectivity = (ConnectivityManager) live.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told that its network was lost, and the same
        // failure text shows again after the earlier dialog was confirmed.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        TestHost.idle(10);
        assertEquals("The network connection failed. Please check your network.", dialogText());

        // A lost connection reported by the engine counts as one offline report.
        engine.onConnectionLost();
        TestHost.idle(10);
        assertEquals(1, TestHost.reports(server, "offline"));
    }

    @Test
    public void batteryBroadcastsKeepOneNetworkCallbackUntilTheRoomCloses() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // Sends three broadcasts, with levels 79, 78 and 77 out of 100.
        for (int level = 79; level > 76; level--) {
            live.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        }
        TestHost.idle(2);
        ConnectivityManager connectivity = (ConnectivityManager) live.getSystemService(Context.CONNECTIVITY_SERVICE);
        // However many battery changes arrive, only one network callback stays registered.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        TestHost.leaveRoom(room);
        // Clearing room keeps tearDown from leaving a second time, and the check below shows that
        // leaving unregisters the callback.
        room = null;
        assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
