/*
 * Draws a BalloonBody textured with a bitmap. The mesh is built once using the bitmap's pixel size
 * as texture space, and each draw refreshes vertex positions from the body before rendering
 * triangles through a BitmapShader paint.
 */
package com.syrilix.gravitypet;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

final class BalloonRenderer {

    private final BalloonMesh mesh;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    BalloonRenderer(BalloonBody body, Bitmap bitmap) {
        mesh = new BalloonMesh(body, bitmap.getWidth(), bitmap.getHeight());
        // CLAMP repeats edge pixels for any texture coordinate outside the bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    void draw(Canvas canvas, BalloonBody body) {
        mesh.update(body);
        // drawVertices takes the number of float values, two per vertex, so the array length is
        // passed directly.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, mesh.positions.length,
                mesh.positions, 0, mesh.texture, 0, null, 0, null, 0, 0, paint);
    }
}
