package com.syrilix.gravitypet;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

/** Decodes skin images at about the texture size PetView draws them with; null when they can't be read. */
final class PetBitmapLoader {
    private static final int TARGET_SIDE = 300;

    private PetBitmapLoader() {}

    static Bitmap file(String path) {
        try {
            BitmapFactory.Options options = bounds();
            try (InputStream input = new FileInputStream(path)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            if (!sample(options)) return null;
            try (InputStream input = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Throwable error) {
            return null;
        }
    }

    static Bitmap resource(Resources resources, int id) {
        try {
            BitmapFactory.Options options = bounds();
            BitmapFactory.decodeResource(resources, id, options);
            if (!sample(options)) return null;
            return BitmapFactory.decodeResource(resources, id, options);
        } catch (Throwable error) {
            return null;
        }
    }

    private static BitmapFactory.Options bounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        return options;
    }

    private static boolean sample(BitmapFactory.Options options) {
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;
        options.inJustDecodeBounds = false;
        options.inSampleSize = BitmapDecodePolicy.sampleSize(options.outWidth, options.outHeight, TARGET_SIDE);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return true;
    }
}
