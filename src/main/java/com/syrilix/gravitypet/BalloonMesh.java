/*
 * Builds a triangle fan for a deformable balloon, with one triangle per outline point joining the
 * body's center, point i and point i+1. Texture coordinates are fixed once in the constructor from
 * the body's rest-state u/v values scaled to bitmap pixels. Positions are rewritten by update from
 * the body's current points, so update must receive a body whose point count matches the one used
 * at construction.
 */
package com.syrilix.gravitypet;

final class BalloonMesh {

    private final int count;
    final float[] positions;
    final float[] texture;

    BalloonMesh(BalloonBody body, int width, int height) {
        count = body.count;
        // Each triangle takes six floats (three x,y vertices); for example, 8 points give 48
        // floats.
        positions = new float[count * 6];
        texture = new float[count * 6];

        for (int i = 0; i < count; i++) {
            int offset = i * 6;
            // The modulo closes the ring: with 8 points, triangle 7 uses point 7 and point 0.
            int next = (i + 1) % count;

            texture[offset] = (float) (width * body.restCenterU);
            texture[offset + 1] = (float) (height * body.restCenterV);
            texture[offset + 2] = (float) (width * body.restU[i]);
            texture[offset + 3] = (float) (height * body.restV[i]);
            texture[offset + 4] = (float) (width * body.restU[next]);
            texture[offset + 5] = (float) (height * body.restV[next]);
        }

        // Filling positions here makes the mesh drawable before any later update.
        update(body);
    }

    void update(BalloonBody body) {
        // Both arrays were sized from the original count, so a different count would misalign
        // positions with texture.
        if (body.count != count) {
            throw new IllegalArgumentException("Mesh topology changed");
        }

        float centerX = (float) body.centerX();
        float centerY = (float) body.centerY();

        for (int i = 0; i < count; i++) {
            int offset = i * 6;
            int next = (i + 1) % count;

            positions[offset] = centerX;
            positions[offset + 1] = centerY;
            positions[offset + 2] = (float) body.x[i];
            positions[offset + 3] = (float) body.y[i];
            positions[offset + 4] = (float) body.x[next];
            positions[offset + 5] = (float) body.y[next];
        }
    }
}
