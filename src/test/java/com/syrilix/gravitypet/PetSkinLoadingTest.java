/*
 * Checks how PetMakerActivity maps skin ids to storage and how PetBitmapLoader loads them. Small
 * built-in ids such as 3 resolve to drawable resources, while ids without one give 0, which the
 * loader turns into null. Id 1000 names a PNG in the files directory, which loads as null until it
 * exists and is then decoded downscaled into ARGB_8888.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class PetSkinLoadingTest {
    @Test
    public void builtInAndCustomSkinsLoadAsPetViewAsksForThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int france = PetMakerActivity.builtInSkinResource(3);
        assertEquals("skin_france", context.getResources().getResourceEntryName(france));
        assertNotNull(PetBitmapLoader.resource(context.getResources(), france));
        // Id 15 has no built-in skin, and resource id 0 loads as null rather than throwing.
        assertEquals(0, PetMakerActivity.builtInSkinResource(15));
        assertNull(PetBitmapLoader.resource(context.getResources(), 0));

        assertEquals(0, PetMakerActivity.builtInSkinResource(1000));
        File custom = PetMakerActivity.skinFile(context, 1000);
        assertEquals(new File(context.getFilesDir(), "edited_skin_1000.png"), custom);
        // The loader returns null for a file that is not there yet.
        assertNull(PetBitmapLoader.file(custom.getAbsolutePath()));
        try (FileOutputStream out = new FileOutputStream(custom)) {
            Bitmap.createBitmap(1200, 600, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap loaded = PetBitmapLoader.file(custom.getAbsolutePath());
        // The 1200×600 RGB_565 image comes back at a quarter of each edge (300×150) and converted
        // to ARGB_8888.
        assertEquals(300, loaded.getWidth());
        assertEquals(150, loaded.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, loaded.getConfig());
    }
}
