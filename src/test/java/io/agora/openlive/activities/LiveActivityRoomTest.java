/*
 * Checks the exam room once it has been entered: the channel the engine joins and its role, the
 * running clock, the local and remote video surfaces, and the network-quality label and icon. It
 * also covers rejoining after a connection change, the QR-code dialog and the overlay toggle.
 * Engine events go to the stubbed engine's event handler, and the looper is idled before the views
 * are read. The QR test decodes the shown bitmap with ZXing rather than trusting the view's state.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import stubs.server.ExamServer;

/**
 * The candidate's video channel, the invigilator's video, the network icon, reconnecting; the
 * running clock; the QR-code dialog and hiding the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityRoomTest {
    /**
     * An exam data fragment handed to startServer, together with a variant of it that differs only
     * in the startTime value.
     */
    private static final String START = "\"examType\": \"exam\", \"startTime\": \"@-10\"";
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    /**
     * Counts only direct SurfaceView children, so a surface nested inside another group is not
     * counted.
     */
    private static int surfaces(ViewGroup group) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SurfaceView) n++;
        }
        return n;
    }

    @Test
    public void joinsAsBroadcasterCountsDownShowsVideoAndFollowsTheNetwork() throws Exception {
        server = TestHost.startServer(START, START.replace("@-10", "@0"));
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        RtcEngine engine = AgoraApplication.getInstance().rtcEngine();
        String clock = ((TextView) live.findViewById(R.id.exam_time)).getText().toString();
        // The clock text must match 考试进行中 followed by a time from 00:59:00 to 00:59:59, which
        // allows for the seconds that pass while entering.
        assertTrue(clock, clock.matches("考试进行中00:59:[0-5]\\d"));
        assertEquals(View.INVISIBLE, live.findViewById(R.id.nav_back).getVisibility());
        assertTrue(engine.getMixingFiles().toString(), engine.getMixingFiles().get(0).endsWith("/start_msg_en.mp3"));
        assertEquals("R1001", engine.getChannel());
        assertEquals("tk-1001", engine.getToken());
        assertEquals(1001, engine.getUid());
        assertEquals(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
        // The local preview is the only surface in the grid.
        assertEquals(1, surfaces(live.findViewById(R.id.live_video_grid_layout)));
        assertEquals(1, TestHost.reports(server, "online"));

        ViewGroup remote = live.findViewById(R.id.live_video_remote_layout);
        // A remote user's first decoded frame adds one surface to the remote layout, and the user
        // going offline removes it.
        engine.getEventHandler().onUserJoined(9001, 0);
        engine.getEventHandler().onFirstRemoteVideoDecoded(9001, 640, 480, 0);
        TestHost.idle(2);
        assertEquals(1, surfaces(remote));
        engine.getEventHandler().onUserOffline(9001, 0);
        TestHost.idle(2);
        assertEquals(0, surfaces(remote));

        TextView text = live.findViewById(R.id.network_tx_text);
        ImageView icon = live.findViewById(R.id.network_tx_img);
        // Quality 5 in each direction shows Poor with the red icon, and quality 1 shows Good with
        // the green icon. getCreatedFromResId names the drawable resource the icon was built from.
        engine.getEventHandler().onNetworkQuality(0, 5, 5);
        TestHost.idle(2);
        assertEquals("Poor", text.getText().toString());
        assertEquals(R.drawable.network_tx_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
        engine.getEventHandler().onNetworkQuality(0, 1, 1);
        TestHost.idle(2);
        assertEquals("Good", text.getText().toString());
        assertEquals(R.drawable.network_tx_green, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // After this state change the room joins the same channel again and sends a second online
        // report.
        engine.getEventHandler().onConnectionStateChanged(5, 0);
        TestHost.idle(5);
        assertEquals("R1001", engine.getChannel());
        assertEquals(2, TestHost.reports(server, "online"));
    }

    @Test
    public void qrCodeDialogHoldsTheNumbersAndATapTogglesTheOverlay() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        live.findViewById(R.id.qr_image).performClick();
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        // getPixels copies the ARGB pixels row by row, with the width as stride, into the array
        // that RGBLuminanceSource reads. HybridBinarizer then turns them into black and white
        // before decoding.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The code holds exactly the exam and person numbers as JSON.
        assertEquals("{\"examNum\":\"E1001\",\"personNum\":\"P0001\"}", text);
        ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_close_button).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        View title = live.findViewById(R.id.live_title_layout);
        // Each tap on the video grid toggles the title and top layouts between invisible and
        // visible.
        live.findViewById(R.id.live_video_grid_layout).performClick();
        assertEquals(View.INVISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.live_top_layout).getVisibility());
        live.findViewById(R.id.live_video_grid_layout).performClick();
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_top_layout).getVisibility());
    }
}
