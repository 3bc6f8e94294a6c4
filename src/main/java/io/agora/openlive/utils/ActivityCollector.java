package io.agora.openlive.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the live activities by class, so the app can ask whether a screen is still open.
 */
public class ActivityCollector {

    private static final Map<Class<?>, Activity> activities = new HashMap<>();

    public static synchronized void addActivity(Activity activity, Class<?> clazz) {
        activities.put(clazz, activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.values().remove(activity);
    }

    public static synchronized boolean isActivityExist(Class<?> clazz) {
        return activities.containsKey(clazz);
    }
}
