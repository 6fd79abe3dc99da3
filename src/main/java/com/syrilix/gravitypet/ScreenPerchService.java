/*
 * Samples the current foreground screen into surfaces a pet can stand on and publishes them in
 * static volatile fields for other code to read. While the service is connected, a main-thread
 * loop runs every 750 ms, but it does work only when the "keyboard_guard" preference is on. Each
 * tick records the keyboard top, collects accessibility node bounds as normalized ledges and
 * publishes them at once. On API 30 and above it also requests a screenshot on the worker thread,
 * appends detected edges to those ledges and sets the walls. Turning the preference off, an
 * interrupt or a destroy clears everything.
 */
package com.syrilix.gravitypet;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScreenPerchService extends AccessibilityService {
    /**
     * Ledges are flat triples of left/width, right/width and top/height from collect, optionally
     * followed by ScreenEdges.detect output. Each update assigns a new array instead of mutating
     * one, so a reader on another thread gets a whole snapshot; sampledAt is uptime millis, or 0
     * after clear.
     */
    static volatile float[] ledges = new float[0]; static volatile float[] walls = new float[0]; static volatile long sampledAt;
    /**
     * keyboardTop stays -1 when no wide input-method window is found or the guard is off.
     */
    static volatile int keyboardTop = -1; static volatile int screenWidth, screenHeight; static volatile long keyboardSampledAt; static volatile boolean connected;
    /**
     * A single thread runs screenshot callbacks one at a time off the main thread; onDestroy shuts
     * it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The pending flag allows only one screenshot request in flight; a tick while it is set still
     * refreshes the node ledges.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private volatile boolean pending;
    private final Runnable scan = new Runnable() {
        // The runnable reschedules itself only while connected; onDestroy also removes queued
        // posts, so the loop stops.
        @Override public void run() { if (connected) { sample(); handler.postDelayed(this, 750); } }
    };
    @Override protected void onServiceConnected() { connected = true; handler.post(scan); }
    /**
     * Window changes refresh the keyboard immediately instead of waiting up to 750 ms for the next
     * tick.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e != null && (e.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                || e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
            sampleKeyboard(getResources().getDisplayMetrics().widthPixels);
    }
    @Override public void onInterrupt() { clear(); }
    /**
     * connected is cleared first so a late screenshot callback fails its check and publishes
     * nothing.
     */
    @Override public void onDestroy() { connected = false; worker.shutdownNow(); handler.removeCallbacksAndMessages(null); clear(); super.onDestroy(); }
    private void clear() { ledges = new float[0]; walls = new float[0]; sampledAt = 0L; keyboardTop = -1; keyboardSampledAt = 0L; }
    private void sample() {
        // The loop keeps running while the guard is off, so enabling it resumes sampling within
        // one tick.
        if (!PetPreferences.get(this).getBoolean("keyboard_guard", false)) { clear(); return; }
        int w = getResources().getDisplayMetrics().widthPixels, h = getResources().getDisplayMetrics().heightPixels;
        // On API 30 and above, the current window bounds replace the display-metrics size.
        if (Build.VERSION.SDK_INT >= 30) { Rect r = getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds(); w = r.width(); h = r.height(); }
        screenWidth = w; screenHeight = h;
        ArrayList<Float> out = new ArrayList<>();
        sampleKeyboard(w);
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // The app's own windows are skipped; a null package compares as "". The root is recycled
        // either way.
        if (root != null) { if (!getPackageName().contentEquals(root.getPackageName() == null
                ? "" : root.getPackageName())) collect(root, out, w, h, 0); root.recycle(); }
        // This primitive copy is published now and captured by the callback as the node half of
        // the merge.
        final float[] accessibility = new float[out.size()];
        for (int i = 0; i < accessibility.length; i++) accessibility[i] = out.get(i);
        ledges = accessibility; sampledAt = SystemClock.uptimeMillis();
        if (Build.VERSION.SDK_INT >= 30 && !pending) { pending = true;
            takeScreenshot(android.view.Display.DEFAULT_DISPLAY, worker,
                new TakeScreenshotCallback() { @Override public void onSuccess(ScreenshotResult r) {
                    HardwareBuffer buffer = r.getHardwareBuffer();
                    Bitmap bitmap = null, full = null, small = null;
                    // A hardware-backed bitmap cannot be read with getPixels, so it is copied to a
                    // software ARGB_8888 bitmap first.
                    try { bitmap = Bitmap.wrapHardwareBuffer(buffer, r.getColorSpace());
                        if (bitmap != null) { full = bitmap.copy(Bitmap.Config.ARGB_8888,
                                false);
                            // Height keeps the aspect ratio, e.g. 1080×2400 gives 2400*240/1080 =
                            // 533; the floor of 1 covers very wide shots.
                            int width = 240, height = Math.max(1, full.getHeight() * width / full.getWidth());
                            small = Bitmap.createScaledBitmap(full,
                                    width,
                                    height, false);
                            int[] pixels = new int[width * height];
                            small.getPixels(pixels, 0, width, 0, 0, width, height);
                            float[] shot = ScreenEdges.detect(pixels, width, height);
                            float[] merged = new float[accessibility.length + shot.length];
                            System.arraycopy(accessibility, 0, merged, 0, accessibility.length);
                            System.arraycopy(shot, 0, merged, accessibility.length, shot.length);
                            // The callback runs later on the worker, so connection and preference
                            // are rechecked before publishing; walls come only from screenshots.
                            if (connected && PetPreferences.get(ScreenPerchService.this)
                                    .getBoolean("keyboard_guard", false)) {
                                walls = ScreenEdges.vertical(pixels,
                                        width, height);
                                ledges = merged; sampledAt = SystemClock.uptimeMillis();
                            } } }
                    catch (RuntimeException ignored) {
                        // 截图处理失败时跳过本次合并，只保留节点结果。
                    }
                    finally { if (small != null && small != full) small.recycle();
                        if (full != null) full.recycle();
                        if (bitmap != null) bitmap.recycle(); buffer.close();
                        pending = false; } }
                  // A failure only releases pending, so the next tick requests again.
                  @Override public void onFailure(int code) { pending = false; } }); }
    }
    /**
     * Picks the highest top among input-method windows wider than 60% of the screen, e.g. width >
     * 648 px on a 1080 px display.
     */
    private void sampleKeyboard(int screenWidth) {
        if (!connected || !PetPreferences.get(this).getBoolean("keyboard_guard", false)) {
            keyboardTop = -1;
            keyboardSampledAt = 0L; return; }
        int top = -1;
        for (AccessibilityWindowInfo window : getWindows()) { if (window.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
            Rect bounds = new Rect(); window.getBoundsInScreen(bounds);
            if (bounds.width() > screenWidth * 0.6 && bounds.height() > 0) top = top < 0 ? bounds.top : Math.min(top, bounds.top); }
        keyboardTop = top; keyboardSampledAt = SystemClock.uptimeMillis(); }
    private void collect(AccessibilityNodeInfo node, ArrayList<Float> out, int w, int h, int depth) {
        // Recursion stops below depth 10 or at 72 floats, meaning 24 ledges.
        if (depth > 10 || out.size() >= 72) return; Rect r = new Rect(); node.getBoundsInScreen(r);
        // A node counts if it is visible, wider than 18% of the screen, between 12 px and half the
        // screen tall, and its top lies between 12% and 90% of the height, e.g. 288–2160 px on a
        // 2400 px screen.
        if (node.isVisibleToUser() && r.width() > w * 0.18 && r.height() > 12 && r.height() < h * 0.5
                && r.top > h * 0.12 && r.top < h * 0.9) { out.add((float) r.left / w); out.add((float) r.right / w); out.add((float) r.top / h); }
        // Each child is recycled after its subtree is walked, and the loop ends as soon as the
        // buffer fills.
        for (int i = 0; i < node.getChildCount() && out.size() < 72; i++) { AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) { collect(child, out, w, h, depth + 1); child.recycle(); } }
    }
}
