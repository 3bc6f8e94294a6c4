/*
 * Test the live room's "more" popup, whose items come from the stub server's button config, by
 * tapping items and running the looper through TestHost. Static helpers open the popup, find an
 * item by title prefix, tap it, poll a condition and read dialog text. LiveActivityMenuPhotoTest
 * reuses them. The tests cover several areas: the help request and its cancel, personal info, and
 * broadcast messages with an unread count. They also cover the exit and abandon confirmations,
 * loading the paper with zoom and rotate, time-windowed items, and a failed button-config request.
 * Results are read from the server's recorded requests and reports, the shown dialogs and toasts,
 * and the started activities.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import io.agora.openlive.customview.ExamQuestionView;
import io.agora.openlive.customview.LiveDialog;
import io.agora.openlive.utils.Tools;
import io.agora.openlive.utils.URLUtils;
import stubs.server.ExamServer;

/** The live room's "more" menu from the server's button config: help, exit/abort, info, messages, paper. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityMenuTest {
    private ExamServer server;
    private ActivityController<LiveActivity> room;

    @After
    public void tearDown() throws Exception {
        if (room != null) TestHost.leaveRoom(room);
        server.shutdown();
    }

    /** Taps "more" and returns the shown menu's list. */
    static ListView menu(LiveActivity live) throws Exception {
        // The "more" button is exam_finish_btn. Its popup is the latest popup window shown, and
        // that popup's content is the menu list.
        live.findViewById(R.id.exam_finish_btn).performClick();
        TestHost.idle(1);
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The position of the item whose title starts with the text. */
    static int position(ListView list, String title) {
        // Linear scan that returns the first item whose title starts with the text. A prefix is
        // used because some titles carry a suffix, such as the unread count in "Exam messages  2".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().startsWith(title)) return i;
        }
        throw new AssertionError("no menu item " + title);
    }

    static MenuItem item(ListView list, String title) {
        return (MenuItem) list.getAdapter().getItem(position(list, title));
    }

    /** Taps the menu item whose title starts with the text. */
    static void pick(LiveActivity live, String title) throws Exception {
        ListView list = menu(live);
        int i = position(list, title);
        // The item is clicked with no view, passing the same position as both position and id.
        list.performItemClick(null, i, i);
        TestHost.idle(3);
    }

    /** Runs the looper until done (at most about 8 s). */
    static void until(BooleanSupplier done) throws Exception {
        // Stops as soon as done holds, but never fails by itself: callers assert afterwards.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) TestHost.idle(1);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int color(MenuItem item) {
        // Colour of the first ForegroundColorSpan over the title's first character. A title that
        // is not Spanned throws ClassCastException, and a title with no span throws
        // ArrayIndexOutOfBoundsException.
        return ((Spanned) item.getTitle()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void helpPersonInfoAndMessages() throws Exception {
        server = TestHost.startServer();
        // Two broadcasts not read yet, as the heartbeat leaves them.
        Tools.writeAudioId(RuntimeEnvironment.getApplication(), "101_1001_audioId", "1,2,");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The stub config gives nine items.
        assertEquals(9, menu(live).getAdapter().getCount());

        pick(live, "Request help");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否向监考老师发出帮助请求？", text(ask, R.id.alert_Title_text));
        ask.findViewById(R.id.btn_agree_high_opion).performClick();
        TestHost.idle(5);
        // Confirming the request is reported once as video_help.
        assertEquals(1, TestHost.reports(server, "video_help"));
        // While help is pending, the item's title becomes "Cancel help request" in button_red.
        assertEquals(live.getColor(R.color.button_red), color(item(menu(live), "Cancel help request")));
        pick(live, "Cancel help request");
        ask = ShadowDialog.getLatestDialog();
        assertEquals("是否取消帮助请求？", text(ask, R.id.alert_Title_text));
        ask.findViewById(R.id.btn_agree_high_opion).performClick();
        TestHost.idle(5);
        assertEquals(1, TestHost.reports(server, "video_cancel"));
        // After the cancel, the item returns to "Request help" in black.
        assertEquals(live.getColor(R.color.black), color(item(menu(live), "Request help")));

        pick(live, "Personal info");
        TestHost.idle(10);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof LiveDialog);
        assertEquals("P0001", text(info, R.id.exam_id));
        assertEquals("E1001", text(info, R.id.room_id));
        // The server's 64x64 photo, not the 96x120 placeholder.
        assertEquals(64, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.personImg)).getDrawable()).getBitmap().getWidth());
        info.findViewById(R.id.no).performClick();

        View more = live.findViewById(R.id.exam_finish_btn);
        // The more button is drawn from the red more-button drawable at this point.
        assertEquals(R.drawable.more_button_red, shadowOf(more.getBackground()).getCreatedFromResId());
        // Broadcast 2 is due in 5 minutes, broadcast 3 in 2 seconds: the list shows neither yet.
        server.scheduleBroadcast("E1001", 3, "请检查网络", System.currentTimeMillis() + 2000, false);
        // Counts the list requests before opening the messages, because opening them fetches the
        // list again.
        int lists = server.records("exam/broadcast/list").size();
        // The title suffix shows the two unread broadcasts.
        pick(live, "Exam messages  2");
        TestHost.idle(10);
        assertEquals(lists + 1, server.records("exam/broadcast/list").size());
        Dialog messages = ShadowDialog.getLatestDialog();
        ListView list = messages.findViewById(R.id.boardcast_list);
        assertEquals(1, list.getAdapter().getCount());
        // Only the broadcast already due is listed.
        assertEquals("考试已开始，请保持本人在镜头内", list.getAdapter().getItem(0));
        messages.findViewById(R.id.boardcast_close_button).performClick();
        assertFalse(messages.isShowing());
        // A real sleep, because broadcast 3's due time is wall-clock time, and the looper's clock
        // does not reach it.
        Thread.sleep(2000);
        // The count has dropped to 1.
        pick(live, "Exam messages  1");
        TestHost.idle(10);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.boardcast_list);
        assertEquals(2, list.getAdapter().getCount());
        // The newly due broadcast is listed second.
        assertEquals("请检查网络", list.getAdapter().getItem(1));
    }

    /** Leaves by the menu item, confirming each step's brief. */
    private void leaveBy(String title, String... briefs) throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        pick(live, title);
        for (String brief : briefs) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(brief, shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle(2);
        }
        TestHost.idle(3);
        assertTrue(live.isFinishing());
        assertEquals(FinishedActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, TestHost.reports(server, "exit"));
    }

    @Test
    public void exitGoesThroughItsStepsAndClosesTheRoom() throws Exception {
        leaveBy("Exit", "确定要退出考试吗？", "退出后可在剩余次数内重新进入");
        // A plain exit does not report abort_exam.
        assertEquals(0, TestHost.reports(server, "abort_exam"));
    }

    @Test
    public void abortIsReportedAfterItsForewarning() throws Exception {
        leaveBy("Abandon", "确定要放弃考试吗？", "放弃后将无法再次进入");
        // Abandoning reports abort_exam as well as the exit that leaveBy checks.
        assertEquals(1, TestHost.reports(server, "abort_exam"));
    }

    @Test
    public void getPaperShowsThePaperAndZoomsAndTurnsItsImages() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The panel the room opened with gives way to the new one, and its clock stops with it.
        ExamQuestionView first = live.examQuestionView;
        Field clock = ExamQuestionView.class.getDeclaredField("questionTimer");
        clock.setAccessible(true);
        assertNotNull(clock.get(first));
        pick(live, "Get paper");
        TestHost.idle(5);
        // Two question requests: one from entering the room and one from the menu.
        assertEquals(2, server.records("exam/questions").size());
        // The first panel's timer is cleared once the new panel replaces it.
        assertNull(clock.get(first));
        View get = live.findViewById(R.id.exam_question_botton);
        assertEquals(View.VISIBLE, get.getVisibility());
        get.performClick();
        TestHost.idle(2);
        WebView page = live.findViewById(R.id.exam_question_webview);
        // The page URL carries the paper path, pid=1001 and a t parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://wap.exampaper.example/cm/wap/exam/paper/online/101/301?pid=1001&t="));
        // The secure page loads no plain-HTTP parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // The first load is reported once as get_paper.
        assertEquals(1, TestHost.reports(server, "get_paper"));

        // A second tap within 4 s is refused; once taken, the paper opens at once and is not reported again.
        pick(live, "Get paper");
        // A repeat tap inside the window only shows a toast.
        assertEquals("请勿重复点击", ShadowToast.getTextOfLatestToast());
        // A real sleep of 4100 ms, just past the 4 s window, which is timed on the wall clock.
        Thread.sleep(4100);
        pick(live, "Get paper");
        TestHost.idle(5);
        page = live.findViewById(R.id.exam_question_webview);
        // Once the paper is taken, its button stays INVISIBLE and the page loads directly.
        assertEquals(View.INVISIBLE, live.findViewById(R.id.exam_question_botton).getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/101/301?pid=1001"));
        assertEquals(1, TestHost.reports(server, "get_paper"));

        // The page's image click, through the bridge the panel registers.
        ((ExamQuestionView) shadowOf(page).getJavascriptInterface("AppBridge")).onImageClick(server.url() + "files/paper-1.png");
        TestHost.idle(20);
        Dialog zoom = ShadowDialog.getLatestDialog();
        ImageView image = zoom.findViewById(R.id.zoom_dialog_image);
        Bitmap loaded = ((BitmapDrawable) image.getDrawable()).getBitmap();
        zoom.findViewById(R.id.img_ro_btn).performClick();
        TestHost.idle(10);
        // Runs the main looper 50 ms further so the rotated bitmap is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Bitmap turned = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The turned bitmap must be derived from the loaded one, not fetched again.
        assertSame(loaded, shadowOf(turned).getCreatedFromBitmap());
        float[] right = {1, 0};
        Matrix matrix = shadowOf(turned).getCreatedFromMatrix();
        matrix.mapVectors(right);
        assertEquals(0, right[0], 1e-4);
        // The unit x vector maps to (0, -1), which is a rotation of -90 degrees.
        assertEquals(-1, right[1], 1e-4);
        // The loading indicator is hidden once the image is shown.
        assertEquals(View.GONE, zoom.findViewById(R.id.img_loading).getVisibility());
        zoom.findViewById(R.id.zoom_dialog_cancel).performClick();
        assertFalse(zoom.isShowing());
    }

    @Test
    public void aPaperRequestRefusedWithAnHttpErrorIsToldAsANetworkFault() throws Exception {
        server = TestHost.startServer();
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The questions request answers 404.
        String base = URLUtils.UTIL_BASE_URL;
        // The static base URL is redirected to a path the stub does not serve, and it is restored
        // straight after the looper runs.
        URLUtils.UTIL_BASE_URL = server.url() + "none/";
        pick(live, "Get paper");
        TestHost.idle(5);
        URLUtils.UTIL_BASE_URL = base;
        // An HTTP error gets the same network_anomalies toast as a network failure.
        assertEquals(live.getString(R.string.network_anomalies), ShadowToast.getTextOfLatestToast());
        // No question panel is added after the failure.
        assertEquals(0, ((android.view.ViewGroup) live.findViewById(R.id.question_container)).getChildCount());
    }

    @Test
    public void itemsOutsideTheirTimeOnlyTellWhy() throws Exception {
        // Reads the stub's exam-data.json relative to the working directory and writes an edited
        // copy to a temp file deleted when the JVM exits.
        File data = File.createTempFile("exam-data", ".json");
        data.deleteOnExit();
        // Personal info now opens later and carries its own message, and Get paper's window has
        // already ended.
        String json = new String(Files.readAllBytes(new File("stubs/server/exam-data.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"en\": \"Personal info\", \"startTime\": \"@-10\", \"endTime\": \"@60\", \"msg\": \"\"",
                        "\"en\": \"Personal info\", \"startTime\": \"@30\", \"endTime\": \"@60\", \"msg\": \"Opens at half past\"")
                .replace("\"en\": \"Get paper\", \"startTime\": \"@-10\", \"endTime\": \"@60\"",
                        "\"en\": \"Get paper\", \"startTime\": \"@-10\", \"endTime\": \"@-5\"");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = TestHost.startServer(data.getPath());
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // An item outside its window is tinted gray.
        assertEquals(live.getColor(R.color.gray), color(item(menu(live), "Personal info")));

        pick(live, "Personal info");
        // Tapping it shows only the item's own message and opens no info dialog.
        assertEquals("Opens at half past", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LiveDialog);
        pick(live, "Get paper");
        TestHost.idle(5);
        // The closed Get paper item gets a fixed toast.
        assertEquals("该功能未到开放时间", ShadowToast.getTextOfLatestToast());
        // The single questions request is the one made on entering; the tap fetched nothing.
        assertEquals(1, server.records("exam/questions").size());
    }

    @Test
    public void aFailedMenuConfigRequestCanBeRepeated() throws Exception {
        // The menu field becomes a number, and the original list moves under another key.
        server = TestHost.startServer("\"menu\": [", "\"menu\": 0, \"noMenu\": [");
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        // The failed config request shows the network_anomalies toast on entry.
        assertEquals(live.getString(R.string.network_anomalies), ShadowToast.getTextOfLatestToast());
        live.findViewById(R.id.exam_finish_btn).performClick();
        TestHost.idle(10);
        // Tapping "more" again repeats the buttons request, making two.
        assertEquals(2, server.records("exam/buttons").size());
    }

    @Test
    public void itemsWithNoTimeLimitOrNoStepsWork() throws Exception {
        File data = File.createTempFile("exam-data", ".json");
        data.deleteOnExit();
        // Personal info gets zero start and end times, and Exit's steps move under another key so
        // that it has none.
        String json = new String(Files.readAllBytes(new File("stubs/server/exam-data.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"en\": \"Personal info\", \"startTime\": \"@-10\", \"endTime\": \"@60\"", "\"en\": \"Personal info\", \"startTime\": 0, \"endTime\": 0")
                .replace("\"en\": \"Exit\", \"startTime\": \"@-10\", \"endTime\": \"@60\", \"msg\": \"\", \"steps\"", "\"en\": \"Exit\", \"startTime\": \"@-10\", \"endTime\": \"@60\", \"msg\": \"\", \"noSteps\"");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = TestHost.startServer(data.getPath());
        room = TestHost.enterRoom(server, "E1001", "P0001");
        LiveActivity live = room.get();
        pick(live, "Personal info");
        TestHost.idle(5);
        // Zero times impose no window: the info dialog opens.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LiveDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();

        pick(live, "Exit");
        TestHost.idle(3);
        // An Exit with no steps closes the room at once, without confirmations.
        assertTrue(live.isFinishing());
        assertEquals(1, TestHost.reports(server, "exit"));
    }
}
