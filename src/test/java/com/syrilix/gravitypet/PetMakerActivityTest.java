/*
 * Drives PetMakerActivity under Robolectric along its two ways of making the custom pet, skin id
 * 13. In the first, an image is picked from a content URI, then scaled and written to
 * skinFile(13). In the second, a finger stroke is drawn on the in-app canvas and saved. Each
 * successful path stores 13 under KEY_SKIN and finishes the activity, while an oversized image is
 * refused with a toast and no file.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class PetMakerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importedImageBecomesTheCustomPetAtTheTargetSize() throws IOException {
        // The 1200×800 source is halved to 600×400, so the aspect ratio is kept and the centre
        // pixel (300, 200) stays red.
        Bitmap image = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        pick(image);
        Bitmap saved = saved();
        assertEquals(600, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(300, 200));
        assertEquals(13, PetPreferences.get(app).getInt(PetPreferences.KEY_SKIN, 0));
    }

    @Test
    public void imagePastTheImportLimitsIsRefusedWithItsMessage() {
        // A width one past MAX_SOURCE_EDGE is enough for refusal, even with a height of 1.
        pick(Bitmap.createBitmap(ImageImportPolicy.MAX_SOURCE_EDGE + 1, 1, Bitmap.Config.ARGB_8888));
        assertEquals("图片尺寸过大", ShadowToast.getTextOfLatestToast());
        assertFalse(PetMakerActivity.skinFile(app, 13).exists());
    }

    @Test
    public void drawingIsSavedAsTheCustomPet() throws IOException {
        Intent draw = new Intent(app, PetMakerActivity.class).putExtra(PetMakerActivity.EXTRA_DRAW, true);
        PetMakerActivity activity = Robolectric.buildActivity(PetMakerActivity.class, draw).setup().get();
        // The activity's root view holds the drawing canvas as its first child and the save button
        // as its second.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View canvas = root.getChildAt(0);
        float end = canvas.getWidth() / 2f;
        // The stroke runs diagonally from (0, 0) to the canvas centre.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, end, end, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, end, end, 0));
        root.getChildAt(1).performClick();

        Bitmap saved = saved();
        assertEquals(ImageImportPolicy.TARGET_MAX_EDGE, saved.getWidth());
        // A point on that diagonal is saved fully opaque, while (450, 150), away from the stroke,
        // keeps alpha 0. The undrawn area is therefore stored transparent.
        assertEquals(255, Color.alpha(saved.getPixel(150, 150)));
        assertEquals(0, Color.alpha(saved.getPixel(450, 150)));
        assertEquals(13, PetPreferences.get(app).getInt(PetPreferences.KEY_SKIN, 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads back whatever PetMakerActivity wrote for skin 13.
     */
    private Bitmap saved() throws IOException {
        try (FileInputStream input = new FileInputStream(PetMakerActivity.skinFile(app, 13))) {
            return BitmapFactory.decodeStream(input);
        }
    }

    private void pick(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                uri, () -> new ByteArrayInputStream(png.toByteArray()));
        PetMakerActivity activity = Robolectric.buildActivity(PetMakerActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(activity.isFinishing());
    }
}
