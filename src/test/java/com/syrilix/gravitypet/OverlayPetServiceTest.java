package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The overlay service as PrototypeActivity starts it: windows, gestures, preferences and the world loop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
public final class OverlayPetServiceTest {
    private ServiceController<OverlayPetService> service;
    private int startId;

    @Before
    public void grantOverlayAndPauseFrames() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void destroy() {
        if (OverlayPetService.isRunning()) service.destroy();
    }

    private void start(String action, int skin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayPetService.class)
                .setAction(action == null ? null : "com.syrilix.gravitypet.action." + action)
                .putExtra("skin_id", skin);
        if (service == null) service = Robolectric.buildService(OverlayPetService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Paused frames run once per clock advance: advance a display frame at a time. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(
                service.get().getSystemService(WindowManager.class))).getViews();
    }

    private PetLayerView layer() {
        for (View view : windows()) if (view instanceof PetLayerView) return (PetLayerView) view;
        throw new AssertionError("no layer window");
    }

    private List<PetView> pets() {
        List<PetView> pets = new ArrayList<>();
        for (int i = 0; i < layer().getChildCount(); i++) pets.add((PetView) layer().getChildAt(i));
        return pets;
    }

    private static float width(PetView pet) {
        return pet.getCollisionRight() - pet.getCollisionLeft();
    }

    @Test
    public void summonShowsOnePetAndRecallRemovesEverything() {
        assertEquals(0, OverlayPetService.getPetCount());
        start("SUMMON_PET", 2);
        run(100);
        assertTrue(OverlayPetService.isRunning());
        assertEquals(1, OverlayPetService.getPetCount());
        assertEquals(2, windows().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) windows().get(1).getLayoutParams()).type);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        OverlayPetService.recallAll(service.get());
        assertEquals(0, OverlayPetService.getPetCount());
        assertEquals(0, pets().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(OverlayPetService.isRunning());
        assertTrue(windows().isEmpty());
        OverlayPetService.recallAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void twoPetsComeToRestOnTheFloorWithoutOverlapping() {
        PetPreferences.get(RuntimeEnvironment.getApplication()).edit().putInt("pet_behavior_wander", 0).commit();
        start("SUMMON_PET", 2);
        start("SUMMON_PET", 40);
        // Soft bodies that knock each other slide a while on the floor before they settle.
        run(40000);
        assertEquals(2, OverlayPetService.getPetCount());
        List<PetView> pets = pets();
        for (PetView pet : pets) {
            assertTrue(pet.isCrowdSleeping());
            assertEquals(layer().getHeight(), pet.getCollisionBottom(), 3f);
        }
        PetView left = pets.get(0).getCollisionLeft() < pets.get(1).getCollisionLeft() ? pets.get(0) : pets.get(1);
        PetView right = left == pets.get(0) ? pets.get(1) : pets.get(0);
        assertTrue(left.getCollisionRight() <= right.getCollisionLeft() + 3f);
    }

    @Test
    public void dragMovesThePetAndReleaseInTheDismissZoneRemovesIt() {
        start("SUMMON_PET", 2);
        run(3000);
        PetView pet = pets().get(0);
        PetLayerView layer = layer();
        layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)));
        View handle = windows().get(1);
        float x = (pet.getCollisionLeft() + pet.getCollisionRight()) / 2f;
        float y = (pet.getCollisionTop() + pet.getCollisionBottom()) / 2f;
        float toX = layer.getWidth() * 0.85f, toY = layer.getHeight() * 0.4f;
        long down = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            run(16);
            handle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10f, y + (toY - y) * i / 10f, 0));
        }
        run(1600);
        float radius = (pet.getCollisionRight() - pet.getCollisionLeft()) / 2f;
        assertEquals(toX, (pet.getCollisionLeft() + pet.getCollisionRight()) / 2f, radius);
        assertTrue((pet.getCollisionTop() + pet.getCollisionBottom()) / 2f < y - 4f * radius);
        assertEquals(1, OverlayPetService.getPetCount());
        handle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        assertEquals(0, OverlayPetService.getPetCount());
        assertEquals(1, windows().size());
    }

    @Test
    public void sizePreviewIsNotSavedWhileSavedPreferencesAndGravityReachThePets() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        start("SUMMON_PET", 2);
        run(500);
        PetView pet = pets().get(0);
        float single = width(pet);
        OverlayPetService.previewPetSizeIfRunning(104);
        run(100);
        assertEquals(2f, width(pet) / single, 0.1f);
        assertFalse(PetPreferences.get(pet.getContext()).contains("ball_diameter_dp"));
        PetPreferences.get(pet.getContext()).edit().putInt("ball_diameter_dp", 26).commit();
        run(100);
        assertEquals(0.5f, width(pet) / single, 0.1f);
        // The phone turned with its right edge down: the pet falls to the right wall.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[]{-9.8f, 0f, 0f}).build());
        run(3000);
        assertEquals(layer().getWidth(), pet.getCollisionRight(), 3f);
    }
}
