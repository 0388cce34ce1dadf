/*
 * Registers itself with AppExitManager, then hands the update check to an UpdateManager along with
 * the configured last update time. Both result callbacks restart that manager's download once
 * write-storage permission is held: 120 is the request code of a runtime permission request, and
 * 1200 that of a return from another screen. onDestroy closes the manager's dialogs.
 */
package com.telvolio.webapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.manager.AppExitManager;
import com.telvolio.webapp.utils.UpdateManager;

public class MainActivity extends Activity {
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExitManager.getInstance().addActivity(this);
        updateManager = new UpdateManager(this);
        updateManager.checkUpdate(AppConfig.getInstance(this).lastUpdateTime);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read; an empty array, which Android gives when the
        // request is interrupted, starts nothing.
        if (requestCode == 120 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            updateManager.startDownload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; only whether the permission is held now decides.
        if (requestCode == 1200 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            updateManager.startDownload();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the activity is torn down, so none stays showing after
        // destroy.
        updateManager.dismissDialogs();
        super.onDestroy();
    }
}
