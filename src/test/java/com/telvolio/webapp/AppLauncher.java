/*
 * Runs MainActivity under Robolectric against an UpdateServer on port 8089 that reads
 * stubs/release.properties, waits for the first dialog and prints its visible texts.
 * UpdateManagerTest reuses the await and texts helpers.
 */
package com.telvolio.webapp;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvolio.webapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import server.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

// Starts the app as its host does, against the stand-in update server: mvn test -Dtest=AppLauncher
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Stopped in finally, so a failed launch does not leave the port bound for the next run.
        HttpServer server = UpdateServer.start(8089, new File("stubs/release.properties"));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The result is not checked; if no dialog appears within 10 s, the null case prints no
            // dialog.
            await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println(dialog == null ? "no dialog" : "dialog: " + texts(dialog.getWindow().getDecorView()));
        } finally {
            server.stop(0);
        }
    }

    // the main looper runs until the condition holds, 10 s at most
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Each round runs pending main-looper tasks, such as the Retrofit callbacks posted there,
        // then sleeps 20 ms so background threads can move on; 500 rounds of 20 ms give the 10 s
        // limit.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a condition met in the last round still counts as true.
        return condition.call();
    }

    // the texts a view shows
    static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Buttons are TextViews too, so their labels appear; each text ends in |, so a title and a
        // message view give title|message|.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
