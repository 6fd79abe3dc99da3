/*
 * Holds the app's shared colours and static helpers that build rounded drawables and restyle
 * buttons, seek bars, inputs and titles in place. rounded makes a filled GradientDrawable whose
 * corner radius is scaled from dp by the density the caller passes, and bordered adds a stroke to
 * it; the style methods build on these two. Both button styles also attach applyPressMotion, which
 * shrinks a view slightly while it is pressed. With only static members and a private constructor,
 * the class is never instantiated.
 */
package com.syrilix.gravitypet;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

final class AppVisualStyle {
    static final int SKY = Color.rgb(204, 232, 248);
    static final int PANEL = Color.rgb(228, 243, 252);
    static final int CARD = Color.rgb(249, 252, 254);
    static final int BLUE = Color.rgb(48, 145, 225);
    static final int BLUE_DARK = Color.rgb(23, 105, 190);
    static final int TEXT = Color.rgb(57, 70, 82);
    static final int MUTED = Color.rgb(100, 116, 128);
    static final int TRACK = Color.rgb(184, 211, 229);

    private AppVisualStyle() {}

    /**
     * radiusDp is multiplied by density here, so callers must pass the display density; for
     * example, 16dp at density 3 gives a 48px radius.
     */
    static GradientDrawable rounded(int color, float radiusDp, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * density);
        return drawable;
    }

    static GradientDrawable bordered(int fill, int stroke, float radiusDp, float density) {
        GradientDrawable drawable = rounded(fill, radiusDp, density);
        // The stroke is 2dp in pixels but never under 1px: at density 0.2, 0.4 rounds to 0 and
        // becomes 1.
        drawable.setStroke(Math.max(1, Math.round(2 * density)), stroke);
        return drawable;
    }

    static void stylePrimary(Button button, float density) {
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(BLUE, 16, density));
        button.setElevation(3 * density);
        applyPressMotion(button);
    }

    static void styleSecondary(Button button, float density) {
        button.setAllCaps(false);
        button.setTextColor(BLUE_DARK);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackground(bordered(CARD, TRACK, 16, density));
        button.setElevation(1.5f * density);
        applyPressMotion(button);
    }

    static void styleSeekBar(SeekBar seekBar) {
        float density = seekBar.getResources().getDisplayMetrics().density;
        int trackHeight = Math.round(18 * density);
        int thumbSize = Math.round(26 * density);

        // The backing and the fill share an 18dp height and a 9dp radius, half that height, so
        // both ends are fully round.
        GradientDrawable backingTrack = rounded(Color.rgb(157, 174, 188), 9, density);
        backingTrack.setSize(1, trackHeight);
        GradientDrawable fillTrack = rounded(BLUE, 9, density);
        fillTrack.setSize(1, trackHeight);
        // ClipDrawable shows only the left part of the blue fill, in proportion to its level,
        // which SeekBar drives from its progress through the layer marked with the progress id.
        ClipDrawable clippedFill = new ClipDrawable(fillTrack, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable progress = new LayerDrawable(new Drawable[]{backingTrack, clippedFill});
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.progress);
        // Fixed layer heights with vertical centring keep the track 18dp tall instead of
        // stretching it to the view's height.
        progress.setLayerHeight(0, trackHeight);
        progress.setLayerHeight(1, trackHeight);
        progress.setLayerGravity(0, Gravity.CENTER_VERTICAL);
        progress.setLayerGravity(1, Gravity.CENTER_VERTICAL);
        seekBar.setProgressDrawable(progress);

        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(Color.rgb(237, 243, 247));
        knob.setStroke(Math.max(1, Math.round(1.5f * density)), BLUE_DARK);
        knob.setSize(thumbSize, thumbSize);
        seekBar.setThumb(knob);
        seekBar.setThumbOffset(thumbSize / 2);
        // With split track off, the track is drawn continuously under the knob, with no gap on
        // either side.
        seekBar.setSplitTrack(false);

        // The side padding is half the thumb plus 2dp; at density 2 that is 26 + 4 = 30px, so a
        // knob at either end is not cut off by the view bounds.
        int horizontalInset = thumbSize / 2 + Math.round(2 * density);
        seekBar.setPadding(horizontalInset, 0, horizontalInset, 0);
    }

    static void styleInput(EditText input, float density) {
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setTextSize(15);
        input.setBackground(bordered(Color.WHITE, TRACK, 15, density));
        input.setPadding(
                Math.round(16 * density),
                Math.round(12 * density),
                Math.round(16 * density),
                Math.round(12 * density));
    }

    static void styleTitle(TextView title) {
        title.setTextColor(BLUE_DARK);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    static void applyPressMotion(View target) {
        StateListAnimator stateAnimator = new StateListAnimator();
        AnimatorSet pressed = new AnimatorSet();
        pressed.playTogether(
                ObjectAnimator.ofFloat(target, View.SCALE_X, 0.975f),
                ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.975f));
        pressed.setDuration(75);
        pressed.setInterpolator(new PathInterpolator(0.2f, 0f, 0.2f, 1f));

        AnimatorSet released = new AnimatorSet();
        released.playTogether(
                ObjectAnimator.ofFloat(target, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f));
        released.setDuration(190);
        released.setInterpolator(new PathInterpolator(0.18f, 0.85f, 0.24f, 1f));

        // The first matching state wins, so the empty state set, which matches every state, must
        // be added last to act as the not-pressed case.
        stateAnimator.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateAnimator.addState(new int[]{}, released);
        target.setStateListAnimator(stateAnimator);
    }
}
