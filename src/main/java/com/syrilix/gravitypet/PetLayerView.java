/*
 * Hosts PetView children in one transparent layer and paints them itself in onDraw, keeping each
 * pet's last drawn bounds so that a change repaints both the area the pet left and the area it now
 * covers. requestRender and requestFullRender repost themselves to the main thread when called
 * from another thread. Damage is merged into one pending rectangle, padded, clamped to the view
 * and posted as a partial invalidate for the next animation frame. A pending full render takes
 * precedence over partial damage until onDraw clears the flags, wipes the clip and redraws the
 * pets that meet it.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.IdentityHashMap;

/**
 * Owns every pet in one transparent layer.
 *
 * <p>Pets report damage rectangles. The layer coalesces them and redraws only
 * those rectangles on the next animation frame, or everything on a full render.
 */
final class PetLayerView extends FrameLayout {
    /**
     * Keyed by pet instance, not by equals(); each value holds the bounds recorded at the last
     * onDraw and becomes damage when the pet moves or is removed.
     */
    private final IdentityHashMap<PetView, RectF> drawnBounds = new IdentityHashMap<>();
    /**
     * Union of all damage since the last draw; empty means nothing is pending, and onDraw resets
     * it.
     */
    private final RectF pendingDamage = new RectF();
    private final RectF scratchBounds = new RectF();
    private final RectF clipBounds = new RectF();
    private final Rect invalidateBounds = new Rect();
    private boolean renderPending;
    /**
     * While true, partial damage is neither scheduled nor tracked, because the whole view will be
     * repainted anyway.
     */
    private boolean fullRenderPending;

    PetLayerView(Context context) {
        super(context);
        // A FrameLayout without a background would otherwise skip onDraw, and onDraw is the only
        // place pets are painted.
        setWillNotDraw(false);
    }

    void addPet(PetView pet) {
        if (pet == null) return;
        // Routes each pet's own invalidations into the damage tracking below.
        pet.setRenderInvalidationCallback(this::requestRender);
        addView(pet, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The empty placeholder means the first requestRender adds only the pet's new bounds as
        // damage.
        drawnBounds.put(pet, new RectF());
        requestFullRender();
    }

    void removePet(PetView pet) {
        if (pet == null) return;
        pet.setRenderInvalidationCallback(null);
        // The removed pet's last drawn area becomes damage so the next draw clears it.
        RectF previous = drawnBounds.remove(pet);
        if (previous != null && !previous.isEmpty()) unionDamage(previous);
        removeView(pet);
        scheduleDamageRender();
    }

    void requestRender(PetView pet) {
        // Reposts to the main thread so the unsynchronized rectangles and flags are only touched
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> requestRender(pet));
            return;
        }
        // A null pet has no bounds to use; with a full render already pending, tracking partial
        // damage would add nothing.
        if (pet == null || fullRenderPending) {
            requestFullRender();
            return;
        }
        RectF previous = drawnBounds.get(pet);
        // Old and new bounds are unioned, e.g. a move from (10,10,50,50) to (40,10,80,50) damages
        // (10,10,80,50).
        if (previous != null && !previous.isEmpty()) unionDamage(previous);
        pet.getConservativeVisualBounds(scratchBounds);
        if (!scratchBounds.isEmpty()) unionDamage(scratchBounds);
        scheduleDamageRender();
    }

    private void requestFullRender() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::requestFullRender);
            return;
        }
        fullRenderPending = true;
        renderPending = true;
        postInvalidateOnAnimation();
    }

    private void unionDamage(RectF bounds) {
        if (bounds == null || bounds.isEmpty()) return;
        // The first rectangle is copied as is; later ones grow the damage to the smallest box
        // enclosing both.
        if (pendingDamage.isEmpty()) pendingDamage.set(bounds);
        else pendingDamage.union(bounds);
    }

    private void scheduleDamageRender() {
        if (fullRenderPending) return;
        if (pendingDamage.isEmpty()) return;
        renderPending = true;
        // Pads by 2 px after rounding outward and clamps to the view, e.g. damage
        // (10.4,5.7,30.2,40.0) in a 100x100 view gives (8,3,33,42).
        invalidateBounds.set(
                Math.max(0, (int) Math.floor(pendingDamage.left) - 2),
                Math.max(0, (int) Math.floor(pendingDamage.top) - 2),
                Math.min(getWidth(), (int) Math.ceil(pendingDamage.right) + 2),
                Math.min(getHeight(), (int) Math.ceil(pendingDamage.bottom) + 2));
        // Empty when the damage lies wholly outside the view or before layout gives it a size; the
        // damage then stays pending.
        if (!invalidateBounds.isEmpty()) {
            postInvalidateOnAnimation(invalidateBounds.left, invalidateBounds.top,
                    invalidateBounds.right, invalidateBounds.bottom);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderPending = false;
        requestFullRender();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn by onDraw; the default child drawing is skipped.
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The clamping in scheduleDamageRender depends on the size, so the whole layer is
        // repainted.
        requestFullRender();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared before painting, so any request arriving after this point builds up for the next
        // frame.
        renderPending = false;
        fullRenderPending = false;
        pendingDamage.setEmpty();
        // The clip is the invalidated area, or the whole view on a full render; CLEAR wipes only
        // inside it.
        clipBounds.set(canvas.getClipBounds());
        // Clear the requested clip region before repainting it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            // Skipped children keep whatever drawnBounds entry they already had.
            if (!(child instanceof PetView) || child.getVisibility() != VISIBLE) continue;
            PetView pet = (PetView) child;
            // Only pets whose bounds meet the clip are drawn; all record their bounds.
            pet.getConservativeVisualBounds(scratchBounds);
            if (RectF.intersects(scratchBounds, clipBounds)) {
                pet.drawIntoWorld(canvas);
            }
            RectF previous = drawnBounds.get(pet);
            // A child added without addPet has no entry yet, so one is created here.
            if (previous == null) {
                previous = new RectF();
                drawnBounds.put(pet, previous);
            }
            previous.set(scratchBounds);
        }
    }
}
