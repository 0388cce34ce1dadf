/*
 * Drives the update flow end to end: each test writes a release file into a temporary folder,
 * starts MainActivity under Robolectric and lets UpdateServer answer the app's status and update
 * calls from that file. The assertions check dialogs by their visible texts, the install intents
 * started, notifications, files on external storage and values in PrefsHelper. Network state and
 * storage permission are set through Robolectric shadows before launch, and await pumps the main
 * looper so that Retrofit callbacks and download messages run.
 */
package com.telvolio.webapp;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.kyxwax.kipqjfx.R;
import com.sun.net.httpserver.HttpServer;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.utils.PrefsHelper;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import server.UpdateServer;

import static com.telvolio.webapp.AppLauncher.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Each job as the app runs it: MainActivity launched, UpdateManager asking the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the downloaded package is expected to land; installed() requires the install intent to
     * point at this file.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The APK bytes the server hands out under the name apk in the default release lines.
        write("update.apk", "apk v2");
        // The release file is written later by launch; the server reads it again on each request,
        // so tests can rewrite it between launches.
        server = UpdateServer.start(8089, new File(folder.getRoot(), "release.properties"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(UTF_8));
    }

    // the server's release is version 2, unless lines change it; then the app starts
    private ActivityController<MainActivity> launch(String... lines) throws Exception {
        // Default release: version 2 for appId 1001 with key webapp-key, neither forced nor
        // closed. Properties keeps the last value for a key, so an added force=1 replaces force=0.
        List<String> release = new ArrayList<>(Arrays.asList("appId=1001", "appKey=webapp-key", "v_no=2", "force=0", "close=0", "msg=修复问题", "apk=update.apk"));
        release.addAll(Arrays.asList(lines));
        Files.write(new File(folder.getRoot(), "release.properties").toPath(), release, UTF_8);
        // Clears the last dialog, so dialog() waits for one from this launch and not an earlier
        // one.
        ShadowDialog.reset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private Dialog dialog() throws Exception {
        // Fails the test if no dialog appears within await's 10 s.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private void click(int id) throws Exception {
        dialog().findViewById(id).performClick();
    }

    private static String texts(Dialog dialog) {
        return AppLauncher.texts(dialog.getWindow().getDecorView());
    }

    private Object prefs(String key, Object defaultValue) {
        return PrefsHelper.get(app, key, defaultValue);
    }

    private void installed() throws Exception {
        // Waits, because the install starts only after the download thread has finished.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes this connection type the active, connected network, which getNetworkType maps to 1
        // for Wi-Fi and 2 for anything else.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void storage(boolean granted) {
        // Storage is mounted in both cases; only the permission differs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void noticeAndRejectedKeyShowMessageDialog() throws Exception {
        // A notice makes the status call answer with code 400, so the message dialog shows the
        // title, notice, site and sign, with force and close set.
        MainActivity activity = launch("notice=停服维护", "title=公告", "site=example.org", "sign=运营", "force=1", "close=1").get();
        Dialog dialog = dialog();
        assertEquals("公告|停服维护|example.org|运营| 确定|", texts(dialog));
        // The only button closes the dialog and finishes the activity.
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        // With no notice the status call passes, but the wrong key makes the update call fail, so
        // only the credentials message and the button are filled.
        launch("appKey=other");
        assertEquals("|appId或appKey错误||| 确定|", texts(dialog()));
    }

    @Test
    public void updateOfferOnMobileAndDismissedOnDestroy() throws Exception {
        // The default release offers an optional update: a title, the release message, and cancel
        // and confirm labels.
        launch();
        Dialog dialog = dialog();
        assertEquals("发现新版本|修复问题|以后再说|立即更新|", texts(dialog));

        // force=1 makes the update forced: only the message and the confirm button stay visible,
        // and the dialog can't be cancelled.
        ActivityController<MainActivity> controller = launch("force=1");
        dialog = dialog();
        assertEquals("修复问题|立即更新|", texts(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        // Destroying the activity dismisses the dialog through onDestroy.
        controller.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateButtonDownloadsAndInstalls() throws Exception {
        // Permission is granted, so confirm goes straight to downloading.
        storage(true);
        // A fresh file in the app cache directory, which the test expects to be gone once the
        // update has run.
        File cached = new File(app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        launch();
        click(R.id.sure);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 shows the download's starting title before any progress.
        assertEquals("准备下载...", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
        installed();
        // Once installed, the file holds the served bytes, version 2 is stored under
        // updateVersionCode, no notification remains and the cache file was removed.
        assertEquals("apk v2", read(apk));
        assertEquals("2", prefs("updateVersionCode", ""));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(cached.exists());
    }

    @Test
    public void storagePermissionRequestedThenOpenedInSettings() throws Exception {
        storage(false);
        MainActivity activity = launch().get();
        click(R.id.sure);
        // Without permission, confirm first records permission_storage_key as 1 and requests the
        // permission with code 120.
        assertEquals("1", prefs("permission_storage_key", ""));
        assertEquals(120, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).clearNextStartedActivities();
        storage(true);
        // 0 is PERMISSION_GRANTED, so MainActivity restarts the download, which ends in an
        // install.
        activity.onRequestPermissionsResult(120, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        installed();

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Second round: the permission is still denied and was asked for before, so confirm shows
        // an alert asking the user to enable it instead of requesting again.
        activity = launch().get();
        click(R.id.sure);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(alert).contains("需要您开启存储权限!"));
        shadowOf(app).clearNextStartedActivities();
        // The positive button opens the app's details settings screen for a result with code 1200.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1200, settings.requestCode);
        shadowOf(app).clearNextStartedActivities();
        storage(true);
        // Coming back with storage now granted makes onActivityResult start the download, whatever
        // the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        installed();
    }

    @Test
    public void silentUpdateOnWifiIsOfferedOnTheNextCheck() throws Exception {
        storage(true);
        network(ConnectivityManager.TYPE_WIFI);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The package manager is told that the archive at the apk path carries the installed app's
        // own signatures, so isSignedAsApp passes.
        packages.setPackageArchiveInfo(apk.getPath(), app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES));
        // force=2 on Wi-Fi downloads in the background with no dialog; the stored version 2 marks
        // the finished file.
        launch("force=2");
        assertTrue(await(() -> "2".equals(prefs("updateVersionCode", ""))));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(apk.exists());

        // The next check offers the update, and confirm installs the file already downloaded at
        // once, without waiting.
        launch("force=2");
        click(R.id.sure);
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // On a mobile network the stored, correctly signed file is still installed directly.
        network(ConnectivityManager.TYPE_MOBILE);
        launch("force=2");
        click(R.id.sure);
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // another app's package in its place is not installed but downloaded anew
        packages.setPackageArchiveInfo(apk.getPath(), null);
        launch("force=2");
        click(R.id.sure);
        // Nothing is started right after the click; installed() then waits for the install that
        // follows the new download.
        assertNull(shadowOf(app).getNextStartedActivity());
        installed();
    }

    @Test
    public void upToDateDeletesStaleApk() throws Exception {
        // The non-short-circuit | makes sure both mkdirs and createNewFile run; the assertion
        // holds if either created something.
        assertTrue(apk.getParentFile().mkdirs() | apk.createNewFile());
        // A release v_no of 1 is treated as not newer, so the old apk is deleted and no dialog is
        // shown.
        launch("v_no=1");
        assertTrue(await(() -> !apk.exists()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void injectConfigDownloadsOnceAndSetsSwitches() throws Exception {
        write("mycss.css", "a{}");
        write("myjs.js", "f()");
        // Both inject switches are on, with codes 3 and 4 and files for the server to hand out.
        String[] inject = {"cssopen=1", "cssno=3", "css=mycss.css", "jsopen=1", "jsno=4", "js=myjs.js"};
        launch(inject);
        File css = new File(app.getExternalCacheDir(), "mycss.css");
        File js = new File(app.getExternalCacheDir(), "myjs.js");
        // Waits for both paths in the external cache, which FileDownloader stores only after each
        // download completes.
        assertTrue(await(() -> js.getPath().equals(prefs("downloadjspath", "")) && css.getPath().equals(prefs("downloadcsspath", ""))));
        assertEquals("a{}", read(css));
        assertEquals("f()", read(js));
        // The codes are stored as strings and the switches as ints, so defaults of the matching
        // type have to be passed.
        assertEquals(Arrays.asList("3", "4", 1, 1), Arrays.asList(prefs("cssCode", ""), prefs("jsCode", ""), prefs("InjectCssOpen", 0), prefs("InjectJsOpen", 0)));

        // The app now sends cssCode 3, equal to cssno, so the server returns an empty cssurl and
        // the changed css is not fetched; the 300 ms sleep gives a download that should not happen
        // time to show up.
        write("mycss.css", "b{}");
        launch(inject);
        dialog();
        Thread.sleep(300);
        assertEquals("a{}", read(css));

        // cssopen=0 switches off only css.
        launch("cssopen=0", "jsopen=1");
        dialog();
        assertEquals(Arrays.asList(0, 1), Arrays.asList(prefs("InjectCssOpen", -1), prefs("InjectJsOpen", -1)));
        // With neither switch in the release, no inject object is sent, and both switches end up
        // stored as 0.
        launch();
        dialog();
        assertEquals(Arrays.asList(0, 0), Arrays.asList(prefs("InjectCssOpen", -1), prefs("InjectJsOpen", -1)));
    }

    @Test
    public void noNetworkNoCheck() throws Exception {
        // No active network, so no server call is made: no dialog appears and firstPostTime is
        // never stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        // Sleeping, then idling, gives any background request and its callback a chance to run
        // before the test asserts that nothing happened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", prefs("firstPostTime", ""));
    }
}
