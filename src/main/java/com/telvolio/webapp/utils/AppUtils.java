/*
 * Static helpers for the update flow: the network type, whether a file exists, the installed
 * version code, a signature check of a downloaded package against the installed app, and handing
 * an APK to the system installer.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

public class AppUtils {
    //0 无网络, 1 WIFI, 2 其他网络
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        // Example: a connected Wi-Fi network gives 1, a connected mobile network gives 2, and no
        // active network or one still connecting gives 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; 0 is the result if it is not.
            return 0;
        }
    }

    // a package passes only when it is signed as this app is
    public static boolean isSignedAsApp(Context context, File file) {
        PackageManager manager = context.getPackageManager();
        PackageInfo apk = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        try {
            // Arrays.equals compares the complete signature arrays in order, so an archive with an
            // extra or missing signer fails, as does one the package manager can't parse, which
            // makes apk null.
            return apk != null && Arrays.equals(apk.signatures, manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void installApkFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because the context may be the application rather than an activity, and Android
        // rejects such starts without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
