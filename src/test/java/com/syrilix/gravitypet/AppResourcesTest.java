package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class AppResourcesTest {
    @Test
    public void committedIdsReachTheCompiledResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("取消", context.getString(R.string.voice_disclosure_cancel));
        Bitmap skin = BitmapFactory.decodeResource(context.getResources(), R.drawable.skin_france);
        assertNotNull(skin);
        assertEquals("skin_france", context.getResources().getResourceEntryName(R.drawable.skin_france));
    }
}
