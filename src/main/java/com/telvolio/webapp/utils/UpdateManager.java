/*
 * Checks a server for app updates, shows update or message dialogs, downloads the new APK to
 * external storage and installs it. It also downloads CSS and JS files and stores whether each is
 * switched on in preferences. checkUpdate first calls the status endpoint: a null body stops
 * there, code "200" or a failed call goes on to fetchUpdateConfig, and any other code goes
 * straight to handleUpdateResponse. fetchUpdateConfig sends the stored CSS and JS codes, applies
 * the inject settings and then handles the update data. The download entry points set the URL,
 * version and mode fields that startDownload reads, and downloadHandler turns download messages
 * into a notification and installs the APK when it finishes.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.dialog.MessageDialog;
import com.telvolio.webapp.dialog.UpdateDialog;
import com.telvolio.webapp.manager.AppExitManager;
import com.telvolio.webapp.modes.UpdateMode;
import com.kyxwax.kipqjfx.R;

import java.io.File;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateManager {
    /**
     * Kept so that dismissDialogs can close whichever dialog handleUpdateResponse showed. The
     * click listeners read these fields, so each one is assigned before its dialog is shown.
     */
    private UpdateDialog updateDialog = null;
    private MessageDialog messageDialog = null;
    /**
     * The storage permission code casts this to MainActivity, so it must be that activity whenever
     * a download is started.
     */
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkUpdate(final String lastUpdateTime) {
        //只有有网才检查更新
        if (AppUtils.getNetworkType(context) == 0) {
            return;
        }

        // The thread only queues the call. Retrofit's enqueue runs the request off the thread and,
        // on Android, delivers callbacks on the main thread by default, which lets the callbacks
        // show dialogs.
        new Thread() {
            public void run() {
                Call<UpdateMode> api = MainApplication.getServerAPI().getUpdateStatus(AppConfig.getInstance(context).statusId);
                api.enqueue(new Callback<UpdateMode>() {
                    @Override
                    public void onResponse(Call<UpdateMode> call,
                                           Response<UpdateMode> response) {
                        // A null body, as Retrofit gives for an error HTTP status, ends the check
                        // here with no fallback to fetchUpdateConfig.
                        if (response.body() == null) {
                            return;
                        }

                        UpdateMode updateMode = response.body();
                        if (updateMode == null) {
                            fetchUpdateConfig(lastUpdateTime);
                        } else if ("200".equals(updateMode.getCode())) {
                            fetchUpdateConfig(lastUpdateTime);
                        } else {
                            handleUpdateResponse(updateMode);
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateMode> call, Throwable t) {
                        Log.d("tag", t.toString());
                        // A failed status call does not stop the update check; the update
                        // configuration is still fetched.
                        fetchUpdateConfig(lastUpdateTime);
                    }
                });
            }
        }.start();
    }

    private void fetchUpdateConfig(final String lastUpdateTime) {
        new Thread() {
            public void run() {
                // Stays "-1" unless a CSS file was downloaded before and still exists. If the
                // local copy is gone, the server gets "-1" even when a code is stored.
                String cssCode = "-1";
                String cssPath = (String) PrefsHelper.get(context, "downloadcsspath", "");
                if (!TextUtils.isEmpty(cssPath) && AppUtils.fileExists(cssPath)) {
                    cssCode = (String) PrefsHelper.get(context, "cssCode", "");
                    if (TextUtils.isEmpty(cssCode))
                        cssCode = "-1";
                }

                String jsCode = "-1";
                String jsCodePath = (String) PrefsHelper.get(context, "downloadjspath", "");
                if (!TextUtils.isEmpty(jsCodePath) && AppUtils.fileExists(jsCodePath)) {
                    jsCode = (String) PrefsHelper.get(context, "jsCode", "");
                    if (TextUtils.isEmpty(jsCode))
                        jsCode = "-1";
                }

                // Sends the app id and key, the installed version code, the caller's last update
                // time, the JS code and then the CSS code, and the device brand, model and OS
                // release.
                Call<UpdateMode> api = MainApplication.getServerAPI()
                        .getUpdateInfo(AppConfig.getInstance(context).appId,
                                AppConfig.getInstance(context).appKey,
                                AppUtils.getVersionCode(context) + "",
                                lastUpdateTime,
                                jsCode,
                                cssCode,
                                Build.BRAND,
                                Build.MODEL,
                                Build.VERSION.RELEASE
                        );

                api.enqueue(new Callback<UpdateMode>() {
                    @Override
                    public void onResponse(Call<UpdateMode> call, Response<UpdateMode> response) {
                        if (response.body() == null) {
                            return;
                        }
                        UpdateMode updateMode = response.body();
                        // Inject settings are applied before the update response is handled, so
                        // the preference flags and file downloads start even when an error dialog
                        // follows.
                        applyInjectConfig(updateMode);
                        handleUpdateResponse(updateMode);
                    }

                    @Override
                    public void onFailure(Call<UpdateMode> call, Throwable t) {
                        Log.d("tag", t.toString());
                    }
                });
            }
        }.start();
    }

    //后台下载更新
    public void downloadSilently(String url, String version) {
        // startDownload reads these fields instead of taking parameters, so they must be set
        // before it runs, and they stay set if it is called again later.
        this.downloadUrl = url;
        this.versionCode = version;
        // With this flag false, startDownload calls downloadApkInBackground and passes no handler,
        // so no progress notification appears.
        showNotification = false;
        if (checkStoragePermission())
            startDownload();
    }

    //前台下载更新
    public void downloadWithNotification(String url, String version) {
        this.downloadUrl = url;
        this.versionCode = version;
        this.showNotification = true;
        if (checkStoragePermission())
            startDownload();
    }

    /**
     * Returns true only when write-storage permission is already granted. Otherwise it either asks
     * for the permission or shows a dialog, and returns false, so no download starts in this call.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permissionStr = (String) PrefsHelper.get(context, "permission_storage_key", "");
            // A stored key means the permission was asked for before. If Android now gives no
            // reason to show, the user most likely chose not to be asked again, so the user is
            // sent to the app's settings page instead of being asked again.
            if (!TextUtils.isEmpty(permissionStr) && !ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("需要您开启存储权限!")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                ((MainActivity) context).startActivityForResult(intent, 1200);
                            }
                        })
                        .create()
                        .show();
                return false;

            }

            //第一次请求
            if (TextUtils.isEmpty(permissionStr)) {
                PrefsHelper.put(context, "permission_storage_key", "1");
            }
            // Request code 120 identifies this request in the activity's permission result
            // callback.
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Defaults to true. Both download entry points set it before startDownload reads it.
     */
    private boolean showNotification = true;
    private String downloadUrl;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the target version number as a string and is passed on to FileDownloader.
     */
    private String versionCode;

    /**
     * The no-argument Handler uses the looper of the thread that creates this UpdateManager, so
     * the object must be built on a thread that has a looper. The handler uses notificationBuilder
     * and notificationManager, which only showDownloadNotification sets.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                //开始下载
                case 1:
                    notificationBuilder.setContentTitle("开始下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;

                //下载进度
                case 2:
                    // arg1 is a percentage of the maximum of 100, so a value of 37 shows a bar 37%
                    // full.
                    int progress = msg.arg1;
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentTitle("正在下载...");
                    notificationBuilder.setContentText("正在下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;

                //下载异常
                case 3:
                    notificationManager.cancel(0);
                    break;

                //下载完成
                case 4:
                    notificationManager.cancel(0);
                    // Removes the progress notification and then installs from apkPath, the same
                    // file the notified download wrote to.
                    installApk(new File(apkPath));
                    break;
            }
        }
    };

    /**
     * handleUpdateResponse builds this same path itself from the external storage root and
     * "/update.apk", so the two must stay the same.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "update.apk";

    public void startDownload() {
        // The notified download starts only when external storage is mounted; otherwise nothing
        // happens and no message is shown.
        if (showNotification) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(apkPath);
                // An existing update.apk is removed first, so the file at apkPath can only come
                // from this download.
                if (file.exists()) {
                    file.delete();
                }
                // The notification must exist before downloadApk can post messages, because the
                // handler uses the builder and the manager that this call creates.
                showDownloadNotification();
                new FileDownloader().downloadApk(context, downloadUrl, apkPath, versionCode, downloadHandler);
            }
        } else {
            new FileDownloader().downloadApkInBackground(context, downloadUrl, apkPath, versionCode);
        }
    }

    private void installApk(File file) {
        X5Browser.clearCacheFolder(context, 0);
        AppUtils.installApkFile(context, file);
    }

    private void showDownloadNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification needs a registered channel whose id matches the
            // builder's id "bsl". Creating a channel that already exists does no harm.
            NotificationChannel notificationChannel = new NotificationChannel("bsl", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(context, "bsl");

        // Tapping the notification opens MainActivity. FLAG_ONE_SHOT means the PendingIntent can
        // be used only once.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 200, new Intent(context, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(notificationIntent).setContentTitle("准备下载...").setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setOngoing(false).setSmallIcon(R.mipmap.ic_launcher).setProgress(100, 0, false);
        // Id 0 is reused by every later notify and cancel in the handler, so they all update this
        // one notification.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Dismisses and clears each dialog that exists; a dialog that was never created is skipped.
     */
    public void dismissDialogs() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Sets InjectCssOpen and InjectJsOpen to 1 or 0 from the inject block, and to 0 when there is
     * no block. A flag is set to 1 even when the file URL is empty, in which case no code is saved
     * and nothing is downloaded.
     */
    private void applyInjectConfig(UpdateMode updateMode) {
        if (updateMode.getInject() != null) {
            //应用css，js配置
            String downloadPath = null;
            // Uses the external cache directory first, then the internal cache. If neither gives a
            // path, the method returns and leaves both flags unchanged.
            if (context.getExternalCacheDir() != null)
                downloadPath = context.getExternalCacheDir().getAbsolutePath();

            //拿不到外部存储，改为内部存储路径
            if (downloadPath == null) {
                downloadPath = context.getCacheDir().getAbsolutePath();
                if (TextUtils.isEmpty(downloadPath))
                    return;
            }

            //css
            if (!TextUtils.isEmpty(updateMode.getInject().getCssopen()) && updateMode.getInject().getCssopen().equals("1")) {
                if (!TextUtils.isEmpty(updateMode.getInject().getCssurl())) {

                    // The CSS code is saved before the download starts, and fetchUpdateConfig
                    // later sends it once the stored CSS path exists.
                    PrefsHelper.put(context, "cssCode", updateMode.getInject().getCssno());

                    //下载css文件
                    FileDownloader downloader = new FileDownloader();
                    // The file is written to a fixed name in the chosen cache directory. The last
                    // argument is 0 here and 1 for the JS download.
                    downloader.downloadInjectFile(context, updateMode.getInject().getCssurl(),
                            downloadPath + File.separator + "mycss.css", 0);
                }
                //cssstatus
                PrefsHelper.put(context, "InjectCssOpen", 1);

            } else {
                //cssstatus
                PrefsHelper.put(context, "InjectCssOpen", 0);
            }

            //js
            if (!TextUtils.isEmpty(updateMode.getInject().getJsopen()) && updateMode.getInject().getJsopen().equals("1")) {
                if (!TextUtils.isEmpty(updateMode.getInject().getJsurl())) {

                    PrefsHelper.put(context, "jsCode", updateMode.getInject().getJsno());

                    //下载js文件
                    FileDownloader downloader = new FileDownloader();
                    downloader.downloadInjectFile(context, updateMode.getInject().getJsurl(),
                            downloadPath + File.separator + "myjs.js", 1);
                }
                PrefsHelper.put(context, "InjectJsOpen", 1);
            } else {
                PrefsHelper.put(context, "InjectJsOpen", 0);
            }
        } else {
            PrefsHelper.put(context, "InjectCssOpen", 0);
            PrefsHelper.put(context, "InjectJsOpen", 0);
        }
    }

    /**
     * Records when this first runs, then takes one path: an error dialog, a download prompt, reuse
     * of a checked APK or a silent download, or removal of a leftover update.apk when there is no
     * newer version.
     */
    public void handleUpdateResponse(final UpdateMode updateMode) {

        // firstPostTime is written only once, as epoch milliseconds in string form, and is never
        // overwritten here.
        String save = (String) PrefsHelper.get(context, "firstPostTime", "");

        if (TextUtils.isEmpty(save)) {
            long currentTime = (new Date()).getTime();
            PrefsHelper.put(context, "firstPostTime", currentTime + "");
        }

        //错误信息提示
        if (TextUtils.equals(updateMode.getCode(), UpdateMode.ERROR_CODE)) {
            messageDialog = new MessageDialog(context, updateMode.getMsg(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.hide();
                    // On OK, the app exits only when force is "1" and close is 1; in every other
                    // case the dialog is just hidden.
                    if ("1".equals(updateMode.getDatas().getForce()) && 1 == updateMode.getDatas().getClose()) {
                        AppExitManager.getInstance().exitApp();
                    } else if ("0".equals(updateMode.getDatas().getForce())) {
                        updateMode.getDatas().getClose();
                    }
                }
            });
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.showMessage(updateMode.getDatas().getTitle(), updateMode.getMsg(), updateMode.getDatas().getSite(), updateMode.getDatas().getSign(), " 确定");

            return;
        }

        // An update happens only when the server's v_no is greater than the installed version
        // code. For example, installed 12 with v_no 13 goes on, while v_no 12 leads to update.apk
        // being deleted.
        if (AppUtils.getVersionCode(context) < updateMode.getDatas().getV_no()) {
            // Force "1" shows a dialog that cannot be skipped, and any other non-empty value
            // except "2" shows an optional one; in both, confirming downloads with a notification.
            // An empty force or "2" goes to the branch that reuses or quietly fetches the APK.
            if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && !"2".equals(updateMode.getDatas().getForce())) {
                updateDialog = new UpdateDialog(context, "title", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        downloadWithNotification(updateMode.getDatas().getPath(), updateMode.getDatas().getV_no() + "");
                    }
                });

                // With touch outside and the back key both blocked, the confirm button is the only
                // way forward.
                if ("1".equals(updateMode.getDatas().getForce())) {
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                    updateDialog.showForceUpdate(updateMode.getMsg());
                } else {
                    updateDialog.showUpdate(context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_title),
                            context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_cancel),
                            context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_sure),
                            updateMode.getMsg());
                }
            } else {
                // Network type 1 skips the prompt and either reuses a checked APK or downloads
                // quietly. Every other network type shows a dialog before anything is downloaded.
                if (AppUtils.getNetworkType(context) == 1) {
                    final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/update.apk");

                    // The stored APK is reused only if it exists, the saved updateVersionCode
                    // equals this v_no, and AppUtils.isSignedAsApp accepts it. Otherwise it is
                    // downloaded again in the background.
                    if (file.exists() && (updateMode.getDatas().getV_no() + "").equals(PrefsHelper.get(context, "updateVersionCode", "")) && AppUtils.isSignedAsApp(context, file)) {
                        updateDialog = new UpdateDialog(context, "title", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateDialog.dismiss();
                                installApk(file);
                            }
                        });

                        if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && "1".equals(updateMode.getDatas().getForce())) {
                            updateDialog.setCanceledOnTouchOutside(false);
                            updateDialog.setCancelable(false);
                            updateDialog.showForceUpdate(updateMode.getMsg());
                        } else {
                            updateDialog.showUpdate(context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_title),
                                    context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_cancel),
                                    context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_sure),
                                    updateMode.getMsg());
                        }
                    } else {

                        downloadSilently(updateMode.getDatas().getPath(), updateMode.getDatas().getV_no() + "");
                    }
                } else {
                    updateDialog = new UpdateDialog(context, "title", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();

                            final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/update.apk");

                            // The file is checked again at click time, so an APK that was finished
                            // and matches this version in the meantime is installed instead of
                            // downloaded again.
                            if (file.exists() && (updateMode.getDatas().getV_no() + "").equals(PrefsHelper.get(context, "updateVersionCode", "")) && AppUtils.isSignedAsApp(context, file)) {
                                installApk(file);
                            } else {
                                downloadWithNotification(updateMode.getDatas().getPath(), updateMode.getDatas().getV_no() + "");
                            }
                        }
                    });

                    if (!TextUtils.isEmpty(updateMode.getDatas().getForce()) && "1".equals(updateMode.getDatas().getForce())) {
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setCancelable(false);
                        updateDialog.showForceUpdate(updateMode.getMsg());
                    } else {
                        updateDialog.showUpdate(context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_title),
                                context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_cancel),
                                context.getResources().getString(com.kyxwax.kipqjfx.R.string.update_sure),
                                updateMode.getMsg());
                    }
                }
            }

        } else {
            // With no newer version, a leftover update.apk is removed so a later check cannot
            // offer it for reuse.
            final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/update.apk");

            if (file.exists()) {
                file.delete();
            }
        }
    }

}
