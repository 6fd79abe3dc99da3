package com.syrilix.gravitypet;

import android.content.res.Resources;
import android.graphics.Bitmap;

final class PetBitmapLoader {
    private PetBitmapLoader() {}

    static Bitmap file(String path) {
        return null;
    }

    static Bitmap resource(Resources resources, int id) {
        return null;
    }
}
