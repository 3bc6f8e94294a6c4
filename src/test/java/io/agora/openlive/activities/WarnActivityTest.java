/*
 * Checks the candidate notice that follows a good login. It checks the exam page the screen loads
 * and the video storage details it asks the server for. Those details are persisted in encoded
 * form in the saved session. The screen also adds a floating view, and confirming starts the sound
 * check only after the tick.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.result.OssInfoResult;
import io.agora.openlive.utils.EncryptUtils;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.floatingview.FloatRootView;
import stubs.server.ExamServer;

/** The candidate notice after a good login. */
@RunWith(RobolectricTestRunner.class)
public class WarnActivityTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void noticeKeepsStorageSettingsAndNeedsTheTick() throws Exception {
        server = TestHost.startServer();
        MainActivity main = TestHost.login("E1001", "P0001");
        WarnActivity warn = Robolectric.buildActivity(WarnActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idle rounds give the screen's server calls time to complete before the records are read.
        TestHost.idle(10);

        WebView page = warn.findViewById(R.id.webview);
        assertEquals("https://wap.examdocs.example/cm/wap/exam/doc/online/101/note4person/en", shadowOf(page).getLastLoadedUrl());
        Map<String, Object> asked = server.records("person/upload/ossInfo").get(0);
        assertEquals("R1001", asked.get("room"));
        assertEquals("video", asked.get("fileType"));
        // The persisted session is decoded, then parsed as UserDataCenter; its video storage info
        // must match what the stub server returned.
        OssInfoResult kept = new Gson().fromJson(EncryptUtils.decodeToString(Tools.readPersistentObject()),
                UserDataCenter.class).getOssVideoInfoResult();
        assertEquals("exam-bucket", kept.getBucketName());
        // The stored endpoint lacks the trailing slash that server.url() carries.
        assertEquals(server.url(), kept.getEndpoint() + "/");
        assertEquals("exam/101/1001/", kept.getOssPath());
        ViewGroup content = warn.findViewById(android.R.id.content);
        // The floating view must be the last child added to the content root.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FloatRootView);

        // The tick row is the checkbox's parent, and confirm is the second child of that row's
        // parent; the test depends on this layout.
        View tick = (View) warn.findViewById(R.id.check_box).getParent();
        View confirm = ((ViewGroup) tick.getParent()).getChildAt(1);
        // Confirming before the tick only shows a toast and starts nothing.
        confirm.performClick();
        assertEquals(warn.getString(R.string.please_make_sure_you_have_read), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(warn).getNextStartedActivity());
        tick.performClick();
        confirm.performClick();
        assertEquals(CheckSoundActivity.class.getName(), shadowOf(warn).getNextStartedActivity().getComponent().getClassName());
    }
}
