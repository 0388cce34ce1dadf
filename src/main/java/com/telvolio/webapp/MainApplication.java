/*
 * Builds one Retrofit client for ServerAPI when the process starts and keeps it in a static field;
 * the base URL comes from AppConfig, Gson reads the JSON bodies, and callbacks of enqueued calls
 * are posted to the main thread's Handler.
 */
package com.telvolio.webapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.telvolio.webapp.api.ServerAPI;
import com.telvolio.webapp.config.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {
    private static ServerAPI serverAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        serverAPI = new Retrofit.Builder()
                .baseUrl(AppConfig.getInstance(this).serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ServerAPI.class);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static ServerAPI getServerAPI() {
        return serverAPI;
    }
}
