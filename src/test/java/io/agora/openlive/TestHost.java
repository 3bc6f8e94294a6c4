package io.agora.openlive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.openlive.activities.LiveActivity;
import io.agora.openlive.activities.MainActivity;
import io.agora.openlive.utils.MyService;
import io.agora.openlive.utils.URLUtils;
import io.agora.openlive.utils.WebSocketService;
import stubs.server.ExamServer;

/**
 * What the Android host does for the app under Robolectric: the stand-in servers behind the
 * app's server, documents and media settings, the permissions a candidate grants, MyService handed to bindService, Retrofit calling back on the main
 * thread as on a device, and time for the main looper.
 */
public final class TestHost {

    private TestHost() {
    }

    private static MyService service;

    public static ExamServer startServer(String dataFile) throws Exception {
        // Retrofit calls back on the main thread only on Android, which it tells by the VM name.
        System.setProperty("java.vm.name", "Dalvik");
        ExamServer server = ExamServer.start(new File(dataFile));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userData", 0).edit().putString(URLUtils.SERVER_KEY, server.url()).putString(URLUtils.DOCS_KEY, server.url())
                .putString(URLUtils.STATIC_MEDIA_KEY, server.url()).putString(URLUtils.FILES_MEDIA_KEY, server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // The previous test's service ends with its app, or its upload timer would go on in this one.
        if (service != null) {
            service.onDestroy();
        }
        service = Robolectric.buildService(MyService.class).create().get();
        Intent intent = new Intent(app, MyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MyService.class), service.onBind(intent));
        return server;
    }

    /** Starts the servers on a copy of the shipped data file with one text replaced. */
    public static ExamServer startServer(String text, String replacement) throws Exception {
        File data = File.createTempFile("exam-data", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File("stubs/server/exam-data.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return startServer(data.getPath());
    }

    public static ExamServer startServer() throws Exception {
        return startServer("stubs/server/exam-data.json");
    }

    /** Runs the main looper while replies from the servers come in. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Logs in as a candidate does on the login screen: types the two numbers, ticks the privacy
     * box, presses login and "enter" in the confirm dialog. Returns the login screen; the session
     * is then persisted and the next screen started.
     */
    public static MainActivity login(String examNum, String personNum) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5);
        ((EditText) main.findViewById(R.id.exam_number)).setText(examNum);
        ((EditText) main.findViewById(R.id.registration_number)).setText(personNum);
        main.findViewById(R.id.main_privacy_radio_image).performClick();
        main.onStartBroadcastClicked(null);
        idle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        idle(5);
        return main;
    }

    private static Thread.UncaughtExceptionHandler crashHandler;

    /** Logs in and opens the live exam room (see {@link #openRoom}). Close it with {@link #leaveRoom}. */
    public static ActivityController<LiveActivity> enterRoom(ExamServer server, String examNum, String personNum) throws Exception {
        login(examNum, personNum);
        return openRoom(server);
    }

    /**
     * Opens the live exam room of the session logged in, as ExamWarnActivity does (a copy of its own
     * intent, which carries no extras), with the battery state a device keeps sticky, then runs the
     * looper until the server has the room's "online" report. Close it with {@link #leaveRoom}.
     */
    public static ActivityController<LiveActivity> openRoom(ExamServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<LiveActivity> room = Robolectric.buildActivity(LiveActivity.class, new Intent(app, LiveActivity.class)).setup();
        for (int i = 0; i < 60 && server.records("person/room/status").stream().noneMatch(r -> "online".equals(r.get("eventType"))); i++) {
            idle(1);
        }
        idle(5);
        return room;
    }

    /**
     * Ends the room so nothing of it runs on: leaves it as the app does (finish) unless something
     * already did, takes it through pause/stop/destroy, removes it from the camera/microphone device,
     * closes the WebSocket, cancels the background timer the room starts on stop and never ends, and
     * puts back the crash handler the room replaced (it would exit the JVM).
     */
    public static void leaveRoom(ActivityController<LiveActivity> room) throws Exception {
        LiveActivity live = room.get();
        if (!live.isFinishing()) {
            live.finish();
        }
        room.pause().stop().destroy();
        MediaDataObserverPlugin.the().removeVideoObserver(live);
        MediaDataObserverPlugin.the().removeAudioObserver(live);
        WebSocketService.closeWebSocketService();
        Field timer = LiveActivity.class.getDeclaredField("backgroudTimer");
        timer.setAccessible(true);
        if (timer.get(live) != null) {
            ((Timer) timer.get(live)).cancel();
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** How many status reports of this event type the exam server got. */
    public static long reports(ExamServer server, String eventType) {
        return server.records("person/room/status").stream().filter(r -> eventType.equals(r.get("eventType"))).count();
    }
}
