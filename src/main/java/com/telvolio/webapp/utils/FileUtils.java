/*
 * Turns a plain path or a file: URI into a File, using the URI's decoded path.
 */
package com.telvolio.webapp.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {
    //路径或file:地址
    public static File getFile(String url) {
        return new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }
}
