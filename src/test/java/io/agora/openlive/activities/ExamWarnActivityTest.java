/*
 * Robolectric tests for the exam rules screen shown before the live room. They check three things:
 * the rules page the WebView loads, that confirming needs the tick box first, and that fast
 * repeated confirms send only one remaining-login request. A second test runs with no entries left
 * and expects a toast, no navigation, and a confirm button that can be pressed again to send
 * another request.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.utils.Tools;
import stubs.server.ExamServer;

/** The exam rules and the remaining-login check before the live room. */
@RunWith(RobolectricTestRunner.class)
public class ExamWarnActivityTest {
    /**
     * Each test assigns this first, because tearDown shuts it down after every test.
     */
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The tick target is the clickable parent of the check box, and confirm is the second child of
     * that row's parent; callers use index 0 to tick and index 1 to confirm.
     */
    private static View[] tickAndConfirm(ExamWarnActivity rules) {
        View tick = (View) rules.findViewById(R.id.exam_warn_check_box).getParent();
        return new View[]{tick, ((ViewGroup) tick.getParent()).getChildAt(1)};
    }

    @Test
    public void rulesNeedTheTickThenOneCheckOpensTheRoom() throws Exception {
        server = TestHost.startServer();
        TestHost.login("E1001", "P0001");
        ExamWarnActivity rules = Robolectric.buildActivity(ExamWarnActivity.class).setup().get();
        TestHost.idle(2);
        WebView page = rules.findViewById(R.id.webview);
        assertEquals("https://wap-cm.exam-service.example/cm/wap/exam/doc/online/101/note4exam/en", shadowOf(page).getLastLoadedUrl());

        View[] views = tickAndConfirm(rules);
        // Confirming without the tick only shows the please_make_sure toast.
        views[1].performClick();
        assertEquals(rules.getString(R.string.please_make_sure), ShadowToast.getTextOfLatestToast());
        views[0].performClick();
        views[1].performClick();
        // A second confirm while the first check is still pending produces the repeat-click toast
        // instead of a new request.
        views[1].performClick();
        assertEquals("请勿重复点击", ShadowToast.getTextOfLatestToast());
        TestHost.idle(10);
        // Two confirm clicks led to exactly one remaining-login request, after which LiveActivity
        // is started.
        assertEquals(1, server.records("person/remain/login/num").size());
        assertEquals(LiveActivity.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noEntryLeftGivesToastAndAllowsAnotherTry() throws Exception {
        // The server is started with its remainLogin text swapped from 5 to 1.
        server = TestHost.startServer("\"remainLogin\": 5", "\"remainLogin\": 1");
        // The activity queued by login is consumed, so the later null check sees only what the
        // rules screen starts.
        shadowOf(TestHost.login("E1001", "P0001")).getNextStartedActivity();
        // The last entry is used by the candidate's live room on another device.
        Tools.updateStatus(null, "online", 100F, 1, 1, null, 0);
        TestHost.idle(5);
        ExamWarnActivity rules = Robolectric.buildActivity(ExamWarnActivity.class).setup().get();
        TestHost.idle(2);
        View[] views = tickAndConfirm(rules);
        views[0].performClick();
        views[1].performClick();
        TestHost.idle(10);
        // With no entry left, the cantLoginNumber toast shows and no activity is started.
        assertEquals(rules.getString(R.string.cantLoginNumber), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rules).getNextStartedActivity());
        // Confirm still works after the refusal: a second request reaches the server.
        views[1].performClick();
        TestHost.idle(10);
        assertEquals(2, server.records("person/remain/login/num").size());
    }
}
