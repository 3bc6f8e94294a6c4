/*
 * Checks the floating customer-service button. On the login screen it starts MainWebActivity,
 * which shows its title and loads the stub server's cs page, and the first child of the title bar
 * finishes that screen. After a login, the same button on four later screens starts
 * MainWebActivity with that URL as its url extra. floatingButton finds the button as a direct
 * FloatRootView child of the content view.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.WebViewMod;
import io.agora.openlive.utils.floatingview.FloatRootView;
import stubs.server.ExamServer;

/** The floating customer-service button opens the customer-service page; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MainWebActivityTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void floatingButtonOpensTheCustomerServicePage() throws Exception {
        server = TestHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(5);
        floatingButton(main).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), opened.getComponent().getClassName());

        // The intent from the click is reused, so MainWebActivity gets exactly the extras the
        // login screen put in.
        MainWebActivity web = Robolectric.buildActivity(MainWebActivity.class, opened).setup().get();
        TestHost.idle(2);
        assertEquals("客服咨询", ((TextView) web.findViewById(R.id.web_title_text)).getText().toString());
        WebViewMod page = web.findViewById(R.id.webview);
        // Robolectric's WebView shadow records the last URL passed to load, which is what is
        // compared here.
        assertEquals(server.url() + "cs", shadowOf(page).getLastLoadedUrl());
        ((ViewGroup) web.findViewById(R.id.web_title_layout)).getChildAt(0).performClick();   // "back"
        assertTrue(web.isFinishing());

        // The same button on the screens of a logged-in candidate.
        TestHost.login("E1001", "P0001");
        // Login runs first; the loop then builds each screen fresh, checks its button and destroys
        // it.
        for (Class<? extends Activity> screen : Arrays.asList(WarnActivity.class, CheckSoundActivity.class,
                FaceDetectorActivity.class, ExamWarnActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            floatingButton(controller.get()).performClick();
            Intent cs = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(MainWebActivity.class.getName(), cs.getComponent().getClassName());
            // Every screen passes the same cs address as the url extra.
            assertEquals(server.url() + "cs", cs.getStringExtra("url"));
            // Destroying each screen before building the next keeps only one of them alive at a
            // time.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Looks only at direct children of android.R.id.content, so a FloatRootView nested deeper is
     * not found. The AssertionError names the activity that has none.
     */
    static View floatingButton(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatRootView) return content.getChildAt(i);
        }
        throw new AssertionError("no customer-service button on " + activity);
    }
}
