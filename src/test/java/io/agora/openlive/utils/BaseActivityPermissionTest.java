/*
 * Checks the two ways the shared activity base sends the user to system settings. A camera
 * permission that stays refused leads, through a tip dialog, to the app's details page. The second
 * test uses a server config with openLocation set to 1 and GPS switched off. That leads, through a
 * dialog, to the location settings, started for a result. Each test starts its own stub server,
 * shut down after.
 */
package io.agora.openlive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.activities.MainActivity;
import io.agora.openlive.activities.WarnActivity;
import stubs.server.ExamServer;

/** A refused permission leads to the app's settings page; location off leads to the location settings. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityPermissionTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void refusedPermissionLeadsToTheAppSettings() throws Exception {
        server = TestHost.startServer();
        // Denied in the shadow application, so checkSelfPermission reports the camera as refused
        // when the screen asks on start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(2);
        // The screen asks on start; the user refuses again.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Each result is filled from the current grant state: the camera is answered as denied,
        // and any other permission as the host currently grants it.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = main.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // The result is delivered by hand, because the screen's request is only recorded and never
        // answered by itself.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        TestHost.idle(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_required), ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        // The confirm button both closes the dialog and starts the settings screen.
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names the app's own package.
        assertEquals("package:io.agora.openlive", settings.getDataString());
    }

    @Test
    public void locationOffLeadsToTheLocationSettings() throws Exception {
        server = TestHost.startServer("\"openLocation\": 0", "\"openLocation\": 1");
        Context app = RuntimeEnvironment.getApplication();
        // GPS being off is what makes the notice screen ask for location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestHost.login("E1001", "P0001");
        // Built without the login's intent; the dialog comes from the location check alone.
        Activity warn = Robolectric.buildActivity(WarnActivity.class).setup().get();
        TestHost.idle(5);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(warn.getString(R.string.permission_location_required), ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        assertFalse(dialog.isShowing());
        // Location settings are started for a result, unlike the app details page.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(warn).getNextStartedActivityForResult().intent.getAction());
    }
}
