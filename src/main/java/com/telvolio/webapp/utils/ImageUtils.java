/*
 * Reads, downsamples and re-encodes images, adds saved files to the media store, and compresses a
 * file with the Compressor library into the external cache directory. loadSampledBitmap reads the
 * image size first and picks a whole-number sample size. It then decodes the image and passes the
 * bitmap to compressBitmap, which lowers JPEG quality in steps of ten until the data is about 100
 * KB. saveImageToGallery adds a media store row for an existing file and then calls scanMediaFile
 * so the gallery can list it.
 */
package com.telvolio.webapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {

    //图片压缩
    public static Bitmap loadSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills in outWidth and outHeight and does
        // not load any pixels. The flag is cleared again so the second decode returns a real
        // bitmap.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        int w = options.outWidth;
        int h = options.outHeight;
        int maxHeight = 800;
        int maxWidth = 480;
        int sampleSize = 1;
        // Only the longer side is checked against its limit: 480 for wide images, 800 for tall
        // ones. Square images keep sample size 1. Example: a 2000x1000 image gives 2000/480 = 4,
        // so it is decoded at about 500x250.
        if (w > h && w > maxWidth) {
            sampleSize = options.outWidth / maxWidth;
        } else if (w < h && h > maxHeight) {
            sampleSize = options.outHeight / maxHeight;
        }
        if (sampleSize <= 0) sampleSize = 1;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(path, options);
        return compressBitmap(bitmap);
    }

    // 质量压缩，100kb
    private static Bitmap compressBitmap(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is first encoded at quality 100, so an image already under 100 KB goes through
        // one JPEG encoding and no quality reduction.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 100;
        // Size is compared in whole kilobytes using integer division. Each pass encodes the
        // original bitmap again: the first pass repeats quality 100, and later passes use 90, 80
        // and so on. After the quality 0 pass, quality becomes -10 and the loop stops whatever the
        // size.
        while (baos.toByteArray().length / 1024 > 100 && quality >= 0) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            // 这里压缩quality%，把压缩后的数据存放到baos中
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;// 每次都减少10
        }
        // The returned bitmap is a new one decoded from the final JPEG bytes, so it includes that
        // compression loss.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
    }


    /**
     * 保存图片到图库
     */
    public static void saveImageToGallery(Context context, String url) {
        File file = FileUtils.getFile(url);
        ContentValues values = new ContentValues();
        // The row only records the file path and a JPEG MIME type, whatever format the file really
        // has.
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        scanMediaFile(context, file);
    }

    /**
     * 通知系统在媒体库中扫描刚刚保存的文件, 在媒体库中设置可见
     */
    public static void scanMediaFile(Context context, File file) {
        // From KitKat on, a scan request is broadcast for this one file. Older releases get a
        // media-mounted broadcast for the whole external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            scanIntent.setData(contentUri);
            context.sendBroadcast(scanIntent);
        } else {
            // 通过发送广播的方式来通知系统更新媒体
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * 图片压缩
     */
    public static File compressImage(Context context, int quality, String imgPath) {
        File destFile = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            // Only the size is read here. The original width and height become the Compressor's
            // maximum size, so the output is not made smaller in pixels and only the quality
            // setting changes it.
            BitmapFactory.decodeFile(new File(imgPath).getAbsolutePath(), option);
            destFile = new Compressor(context).setMaxWidth(option.outWidth)
                    .setMaxHeight(option.outHeight)
                    .setDestinationDirectoryPath(context.getExternalCacheDir().getAbsolutePath())
                    .setQuality(quality)
                    .compressToFile(new File(imgPath));
        } catch (IOException e) {
            // If an IOException occurs, the stack trace is printed and null is returned, so
            // callers must check the result for null.
            e.printStackTrace();
        }
        return destFile;
    }
}
