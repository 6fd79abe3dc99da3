/*
 * Draws the pet's face from 33 numbered expression bitmaps, which load fills once into a static
 * array shared by every instance. draw asks CountryExpressionSequence for an image number from the
 * emotion state, a sleep flag and the blink value. It then scales the image to the radius and
 * shifts it by gaze. tick lets callers advance at most once per 120 ms. Nothing is drawn until
 * load has run.
 */
package com.syrilix.gravitypet;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class CountryPetFace {
    private static volatile Bitmap[] images;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();
    private final CountryExpressionSequence sequence = new CountryExpressionSequence();
    private long nextTick;

    static synchronized void load(AssetManager assets) {
        if  (images != null) return;
        // Index 0 stays unused so that asset n lands at index n. A file that fails to open leaves
        // its slot null, and draw then skips that frame.
        Bitmap[] loaded = new Bitmap[34];
        for (int number = 1; number <= 33; number++) {
            try (InputStream input = assets.open(String.format(Locale.ROOT,
                    "expressions/%03d.png", number))) {
                loaded[number] = BitmapFactory.decodeStream(input);
            } catch (IOException error) {
                Log.e("CountryFace", "Missing expression " + number, error);
            }
        }
        // The array is assigned only after the loop, so a reader of the volatile field never sees
        // it partly filled.
        images = loaded;
    }

    boolean tick(long now) {
        if  (now < nextTick) return false;
        nextTick = now + 120;
        return true;
    }

    void draw(Canvas canvas, int skin, float radius, PetFaceMotion motion,
            CountryPetEmotion emotion, float sleep, boolean dragging, long now) {
        Bitmap[] cache = images;
        if  (cache == null) return;
        // A sleep level above 0.6 counts as asleep.
        int number = sequence.select(now, emotion.state(now, dragging),
                sleep > .6f, motion.blink);
        Bitmap image = cache[number];
        if  (image == null) return;
        // The width is 1.48 times the radius, and the height keeps the bitmap's aspect ratio. Gaze
        // offsets scale with radius/50, and the face sits 5% of the radius below the centre.
        float width = 1.48f * radius;
        float height = width * image.getHeight() / image.getWidth();
        float horizontal = motion.gazeX * .45f * radius / 50f;
        float vertical = 0.05f * radius + motion.gazeY * .35f * radius / 50f;
        target.set(horizontal - width / 2, vertical - height / 2,
                horizontal + width / 2, vertical + height / 2);
        canvas.drawBitmap(image, null, target, paint);
    }
}
