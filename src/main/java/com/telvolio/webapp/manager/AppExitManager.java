/*
 * A process-wide list of activities that exitApp finishes together; activities stay in the list
 * until exitApp clears it.
 */
package com.telvolio.webapp.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppExitManager {
    private static final AppExitManager instance = new AppExitManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppExitManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void exitApp() {
        // Iterates over a copy, so a finish that changes the list cannot break the loop.
        for (Activity activity : new ArrayList<>(activities))
            activity.finish();
        activities.clear();
    }
}
