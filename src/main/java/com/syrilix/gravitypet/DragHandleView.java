/*
 * Turns touches on the pet drawing into drags, flings, taps, double taps, shakes and a
 * hold-to-dismiss gesture. On ACTION_DOWN a handle picks the view that owns the gesture, either
 * itself or one found by the TargetResolver. It then sends each later event of that gesture to
 * that view's handlePetTouch until UP, CANCEL or an unhandled event. handlePetTouch hit-tests the
 * pet and drives PetView's beginDrag, dragTo and endDrag with points mapped through the
 * CoordinateMapper, keeping a smoothed raw-pixel velocity for the fling. Two posted runnables
 * share state with the touch code: one delays the single tap until a double tap is ruled out, the
 * other arms the dismiss zone once the finger has stayed still.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DragHandleView extends View {
    public interface TapListener {
        void onSingleTap();
        void onDoubleTap();
        /**
         * The defaults let listeners skip drag-start and shake handling; onShake must return true
         * for the current drag to be cancelled.
         */
        default void onDragStarted() {}
        default boolean onShake() { return false; }
    }

    public interface DismissGestureListener {
        void onDismissZoneChanged(boolean armed);
        /**
         * Returning true consumes the release, so no tap is processed for that gesture.
         */
        boolean onDismissRelease(float rawX, float rawY, float velocityXPx,
                float velocityYPx);
    }

    public interface TargetResolver {
        /**
         * May return null, and then the gesture is ignored until the next ACTION_DOWN.
         */
        DragHandleView findVisibleTarget(float rawX, float rawY);
    }

    private final PetView petView;
    private final TapListener tapListener;
    private final DismissGestureListener dismissGestureListener;
    private final CoordinateMapper coordinateMapper;
    public interface CoordinateMapper {
        /**
         * Writes the pet-layer x and y into out[0] and out[1]; with no mapper set, raw screen
         * coordinates are used unchanged.
         */
        void rawToPetLayer(float rawX, float rawY, float[] out);
    }
    private final int touchSlop;
    private final int doubleTapSlop;
    private final Runnable singleTapRunnable;
    private final Runnable armDismissRunnable;
    /**
     * Output of mapToPetLayer, shared by every event rather than allocated per event, and read
     * right after each mapping call.
     */
    private final float[] localTouchPoint = new float[2];

    private TargetResolver targetResolver;
    /**
     * Handle that owns the current gesture: set on ACTION_DOWN, cleared on UP, CANCEL, an
     * unhandled event or cancelCurrentDrag.
     */
    private DragHandleView gestureTarget;
    private boolean moved;
    private boolean dismissArmed;
    private float downRawX;
    private float downRawY;
    /**
     * Last point where the finger counted as still; moving more than 1.5 touch slops away from it
     * restarts the dismiss-arm timer.
     */
    private float stillAnchorRawX;
    private float stillAnchorRawY;
    private float lastVelocityRawX;
    private float lastVelocityRawY;
    private long lastVelocityEventTime;
    private float estimatedVelocityX;
    private float estimatedVelocityY;
    /**
     * Up time of a first tap still waiting for a possible second one, with 0 as the no-pending-tap
     * marker throughout.
     */
    private long lastTapUpTime;
    private float lastTapRawX;
    private float lastTapRawY;
    /**
     * INVALID_POINTER_ID means no gesture is being tracked; MOVE, UP and the arm runnable all
     * check for it.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean interactionGuardEnabled;
    /**
     * Fed event times and positions in dp, that is raw pixels divided by display density.
     */
    private final CountryPetPolicy.DragShakeDetector shake =
            new CountryPetPolicy.DragShakeDetector();

    public void setTargetResolver(TargetResolver targetResolver) {
        this.targetResolver = targetResolver;
    }

    public DragHandleView(
            Context context,
            PetView petView,
            TapListener tapListener,
            DismissGestureListener dismissGestureListener,
            CoordinateMapper coordinateMapper
    ) {
        super(context);
        this.petView = petView;
        this.tapListener = tapListener;
        this.dismissGestureListener = dismissGestureListener;
        this.coordinateMapper = coordinateMapper;
        // Runs only if no second tap removed it within the double-tap timeout; zeroing
        // lastTapUpTime closes the double-tap window.
        singleTapRunnable = () -> {
            lastTapUpTime = 0L;
            if (this.tapListener != null) this.tapListener.onSingleTap();
        };
        armDismissRunnable = () -> {
            // The timer can fire after the gesture ended or the guard was switched on, and then
            // nothing is armed.
            if (activePointerId == MotionEvent.INVALID_POINTER_ID || interactionGuardEnabled) return;
            dismissArmed = true;
            if (this.dismissGestureListener != null) {
                this.dismissGestureListener.onDismissZoneChanged(true);
            }
        };
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
        setBackgroundColor(Color.TRANSPARENT);
        setContentDescription("双击开启或关闭语音对话，按住拖动桌宠");
    }

    public DragHandleView(
            Context context,
            PetView petView,
            TapListener tapListener,
            DismissGestureListener dismissGestureListener
    ) {
        this(context, petView, tapListener, dismissGestureListener, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN chooses a target, so one gesture stays with one handle even if the finger
        // passes over another.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (interactionGuardEnabled) return false;
            gestureTarget = targetResolver == null
                    ? this
                    : targetResolver.findVisibleTarget(event.getRawX(), event.getRawY());
        }
        DragHandleView target = gestureTarget;
        if (target == null) return false;
        boolean handled = target.handlePetTouch(event);
        int actionMasked = event.getActionMasked();
        // A false return from the target ends routing, so the rest of that gesture is not
        // delivered to it.
        if (actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_CANCEL
                || !handled) {
            gestureTarget = null;
        }
        return handled;
    }

    private boolean handlePetTouch(MotionEvent event) {
        if (interactionGuardEnabled) return false;
        float density = getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mapToPetLayer(event.getRawX(), event.getRawY());
                // A press outside a visible pixel of the pet returns false, declining the whole
                // gesture.
                if (!petView.hitTestVisiblePixel(localTouchPoint[0], localTouchPoint[1])) {
                    return false;
                }
                // A new press while a first tap is pending stops the delayed single tap; this
                // gesture's UP then decides between a double tap and a new single tap.
                if (lastTapUpTime > 0L) removeCallbacks(singleTapRunnable);
                moved = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                stillAnchorRawX = downRawX;
                stillAnchorRawY = downRawY;
                activePointerId = event.getPointerId(0);
                resetRawVelocity(event);
                shake.reset(
                        event.getEventTime(),
                        downRawX / density,
                        downRawY / density
                );
                if (!interactionGuardEnabled) {
                    if (tapListener != null) tapListener.onDragStarted();
                    mapToPetLayer(event.getRawX(), event.getRawY());
                    petView.beginDrag(
                            localTouchPoint[0],
                            localTouchPoint[1]
                    );
                    scheduleDismissArm();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) return false;
                // moved is sticky: once the finger leaves the touch-slop circle around the DOWN
                // point, the release is never a tap, even if the finger comes back.
                if (Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > touchSlop) {
                    moved = true;
                }
                if (interactionGuardEnabled) return true;
                // Each drift beyond 1.5 touch slops from the still anchor re-anchors there and
                // restarts the 1.5 s arm delay; with a 16 px slop, a 25 px drift resets the timer
                // and a 20 px drift does not. Once armed, movement no longer disarms.
                if (!dismissArmed
                        && Math.hypot(
                        event.getRawX() - stillAnchorRawX,
                        event.getRawY() - stillAnchorRawY) > touchSlop * 1.5f) {
                    stillAnchorRawX = event.getRawX();
                    stillAnchorRawY = event.getRawY();
                    scheduleDismissArm();
                }
                updateRawVelocity(event);
                // activePointerId is used only for this index check; the positions come from
                // getRawX and getRawY, which report the first pointer.
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex >= 0) {
                    mapToPetLayer(
                            event.getRawX(),
                            event.getRawY()
                    );
                    petView.dragTo(
                            localTouchPoint[0],
                            localTouchPoint[1]
                    );
                    // A detected shake is offered to the listener, and only a true reply cancels
                    // the drag and resets tracking, so the following UP sees INVALID_POINTER_ID
                    // and does nothing.
                    if (shake.sample(
                            event.getEventTime(),
                            event.getRawX() / density,
                            event.getRawY() / density) && tapListener != null
                            && tapListener.onShake()) {
                        petView.cancelDrag();
                        clearDismissGesture();
                        resetTracking();
                        lastTapUpTime = 0L;
                        removeCallbacks(singleTapRunnable);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops any pending single tap along with the drag and the dismiss state.
                lastTapUpTime = 0L;
                removeCallbacks(singleTapRunnable);
                if (!interactionGuardEnabled) petView.cancelDrag();
                clearDismissGesture();
                resetTracking();
                return true;
            case MotionEvent.ACTION_UP:
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) return true;
                if (interactionGuardEnabled) {
                    resetTracking();
                    return true;
                }
                // A last velocity sample is taken at the release point; the smoothed estimate
                // becomes the fling velocity in raw pixels per second.
                updateRawVelocity(event);
                float velocityX = estimatedVelocityX;
                float velocityY = estimatedVelocityY;
                petView.endDrag(velocityX, velocityY);
                // Dismiss is offered only when armed; clearDismissGesture then resets the armed
                // state and notifies the listener with false.
                boolean consumed = dismissArmed
                        && dismissGestureListener != null
                        && dismissGestureListener.onDismissRelease(
                        event.getRawX(), event.getRawY(), velocityX, velocityY);
                clearDismissGesture();
                if (consumed) {
                    resetTracking();
                    return true;
                }
                // A release without movement is a tap; a drag release drops any waiting first tap,
                // so a drag followed by a tap is not a double tap.
                if (!moved) {
                    performClick();
                    handleTap(event);
                } else {
                    lastTapUpTime = 0L;
                    removeCallbacks(singleTapRunnable);
                }
                resetTracking();
                return true;
            default:
                return true;
        }
    }

    private void handleTap(MotionEvent event) {
        long eventTime = event.getEventTime();
        float x = event.getRawX();
        float y = event.getRawY();
        // A double tap needs a pending first tap, an UP within the platform double-tap timeout of
        // it, and a distance within doubleTapSlop; with a 300 ms timeout, ups at 1000 ms and 1200
        // ms that are 10 px apart count.
        boolean doubleTap = lastTapUpTime > 0L
                && eventTime - lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()
                && Math.hypot(x - lastTapRawX, y - lastTapRawY) <= doubleTapSlop;
        if (doubleTap) {
            petView.reactToTouch(true);
            lastTapUpTime = 0L;
            removeCallbacks(singleTapRunnable);
            if (tapListener != null) tapListener.onDoubleTap();
        } else {
            lastTapUpTime = eventTime;
            petView.reactToTouch(false);
            lastTapRawX = x;
            lastTapRawY = y;
            removeCallbacks(singleTapRunnable);
            // The single tap itself is delivered only after the timeout, by singleTapRunnable.
            postDelayed(singleTapRunnable, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void resetTracking() {
        // lastTapUpTime and the tap position are left alone, so a pending first tap outlives the
        // end of its gesture.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        lastVelocityEventTime = 0L;
        estimatedVelocityX = 0f;
        estimatedVelocityY = 0f;
    }

    private void mapToPetLayer(float rawX, float rawY) {
        if (coordinateMapper == null) {
            localTouchPoint[0] = rawX;
            localTouchPoint[1] = rawY;
            return;
        }
        coordinateMapper.rawToPetLayer(rawX, rawY, localTouchPoint);
    }
    /**
     * Starts a fresh estimate at the DOWN point with zero velocity.
     */
    private void resetRawVelocity(MotionEvent event) {
        lastVelocityRawX = event.getRawX();
        lastVelocityRawY = event.getRawY();
        lastVelocityEventTime = event.getEventTime();
        estimatedVelocityX = 0f;
        estimatedVelocityY = 0f;
    }

    private void updateRawVelocity(MotionEvent event) {
        long eventTime = event.getEventTime();
        long elapsedMs = eventTime - lastVelocityEventTime;
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Samples at most 100 ms apart blend 45 % of the instant velocity into the estimate, a
        // longer gap zeroes it, and equal timestamps leave it unchanged. For example, 20 px in 10
        // ms gives 2000 px/s, so an estimate of 0 becomes 900 px/s.
        if (elapsedMs > 0L && elapsedMs <= 100L) {
            float scale = 1000f / elapsedMs;
            float instantVelocityX = (rawX - lastVelocityRawX) * scale;
            float instantVelocityY = (rawY - lastVelocityRawY) * scale;
            estimatedVelocityX = estimatedVelocityX * 0.55f
                    + instantVelocityX * 0.45f;
            estimatedVelocityY = estimatedVelocityY * 0.55f
                    + instantVelocityY * 0.45f;
        } else if (elapsedMs > 100L) {
            estimatedVelocityX = 0f;
            estimatedVelocityY = 0f;
        }
        lastVelocityRawX = rawX;
        lastVelocityRawY = rawY;
        lastVelocityEventTime = eventTime;
    }

    private void scheduleDismissArm() {
        removeCallbacks(armDismissRunnable);
        // Reposting replaces any earlier timer, so arming needs a full 1.5 s since the last
        // re-anchor or press.
        postDelayed(armDismissRunnable, 1500L);
    }

    private void clearDismissGesture() {
        removeCallbacks(armDismissRunnable);
        // The listener hears false only after it has heard true.
        if (dismissArmed && dismissGestureListener != null) {
            dismissGestureListener.onDismissZoneChanged(false);
        }
        dismissArmed = false;
    }

    public void cancelCurrentDrag() {
        // Clearing gestureTarget first stops further events of this gesture being routed; when the
        // target is another handle, it is cancelled too, because it holds the drag state.
        DragHandleView target = gestureTarget;
        gestureTarget = null;
        if (target != null && target != this) {
            target.cancelCurrentDrag();
        }
        petView.cancelDrag();
        lastTapUpTime = 0L;
        removeCallbacks(singleTapRunnable);
        clearDismissGesture();
        resetTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending runnables and drag state are dropped when the view leaves the window.
        cancelCurrentDrag();
        super.onDetachedFromWindow();
    }

    public void setInteractionGuardEnabled(boolean enabled) {
        // Switching the guard cancels any gesture in progress before the mode changes.
        if (interactionGuardEnabled == enabled) return;
        cancelCurrentDrag();
        interactionGuardEnabled = enabled;
        setContentDescription(enabled ? "桌宠双击感应区" : "双击开启或关闭语音对话，按住拖动桌宠");
    }
}
