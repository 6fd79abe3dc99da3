/*
 * Turns a sprite's alpha channel into a normalized collision shape in which the image spans -1 to
 * 1 on both axes. fromPixels counts pixels with alpha ≥ 64. For 20 fixed directions it keeps the
 * farthest visible pixel, removes duplicates and flattens near-straight corners. It then
 * classifies the result as a circle, capsule or convex polygon from aspect ratio, fill and radial
 * spread. Bad or fully transparent input returns the shared unit circle. A synchronized LRU map
 * keeps up to 40 results by key.
 */
package com.syrilix.gravitypet;

import java.util.LinkedHashMap;
import java.util.Map;

// 归一化碰撞几何：凸包顶点、包围盒与形状类别。
final class SkinCollisionGeometry {
    enum Kind { CIRCLE, CAPSULE, CONVEX_POLYGON }

    /**
     * MAX_HULL_VERTICES is both the number of probe directions and the upper bound on hull
     * vertices; the threshold applies to the top byte of each ARGB pixel.
     */
    static final int MAX_HULL_VERTICES = 20, ALPHA_THRESHOLD = 64;
    private static final int CACHE_LIMIT = 40;
    /**
     * Access order is on, so get also moves an entry; because reads mutate the map, every access
     * is synchronized. The least recently used entry is dropped when a 41st is added.
     */
    private static final LinkedHashMap<String, SkinCollisionGeometry> CACHE =
            new LinkedHashMap<String, SkinCollisionGeometry>(40, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, SkinCollisionGeometry> eldest) {
                    return size() > CACHE_LIMIT; }
            };
    /**
     * Unit direction vectors at 18° steps, 360/20.
     */
    private static final float[] SUPPORT_X = new float[MAX_HULL_VERTICES];
    private static final float[] SUPPORT_Y = new float[MAX_HULL_VERTICES];
    static {
        for (int i = 0; i < SUPPORT_X.length; i++) {
            double angle = 2.0 * Math.PI * i / SUPPORT_X.length;
            SUPPORT_X[i] = (float) Math.cos(angle); SUPPORT_Y[i] = (float) Math.sin(angle); }
    }
    private static final SkinCollisionGeometry UNIT_CIRCLE = circle(16);

    final float[] verticesX; final float[] verticesY;
    final Kind kind; final float circleCenterX; final float circleCenterY;
    final float circleRadius; final float minX; final float maxX; final float minY; final float maxY;
    /**
     * The bounding radius is measured from the image centre (origin), not from circleCenterX/Y.
     */
    final float boundingRadius;

    private SkinCollisionGeometry(float[] verticesX, float[] verticesY, Kind kind, float centerX,
                                  float centerY, float radius, float minX, float maxX, float minY, float maxY) {
        this.verticesX = verticesX; this.verticesY = verticesY; this.kind = kind;
        circleCenterX = centerX; circleCenterY = centerY; circleRadius = radius;
        this.minX = minX; this.maxX = maxX; this.minY = minY; this.maxY = maxY;
        float radiusSq = 0;
        for (int i = 0; i < verticesX.length; i++)
            radiusSq = Math.max(radiusSq, verticesX[i] * verticesX[i] + verticesY[i] * verticesY[i]);
        boundingRadius = (float) Math.sqrt(radiusSq);
    }

    static SkinCollisionGeometry unitCircle() { return UNIT_CIRCLE; }
    /**
     * A null key returns null and putCached ignores a null key or value.
     */
    static synchronized SkinCollisionGeometry getCached(String key) { return key == null ? null : CACHE.get(key); }
    static synchronized void putCached(String key, SkinCollisionGeometry value) {
        if (key != null && value != null) CACHE.put(key, value); }

    // Alpha mask 投影出凸包顶点；废弃几何自动回退单位圆。
    static SkinCollisionGeometry fromPixels(int[] pixels, int width, int height) {
        // A buffer shorter than width*height or a non-positive size falls back to the shared unit
        // circle.
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height)
            return UNIT_CIRCLE;
        float[] support = new float[MAX_HULL_VERTICES];
        float[] hullX = new float[MAX_HULL_VERTICES];
        float[] hullY = new float[MAX_HULL_VERTICES];
        // NEGATIVE_INFINITY marks directions that no pixel has scored yet.
        for (int i = 0; i < support.length; i++) support[i] = Float.NEGATIVE_INFINITY;
        int visibleCount = 0, left = width, right = -1, top = height, bottom = -1;
        double sumX = 0, sumY = 0;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Pixel centres map to normalized space with y growing downward, e.g. row 0 of 100
            // gives -0.99.
            float py = (y + 0.5f) / height * 2f - 1f;
            for (int x = 0; x < width; x++) {
                int alpha = pixels[row + x] >>> 24;
                if (alpha < ALPHA_THRESHOLD) continue;
                float px = (x + 0.5f) / width * 2f - 1f;
                visibleCount++; sumX += px; sumY += py;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
                // Each visible pixel is scored against every direction; the strict > keeps the
                // earliest pixel in scan order on ties.
                for (int i = 0; i < MAX_HULL_VERTICES; i++) {
                    float score = SUPPORT_X[i] * px + SUPPORT_Y[i] * py;
                    if (score > support[i]) { support[i] = score; hullX[i] = px; hullY[i] = py; }
                }
            }
        }
        if (visibleCount == 0) return UNIT_CIRCLE;
        float centerX = (float) (sumX / visibleCount), centerY = (float) (sumY / visibleCount);
        float[] uniqueX = new float[MAX_HULL_VERTICES], uniqueY = new float[MAX_HULL_VERTICES];
        int uniqueCount = 0;
        // One pixel can be extreme for several neighbouring directions, so points within 0.0001
        // are merged; a one-pixel sprite yields a single point.
        for (int i = 0; i < MAX_HULL_VERTICES; i++) {
            if (!Float.isFinite(support[i])) continue;
            boolean duplicate = false;
            for (int j = 0; j < uniqueCount; j++) {
                if (Math.abs(uniqueX[j] - hullX[i]) < 0.0001f && Math.abs(uniqueY[j] - hullY[i]) < 0.0001f) {
                    duplicate = true; break; } }
            if (!duplicate) { uniqueX[uniqueCount] = hullX[i]; uniqueY[uniqueCount++] = hullY[i]; }
        }
        // A dot or line gives fewer than 3 distinct points, so the pixel-edge bounding box corners
        // are used instead.
        if (uniqueCount < 3) {
            float bboxLeft = left / (float) width * 2f - 1f, bboxRight = (right + 1) / (float) width * 2f - 1f;
            float bboxTop = top / (float) height * 2f - 1f, bboxBottom = (bottom + 1) / (float) height * 2f - 1f;
            uniqueX = new float[] { bboxLeft, bboxRight, bboxRight, bboxLeft };
            uniqueY = new float[] { bboxTop, bboxTop, bboxBottom, bboxBottom };
            uniqueCount = 4;
        }
        // 供应点可能共线，折叠近零面积的转角。
        boolean changed = true;
        // One vertex is removed per pass before rescanning, and never below 4. The cross product
        // is twice the corner triangle area; a corner goes when it is at most 0.25% of its two
        // edge lengths, e.g. edges 0.1 and 0.1 allow 0.0005.
        while (changed && uniqueCount > 4) {
            changed = false;
            for (int i = 0; i < uniqueCount; i++) {
                int previous = (i + uniqueCount - 1) % uniqueCount, next = (i + 1) % uniqueCount;
                float ax = uniqueX[i] - uniqueX[previous], ay = uniqueY[i] - uniqueY[previous];
                float bx = uniqueX[next] - uniqueX[i], by = uniqueY[next] - uniqueY[i];
                float area2 = Math.abs(ax * by - ay * bx);
                float measure = Math.max(0.0001f, (float) Math.hypot(ax, ay) + (float) Math.hypot(bx, by));
                if (area2 > measure * 0.0025f) continue;
                for (int j = i; j < uniqueCount - 1; j++) { uniqueX[j] = uniqueX[j + 1]; uniqueY[j] = uniqueY[j + 1]; }
                uniqueCount--; changed = true; break;
            }
        }
        float[] finalX = new float[uniqueCount], finalY = new float[uniqueCount];
        System.arraycopy(uniqueX, 0, finalX, 0, uniqueCount); System.arraycopy(uniqueY, 0, finalY, 0, uniqueCount);
        float boxMinX = left / (float) width * 2f - 1f, boxMaxX = (right + 1) / (float) width * 2f - 1f;
        float boxMinY = top / (float) height * 2f - 1f, boxMaxY = (bottom + 1) / (float) height * 2f - 1f;
        float boxWidth = Math.max(0.0001f, boxMaxX - boxMinX), boxHeight = Math.max(0.0001f, boxMaxY - boxMinY);
        float aspect = boxWidth / boxHeight;
        // Fill is computed in pixel units: visible pixels over the pixel bounding box area.
        float boundingArea = Math.max(1, (right - left + 1) * (bottom - top + 1));
        float fillRatio = visibleCount / boundingArea;
        float minRadius = Float.POSITIVE_INFINITY, maxRadius = 0;
        for (int i = 0; i < uniqueCount; i++) {
            float distance = (float) Math.hypot(finalX[i] - centerX, finalY[i] - centerY);
            minRadius = Math.min(minRadius, distance); maxRadius = Math.max(maxRadius, distance);
        }
        float radialVariation = maxRadius <= 0.0001f ? 1f : (maxRadius - minRadius) / maxRadius;
        // The full image spans 2×2 = 4 normalized units, so the visible fraction times 4 is the
        // alpha area; dividing by πr² compares it with the enclosing circle around the centroid.
        float alphaCoverage = visibleCount * 4f / Math.max(1f, width * height);
        float circleCoverage = alphaCoverage / Math.max(0.0001f, (float) Math.PI * maxRadius * maxRadius);
        Kind kind;
        // A circle needs a near-square box, fill between 0.67 and 0.90, low radial spread, good
        // circle coverage and at least 8 vertices. A capsule needs an aspect of at least 1.55 or
        // at most 0.645 (about 1/1.55) with fill ≥ 0.42.
        if (aspect >= 0.9f && aspect <= 1.11f && fillRatio >= 0.67f && fillRatio <= 0.90f
                && radialVariation <= 0.16f && circleCoverage >= 0.72f && uniqueCount >= 8) kind = Kind.CIRCLE;
        else if ((aspect >= 1.55f || aspect <= 0.645f) && fillRatio >= 0.42f) kind = Kind.CAPSULE;
        else kind = Kind.CONVEX_POLYGON;
        // The radius is floored at 0.05 so tiny sprites still get a usable circle.
        return new SkinCollisionGeometry(finalX, finalY, kind, centerX, centerY,
                Math.max(maxRadius, 0.05f), boxMinX, boxMaxX, boxMinY, boxMaxY);
    }

    /**
     * Vertices lie on radius 1 at equal angles, with a box of [-1, 1] on both axes.
     */
    private static SkinCollisionGeometry circle(int vertexCount) {
        float[] x = new float[vertexCount], y = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            double angle = 2.0 * Math.PI * i / vertexCount;
            x[i] = (float) Math.cos(angle); y[i] = (float) Math.sin(angle); }
        return new SkinCollisionGeometry(x, y, Kind.CIRCLE, 0, 0, 1f, -1f, 1f, -1f, 1f);
    }
}
