/*
 * Lazily loads five string resources into a single process-wide instance whose public fields the
 * rest of the app reads; it keeps the application context rather than an activity.
 */
package com.telvolio.webapp.config;

import android.content.Context;

import com.kyxwax.kipqjfx.R;

public class AppConfig {
    private static AppConfig instance;
    public String serverUrl;
    public String appId;
    public String appKey;
    public String statusId;
    public String lastUpdateTime;

    private AppConfig(Context context) {
        serverUrl = context.getString(R.string.server_url);
        appId = context.getString(R.string.app_id);
        appKey = context.getString(R.string.app_key);
        statusId = context.getString(R.string.status_id);
        lastUpdateTime = context.getString(R.string.last_update_time);
    }

    public static synchronized AppConfig getInstance(Context context) {
        // The context only matters on the first call; later calls ignore it.
        if (instance == null)
            instance = new AppConfig(context.getApplicationContext());
        return instance;
    }
}
