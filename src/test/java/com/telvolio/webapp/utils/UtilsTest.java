/*
 * Robolectric tests of ImageUtils and CancellableHandlerTask: sampled decoding of large JPEGs,
 * inserting an image into MediaStore with a scan broadcast, recompressing into the external cache,
 * and delayed runs on the main looper that cancel prevents. The test images are random-noise JPEGs
 * from a fixed seed, so their sizes repeat.
 */
package com.telvolio.webapp.utils;

import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.*;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    // a photo-like JPEG: noise, which JPEG can't shrink much
    private File image(int width, int height) throws Exception {
        // OR-ing 0xff000000 sets alpha to full, so every pixel is opaque.
        int[] pixels = new int[width * height];
        // Seed 1 makes each run produce the same image and the same file size.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt();
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the source large, so a lower-quality recompression is clearly
            // smaller.
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void loadSampledBitmapSamplesLargeImagesOnly() throws Exception {
        // 2000x1000 comes back as 500x250, a quarter per side; 400x1600 as height 800, half; and
        // 300x200 unchanged.
        Bitmap large = ImageUtils.loadSampledBitmap(image(2000, 1000).getPath());
        assertEquals(500, large.getWidth());
        assertEquals(250, large.getHeight());
        Bitmap tall = ImageUtils.loadSampledBitmap(image(400, 1600).getPath());
        assertEquals(800, tall.getHeight());
        Bitmap small = ImageUtils.loadSampledBitmap(image(300, 200).getPath());
        assertEquals(300, small.getWidth());
    }

    @Test
    public void saveImageToGalleryInsertsAndScans() throws Exception {
        // Robolectric's fake MediaStore keeps Android 10's rules; this app (target 23) writes _data as before them
        ShadowContentResolver.registerProviderInternal("media", null);
        File file = image(10, 10);
        ImageUtils.saveImageToGallery(app, file.getPath());
        // Both lists must be non-empty; get(0) throws otherwise, which fails the test.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The file's absolute path goes into the _data column, with type image/jpeg.
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        assertEquals(Uri.fromFile(file), broadcast.getData());
    }

    @Test
    public void compressImageWritesJpegToExternalCache() throws Exception {
        File source = image(600, 400);
        // Quality 50 from a quality-100 noise image: the result keeps 600x400 but must be under
        // half the source's bytes.
        File compressed = ImageUtils.compressImage(app, 50, source.getPath());
        assertEquals(app.getExternalCacheDir(), compressed.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        BitmapFactory.decodeFile(compressed.getPath(), options);
        assertEquals(600, options.outWidth);
        assertEquals(400, options.outHeight);
        assertTrue(compressed.length() < source.length() / 2);
    }

    @Test
    public void cancellableTaskRunsAfterItsDelayUnlessCancelled() {
        // Counts runs; CancellableHandlerTask supplies postDelayed and cancel.
        class Counted extends CancellableHandlerTask {
            int runs;

            public void run() {
                runs++;
            }
        }
        Counted task = new Counted(), cancelled = new Counted();
        task.postDelayed(100);
        cancelled.postDelayed(100);
        cancelled.cancel();
        // Timing: at 50 ms neither task has run; at 150 ms the 100 ms task has run once and the
        // cancelled one has not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, task.runs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, task.runs);
        assertEquals(0, cancelled.runs);
    }
}
