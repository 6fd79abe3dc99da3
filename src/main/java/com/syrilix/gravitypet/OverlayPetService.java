/*
 * Shows pets as overlay windows on top of other apps and runs one shared physics world for all of
 * them. A full-screen layer that ignores touches draws every PetView, while each pet also gets a
 * small touchable handle window and, when needed, a bubble window, both kept in line with the view
 * through listeners. Sensor callbacks feed gravity and device acceleration into the views, and
 * Choreographer frames drive a fixed-step simulation that uses either the shared BalloonWorld soft
 * bodies or a pairwise rigid solver over a pair table indexed by list position. After each solved
 * batch, contacts are published: support spreads through groups of touching pets, sleep is
 * committed per group, and at most one split or one merge runs per frame. A static instance lets
 * other components read the pet count, preview sizes or recall everything, and conversation and
 * beat callbacks are routed to the talking pet or to all pets.
 */
package com.syrilix.gravitypet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/** Shows the pets as overlay windows and runs their shared world. */
public final class OverlayPetService extends Service implements SensorEventListener,
        Choreographer.FrameCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        ContinuousConversationController.Listener, MusicBeatDetector.Listener {
    /**
     * Intent actions are matched by adding a suffix such as SUMMON_PET to this prefix.
     */
    private static final String ACTION = "com.syrilix.gravitypet.action.";
    private static final String CHANNEL = "overlay_pet";
    /**
     * Passes made over all rigid pairs and world boundaries within each substep, so that stacked
     * contacts can settle over several passes.
     */
    private static final int ITERATIONS = 4;
    private static final float LATE_SECONDS = 0.05f;
    /**
     * Set in onCreate and cleared first in onDestroy; the static helpers return early while it is
     * null, and volatile makes the latest value visible to other threads.
     */
    private static volatile OverlayPetService instance;
    /**
     * Copied from pets.size() after every add and remove, so getPetCount can answer without
     * touching the list.
     */
    private static volatile int petCount;

    /**
     * Per-pet state: id only ever increases and breaks ties when a merge survivor is chosen; mass
     * grows with merges; splitBorn marks children of a split; before holds four motion values
     * captured at the start of each simulation, which later feed the closing-speed checks.
     */
    private static final class Pet {
        final PetView view;
        final int id;
        int skin;
        int mass = 1;
        boolean splitBorn;
        DragHandleView handle;
        final WindowManager.LayoutParams handleParams;
        View bubble;
        /**
         * Timing gate for splitting, fed with birth time, shakes and collisions.
         */
        final CountryPetPolicy.SplitGate gate = new CountryPetPolicy.SplitGate();
        final double[] before = new double[4];

        Pet(PetView view, int id, int skin, WindowManager.LayoutParams handleParams) {
            this.view = view;
            this.id = id;
            this.skin = skin;
            this.handleParams = handleParams;
        }
    }

    /**
     * Main-looper handler used for size previews and for ending crowd stabilization; onDestroy
     * clears all of its pending work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Pet> pets = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Reused buffer for the layer's screen offset, which turns raw touch coordinates into layer
     * coordinates; it is only touched on the main thread.
     */
    private final int[] layerLocation = new int[2];
    private final BalloonWorld world = new BalloonWorld();
    private final CountryPetPolicy.ShakeDetector shake = new CountryPetPolicy.ShakeDetector();
    private WindowManager windowManager;
    private SensorManager sensorManager;
    private SharedPreferences preferences;
    private PetLayerView layer;
    private boolean layerAdded;
    private ContinuousConversationController controller;
    private MusicBeatDetector music;
    private Pet talker;
    private Pet tapped;
    private int beatDirection = 1;
    private boolean backpackVisible;
    private float gravityX;
    private float gravityY = SensorManager.GRAVITY_EARTH;
    private int nextId;
    /**
     * Row-major capacity-by-capacity table in which the pair at list positions i < j lives at i *
     * capacity + j, and only that upper triangle is read. ContactPairCache.remove shifts entries
     * when a pet leaves, so the slots keep matching list positions.
     */
    private ContactImpulse[] pairs = new ContactImpulse[0];
    private int capacity;
    /**
     * Count of substeps run so far; a ContactImpulse whose step equals or follows a given value
     * was solved in that substep or later.
     */
    private long step;
    /**
     * Zero means there is no previous frame, so the next frame uses averageStep instead of a real
     * gap.
     */
    private long frameNanos;
    /**
     * Smoothed frame duration in seconds, seeded from the display refresh rate in onCreate.
     */
    private float averageStep;
    /**
     * Frame time not yet simulated, carried from one frame to the next.
     */
    private float accumulator;
    /**
     * Stops the frame callback from being posted twice while one is pending.
     */
    private boolean framePosted;

    static int getPetCount() {
        return petCount;
    }

    /**
     * Pets are removed from the end, so each removal takes the last list position. The
     * conversation, music, foreground notification and the service itself are then stopped.
     */
    static void recallAll(Context context) {
        OverlayPetService service = instance;
        if (service == null) return;
        while (!service.pets.isEmpty()) service.remove(service.pets.get(service.pets.size() - 1));
        service.controller.stop();
        service.music.release();
        service.stopForeground(STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    /**
     * Goes through diameter() so skin, mass and split scaling still apply to the previewed base
     * size; posted to the main handler because the pets list is used there.
     */
    static void previewPetSizeIfRunning(int diameterDp) {
        OverlayPetService service = instance;
        if (service == null) return;
        service.handler.post(() -> {
            for (Pet pet : service.pets) pet.view.setBallDiameterDp(diameter(pet, diameterDp));
        });
    }

    static boolean isRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the static helpers can reach the service during the rest of setup.
        instance = this;
        windowManager = getSystemService(WindowManager.class);
        preferences = PetPreferences.get(this);
        // Any preference change re-applies every setting to every pet.
        preferences.registerOnSharedPreferenceChangeListener(this);
        layer = new PetLayerView(this);
        controller = new ContinuousConversationController(this, this);
        music = new MusicBeatDetector(this, this);
        // Gives the first frame a duration before any real frame gap has been measured.
        averageStep = RefreshRatePolicy.frameStepSeconds(windowManager.getDefaultDisplay());
        sensorManager = getSystemService(SensorManager.class);
        // Both sensors are optional. Without a gravity sensor, gravity keeps its start value of
        // (0, GRAVITY_EARTH), which points straight down the screen.
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground before the overlay permission is checked, so this
        // happens even on a start that then stops itself.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("桌宠正在屏幕上")
                .setOngoing(true)
                .build());
        // Without overlay permission no window can be added, so the service stops and asks not to
        // be restarted.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The layer is added only once across repeated start commands; FLAG_NOT_TOUCHABLE lets
        // touches fall through to the handle windows and the apps below.
        if (!layerAdded) {
            windowManager.addView(layer, windowParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
            layerAdded = true;
        }
        String action = intent == null ? null : intent.getAction();
        // Skin 2 is used when no skin has been stored; a summon intent may override it.
        int skin = preferences.getInt("selected_skin", 2);
        if ((ACTION + "SUMMON_PET").equals(action)) {
            skin = intent.getIntExtra("skin_id", skin);
            backpackVisible = intent.getBooleanExtra("backpack_visible", backpackVisible);
            // When a custom skin file exists for this id, pets already showing that skin reload it
            // so that edits appear.
            if (PetMakerActivity.skinFile(this, skin).isFile()) {
                for (Pet pet : pets) if (pet.skin == skin) pet.view.reloadSkin();
            }
        }
        // The spawn decision gets the action, which may be null, and whether any pet exists yet.
        if (SummonRequestPolicy.shouldSpawn(action, pets.isEmpty())) {
            Pet pet = spawn(skin, false);
            if (intent != null && intent.getBooleanExtra("announce_summon", false)) {
                String name = intent.getStringExtra("summon_name");
                // A null or blank name falls back to a fixed greeting subject.
                pet.view.addChatMessage((name == null || name.trim().isEmpty() ? "我" : name) + "来啦！", false);
            }
        }
        if ((ACTION + "SET_BACKPACK_VISIBLE").equals(action)) {
            backpackVisible = intent.getBooleanExtra("backpack_visible", backpackVisible);
        }
        if ((ACTION + "START_CONVERSATION").equals(action) && !controller.isActive()) {
            // The double-tapped pet talks if it is still in the list; otherwise the newest pet
            // does.
            talker = pets.contains(tapped) ? tapped : pets.get(pets.size() - 1);
            controller.setConversationSkinId(talker.skin);
            controller.start();
        }
        // Every start, REFRESH_MUSIC among them, re-reads the music setting.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && preferences.getInt("music_dance_percent", 50) > 0) {
            music.start();
        } else {
            music.release();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and a restart
        // then arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Sensors, preference callbacks, the frame callback and handler work are all stopped
        // before pets are removed, so no callback runs against a list that is being torn down.
        sensorManager.unregisterListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        Choreographer.getInstance().removeFrameCallback(this);
        handler.removeCallbacksAndMessages(null);
        while (!pets.isEmpty()) remove(pets.get(pets.size() - 1));
        if (layerAdded) windowManager.removeView(layer);
        controller.shutdown();
        music.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every window is an application overlay that never takes focus, so key input stays with the
     * app below, and TOP | START makes x and y offsets from the top-left corner.
     */
    private WindowManager.LayoutParams windowParams(int width, int height, int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Scales the base dp size by skin, merged mass and split origin, bounded by the normal maximum
     * diameter.
     */
    private static float diameter(Pet pet, int baseDp) {
        return PetMergePolicy.diameterForSkin(baseDp, pet.skin, pet.mass,
                CountryPetPolicy.MAX_NORMAL_DIAMETER_DP, pet.splitBorn);
    }

    /**
     * Each setting falls back to its default when it is unset, and the balloon is detached
     * whenever soft bodies are turned off.
     */
    private void applyPreferences(Pet pet) {
        pet.view.setBallDiameterDp(diameter(pet, preferences.getInt("ball_diameter_dp", 52)));
        pet.view.setGravityStrengthPercent(preferences.getInt("gravity_percent", 175));
        pet.view.setOpacityPercent(preferences.getInt("opacity_percent", 100));
        pet.view.setBallColor(PetPreferences.getColor(this));
        if (!preferences.getBoolean("soft_body_enabled", true)) pet.view.detachBalloon();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (Pet pet : pets) applyPreferences(pet);
    }

    /**
     * Builds the view, gives it the next id and drops it at a random horizontal fraction between
     * 0.2 and 0.8 (nextFloat 0.5 gives 0.5) and at 0.2 of the height, with the current gravity.
     */
    private Pet spawn(int skin, boolean splitBorn) {
        PetView view = new PetView(this);
        Pet pet = new Pet(view, ++nextId, skin, windowParams(1, 1, 0));
        pet.splitBorn = splitBorn;
        view.setSkin(skin);
        view.setManagedByWorld(true);
        view.setSpawnFraction(0.2f + random.nextFloat() * 0.6f, 0.2f);
        view.settleEntryOrientation(true);
        view.setGravity(gravityX, gravityY, 0f);
        // Pets with the USSR skin record their birth time in the split gate.
        if (skin == CountryPetPolicy.USSR) pet.gate.born(SystemClock.uptimeMillis());
        // The crowd is calmed for 1.5 s so that the new pet can push into place.
        stabilize(view);
        applyPreferences(pet);
        // The pair table is grown before the pet is added. Capacity doubles with a minimum of 8;
        // for example, going from 8 to 16 copies pair (a, b) from a * 8 + b to a * 16 + b and
        // fills every other slot with a new ContactImpulse.
        if (pets.size() == capacity) {
            int next = Math.max(8, capacity * 2);
            ContactImpulse[] grown = new ContactImpulse[next * next];
            for (int i = 0; i < grown.length; i++) {
                int a = i / next, b = i % next;
                grown[i] = a < capacity && b < capacity ? pairs[a * capacity + b] : new ContactImpulse();
            }
            pairs = grown;
            capacity = next;
        }
        // Adding after the growth step keeps the new index, size - 1, below capacity.
        pets.add(pet);
        petCount = pets.size();
        layer.addPet(view);
        pet.handle = new DragHandleView(this, view, new DragHandleView.TapListener() {
            @Override public void onSingleTap() {}

            // A double tap stops a running conversation; otherwise it records this pet as tapped
            // and opens voice chat in a new task.
            @Override public void onDoubleTap() {
                if (controller.isActive()) {
                    controller.stop();
                    return;
                }
                tapped = pet;
                startActivity(new Intent(OverlayPetService.this, VoiceChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            // Only a USSR-skinned pet whose gate accepts the shake splits, and returning true
            // marks the shake as handled.
            @Override public boolean onShake() {
                if (pet.skin != CountryPetPolicy.USSR || !pet.gate.shake(SystemClock.uptimeMillis())) return false;
                split(pet);
                return true;
            }
        }, new DragHandleView.DismissGestureListener() {
            @Override public void onDismissZoneChanged(boolean armed) {
                view.setDismissZoneVisible(armed);
            }

            // The pet is dismissed only when released in the right 32% of the layer: with a width
            // of 1000, a release at x 700 removes it and one at 600 keeps it.
            @Override public boolean onDismissRelease(float rawX, float rawY, float vx, float vy) {
                layer.getLocationOnScreen(layerLocation);
                if (rawX - layerLocation[0] < layer.getWidth() * 0.68f) return false;
                remove(pet);
                return true;
            }
        }, (rawX, rawY, out) -> {
            // Converts raw screen coordinates into layer coordinates for the handle.
            layer.getLocationOnScreen(layerLocation);
            out[0] = rawX - layerLocation[0];
            out[1] = rawY - layerLocation[1];
        });
        // Searches from the newest pet to the oldest and returns the handle of the first pet with
        // a visible pixel under the point, or null when there is none.
        pet.handle.setTargetResolver((rawX, rawY) -> {
            layer.getLocationOnScreen(layerLocation);
            for (int i = pets.size() - 1; i >= 0; i--) {
                Pet target = pets.get(i);
                if (target.view.hitTestVisiblePixel(rawX - layerLocation[0], rawY - layerLocation[1])) {
                    return target.handle;
                }
            }
            return null;
        });
        windowManager.addView(pet.handle, pet.handleParams);
        // The handle window is centered on the touch rectangle: touchX 200 with width 80 gives x
        // 160.
        view.setPositionListener((centerX, centerY, touchX, touchY, touchWidth, touchHeight, dragging) -> {
            pet.handleParams.width = Math.round(touchWidth);
            pet.handleParams.height = Math.round(touchHeight);
            pet.handleParams.x = Math.round(touchX - touchWidth / 2f);
            pet.handleParams.y = Math.round(touchY - touchHeight / 2f);
            windowManager.updateViewLayout(pet.handle, pet.handleParams);
        });
        // The bubble window is rebuilt on every region change, and the old window is removed first
        // so that at most one exists per pet.
        view.setBubbleRegionListener((left, top, right, bottom, visible) -> {
            if (pet.bubble != null) windowManager.removeView(pet.bubble);
            pet.bubble = null;
            if (!visible) return;
            View bubble = new View(this);
            bubble.setOnTouchListener((touched, event) -> {
                // Only ACTION_UP toggles the bubble, in layer coordinates; returning true consumes
                // every event inside the bubble.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    layer.getLocationOnScreen(layerLocation);
                    view.toggleExpandableBubbleAt(event.getRawX() - layerLocation[0],
                            event.getRawY() - layerLocation[1]);
                }
                return true;
            });
            WindowManager.LayoutParams params = windowParams(Math.round(right - left), Math.round(bottom - top), 0);
            params.x = Math.round(left);
            params.y = Math.round(top);
            windowManager.addView(bubble, params);
            pet.bubble = bubble;
        });
        // Restarts the frame loop, which stops itself whenever the list empties.
        scheduleFrame();
        return pet;
    }

    /**
     * Turns crowd stabilization on for 1500 ms; the delayed reset is cancelled in onDestroy.
     */
    private void stabilize(PetView view) {
        view.setCrowdStabilizing(true);
        handler.postDelayed(() -> view.setCrowdStabilizing(false), 1500L);
    }

    private void merge(Pet a, Pet b) {
        // The survivor is chosen from drag state, mass and id, and it takes the combined mass and
        // the merged skin.
        Pet keep = PetMergePolicy.chooseSurvivor(a.view.isDragging(), b.view.isDragging(),
                a.mass, b.mass, a.id, b.id) == a.id ? a : b;
        int skin = PetMergePolicy.resultSkin(a.skin, b.skin);
        keep.mass = PetMergePolicy.combinedMass(a.mass, b.mass);
        // Any drag on the survivor is cancelled before the other pet is removed.
        keep.handle.cancelCurrentDrag();
        remove(keep == a ? b : a);
        if (keep.skin != skin) {
            keep.skin = skin;
            keep.view.setSkin(skin);
        }
        // Re-applying preferences recomputes the diameter from the new mass and skin.
        applyPreferences(keep);
        stabilize(keep.view);
    }

    private void split(Pet ussr) {
        // Pieces start from the center of the parent's collision box, with one radius in pixels
        // for each child skin from FIRST_CHILD to LAST_CHILD.
        float density = getResources().getDisplayMetrics().density;
        float originX = (ussr.view.getCollisionLeft() + ussr.view.getCollisionRight()) / 2f;
        float originY = (ussr.view.getCollisionTop() + ussr.view.getCollisionBottom()) / 2f;
        float[] radii = new float[CountryPetPolicy.LAST_CHILD - CountryPetPolicy.FIRST_CHILD + 1];
        for (int i = 0; i < radii.length; i++) {
            radii[i] = CountryPetPolicy.splitDiameter(CountryPetPolicy.FIRST_CHILD + i) * density / 2f;
        }
        SplitScatter.Piece[] pieces = SplitScatter.create(random, radii, layer.getWidth(), layer.getHeight(),
                originX, originY, density);
        // The parent leaves before its children spawn; child i gets skin FIRST_CHILD + i, is
        // marked as split-born and starts from the origin toward its scattered piece.
        remove(ussr);
        for (int i = 0; i < pieces.length; i++) {
            spawn(CountryPetPolicy.FIRST_CHILD + i, true).view.startSplitBirth(originX, originY, pieces[i]);
        }
    }

    private ContactImpulse pair(int a, int b) {
        // Orders the two indices so that the lookup always hits the upper triangle, whichever
        // order the caller uses.
        return pairs[Math.min(a, b) * capacity + Math.max(a, b)];
    }

    private void remove(Pet pet) {
        // Returns without doing anything when the pet is already gone, so removing the same pet
        // twice does nothing.
        int index = pets.indexOf(pet);
        if (index < 0) return;
        pet.handle.cancelCurrentDrag();
        if (pet == talker) {
            controller.stop();
            talker = null;
        }
        // Neighbours whose pair was solved in the current step or the one before are woken,
        // because their support may change: at step 10, a pair stamped 9 wakes its neighbour and
        // one stamped 8 does not. This must run before ContactPairCache.remove shifts the indices.
        for (int j = 0; j < pets.size(); j++) {
            if (j != index && step - pair(index, j).step <= 1L) pets.get(j).view.wakeAfterSupportChange();
        }
        ContactPairCache.remove(pairs, capacity, index, pets.size());
        pets.remove(index);
        petCount = pets.size();
        // Listeners are cleared before the windows are removed, so late position or bubble updates
        // do not touch windows that are gone.
        pet.view.setPositionListener(null);
        pet.view.setBubbleRegionListener(null);
        pet.view.detachBalloon();
        layer.removePet(pet.view);
        windowManager.removeView(pet.handle);
        if (pet.bubble != null) windowManager.removeView(pet.bubble);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        // Remaps sensor axes into screen axes for the current rotation; at ROTATION_90, for
        // example, x becomes -v[1] and y becomes v[0]. X is negated before it reaches the views.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        float x = rotation == Surface.ROTATION_90 ? -v[1] : rotation == Surface.ROTATION_180 ? -v[0]
                : rotation == Surface.ROTATION_270 ? v[1] : v[0];
        float y = rotation == Surface.ROTATION_90 ? v[0] : rotation == Surface.ROTATION_180 ? -v[1]
                : rotation == Surface.ROTATION_270 ? -v[0] : v[1];
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // The stored gravity is also used for pets spawned later.
            gravityX = -x;
            gravityY = y;
            for (Pet pet : pets) pet.view.setGravity(gravityX, gravityY, 0f);
        } else {
            for (Pet pet : pets) pet.view.setDeviceAcceleration(-x, y);
            long now = SystemClock.uptimeMillis();
            // The shake detector gets the raw, unrotated values. When it fires, it checks each
            // USSR pet against its own gate, looping over a copy because split changes the list.
            if (!shake.sample(now, v[0], v[1], v[2])) return;
            for (Pet pet : new ArrayList<>(pets)) {
                if (pet.skin == CountryPetPolicy.USSR && pet.gate.shake(now)) split(pet);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void scheduleFrame() {
        if (framePosted) return;
        framePosted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        framePosted = false;
        // With no pets the loop stops without posting again, and frameNanos is reset so the next
        // first frame does not measure a long gap.
        if (pets.isEmpty()) {
            frameNanos = 0L;
            return;
        }
        // The gap is clamped to 0.1 s. The average moves 10% toward each frame: an average of
        // 0.0167 and a frame of 0.0333 give about 0.0184.
        float frame = frameNanos == 0L ? averageStep
                : Math.min(0.1f, (frameTimeNanos - frameNanos) / 1_000_000_000f);
        frameNanos = frameTimeNanos;
        averageStep += (frame - averageStep) * 0.1f;
        float physicsStep = WorldRenderPolicy.physicsStep(averageStep);
        accumulator += frame;
        // The floor starts at the layer height and each pet's balloon floor can adjust it.
        double floor = layer.getHeight();
        for (Pet pet : pets) {
            floor = PetViewportFloor.include(floor, pet.view.balloonFloor(), pet.view.getHeight(), layer.getHeight());
        }
        // Multiplying pixels by this value gives dp world units: at density 3, 1500 px becomes
        // 500.
        float pixelsPerUnit = 1f / getResources().getDisplayMetrics().density;
        world.floor = floor * pixelsPerUnit;
        world.width = layer.getWidth() * pixelsPerUnit;
        int inset = 0;
        // The keyboard inset applies only when the guard is on, the perch service is connected, a
        // keyboard top is known and that sample is at most 1.8 s old. With the layer top at 0, a
        // height of 2400 and a keyboard top of 1600, the inset is 800; otherwise every pet gets 0.
        if (preferences.getBoolean("keyboard_guard", false) && ScreenPerchService.connected
                && ScreenPerchService.keyboardTop >= 0
                && SystemClock.uptimeMillis() - ScreenPerchService.keyboardSampledAt <= 1_800L) {
            layer.getLocationOnScreen(layerLocation);
            inset = layerLocation[1] + layer.getHeight() - ScreenPerchService.keyboardTop;
        }
        for (Pet pet : pets) pet.view.setKeyboardInsetBottom(inset);
        // The simulation runs only once a full physics step has built up; the consumed seconds are
        // subtracted and the remainder carries over.
        if (accumulator >= physicsStep) {
            float seconds = WorldTimingPolicy.consumeSeconds(accumulator, physicsStep, LATE_SECONDS);
            accumulator -= seconds;
            // Pairs stamped at or after this step were solved in this batch.
            long firstStep = step + 1L;
            if (WorldFrameContactPolicy.shouldPublishSolvedContacts(simulate(seconds, pixelsPerUnit))) {
                publishContacts(seconds, firstStep);
            }
        }
        // The leftover fraction of a step blends the previous and current states for drawing.
        float alpha = WorldRenderPolicy.alpha(accumulator, physicsStep);
        for (Pet pet : pets) {
            pet.view.interpolateWorld(alpha);
            pet.view.finishWorldFrame();
        }
        scheduleFrame();
    }

    /**
     * Runs one batch and returns how many substeps finished. In soft mode every view is prepared
     * into the shared world, the world steps once over the full seconds and the results are
     * published; otherwise the substep count is the largest any view recommends, at least 1.
     */
    private int simulate(float seconds, float pixelsPerUnit) {
        boolean soft = preferences.getBoolean("soft_body_enabled", true);
        for (Pet pet : pets) {
            pet.view.beginWorldSimulation();
            pet.view.captureImpactMotion(pet.before);
        }
        if (soft) {
            double softness = preferences.getFloat("soft_body_softness", .5f);
            double mass = preferences.getFloat("pet_mass_multiplier", 1f);
            for (Pet pet : pets) {
                pet.view.prepareBalloonFrame(world, pixelsPerUnit, seconds);
                BalloonBody body = pet.view.balloonBody;
                if (body != null) {
                    body.setSoftness(softness);
                    body.setMassMultiplier(mass);
                }
            }
            world.step(seconds);
            for (Pet pet : pets) pet.view.publishBalloonFrame(seconds);
        }
        // Soft mode already moved the pets without a body in prepareBalloonFrame.
        int substeps = 1;
        if (!soft) for (Pet pet : pets) substeps = Math.max(substeps, pet.view.getRecommendedWorldSubsteps(seconds));
        // With 0.02 s and 4 substeps, each substep advances 0.005 s.
        float h = seconds / substeps;
        int count = pets.size();
        int completed = 0;
        for (int s = 0; s < substeps; s++) {
            // Contacts solved in this substep are stamped with the new step number.
            step++;
            if (!soft) for (Pet pet : pets) pet.view.stepWorld(h);
            for (int iteration = 0; iteration < ITERATIONS; iteration++) {
                // Each rigid pet is solved against every later rigid pet and then against the
                // boundaries; pets with a balloon body are skipped on both sides.
                for (int i = 0; i < count; i++) {
                    PetView a = pets.get(i).view;
                    if (a.balloonBody != null) continue;
                    for (int j = i + 1; j < count; j++) {
                        PetView b = pets.get(j).view;
                        if (b.balloonBody == null) a.resolveCollisionWith(b, pairs[i * capacity + j], step, h, iteration);
                    }
                    a.solveWorldBoundaries(step, h, iteration);
                }
            }
            for (int i = 0; i < count; i++) {
                PetView a = pets.get(i).view;
                if (a.balloonBody != null) continue;
                a.finishWorldSubstep();
                // Boundary pressure and the load of contacts solved in this substep are divided by
                // the substep count, so a frame's totals average over its substeps.
                a.recordBoundaryPressure(step, 1f / substeps);
                for (int j = i + 1; j < count; j++) {
                    ContactImpulse contact = pairs[i * capacity + j];
                    if (contact.step != step) continue;
                    PetView b = pets.get(j).view;
                    a.recordPressure(a.contactLoad(contact, contact.dt) / substeps, contact.nx, contact.ny);
                    b.recordPressure(b.contactLoad(contact, contact.dt) / substeps, contact.nx, contact.ny);
                }
            }
            completed++;
        }
        return completed;
    }

    private void publishContacts(float seconds, long firstStep) {
        // Marks pets that have any pair solved in this batch, then merges such pairs into groups
        // that share the lowest index and OR their support, repeating until nothing changes. With
        // 0-1 and 1-2 touching and only 2 supported, the first pass moves all three into group 0
        // with 1 and 2 supported, and the next pass marks 0 as supported.
        int count = pets.size();
        boolean[] touching = new boolean[count];
        boolean[] supported = new boolean[count];
        int[] group = new int[count];
        for (int i = 0; i < count; i++) {
            group[i] = i;
            supported[i] = pets.get(i).view.hasWorldSupport();
            for (int j = i + 1; j < count; j++) {
                ContactImpulse contact = pairs[i * capacity + j];
                if (contact.step < firstStep) continue;
                pets.get(i).view.assessSolvedContact(pets.get(j).view, contact);
                touching[i] = touching[j] = true;
            }
        }
        for (Pet pet : pets) pet.view.finishPressureFrame(seconds);
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (pairs[i * capacity + j].step < firstStep) continue;
                    int low = Math.min(group[i], group[j]);
                    boolean support = supported[i] || supported[j];
                    if (supported[i] != supported[j] || group[i] != low || group[j] != low) {
                        supported[i] = supported[j] = support;
                        group[i] = group[j] = low;
                        changed = true;
                    }
                }
            }
        }
        // One pet in a group that is not ready to sleep keeps the whole group awake; otherwise
        // every rigid pet in the group commits to sleep.
        boolean[] awake = new boolean[count];
        for (int i = 0; i < count; i++) {
            PetView pet = pets.get(i).view;
            // A pet with a soft body settles through publishBalloonFrame.
            if (pet.balloonBody != null) continue;
            pet.setConnectedToSupport(supported[i]);
            pet.updateCrowdContact(touching[i], seconds);
            if (!pet.isReadyForWorldSleep()) awake[group[i]] = true;
        }
        for (int i = 0; i < count; i++) {
            if (pets.get(i).view.balloonBody == null && !awake[group[i]]) pets.get(i).view.commitWorldSleep();
        }
        long now = SystemClock.uptimeMillis();
        // A USSR pet's closing speed is the largest of its boundary speed and the speed toward
        // each touching pet, taken from the before snapshots; after a split the method returns
        // because the list indices have changed.
        for (int i = 0; i < count; i++) {
            Pet pet = pets.get(i);
            if (pet.skin != CountryPetPolicy.USSR) continue;
            double speed = pet.view.boundaryClosingSpeed(pet.before);
            boolean contact = pet.view.sovietBoundaryContact();
            for (int j = 0; j < count; j++) {
                if (j == i || !touching(i, j, firstStep)) continue;
                double[] other = pets.get(j).before;
                speed = Math.max(speed, CountryPetPolicy.closingSpeed(other[0] - pet.before[0],
                        other[1] - pet.before[1], pet.before[2] - other[2], pet.before[3] - other[3]));
                contact = true;
            }
            if (pet.gate.collision(now, speed, pet.view.sovietDeformation(), contact)) {
                split(pet);
                return;
            }
        }
        // Only the first touching pair whose skins combine (resultSkin >= 0) merges, and the
        // method returns after it.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (touching(i, j, firstStep) && PetMergePolicy.resultSkin(pets.get(i).skin, pets.get(j).skin) >= 0) {
                    merge(pets.get(i), pets.get(j));
                    return;
                }
            }
        }
    }

    /** Rigid pets touch when their pair was solved this frame; soft bodies when their bounds meet. */
    private boolean touching(int i, int j, long firstStep) {
        PetView a = pets.get(i).view;
        PetView b = pets.get(j).view;
        return pair(i, j).step >= firstStep
                || (a.balloonBody != null || b.balloonBody != null) && a.overlapsBroadPhase(b);
    }

    @Override
    public void showStatus(String message) {
        // Conversation updates go only to the talking pet and are dropped once it has been
        // removed.
        if (talker != null) talker.view.setConversationStatus(message);
    }

    @Override
    public void showUserMessage(String message) {
        if (talker != null) talker.view.addChatMessage(message, true);
    }

    @Override
    public void showPetMessage(String message) {
        if (talker != null) talker.view.addChatMessage(message, false);
    }

    @Override
    public void onSpeakingChanged(boolean speaking) {
        if (talker != null) talker.view.setSpeaking(speaking);
    }

    @Override
    public void onConversationStopped() {
        if (talker != null) talker.view.clearConversation();
    }

    @Override
    public void onVoiceUnavailable(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBeat(float strength) {
        // The direction alternates on every beat; the scale is percent / 50, so the default 50
        // gives 1.0 and 100 gives 2.0.
        beatDirection = -beatDirection;
        float scale = preferences.getInt("music_dance_percent", 50) / 50f;
        for (Pet pet : pets) pet.view.applyMusicBeat(strength, beatDirection, scale);
    }
}
