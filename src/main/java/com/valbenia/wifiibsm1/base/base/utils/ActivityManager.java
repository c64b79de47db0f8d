/*
 * A single shared list that BaseActivity fills and empties; finishAllActivityExcept finishes every
 * listed screen whose class is not exactly cls.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open Wi-Fi screens so that a flow can close all but one of them.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    /**
     * Holds strong references to the screens until removeActivity drops them.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivityExcept(Class<?> cls) {
        // A copy is walked, so removals from the list during the loop cannot disturb it; an exact
        // class match means subclasses of cls are finished too.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }
}
