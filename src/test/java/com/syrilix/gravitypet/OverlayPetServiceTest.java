/*
 * Drives OverlayPetService through its start intents inside Robolectric and checks what a user
 * would see: the overlay windows held by the shadow window manager, the PetView children of the
 * PetLayerView window, and the pets' collision edges after simulated time. Choreographer frames
 * are paused, and run() releases them one 16 ms step at a time, so physics advances only as the
 * test moves the clock. Touches are dispatched to the second window, sensors and audio come from
 * Robolectric shadows, and private fields are read by reflection.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.syrilix.gravitypet.stubs.AndroidKeyStoreStandIn;
import com.syrilix.gravitypet.stubs.ServiceStandIn;
import com.syrilix.gravitypet.stubs.VisualizerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The overlay service as the app starts it: windows, gestures, preferences, the world loop, voice
 * conversation, music, merging, splitting and the keyboard guard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public final class OverlayPetServiceTest {
    /**
     * Saved for mimo in the voice test, and ServiceStandIn is built with the same value, so the
     * two match.
     */
    private static final String KEY = "sk-stand-in-right-key";
    private ServiceController<OverlayPetService> service;
    /**
     * Increased before each start command, so every delivery carries a new start id.
     */
    private int startId;

    @Before
    public void grantOverlayAndPauseFrames() {
        // Reports the overlay permission as granted before any service starts.
        ShadowSettings.setCanDrawOverlays(true);
        // With frames paused, Choreographer callbacks run only when the main looper clock moves,
        // and run() moves it in 16 ms steps matching this frame delay.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void destroy() {
        // Skipped when the test has already destroyed the service itself, or none was started.
        if (OverlayPetService.isRunning()) service.destroy();
    }

    private void start(String action, int skin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayPetService.class)
                .setAction("com.syrilix.gravitypet.action." + action)
                .putExtra("skin_id", skin);
        // The first start also creates the service; later starts reuse the same controller, so
        // each summon adds a pet to the one running service.
        if (service == null) service = Robolectric.buildService(OverlayPetService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Paused frames run once per clock advance: advance a display frame at a time. */
    private static void run(long millis) {
        // The step count rounds up: run(100) idles at t = 0, 16, …, 96, which is 7 steps or 112
        // ms, while run(16) is exactly one frame and run(32) two.
        for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private List<View> windows() {
        // Every view the service added through WindowManager, in the order it was added.
        return ((ShadowWindowManagerImpl) Shadow.extract(
                service.get().getSystemService(WindowManager.class))).getViews();
    }

    private PetLayerView layer() {
        for (View view : windows()) if (view instanceof PetLayerView) return (PetLayerView) view;
        throw new AssertionError("no layer window");
    }

    private List<PetView> pets() {
        List<PetView> pets = new ArrayList<>();
        // Every child of the layer is expected to be a PetView; any other child fails the cast.
        for (int i = 0; i < layer().getChildCount(); i++) pets.add((PetView) layer().getChildAt(i));
        return pets;
    }

    private static float width(PetView pet) {
        // The horizontal collision extent, used as the pet's size in the size and merge tests.
        return pet.getCollisionRight() - pet.getCollisionLeft();
    }

    @Test
    public void summonShowsOnePetAndRecallRemovesEverything() {
        assertEquals(0, OverlayPetService.getPetCount());
        start("SUMMON_PET", 2);
        run(100);
        assertTrue(OverlayPetService.isRunning());
        assertEquals(1, OverlayPetService.getPetCount());
        // One layer window plus one overlay window at index 1; the other tests dispatch touches to
        // that second window.
        assertEquals(2, windows().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) windows().get(1).getLayoutParams()).type);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        // recallAll removes every pet and makes the service stop itself, but the windows disappear
        // only once the service is destroyed.
        OverlayPetService.recallAll(service.get());
        assertEquals(0, OverlayPetService.getPetCount());
        assertEquals(0, pets().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(OverlayPetService.isRunning());
        assertTrue(windows().isEmpty());
        // Called again with the application after the service is gone; the test only needs it to
        // return without throwing.
        OverlayPetService.recallAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void twoPetsComeToRestOnTheFloorWithoutOverlapping() {
        // Committed before the first start, so the service reads a value of 0 from the outset.
        PetPreferences.get(RuntimeEnvironment.getApplication()).edit().putInt("pet_behavior_wander", 0).commit();
        start("SUMMON_PET", 2);
        start("SUMMON_PET", 40);
        // Soft bodies that knock each other slide a while on the floor before they settle.
        run(40000);
        assertEquals(2, OverlayPetService.getPetCount());
        List<PetView> pets = pets();
        for (PetView pet : pets) {
            // Each resting pet's bottom must lie within 3 px of the layer height, the floor.
            assertTrue(pet.isCrowdSleeping());
            assertEquals(layer().getHeight(), pet.getCollisionBottom(), 3f);
        }
        // The pets are ordered by their left edges, since child order says nothing about position.
        PetView left = pets.get(0).getCollisionLeft() < pets.get(1).getCollisionLeft() ? pets.get(0) : pets.get(1);
        PetView right = left == pets.get(0) ? pets.get(1) : pets.get(0);
        // Touching is allowed, but overlap may not exceed 3 px.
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
        // The drag target is 85% of the way across and 40% of the way down the layer.
        float toX = layer.getWidth() * 0.85f, toY = layer.getHeight() * 0.4f;
        long down = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, one per 16 ms frame, each a tenth of the way: the i-th lands at x + (toX - x)
        // * i / 10, reaching the target when i = 10.
        for (int i = 1; i <= 10; i++) {
            run(16);
            handle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10f, y + (toY - y) * i / 10f, 0));
        }
        run(1600);
        float radius = (pet.getCollisionRight() - pet.getCollisionLeft()) / 2f;
        // Held at the target for 1.6 s, the pet's centre must be within one radius of toX
        // horizontally and more than four radii above where it started.
        assertEquals(toX, (pet.getCollisionLeft() + pet.getCollisionRight()) / 2f, radius);
        assertTrue((pet.getCollisionTop() + pet.getCollisionBottom()) / 2f < y - 4f * radius);
        assertEquals(1, OverlayPetService.getPetCount());
        // Releasing at the target removes the pet and its touch window, leaving only the layer
        // window.
        handle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        assertEquals(0, OverlayPetService.getPetCount());
        assertEquals(1, windows().size());
    }

    @Test
    public void sizePreviewIsNotSavedWhileSavedPreferencesAndGravityReachThePets() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The gravity sensor is registered with the shadow before the service starts.
        shadowOf(sensors).addSensor(gravity);
        start("SUMMON_PET", 2);
        run(500);
        PetView pet = pets().get(0);
        float single = width(pet);
        // A 104 dp preview must double the width without saving ball_diameter_dp.
        OverlayPetService.previewPetSizeIfRunning(104);
        run(100);
        assertEquals(2f, width(pet) / single, 0.1f);
        assertFalse(PetPreferences.get(pet.getContext()).contains("ball_diameter_dp"));
        // A committed preference reaches the running pet with no restart. The expected ratios, 2
        // and 0.5, both fit a starting width of 52 dp: 104/52 and 26/52.
        PetPreferences.get(pet.getContext()).edit().putInt("ball_diameter_dp", 26).commit();
        run(100);
        assertEquals(0.5f, width(pet) / single, 0.1f);
        // The phone turned with its right edge down: the pet falls to the right wall.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[]{-9.8f, 0f, 0f}).build());
        run(3000);
        assertEquals(layer().getWidth(), pet.getCollisionRight(), 3f);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so an inherited field is not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text in the pet's chat bubble (it shows one message at a time). */
    private static String bubble(PetView pet) throws Exception {
        // Reads the private chatMessages list; an empty list means an empty bubble.
        List<?> messages = (List<?>) field(pet, "chatMessages");
        return messages.isEmpty() ? "" : (String) field(messages.get(0), "text");
    }

    private void doubleTap(PetView pet) {
        layer().draw(new Canvas(Bitmap.createBitmap(layer().getWidth(), layer().getHeight(), Bitmap.Config.ARGB_8888)));
        View handle = windows().get(1);
        float x = (pet.getCollisionLeft() + pet.getCollisionRight()) / 2f;
        float y = (pet.getCollisionTop() + pet.getCollisionBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // Four events 40 ms apart at the pet's centre: DOWN at 0, UP at 40, DOWN at 80, UP at 120.
        // Only the event times move; the clock is not advanced.
        for (int i = 0; i < 4; i++) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Drops a new pet of the skin from above onto the spot. */
    private void drop(int skin, float x) {
        start("SUMMON_PET", skin);
        // Two frames pass so the new pet exists before it is moved.
        run(32);
        // The last child is taken as the pet just summoned, and it is placed at 40% of the layer
        // height so it falls onto the spot.
        pets().get(pets().size() - 1).placeAt(x, layer().getHeight() * 0.4f);
        run(3000);
    }

    @Test
    public void aDoubleTappedPetTalksThroughTheServicesAndASecondDoubleTapStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        try (ServiceStandIn services = new ServiceStandIn(KEY)) {
            ApiKeyStore.save(app, "mimo", KEY);
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // 20 ms of microphone per read, paced by the test's clock: 0.6 s of a loud tone, then silence.
            long[] next = {-1};
            int[] loud = {30};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    if (next[0] < 0) next[0] = SystemClock.uptimeMillis();
                    // A 2 s real-time cap keeps a read from waiting forever if the test clock
                    // stops moving.
                    long deadline = System.currentTimeMillis() + 2000;
                    while (SystemClock.uptimeMillis() < next[0] && System.currentTimeMillis() < deadline) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException stopped) {
                            return 0;
                        }
                    }
                    // The first 30 reads carry a sine of amplitude 4000 stepping 0.3 rad per
                    // sample, which is 30 × 20 ms = 0.6 s of tone; every later read is silence.
                    boolean speaking = loud[0]-- > 0;
                    for (int i = 0; i < size; i++) {
                        buffer[offset + i] = speaking ? (short) (4000 * Math.sin(i * 0.3)) : 0;
                    }
                    next[0] += 20;
                    return size;
                }
            });
            List<DataSource> played = new ArrayList<>();
            // Each played reply lasts 300 ms.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            });
            start("SUMMON_PET", 2);
            run(2000);
            PetView pet = pets().get(0);
            doubleTap(pet);
            // The first double tap is expected to start VoiceChatActivity. Robolectric does not
            // run started activities, so the test sends START_CONVERSATION itself.
            assertEquals(VoiceChatActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            start("START_CONVERSATION", 0);
            // Every bubble text seen, in order, so a transcript that is shown only briefly can
            // still be asserted.
            Set<String> shown = new LinkedHashSet<>();
            long deadline = System.currentTimeMillis() + 30_000;
            // Frames run for up to 30 s of real time until a reply has played and the bubble ends
            // with the reply's last sentence.
            while ((played.isEmpty() || !bubble(pet).endsWith("第1句话！")) && System.currentTimeMillis() < deadline) {
                run(16);
                Thread.sleep(2);
                shown.add(bubble(pet));
            }
            assertEquals(1, played.size());
            // The transcript must have appeared at some point, with a duration shaped like 0.6.
            assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("听到一段 \\d\\.\\d 秒的录音")));
            assertTrue(bubble(pet), bubble(pet).matches("收到：听到一段 \\d\\.\\d 秒的录音。这是你跟我说的第1句话！"));

            // A second double tap must start no activity and must clear the bubble.
            doubleTap(pet);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals("", bubble(pet));
        }
    }

    @Test
    @Config(shadows = VisualizerStandIn.class)
    public void aBeatFromTheMusicDetectorMovesARestingPet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        start("SUMMON_PET", 2);
        run(5000);
        PetView pet = pets().get(0);
        float top = pet.getCollisionTop();
        // Reaches the private music field of the service, then that object's visualizer, to drive
        // its shadow.
        ShadowVisualizer visualizer = Shadow.extract(field(field(service.get(), "music"), "visualizer"));
        int[] amplitude = {3};
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Waveform bytes are unsigned 8-bit, centred at 128, so samples alternate 128 + a
                // and 128 − a.
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (128 + (i % 2 == 0 ? amplitude[0] : -amplitude[0]));
                return Visualizer.SUCCESS;
            }
        });
        // A quiet capture at amplitude 3 comes first, then a loud one at 60, so the second is a
        // jump over the first.
        visualizer.triggerDataCapture();
        amplitude[0] = 60;
        visualizer.triggerDataCapture();
        float highest = top;
        // The smallest top seen over 20 frames (about 320 ms) is the highest point the pet
        // reached.
        for (int i = 0; i < 20; i++) {
            run(16);
            highest = Math.min(highest, pet.getCollisionTop());
        }
        assertTrue(highest + " " + top, highest < top - 5f);
    }

    @Test
    public void touchingPetsMergeIntoOneWithTheirMassAndFranceWithGermanyMakesTheEu() throws Exception {
        start("SUMMON_PET", 2);
        run(3000);
        PetView first = pets().get(0);
        float single = width(first);
        // The new pet is dropped onto the centre of the first one.
        drop(2, (first.getCollisionLeft() + first.getCollisionRight()) / 2f);
        assertEquals(1, OverlayPetService.getPetCount());
        // Width is expected to grow with the square root of total mass: two equal pets give √2 ≈
        // 1.41, and a third unit of mass gives √3 ≈ 1.73.
        assertEquals(Math.sqrt(2), width(first) / single, 0.1);
        drop(CountryPetPolicy.GERMANY, (first.getCollisionLeft() + first.getCollisionRight()) / 2f);
        assertEquals(1, OverlayPetService.getPetCount());
        // The merged pet's private currentSkinId must become CountryPetPolicy.EU.
        assertEquals(CountryPetPolicy.EU, field(pets().get(0), "currentSkinId"));
        assertEquals(Math.sqrt(3), width(pets().get(0)) / single, 0.15);
    }

    @Test
    public void aShakenUssrSplitsIntoItsFifteenChildren() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
        start("SUMMON_PET", CountryPetPolicy.USSR);
        run(1000);
        // Four shakes 100 ms apart, alternating +20 and −20 on x.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion,
                    new float[]{i % 2 == 0 ? 20f : -20f, 0f, 0f}).build());
            run(100);
        }
        // Fifteen pets must exist, each still in its split-birth phase.
        assertEquals(15, OverlayPetService.getPetCount());
        for (PetView pet : pets()) assertTrue(pet.isSplitBirthActive());
    }

    @Test
    public void keyboardGuardLiftsTheFloorToTheKeyboardAndASampledLedgeHoldsADroppedPet() {
        PetPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("keyboard_guard", true).commit();
        // The accessibility service is created and bound alongside the overlay service.
        ServiceController<ScreenPerchService> perch = Robolectric.buildService(ScreenPerchService.class).create().bind();
        AccessibilityWindowInfo keyboard = AccessibilityWindowInfo.obtain();
        shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD);
        // The keyboard spans y 1000 to 1410 on a 960-wide screen.
        shadowOf(keyboard).setBoundsInScreen(new Rect(0, 1000, 960, 1410));
        AccessibilityNodeInfo page = AccessibilityNodeInfo.obtain();
        page.setPackageName("com.example.notes");
        page.setBoundsInScreen(new Rect(0, 0, 960, 1410));
        // The root node is set before onServiceConnected, so it is already present when the
        // service connects.
        shadowOf(perch.get()).setRootInActiveWindow(page);
        perch.get().onServiceConnected();
        start("SUMMON_PET", 2);
        run(3000);
        PetView pet = pets().get(0);
        assertEquals(layer().getHeight(), pet.getCollisionBottom(), 3f);
        // The keyboard opens under the resting pet: the floor lifts it no faster than a throw.
        shadowOf(perch.get()).setWindows(Collections.singletonList(keyboard));
        float fastest = 0f;
        // 190 frames is 3040 ms. The largest rise per frame must stay under 6000 × 0.016 = 96 px,
        // while the floor lifts from the layer bottom to the keyboard top at 1000.
        for (int i = 0; i < 190; i++) {
            float top = pet.getCollisionTop();
            run(16);
            fastest = Math.max(fastest, top - pet.getCollisionTop());
        }
        assertTrue(fastest + " px in a frame", fastest < 6000f * 0.016f);
        assertEquals(1000, ScreenPerchService.keyboardTop);
        assertEquals(1000f, pet.getCollisionBottom(), 3f);

        AccessibilityNodeInfo shelf = AccessibilityNodeInfo.obtain();
        shelf.setBoundsInScreen(new Rect(96, 700, 864, 760));
        shelf.setVisibleToUser(true);
        // A visible child node becomes a ledge candidate, and run(800) gives it time to be
        // sampled.
        shadowOf(page).addChild(shelf);
        run(800);
        // The ledges are stored as fractions: 96/960 = 0.1, 864/960 = 0.9, and the top 700 over
        // the screen height of 1410.
        assertArrayEquals(new float[]{0.1f, 0.9f, 700f / 1410f}, ScreenPerchService.ledges, 1e-4f);
        // x = 480 lies between 96 and 864, so a pet dropped from y = 80 lands on the ledge at 700.
        pet.placeAt(480f, 80f);
        run(3000);
        assertEquals(700f, pet.getCollisionBottom(), 4f);
        perch.destroy();
    }
}
