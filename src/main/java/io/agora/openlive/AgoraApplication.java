/*
 * Process-wide holder for the exam app. onCreate stores the instance, creates the single RtcEngine
 * bound to the shared AgoraEventHandler, and registers lifecycle callbacks that keep
 * MyActivityManager pointed at the last activity created or resumed. Screens reach the engine,
 * config and stats through getInstance(), and they subscribe to engine events by registering
 * EventHandlers on the forwarder, not on the engine. The session is static and created at class
 * load, so getUserDataCenter() works even before onCreate, while getInstance() is null until then.
 */
package io.agora.openlive;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import io.agora.openlive.activities.UserDataCenter;
import io.agora.openlive.rtc.AgoraEventHandler;
import io.agora.openlive.rtc.EngineConfig;
import io.agora.openlive.rtc.EventHandler;
import io.agora.openlive.stats.StatsManager;
import io.agora.openlive.utils.MyActivityManager;
import io.agora.rtc.RtcEngine;

/**
 * Holds the session (UserDataCenter), the video engine with its event forwarder, the engine
 * config and stats, the last known location, and tracks the screen in front for
 * MyActivityManager.
 */
public class AgoraApplication extends Application {
    private static final String APP_ID = "exam-live";
    /**
     * Set in onCreate. Android creates one Application per process, so this is the only instance.
     */
    private static AgoraApplication instance;
    private static UserDataCenter userDataCenter = new UserDataCenter();

    private RtcEngine mRtcEngine;
    private final EngineConfig mGlobalConfig = new EngineConfig();
    /**
     * Passed to RtcEngine.create once; later listeners join through registerEventHandler, not
     * through the engine.
     */
    private final AgoraEventHandler mHandler = new AgoraEventHandler();
    private final StatsManager mStatsManager = new StatsManager();
    private Location location;

    public static AgoraApplication getInstance() {
        return instance;
    }

    public static UserDataCenter getUserDataCenter() {
        return userDataCenter;
    }

    /**
     * A missing or empty persisted session gives null; the session in memory is kept then.
     */
    public void setUserDataCenter(UserDataCenter dataCenter) {
        if (dataCenter != null) {
            userDataCenter = dataCenter;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // If create throws, the error is only printed and mRtcEngine stays null, so callers of
            // rtcEngine() get null.
            mRtcEngine = RtcEngine.create(getApplicationContext(), APP_ID, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the created and resumed callbacks update the current activity. The other callbacks
        // leave it as it is, so it stays the last activity brought to the front.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    public EngineConfig engineConfig() {
        return mGlobalConfig;
    }

    public StatsManager statsManager() {
        return mStatsManager;
    }

    /**
     * Listeners go into the shared forwarder list. A handler stays there, and keeps receiving
     * callbacks, until removeEventHandler is called with the same object.
     */
    public void registerEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the engine that create made in onCreate.
        RtcEngine.destroy();
    }
}
