/*
 * Scans a packed-RGB pixel buffer for long horizontal brightness steps, and for vertical ones by
 * transposing the buffer and scanning again. Results are flat float arrays, three values per edge,
 * each divided by the matching image size. Near-duplicate edges are dropped, and scanning stops
 * once about 24 edges are found.
 */
package com.syrilix.gravitypet;

import java.util.ArrayList;

/** Finds long luminance edges in a pixel buffer as normalized (start, end, position) triples. */
final class ScreenEdges {
    static float[] detect(int[] rgba, int width, int height) {
        ArrayList<Float> values = new ArrayList<>();
        // For a width of 1080, a run must span at least 135 pixels. Narrow images use the 24-pixel
        // floor.
        int required = Math.max(24, width / 8);
        // Rows 0 to 4 and the last 5 rows are skipped. Each row is compared with the row two above
        // it.
        for (int y = 5; y < height - 5; y++) {
            int runStart = -1;
            for (int x = 1; x < width; x++) {
                // The last column is never an edge, so any open run closes at the row's end.
                // Column 0 is never tested.
                boolean edge = x < width - 1
                        && Math.abs(luma(rgba[y * width + x]) - luma(rgba[(y - 2) * width + x])) > 45;
                if (edge && runStart < 0) runStart = x;
                if (!edge && runStart >= 0) {
                    if (x - runStart >= required) {
                        boolean duplicate = false;
                        for (int index = 0; index < values.size(); index += 3) {
                            // An edge within 5 rows of an earlier one whose start lies within 8
                            // pixels of that edge's start counts as a duplicate, whatever its end.
                            if (Math.abs(values.get(index + 2) * height - y) < 5
                                    && Math.abs(values.get(index) * width - runStart) < 8) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            values.add((float) runStart / width);
                            values.add((float) x / width);
                            values.add((float) y / height);
                        }
                    }
                    runStart = -1;
                }
            }
            // The count is checked only after a full row, so one row can push the total past 72
            // values.
            if (values.size() >= 72) break;
        }
        float[] edges = new float[values.size()];
        for (int index = 0; index < edges.length; index++) edges[index] = values.get(index);
        return edges;
    }

    static float[] vertical(int[] rgba, int width, int height) {
        int[] transposed = new int[rgba.length];
        for (int y = 0; y < height; y++) {
            // The transposed image is height pixels wide, so its rows are the original columns.
            for (int x = 0; x < width; x++) transposed[x * height + y] = rgba[y * width + x];
        }
        float[] horizontalInTransposed = detect(transposed, height, width);
        float[] result = new float[horizontalInTransposed.length];
        // Triples are reordered to (x position, top, bottom), which differs from detect's (start,
        // end, position) order.
        for (int index = 0; index < result.length; index += 3) {
            result[index] = horizontalInTransposed[index + 2];
            result[index + 1] = horizontalInTransposed[index];
            result[index + 2] = horizontalInTransposed[index + 1];
        }
        return result;
    }

    private static int luma(int color) {
        // The weights add up to 256, so the shift gives 0–255. White gives 255, and alpha bits are
        // ignored.
        return (((color >> 16) & 0xff) * 77 + ((color >> 8) & 0xff) * 150
                + (color & 0xff) * 29) >> 8;
    }
}
