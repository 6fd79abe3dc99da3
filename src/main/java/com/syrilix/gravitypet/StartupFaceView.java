/*
 * Draws a one-shot startup animation of the pet face on a solid background: one of four random
 * expressions, a soft drop shadow and a face that bounces, blinks and moves its mouth. The clock
 * starts at the first onDraw, and each frame posts the next until progress reaches 1, so
 * remaining() reports the full duration until the view is first drawn. Duration and shadow
 * strength are read from pet preferences through PetBehaviorSettings.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.Random;

final class StartupFaceView extends View {

    static final int BACKGROUND = 0xFF9DC6FB;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mouth = new Path();
    /**
     * Value 0 to 3: 1 keeps the left eye open, 2 shows both eyes as closed arcs mid-blink, and 3
     * widens the eyes and opens the mouth with the bounce.
     */
    private final int expression = new Random().nextInt(4);
    private final int duration;
    private final int shadow;
    private long started;

    StartupFaceView(Context context) {
        super(context);
        int durationIndex = PetBehaviorSettings.index("startupMotion");
        duration = PetBehaviorSettings.clamp(durationIndex,
                PetPreferences.get(context).getInt("pet_behavior_" + "startupMotion",
                        PetBehaviorSettings.DEFAULTS[durationIndex]));
        setContentDescription("桌宠正在启动");
        int shadowIndex = PetBehaviorSettings.index("startupShadow");
        shadow = PetBehaviorSettings.clamp(shadowIndex,
                PetPreferences.get(context).getInt("pet_behavior_" + "startupShadow",
                        PetBehaviorSettings.DEFAULTS[shadowIndex]));
        setBackgroundColor(BACKGROUND);
    }

    /**
     * Example: duration 1200 with 500 ms since the first frame gives 700; the result is never
     * negative.
     */
    long remaining() {
        return started == 0 ? duration : Math.max(0,
                duration - (SystemClock.uptimeMillis() - started));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (started == 0) started = SystemClock.uptimeMillis();
        float progress = Math.min(1f, (float)(SystemClock.uptimeMillis() - started) / duration);
        // With the system animator scale at 0 the last frame is drawn at once: jump and blink are
        // 0 and no further frame is posted.
        if (Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) progress = 1f;
        float jump = (float) Math.sin(progress * Math.PI);
        // The blink runs only while progress is between 0.2 and 0.7 and peaks at 0.45, where the
        // sine argument is pi/2.
        float blink = progress > .2f && progress < .7f
                ? (float) Math.sin((progress - .2f) / .5f * Math.PI) : 0f;
        // All drawing below uses a 108-unit square, scaled to 46% of the width but at most 220 dp,
        // and centered.
        float size = Math.min(getWidth() * .46f, 220 * getResources().getDisplayMetrics().density);
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 108f, size / 108f);
        paint.setStyle(Paint.Style.FILL);
        // Twelve translucent rounded rects sit 4 units lower than the face, and each step outward
        // grows the rect by 0.65 units. Layers overlap, so the ring darkens toward the face edge.
        // Example: shadow 40 gives alpha 14 per layer.
        for (int i = 12; i >= 1; i--) {
            float r = i * .65f;
            paint.setColor(Color.argb(Math.round(shadow * .35f), 45, 81, 129));
            canvas.drawRoundRect(-r, 4 - r, 108 + r, 112 + r, 25 + r, 25 + r, paint);
        }
        paint.setColor(BACKGROUND);
        canvas.drawRoundRect(0, 0, 108, 108, 25, 25, paint);
        paint.setColor(0xFF202120);
        if (expression == 2 && blink > .5f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5); paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(29, 40, 49, 56, 200, 140, false, paint);
            canvas.drawArc(63, 47, 81, 61, 200, 140, false, paint);
        } else {
            // At full blink the left eye keeps 7% of its height and the right eye 10%. Expression
            // 3 instead enlarges them by up to 10% and 30% at the top of the bounce.
            float left = expression == 1 ? 1f : expression == 3 ? 1f + jump * .10f : 1f - .93f * blink;
            float right = expression == 3 ? 1f + jump * .30f : 1f - .90f * blink;
            eye(canvas, 39, 44, 10, 21, left);
            eye(canvas, 72, 51, 9, 11, right);
        }
        mouth.reset();
        mouth.moveTo(34, 76);
        mouth.cubicTo(41, 82 + jump * 2, 45, 73, 51, 77);
        mouth.cubicTo(59, 84 + jump * 3, 65, 83, 73, 76);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // jump exceeds 0.15 only while progress is between about 0.05 and 0.95.
        if (expression == 3 && jump > .15f) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(49, 75 - jump * 3, 59, 79 + jump * 7, paint);
        } else canvas.drawPath(mouth, paint);
        canvas.restore();
        if (progress < 1f) postInvalidateOnAnimation();
    }

    private void eye(Canvas canvas, float x, float y, float rx, float ry, float scale) {
        canvas.save();
        // Rotates 19 degrees about the eye center, and scale stretches only the vertical radius.
        canvas.rotate(19, x, y);
        canvas.drawOval(x - rx, y - ry * scale, x + rx, y + ry * scale, paint);
        canvas.restore();
    }
}
