/*
 * Deletes files under the app cache directory, recursively, whose modification time is at least
 * numDays days old.
 */
package com.telvolio.webapp.browser.x5;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;

public class X5Browser {
    //清除缓存目录中numDays天之前的文件
    public static void clearCacheFolder(Context context, int numDays) {
        // numDays 0 makes the current time the cutoff, so every existing file qualifies; int times
        // the long constant is computed in long, so large day counts do not overflow.
        clearCacheFolder(context.getCacheDir(), System.currentTimeMillis() - numDays * DateUtils.DAY_IN_MILLIS);
    }

    private static void clearCacheFolder(File dir, long before) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // A directory is emptied first and then removed as well if it is old enough;
            // File.delete fails quietly on a directory that still holds newer files.
            if (file.isDirectory())
                clearCacheFolder(file, before);
            if (file.lastModified() <= before)
                file.delete();
        }
    }
}
