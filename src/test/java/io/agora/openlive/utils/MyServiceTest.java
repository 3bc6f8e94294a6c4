/*
 * Exercises the background service as the notice screen uses it, against the stub server. Each
 * test first calls openNotice, which logs in and builds the notice screen, then drives that
 * screen's lifecycle. The tests check five things: broadcast audio downloads into files/broadcast
 * and the saved session, one failure dialog for a failed download even when retried, a binding
 * held only while resumed, and location reported as status events once allowed and switched on.
 * tearDown pauses, stops and destroys that screen, so every test must have called openNotice.
 */
package io.agora.openlive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.agora.openlive.AgoraApplication;
import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.activities.WarnActivity;
import io.agora.openlive.result.LoginResult.DownloadBroadcast;
import stubs.server.ExamServer;

/** What MyService does for the screens before and during the exam. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private ExamServer server;
    private ActivityController<WarnActivity> notice;

    @After
    public void tearDown() throws Exception {
        notice.pause().stop().destroy();
        server.shutdown();
    }

    /** Logs in and opens the notice screen, the first one that binds MyService for the exam. */
    private WarnActivity openNotice() throws Exception {
        // The intent the login screen started is reused, so the notice screen gets the same extras
        // as in the app.
        Intent warn = shadowOf(TestHost.login("E1001", "P0001")).getNextStartedActivity();
        notice = Robolectric.buildActivity(WarnActivity.class, warn).setup();
        // Idle rounds let the service binding and its first server calls run.
        TestHost.idle(10);
        return notice.get();
    }

    /**
     * Counts every dialog shown so far whose tip reads the download failure text; dialogs without
     * that tip view are skipped.
     */
    private static int failureDialogs(Context context) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tip = d.findViewById(R.id.tipTextView);
            if (tip != null && tip.getText().toString().equals(context.getString(R.string.download_mp3_fail))) n++;
        }
        return n;
    }

    @Test
    public void downloadsTheScheduledBroadcastsForTheRoom() throws Exception {
        server = TestHost.startServer();
        WarnActivity warn = openNotice();
        File dir = new File(warn.getFilesDir(), "broadcast");
        List<DownloadBroadcast> list = null;
        // Polls up to 200 rounds; each round reloads the saved session into the app, so the list
        // appears only once it has been persisted.
        for (int i = 0; i < 200 && list == null; i++) {
            TestHost.idle(1);
            Tools.getPersistentObject();
            list = AgoraApplication.getUserDataCenter().getDownloadBroadcast();
        }
        List<String> names = new ArrayList<>();
        for (DownloadBroadcast b : list) {
            names.add(b.getFileName());
            // Every listed file must exist in the broadcast folder with the byte length the stub
            // server serves.
            assertEquals(417 * 20, new File(dir, b.getFileName()).length());
        }
        // Both scheduled files are listed, in this order.
        assertEquals(Arrays.asList("bc-start.mp3", "bc-55.mp3"), names);
        assertEquals(0, failureDialogs(warn));
    }

    @Test
    public void aFailedDownloadIsShownOnce() throws Exception {
        // The server is started with the path of bc-55.mp3 changed, so that one download fails.
        server = TestHost.startServer("files/bc-55.mp3", "gone/bc-55.mp3");
        WarnActivity warn = openNotice();
        // Polls up to 100 rounds until the first failure dialog appears.
        for (int i = 0; i < 100 && failureDialogs(warn) == 0; i++) TestHost.idle(1);
        assertEquals(1, failureDialogs(warn));
        // Back on the screen: the download is tried again, without a second dialog.
        int lists = server.records("exam/broadcast/list").size();
        notice.pause().resume();
        TestHost.idle(20);
        assertTrue(server.records("exam/broadcast/list").size() > lists);
        assertEquals(1, failureDialogs(warn));
    }

    @Test
    public void theScreenHoldsOneBindingOnlyWhileResumed() throws Exception {
        server = TestHost.startServer();
        openNotice();
        Application app = RuntimeEnvironment.getApplication();
        // The count after the first resume is the baseline.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Two full stop and restart cycles must leave the count unchanged: each resume binds and
        // each pause unbinds.
        for (int i = 0; i < 2; i++) {
            notice.pause().stop().restart().resume();
            TestHost.idle(5);
        }
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        notice.pause();
        // A pause alone drops exactly one binding.
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
        // Resumed again so that tearDown starts from a resumed screen.
        notice.resume();
    }

    @Test
    public void statusReportsCarryTheHostLocation() throws Exception {
        server = TestHost.startServer("\"openLocation\": 0", "\"openLocation\": 1");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This last known fix is the one the first report must carry.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.23, 121.47));
        // Refused at first, so the screen must ask for fine location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WarnActivity warn = openNotice();
        assertTrue(Arrays.asList(shadowOf(warn).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once granted, returning to the screen starts reporting, beginning with the last known
        // fix.
        notice.pause().stop().restart().resume();
        TestHost.idle(10);
        // A fresh fix; after the next return to the screen it must be the second report.
        shadowOf(manager).simulateLocation(location(30.5, 114.3));
        TestHost.idle(1);
        notice.pause().stop().restart().resume();
        TestHost.idle(10);
        List<String> reported = new ArrayList<>();
        for (Map<String, Object> s : server.records("person/room/status")) {
            if ("location".equals(s.get("eventType"))) reported.add(s.get("latitude") + "," + s.get("longitude"));
        }
        // Exactly two location reports in this order: the last known fix, then the simulated one,
        // with no repeats.
        assertEquals(Arrays.asList("31.23,121.47", "30.5,114.3"), reported);
    }

    @Test
    public void locationArrivesOnceTheUserSwitchesItOn() throws Exception {
        server = TestHost.startServer("\"openLocation\": 0", "\"openLocation\": 1");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, so the screen asks the user to switch location on.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.23, 121.47));
        WarnActivity warn = openNotice();
        TextView ask = ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView);
        assertEquals(warn.getString(R.string.permission_location_required), ask.getText().toString());

        // After GPS is switched on, two returns to the screen must give one location report in
        // total, not one per resume.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (int i = 0; i < 2; i++) {
            notice.pause().stop().restart().resume();
            TestHost.idle(10);
        }
        assertEquals(1, TestHost.reports(server, "location"));
    }

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current time.
     */
    private static Location location(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
