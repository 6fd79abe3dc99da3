/*
 * Draws one of four vector pet faces, ids 14 to 17, centered on the canvas origin: a colored
 * rounded square, two eyes and a mouth path chosen by id - 14 from parallel tables. Features are
 * shrunk and shifted by featureScale and featureOffsetY. Sleep, talk and an optional PetFaceMotion
 * close the eyes, move the gaze, stretch the mouth or cross-fade it into an open oval. Every save
 * is paired with a restore, so the caller's canvas state is left unchanged.
 */
package com.syrilix.gravitypet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

final class VectorPetFace {
    private static final int[] COLORS = {
            0xFF9DC6FB, 0xFFFFF4DC, 0xFFB8D1A7, 0xFFFFC8B5
    };
    private static final float[][][] EYES = {
            {{36,47,9,14,0},{72,47,9,14,0}},{{36,47,11,12,0},{72,47,11,12,0}},
            {{36,47,10,11,0},{72,47,10,11,0}},{{36,47,9,14,0},{72,47,9,14,0}}
    };
    private static final Path[] MOUTHS = {
            PathParser.createPathFromPathData("M31 75 C40 82 43 72 49 76 C58 84 64 82 72 75"),
            PathParser.createPathFromPathData("M45 78 Q49 72 52 77 Q54 81 58 78 Q60 77 61 79"),
            PathParser.createPathFromPathData("M41 73 Q47 63 52 70 Q56 76 61 72 Q63 71 66 72"),
            PathParser.createPathFromPathData("M41 77 C47 72 52 83 62 71")
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    float featureScale = 0.85f;
    float featureOffsetY = 10f;

    /**
     * Callers must check this before draw, since any other id indexes past the four-entry tables.
     */
    static boolean supports(int id) { return id >= 14 && id <= 17; }

    void draw(Canvas canvas, int id, float size, float sleep, float talk) {
        draw(canvas, id, size, sleep, talk, null);
    }

    void draw(Canvas canvas, int id, float size, float sleep, float talk, PetFaceMotion motion) {
        int index = id - 14;
        canvas.save();
        // The face spans -size to size around the origin; example: size 54 draws the 108-unit face
        // 1:1 from -54 to 54.
        float scale = size / 54f;
        canvas.scale(scale, scale); canvas.translate(-54, -54);
        paint.setStyle(Paint.Style.FILL); paint.setColor(COLORS[index]);
        canvas.drawRoundRect(1, 1, 107, 107, 24, 24, paint);
        canvas.save();
        // Scales the features about the face center and pushes them down. With 0.85 and 10, the
        // eye at (36, 47) lands at (38.7, 58.05).
        canvas.translate(54, 54 + featureOffsetY); canvas.scale(featureScale, featureScale);
        canvas.translate(-54, -54);
        paint.setColor(0xFF202120);
        float blink = motion == null ? 0f : motion.blink;
        float squint = motion == null ? 0f : motion.squint;
        canvas.save();
        // Gaze shifts only the eyes, because the restore before the mouth drops this translation.
        if (motion != null) canvas.translate(motion.gazeX, motion.gazeY);
        for (float[] eye : EYES[index]) {
            canvas.save(); canvas.rotate(eye[4], eye[0], eye[1]);
            // The strongest of sleep, blink and squint wins. Example: ry 14 fully closed leaves a
            // half-height of 0.84, and full surprise adds 15%.
            float closed = Math.max(sleep, Math.max(blink, squint));
            float surprise = motion == null ? 0f : motion.surprise * 0.15f;
            float h = eye[3] * (1f - 0.94f * closed) * (1f + surprise);
            canvas.drawOval(eye[0] - eye[2], eye[1] - h, eye[0] + eye[2], eye[1] + h, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.restore();
        float mouthOpen = motion == null ? 0f : motion.mouthOpen;
        // The stroked mouth fades out as the filled oval fades in. For mouthOpen 0.3 the stroke is
        // drawn at alpha 179 and the oval at 77.
        paint.setAlpha(Math.round(255 * (1f - mouthOpen)));
        canvas.save();
        canvas.translate(54, 76);
        // talk stretches the mouth vertically about y = 76; talk 0.5 makes it 1.5 times as tall.
        canvas.scale(1f, 1f + talk);
        canvas.translate(-54, -76);
        canvas.drawPath(MOUTHS[index], paint);
        canvas.restore();
        if (mouthOpen > 0f) {
            paint.setAlpha(Math.round(255 * mouthOpen));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(49, 75 - mouthOpen * 7, 59, 79 + mouthOpen * 7, paint);
        }
        // The paint is reused across calls, so its alpha is restored for the next draw.
        paint.setAlpha(255);
        canvas.restore(); canvas.restore();
    }
}
