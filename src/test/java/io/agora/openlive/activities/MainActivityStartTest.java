/*
 * Checks what MainActivity does on start. Without a forced update it shows the version label,
 * makes a single request to the stub's version endpoint and opens no dialog. When the stub reports
 * a forced update, it shows an update dialog that cannot be cancelled. Each test idles 20 steps
 * after setup so the version reply can arrive and be handled.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** The login screen starts with its version text and the server's update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void showsVersionAndNoDialogWithoutForcedUpdate() throws Exception {
        server = TestHost.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        assertEquals("Version: 1.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // Exactly one version request is made during startup.
        assertEquals(1, server.records("version").size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void forcedUpdateDialogOpensTheDownloadUrl() throws Exception {
        // The stub's forcast flag is switched to true, which makes its version reply demand an
        // update.
        server = TestHost.startServer("\"forcast\": false", "\"forcast\": true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button opens the server's download address with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "download", opened.getDataString());
    }

}
