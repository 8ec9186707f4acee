/*
 * Built by with(context), given the uris by loadFromUri, and run by get(), which calls compress
 * once per uri. compress reads the uri twice: a bounds-only decode finds the size, and a second
 * decode samples it down by a power of two. A final scale and a JPEG write at quality 80 then
 * produce a new temp file.
 */
package com.valmelor.center.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses picked images: each is decoded through the ContentResolver, scaled down so that its
 * longest side is at most 1280 px, and written as a JPEG into the cache dir.
 */
public class Luban {

    private static final int MAX_SIDE = 1280;

    private final Context context;
    /**
     * Starts empty, so get() without loadFromUri returns an empty list. loadFromUri keeps the
     * caller's list itself, so changes made to it before get() are seen.
     */
    private List<Uri> uris = new ArrayList<>();

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban loadFromUri(List<Uri> uris) {
        this.uris = uris;
        return this;
    }

    /**
     * Returns one file per uri, in the same order. Fails on the first image that cannot be read
     * or written.
     */
    public List<File> get() throws IOException {
        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            files.add(compress(uri));
        }
        return files;
    }

    private File compress(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int longest = Math.max(options.outWidth, options.outHeight);
        // The largest power of two that keeps the longest side at least MAX_SIDE: a 4000 px side
        // decodes at 1/2 (2000 px) and is then scaled to 1280 px.
        options.inSampleSize = 1;
        // A side of 2559 px keeps the sample at 1, since 2559 / 2 = 1279 falls below MAX_SIDE.
        while (longest / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        // A new stream is opened because the bounds decode consumed the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    bitmap.getWidth() * MAX_SIDE / side, bitmap.getHeight() * MAX_SIDE / side, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        // createTempFile gives each call a new name in the cache dir, so repeated compressions do
        // not overwrite one another.
        File file = File.createTempFile("luban", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            bitmap.recycle();
        }
        return file;
    }
}
