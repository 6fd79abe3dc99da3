package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PetView extends View implements Runnable {
    /**
     * Hysteresis for zero-gravity mode. Planar gravity must drop to 0.65 or below to enter it and
     * climb to 1.05 or above to leave it. A reading of 0.9 therefore keeps whichever mode is
     * current, so the pet does not flicker between modes.
     */
    private static final float ZERO_GRAVITY_ENTER = 0.65f;
    private static final float ZERO_GRAVITY_EXIT = 1.05f;
    /**
     * Planar gravity magnitude at which effective gravity reaches full strength. setGravity ramps
     * activation linearly from ZERO_GRAVITY_ENTER, so a magnitude of 1.225 gives (1.225 - 0.65) /
     * (1.8 - 0.65) = 0.5.
     */
    private static final float FULL_EFFECTIVE_GRAVITY = 1.8f;
    private static final float BASE_PIXELS_PER_METER = 300f;
    /**
     * Shake readings at or below this magnitude are zeroed. Above it only the excess counts,
     * capped at MAX_SHAKE_ACCELERATION, so a reading of 2.0 becomes 1.3 along the same direction.
     */
    private static final float SHAKE_DEAD_ZONE = 0.70f;
    private static final float MAX_SHAKE_ACCELERATION = 15f;
    /**
     * Weight of the shake acceleration when it is added to gravity in stepPhysics,
     * contactGravitySpeedToward and the balloon body accelerations.
     */
    private static final float SHAKE_ACCELERATION_SCALE = 1.18f;
    /**
     * Fraction of linear velocity kept after one second. stepPhysics raises it to the power dt, so
     * a 1/60 s frame keeps about 0.9971 of the speed.
     */
    private static final float AIR_DRAG_PER_SECOND = 0.84f;
    /**
     * Restitution for wall hits in stepPhysics that reach the quiet-impact threshold; slower hits
     * stop the velocity component instead.
     */
    private static final float BOUNCE = 0.55f;
    /**
     * Converts impact speed into squash rate: applyCollisionImpulse adds impactSpeed / radius *
     * 0.34 to deformationVelocity. For example, 300 px/s against a 78 px radius adds about 1.31.
     */
    private static final float IMPULSE_TO_DEFORMATION = 0.34f;
    /**
     * Wall and pair impacts at or below this speed in px/s do not call applyCollisionImpulse, so
     * gentle touches do not squash the pet.
     */
    private static final float MIN_DEFORMATION_IMPACT_SPEED = 100f;
    /**
     * Upper clamp of deformation in stepDeformation; the lower clamp is -0.08. The draw code turns
     * deformation d into a normal-axis scale of max(0.58, 1 - d).
     */
    private static final float MAX_COMPRESSION = 0.38f;
    private static final float COLLISION_TORQUE = 0.24f;
    /**
     * endDrag clamps each component of the release velocity to plus or minus this many px/s.
     */
    private static final float MAX_THROW_SPEED = 6000f;
    /**
     * Caps how far stepKeyboardFloor may move the floor per second, which also caps
     * keyboardFloorVelocity.
     */
    private static final float MAX_KEYBOARD_FLOOR_SPEED = 4200f;
    /**
     * Angular damping per second used by stepRotation under gravity. ZERO_GRAVITY_ROTATION_DAMPING
     * replaces it in zero gravity, so spins fade far more slowly there.
     */
    private static final float ROTATION_DAMPING = 5.5f;
    /**
     * Extra pixels added around the posed hull, and the tolerance used when deciding that the pet
     * rests against a bound or stands on the floor.
     */
    private static final float COLLISION_EXTENT_SAFETY_MARGIN = 1.5f;
    /**
     * The hull margin grows with size: collisionMargin = radius * 0.018 + 1.5, so a 78 px radius
     * gets about 2.9 px.
     */
    private static final float HULL_APPROXIMATION_MARGIN_RATIO = 0.018f;
    /**
     * notifyPositionListener uses radius * 1.8 as the smallest side of the reported touch box.
     */
    private static final float TOUCH_DIAMETER_TO_RADIUS = 1.8f;
    /**
     * Line limit for an expanded bubble. Collapsed expandable bubbles use COLLAPSED_CHAT_LINES,
     * and non-expandable bubbles get three lines.
     */
    private static final int EXPANDED_CHAT_LINES = 10;
    /**
     * Baseline speed for the quiet-impact threshold in stepPhysics, and for the settling speed
     * that decides whether a new pet-to-pet contact rebounds.
     */
    private static final float MIN_BOUNCE_SPEED = 70f;
    /**
     * Coulomb friction. Sliding loses normalAcceleration * 0.30 * dt of speed per step. A pet
     * slower than 18 px/s sticks when the tangential pull is at most 0.45 times the normal
     * acceleration.
     */
    private static final float KINETIC_FRICTION = 0.30f;
    private static final float STATIC_FRICTION = 0.45f;
    private static final float ZERO_GRAVITY_ROTATION_DAMPING = 0.42f;
    private static final float DEFORMATION_STIFFNESS = 260f;
    private static final float DEFORMATION_DAMPING = 18f;
    private static final float RESTING_CONTACT_MARGIN = 3f;
    /**
     * Seconds of continuous stillness a supported or contacting pet needs before it sleeps; a pet
     * floating in zero gravity needs ZERO_GRAVITY_SLEEP_SECONDS instead.
     */
    private static final float CONTACT_SLEEP_SECONDS = 0.30f;
    private static final float ZERO_GRAVITY_SLEEP_SECONDS = 1.10f;
    /**
     * A sleeping pet wakes once the raw gravity vector has moved more than this distance from the
     * vector stored when it fell asleep.
     */
    private static final float SLEEP_GRAVITY_WAKE_DELTA = 0.90f;
    /**
     * Rate of the floor's exponential approach to the keyboard inset: response = 1 - e^(-18 dt),
     * about 0.26 for a 1/60 s frame.
     */
    private static final float KEYBOARD_FLOOR_RESPONSE = 18f;
    /**
     * Minimum gap between position listener calls when not dragging; during a drag
     * finishWorldFrame uses 16 ms.
     */
    private static final long POSITION_LISTENER_INTERVAL_MS = 33L;
    /**
     * Length of the bubble entry slide, and of the window in which finishWorldFrame keeps
     * requesting redraws after a new message.
     */
    private static final long CHAT_ENTRY_DURATION_MS = 240L;
    private static final int COLLAPSED_CHAT_LINES = 2;
    /**
     * Messages longer than this many characters get the tap-to-expand label and a hit rectangle.
     */
    private static final int EXPANDABLE_TEXT_LENGTH = 36;
    /**
     * Side of the square bitmap into which normalizeSkinTexture redraws every loaded skin image.
     */
    private static final int SKIN_TEXTURE_SIZE = 300;

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint skinPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint normalizationPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint chatBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chatShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chatFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dismissZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chatTailPath = new Path();
    /**
     * DST_IN keeps existing pixels only where the mask paint is opaque. Drawing the gradient
     * rectangle with it therefore fades the top of a clipped bubble.
     */
    private final PorterDuffXfermode chatFadeMaskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final RectF bodyBounds = new RectF();
    /**
     * Dismiss-strip gradient stops, stretched by onSizeChanged from 68% of the view width to its
     * right edge.
     */
    private final int[] dismissGradientColors = new int[]{Color.TRANSPARENT, 0x44FF2929, 0xB8D90000};
    private final float[] dismissGradientPositions = new float[]{0f, 0.55f, 1f};
    private final TextPaint chatTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * addChatMessage clears the list before adding, so it holds at most one message; the draw and
     * hit loops still walk it from the end.
     */
    private final List<ChatMessage> chatMessages = new ArrayList<>();

    /**
     * Status text shown as a single-line pill when no message is present; an empty string means no
     * pill.
     */
    private String conversationStatus = "";
    /**
     * Cached status layout, reused while the text and the available width match
     * cachedStatusLayoutText and cachedStatusLayoutMaxWidth. cachedStatusContentWidth is the
     * shrunk width actually laid out.
     */
    private StaticLayout cachedStatusLayout;
    private String cachedStatusLayoutText;
    private int cachedStatusLayoutMaxWidth = -1;
    private int cachedStatusContentWidth;

    /**
     * Until this uptime, finishWorldFrame keeps requesting frames so a bubble's entry slide plays
     * to the end.
     */
    private long chatAnimationUntilMillis;

    /**
     * Set when messages are cleared or a bubble's hit rectangle changes; drawConversation resets
     * it and posts one region notification.
     */
    private boolean bubbleBoundsChanged;

    private BubbleRegionListener bubbleRegionListener;

    private RenderInvalidationCallback renderInvalidationCallback;

    private PositionListener positionListener;

    /**
     * A single Runnable instance lets removeCallbacks drop a still-pending notification before a
     * new post, so rapid changes produce one callback.
     */
    private final Runnable bubbleRegionNotification = this::notifyBubbleRegion;

    /**
     * Scratch for Matrix.getValues, shared by the grounded support calculation and the rendered
     * pose.
     */
    private final float[] groundedDrawValues = new float[9];

    private final BalloonHitSnapshot balloonHitSnapshot = new BalloonHitSnapshot();

    /**
     * Scratch for texture coordinates returned by balloon mapping and hit tests, and for a point
     * mapped through the balloon pose.
     */
    private final double[] balloonUv = new double[2];
    private final float[] balloonPoint = new float[2];

    private final VectorPetFace vectorFace = new VectorPetFace();
    private final PetFaceMotion faceMotion = new PetFaceMotion();
    private final CountryPetFace countryFace = new CountryPetFace();
    private final CountryPetEmotion countryEmotion = new CountryPetEmotion();
    private final PetInertiaMotion inertiaMotion = new PetInertiaMotion();
    /**
     * Skin outline in skin units, where one unit equals radius pixels; computeCollisionExtents
     * scales, rotates and places it.
     */
    private SkinCollisionGeometry collisionGeometry = SkinCollisionGeometry.unitCircle();

    private float radius;
    /**
     * Converts gravity and shake values into pixel accelerations.
     */
    private float pixelsPerMeter = 525f;
    /**
     * setGravityStrengthPercent divides a 25 to 1000 percent value by 175 to get this, so 175
     * percent gives 1.0.
     */
    private float gravityMultiplier = 1f;
    /**
     * Body reference point in view pixels. The outline is placed so the skin's anchor point sits
     * here, and the body rotates about it.
     */
    private float x;
    private float y;
    private float velocityX;
    private float velocityY;
    private float angularVelocity;
    private float rotationAngle;
    /**
     * Squash amount, clamped to -0.08 through MAX_COMPRESSION; 0 means undeformed.
     */
    private float deformation;
    private float deformationVelocity;
    /**
     * Effective gravity after zero-gravity handling and the activation ramp; rawGravityX and
     * rawGravityY keep the unscaled input.
     */
    private float gravityX;
    private float gravityY;
    private float deviceAccelerationX;
    private float deviceAccelerationY;
    private float rawGravityX;
    private float rawGravityY;
    /**
     * Raw gravity captured by commitCrowdSleep; setGravity compares against it to decide when a
     * sleeping pet must wake.
     */
    private float sleepGravityX;
    private float sleepGravityY;
    /**
     * Rotation that lines the anchor's offset from the texture centre up with gravity;
     * stepRotation pulls toward it.
     */
    private float uprightTargetAngle;
    /**
     * False until onSizeChanged places the pet or burstFrom is called. Physics, world steps and
     * collision resolution do nothing before then.
     */
    private boolean positioned;
    private boolean dragging;
    /**
     * Becomes true once the finger moves past the touch slop. A drag that stays false counts as a
     * tap for docking and face reactions.
     */
    private boolean deliberateDrag;
    private long lastMotionMillis;
    /**
     * Non-null while a deformable BalloonWorld body carries the pet's motion. Many methods branch
     * on it to read points from the body instead of the rigid outline.
     */
    BalloonBody balloonBody;
    private BalloonWorld balloonWorld;
    private BalloonRenderer balloonRenderer;
    private Bitmap balloonTexture;
    private Canvas balloonTextureCanvas;
    private Bitmap balloonSource;
    /**
     * World units per view pixel for the balloon body; body positions are divided by it to get
     * view pixels.
     */
    private float balloonScale;
    /**
     * Rest texture coordinates of the body's bottom row, used as the fixed point of the speech
     * squash in drawBalloon.
     */
    private double balloonBottomU;
    private double balloonBottomV;
    /**
     * Earliest uptime for another attempt to add a balloon body after world.addNear returned null.
     */
    private long balloonRetryAt;
    /**
     * drawBalloon ramps speech scaling back in over 120 ms after this time, so releasing a drag
     * does not snap the shape.
     */
    private long balloonSpeechResumeAt;

    /**
     * Autonomy state: a walk runs until walkUntilMillis, nextWanderMillis schedules the next walk,
     * and restSinceMillis starts the doze timer.
     */
    private long walkUntilMillis;
    private float walkDirection;
    private long nextWanderMillis;
    private long restSinceMillis;
    private boolean dozing;
    /**
     * While now is before this, dockExposure eases toward 0, so a docked pet peeks out.
     */
    private long peekUntilMillis;

    private long lastDragSampleMillis;
    private float previousDragScreenX;
    private float dragSwayTarget;
    private float dragOffsetX;
    private float dragOffsetY;

    /**
     * crowdSleeping freezes physics. sleepRequested marks a pet that met the sleep rule while
     * managed by a world; it then waits for commitWorldSleep.
     */
    private boolean crowdSleeping;
    private boolean crowdStabilizing;
    private float crowdStillSeconds;
    private boolean sleepRequested;
    private boolean deepContactThisFrame;
    private float maxContactResidual;
    /**
     * When true, run() stops reposting itself and sleeping is deferred to the world.
     */
    private boolean managedByWorld;
    /**
     * Set by setGravity's hysteresis. While it holds, gravity is zeroed and rotation is only
     * lightly damped.
     */
    private boolean zeroGravityMode;
    /**
     * 0 when free, negative when docked on the left edge and positive when docked on the right
     * edge, as holdDockedPose reads it.
     */
    private int dockedSide;
    /**
     * Blend from 0 to 1 of how far a docked pet has slid into the edge.
     */
    private float dockExposure;

    private long lastPerchJump;

    /**
     * Current keyboard inset, its target, and the floor's speed in px/s; the floor sits at the
     * view height minus keyboardInset.
     */
    private float keyboardInset;
    private float keyboardInsetTarget;
    private float keyboardFloorVelocity;
    private long lastFrameNanos;
    private long lastPositionNotificationMillis;
    /**
     * Position at the start of the latest step, used for the swept broad phase and continuous
     * collision.
     */
    private float previousX;
    private float previousY;
    private boolean previousPositionValid;

    /**
     * Cache keys for the posed outline. When x, y, radius, rotation and anchor all match,
     * computeCollisionExtents returns at once; when only x or y changed, it re-adds the stored
     * offsets.
     */
    private boolean collisionExtentsValid;
    private float collisionCachedX;
    private float collisionCachedY;
    private float collisionExtentsRadius;
    private float collisionExtentsRotation;
    private float collisionExtentsAnchorX;
    private float collisionExtentsAnchorY;
    private long collisionGeometryVersion;
    private float collisionMargin;
    /**
     * Extents of the posed outline plus margin, relative to x and y, in the order left, right,
     * top, bottom.
     */
    private final float[] collisionExtents = new float[4];
    /**
     * Rotation matrix for rotationAngle, written by updateCollisionLinearTransform.
     */
    private float collisionMatrix00 = 1f;
    private float collisionMatrix01;
    private float collisionMatrix10;
    private float collisionMatrix11 = 1f;
    /**
     * Bounding circle of the outline, used by the circle-to-circle fast path of
     * computeContactWith.
     */
    private float collisionShapeCenterX;
    private float collisionShapeCenterY;
    private float collisionShapeRadius;
    private float shapeOffsetX;
    private float shapeOffsetY;

    /**
     * Outputs of the contact tests, read by resolveCollisionWith right after the call.
     * findSupportPoint also writes its result into contactPointAX and contactPointAY.
     */
    private float contactNormalX;
    private float contactNormalY;
    private float contactPenetration;
    private float contactPointAX;
    private float contactPointAY;
    private float contactPointBX;
    private float contactPointBY;

    /**
     * Entry and exit times in [0, 1] of the swept separating-axis test, with the axis that gave
     * the latest entry.
     */
    private float sweptEntryTime;
    private float sweptExitTime;
    private float sweptNormalX;
    private float sweptNormalY;
    /**
     * Idle breathing is drawn while idleAnimating holds. idleStillFrames counts consecutive still
     * frames, and nextIdleAnimationFrameMillis throttles idle redraws to one per 33 ms.
     */
    private long nextIdleAnimationFrameMillis;
    private boolean idleAnimating;
    private int idleStillFrames;

    /**
     * Axis along which the pet squashes. It starts pointing down and follows the pressure tensor's
     * normal once load exceeds 0.01.
     */
    private float impactNormalX = 0f;
    private float impactNormalY = 1f;

    /**
     * Anchor as a fraction of the skin square, where 0.5, 0.5 is the middle;
     * centerOfMassOffsetRatio scales the upright restoring torque.
     */
    private float centerOfMassAnchorX = 0.5f;
    private float centerOfMassAnchorY = 1f;
    private float centerOfMassOffsetRatio = 1f;
    /**
     * Fractions of the view size used for the first placement in onSizeChanged.
     */
    private float spawnFractionX = 0.5f;
    private float spawnFractionY = 0.35f;
    /**
     * Set by setConnectedToSupport; while it is false, updateCrowdContact keeps the pet awake.
     */
    private boolean connectedToSupport = true;
    /**
     * Seconds left in which stepRotation eases toward upright instead of simulating torque.
     */
    private float orientationSettleSeconds;
    private final PressureDeformation pressureDeformation = new PressureDeformation();
    /**
     * Pressure load from pressureTensor for this frame. It drives pressureDeformation and suspends
     * the upright torque above 0.05.
     */
    private float pressureLoad;
    private float framePressure;
    private float pressureNx = 0f;
    private float pressureNy = 1f;
    private final PressureTensor pressureTensor = new PressureTensor();
    /**
     * Split-birth animation: the pet eases from origin to target and grows from 0.08 to full
     * scale, then launches with the release velocity and spin.
     */
    private float splitOriginX;
    private float splitOriginY;
    private float splitTargetX;
    private float splitTargetY;
    private float splitReleaseX;
    private float splitReleaseY;
    private float splitSpin;
    private float splitInitialRotation;
    private long splitBirthStart;
    private int splitDuration;
    private float splitScale = 1f;
    /**
     * Length of the last stepPhysics call, used by contactGravitySpeedToward.
     */
    private float lastPhysicsStepSeconds = 1f / 120f;

    /**
     * Soft-contact pose fix-up. stepWorld records the pose before and after physics, and
     * finishWorldSubstep rebuilds the position from the solver-adjusted velocity when
     * softContactSolved is set.
     */
    private boolean softContactSolved;
    private boolean solverPosePending;
    private float solverBaseX;
    private float solverBaseY;
    private float solverPredictedX;
    private float solverPredictedY;
    private float solverSeconds;

    /**
     * Start-of-frame position for render interpolation; worldRenderOffsetX and worldRenderOffsetY
     * are drawn on top of x and y.
     */
    private boolean renderHistoryValid;
    private float renderPreviousX;
    private float renderPreviousY;
    private float worldRenderOffsetX;
    private float worldRenderOffsetY;
    /**
     * Radius and anchor offset used for the last drawn frame, kept for hit testing.
     */
    private float renderedRadius;
    private float renderedAnchorX;
    private float renderedAnchorY;

    private boolean dismissZoneVisible;
    private float dismissZoneAlpha;

    /**
     * speakingBlend, napBlend, walkBlend and liftBlend ease between 0 and 1 in
     * updateBehaviorMotion; the phases drive the speech and stride oscillations.
     */
    private boolean speaking;
    private float speakingBlend;
    private double speakingPhase;
    private float napBlend;
    private float walkBlend;
    private float liftBlend;
    private float swingAngle;
    private double stridePhase;
    private float lastGazePositionX;
    private float lastGazePositionY;

    /**
     * At most one of vectorSkin and countrySkin holds. countryTexture is redrawn from skinBitmap
     * with the animated face, at most every 40 ms.
     */
    private boolean vectorSkin;
    private boolean countrySkin;
    private Bitmap countryTexture;
    private Canvas countryCanvas;
    private long countryTextureAt;
    private boolean countryTextureDirty;

    /**
     * NaN makes the first finishWorldFrame count as changed and publish.
     */
    private float lastPublishedX = Float.NaN;
    private float lastPublishedY = Float.NaN;
    private float lastPublishedRotation = Float.NaN;
    private float lastPublishedDeformation = Float.NaN;
    private float lastPublishedDismissAlpha = Float.NaN;

    private final Matrix groundedDrawMatrix = new Matrix();
    private final Matrix renderedPose = new Matrix();
    private final PetRenderHitTransform renderedHit = new PetRenderHitTransform();
    private final RectF renderedBodyBounds = new RectF();
    private final float[] bubbleTailVertices = new float[6];
    private final PetSpeechTransform speechTransform = new PetSpeechTransform();
    private final Paint napPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float petMassMultiplier = 1f;

    /**
     * Behavior settings indexed by slot, refreshed from preferences and clamped per slot.
     */
    private final int[] behaviorValues = PetBehaviorSettings.DEFAULTS.clone();
    /**
     * A null key, or any behavior or mass key, reloads every slot.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener behaviorListener =
            (preferences, key) -> {
                if (key == null
                        || key.startsWith("pet_behavior_")
                        || "pet_mass_multiplier".equals(key)) {
                    refreshBehaviorValues();
                }
            };
    /**
     * Whole-pet alpha from 179 to 255; values below 255 draw through a layer.
     */
    private int petOpacityAlpha = 255;
    private final RectF opacityBounds = new RectF();
    /**
     * Normalized skin texture; null for the plain circle and for vector faces.
     */
    private Bitmap skinBitmap;
    private int currentSkinId;

    /**
     * Touch point at drag start, used to measure whether the drag passed the touch slop.
     * dragOriginSide remembers the dock so a tap returns the pet there.
     */
    private float dragStartX;
    private float dragStartY;
    private int dragOriginSide;
    /**
     * Two contact slots per wall, at index side * 2 + point. They are reused across steps and
     * reinitialized when their step is stale.
     */
    private final ContactImpulse[] boundaryContacts = {new ContactImpulse(), new ContactImpulse(),
            new ContactImpulse(), new ContactImpulse(), new ContactImpulse(), new ContactImpulse(),
            new ContactImpulse(), new ContactImpulse()};
    /**
     * Ledge height being watched; it must stay within 4 units for 350 ms before it becomes the
     * body's perch.
     */
    private double perchCandidateY = Double.NaN;
    private long perchCandidateSince;
    private final int[] perchLocation = new int[2];

    /**
     * Pose applied when drawing the balloon; its inverse maps touches back into body space.
     */
    private final Matrix balloonPose = new Matrix();

    private final Matrix balloonInverse = new Matrix();

    /**
     * Per-vertex scratch for posed offsets and world positions, grown but not shrunk by
     * ensureCollisionVertexCapacity.
     */
    private float[] collisionOffsetX = new float[16];
    private float[] collisionOffsetY = new float[16];
    private float[] collisionWorldX = new float[16];
    private float[] collisionWorldY = new float[16];

    /**
     * Loads the country face assets, reads the behavior settings and sets a 26 dp default radius;
     * setWillNotDraw(false) lets onDraw run for this View.
     */
    public PetView(Context context) {
        super(context);
        CountryPetFace.load(context.getAssets());
        refreshBehaviorValues();
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        radius = 26f * density;
        ballPaint.setColor(Color.WHITE);
        skinPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        ballPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        chatTextPaint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Triggers a tap emotion only for country skins and marks their face texture for redraw.
     */
    public void reactToTouch(boolean conversation) {
        if (!countrySkin) {
            return;
        }
        countryEmotion.tap(SystemClock.uptimeMillis(), conversation);
        countryTextureDirty = true;
        requestVisualRedraw();
    }

    /**
     * Starts a 0.85 s spell in which stepRotation eases toward upright. A newly spawned pet snaps
     * upright at once, and the outline cache is dropped because rotation may have changed.
     */
    public void settleEntryOrientation(boolean newlySpawned) {
        orientationSettleSeconds = 0.85f;
        angularVelocity = 0f;
        if (newlySpawned) {
            rotationAngle = uprightTargetAngle;
        }
        collisionExtentsValid = false;
    }

    /**
     * Adds a force along a normal to this frame's pressure tensor.
     */
    void recordPressure(float force, float nx, float ny) {
        pressureTensor.add(force, nx, ny);
    }

    /**
     * Turns the normal impulse stored in a contact into the acceleration it caused over dt,
     * relative to 9.8 * pixelsPerMeter (at least 100). With pixelsPerMeter 525 the reference is
     * 5145 px/s², so a load of 1 matches that acceleration.
     */
    float contactLoad(ContactImpulse contact, float dt) {
        float inverseMass = 1f / Math.max(1f, radius * radius * petMassMultiplier);
        float velocity = contact.normal * inverseMass / Math.max(0.001f, dt);
        float reference = Math.max(100f, pixelsPerMeter * 9.8f);
        return velocity / reference;
    }

    /**
     * Closes the pressure frame. A resting pet gets a unit load along gravity, and the tensor
     * steps over dt. The squash axis follows the tensor only above a load of 0.01, so a near-zero
     * load does not swing it.
     */
    void finishPressureFrame(float dt) {
        if (crowdSleeping) {
            return;
        }
        if (!zeroGravityMode && hasWorldSupport()) {
            recordPressure(1f, gravityX, gravityY);
        }
        pressureTensor.step(dt);
        pressureLoad = pressureTensor.load;
        if (pressureLoad > 0.01f) {
            impactNormalX = pressureTensor.normalX;
            impactNormalY = pressureTensor.normalY;
        }
    }

    /**
     * Adds pressure only from the boundary contacts touched in the given step, each weighted by
     * its contact load.
     */
    void recordBoundaryPressure(long step, float weight) {
        for (ContactImpulse contact : boundaryContacts) {
            if (contact.step != step) {
                continue;
            }
            recordPressure(contactLoad(contact, contact.dt) * weight, contact.nx, contact.ny);
        }
    }

    /**
     * True in zero gravity, while docked, or when the pet is not dragged and is pressed against
     * the bound that gravity points into.
     */
    public boolean hasWorldSupport() {
        return zeroGravityMode || dockedSide != 0
                || (!dragging && isBlockedInDirection(gravityX, gravityY));
    }

    /**
     * Losing support wakes a sleeping pet so it can fall.
     */
    public void setConnectedToSupport(boolean supported) {
        connectedToSupport = supported;
        if (!supported && crowdSleeping) {
            wakeFromCrowdSleep();
        }
    }

    public void wakeAfterSupportChange() {
        wakeFromCrowdSleep();
    }

    /**
     * splitBirthStart stays non-zero from startSplitBirth until the animation ends or a drag
     * starts.
     */
    public boolean isSplitBirthActive() {
        return splitBirthStart != 0L;
    }

    /**
     * burstFrom cancels any drag and places the pet at the origin. The birth start may lie in the
     * future by the piece's delay, and the pet starts at 8% scale.
     */
    void startSplitBirth(float originX, float originY, SplitScatter.Piece piece) {
        burstFrom(originX, originY, 0f, 0f);
        splitOriginX = originX;
        splitOriginY = originY;
        splitTargetX = piece.x;
        splitTargetY = piece.y;
        splitBirthStart = SystemClock.uptimeMillis() + piece.delay;
        splitDuration = piece.duration;
        splitReleaseX = piece.vx;
        splitReleaseY = piece.vy;
        splitSpin = piece.spin;
        splitInitialRotation = rotationAngle;
        splitScale = 0.08f;
    }

    /**
     * Ignores repeated values; a change wakes the pet so the speech animation keeps stepping.
     */
    public void setSpeaking(boolean speaking) {
        if (this.speaking == speaking) {
            return;
        }
        this.speaking = speaking;
        wakeFromCrowdSleep();
        requestVisualRedraw();
    }

    /**
     * Advances face, emotion, speech, nap, walk, lift, sway and dock blends once per frame, and
     * requests a redraw when any visible value moved.
     */
    private void updateBehaviorMotion(long now) {
        // The first call yields dt 0, and gaps are capped at 50 ms so a long pause does not jump
        // the blends.
        float dt = lastMotionMillis == 0L
                ? 0f
                : Math.min(0.05f, (now - lastMotionMillis) / 1000f);
        lastMotionMillis = now;

        // For vector skins, inertiaMotion follows horizontal movement; its last argument is true
        // only while undocked and awake.
        if (vectorSkin && inertiaMotion.update(x, radius, dt,
                behavior(24),
                behavior(25) / 100f,
                behavior(26),
                dockedSide == 0 && !dozing)) {
            requestVisualRedraw();
        }
        // Shared easing factor for every blend below, derived from dt and behavior slot 10.
        float response = PetMotionPolicy.response(dt, behavior(10));
        if (vectorSkin || countrySkin) {
            // Gaze velocity in radii per second, rotated into the body frame so the eyes look
            // along the motion relative to the face.
            float lookVx = dt > 0f
                    ? (x - lastGazePositionX) / Math.max(radius, 1f) / dt : 0f;
            float lookVy = dt > 0f
                    ? (y - lastGazePositionY) / Math.max(radius, 1f) / dt : 0f;
            float lookCos = (float) Math.cos(rotationAngle);
            float lookSin = (float) Math.sin(rotationAngle);
            faceMotion.lookAlong(
                    lookVx * lookCos + lookVy * lookSin,
                    -lookVx * lookSin + lookVy * lookCos);
        }
        // Stored even without a face skin, so switching to one later does not see a stale jump.
        lastGazePositionX = x;
        lastGazePositionY = y;
        if (vectorSkin || countrySkin) {
            int faceSkinId = vectorSkin ? currentSkinId - 14 : currentSkinId % 3;
            int blinkSeconds = behavior(19);
            int lookaroundSeconds = behavior(20);
            float leanWeight = behavior(21);
            float phase = (float) speakingPhase;
            if (faceMotion.update(now, dt, faceSkinId, blinkSeconds, lookaroundSeconds, leanWeight,
                    deliberateDrag, napBlend, speakingBlend, phase, deformation, dockedSide)) {
                countryTextureDirty = true;
                requestVisualRedraw();
            }
        }
        if (countrySkin) {
            boolean emotionChanged = countryEmotion.update(now, dt, deliberateDrag);
            boolean faceChanged = countryFace.tick(now);
            // Non-short-circuit OR, so both update and tick run on every call.
            if (emotionChanged | faceChanged) {
                countryTextureDirty = true;
                requestVisualRedraw();
            }
        }
        // speakingBlend eases toward 1 while speaking and snaps to 0 once below 0.001, so the
        // phase stops advancing and redraws end.
        speakingBlend += ((speaking ? 1f : 0f) - speakingBlend) * response;
        if (!speaking && speakingBlend < 0.001f) {
            speakingBlend = 0f;
        }
        if (speakingBlend > 0f) {
            // One speech cycle lasts behavior slot 27 (vector) or slot 15 milliseconds. With a 400
            // ms period and dt 0.016, the phase grows by 0.016 * 1000 / 400 * 2π ≈ 0.25 rad.
            speakingPhase += dt * 1000f / behavior(vectorSkin ? 27 : 15) * Math.PI * 2.0;
            requestVisualRedraw();
        }

        float previousNap = napBlend;
        float previousWalk = walkBlend;
        float previousLift = liftBlend;
        float previousSwing = swingAngle;
        float previousDock = dockExposure;
        napBlend += ((dozing ? 1f : 0f) - napBlend) * response;
        if (countrySkin && Math.abs(previousNap - napBlend) > 0.0001f) {
            countryTextureDirty = true;
        }
        // Walking blends in only while a walk is scheduled and the pet is not held.
        walkBlend += ((walkUntilMillis > now && !dragging ? 1f : 0f)
                - walkBlend) * response;
        liftBlend += ((dragging ? 1f : 0f) - liftBlend) * response;
        // If no drag sample arrived within behavior slot 10 milliseconds, the finger has stopped,
        // so the sway target returns to 0.
        if (now - lastDragSampleMillis > behavior(10)) {
            dragSwayTarget = 0f;
        }
        swingAngle += ((dragging ? dragSwayTarget : 0f) - swingAngle) * response;
        // A docked pet slides in (exposure toward 1) except while peeking.
        dockExposure += (((dockedSide == 0 || now < peekUntilMillis) ? 0f : 1f)
                - dockExposure) * response;
        if (walkBlend > 0.001f) {
            stridePhase += dt * 1000f / behavior(vectorSkin ? 29 : 15) * Math.PI * 2.0;
        }
        // Sum of all blend changes; an active walk also redraws because the stride phase moves
        // every frame.
        if (Math.abs(previousNap - napBlend)
                + Math.abs(previousWalk - walkBlend)
                + Math.abs(previousLift - liftBlend)
                + Math.abs(previousSwing - swingAngle)
                + Math.abs(previousDock - dockExposure) > 0.0001f
                || walkBlend > 0.001f) {
            requestVisualRedraw();
        }
    }

    /**
     * Reads the mass multiplier (clamped by BalloonBody) and every behavior slot from preferences.
     * A mass change wakes the pet so contacts are solved with the new mass.
     */
    private void refreshBehaviorValues() {
        SharedPreferences preferences = PetPreferences.get(getContext());
        float nextMass = (float) BalloonBody.clampMass(
                preferences.getFloat("pet_mass_multiplier", 1f));
        if (nextMass != petMassMultiplier) {
            petMassMultiplier = nextMass;
            wakeAfterSupportChange();
        }
        for (int index = 0; index < behaviorValues.length; index++) {
            behaviorValues[index] = PetBehaviorSettings.clamp(index, preferences.getInt(
                    "pet_behavior_" + PetBehaviorSettings.KEYS[index],
                    PetBehaviorSettings.DEFAULTS[index]));
        }
    }

    /**
     * Current value of a behavior slot.
     */
    private int behavior(int index) {
        return behaviorValues[index];
    }

    /**
     * True when real gravity points mostly down and the outline's bottom is within the safety
     * margin of the floor.
     */
    private boolean onWalkingFloor() {
        computeCollisionExtents();
        return !zeroGravityMode && gravityY > Math.abs(gravityX)
                && y + collisionExtents[3] >= getEffectiveFloorY() - COLLISION_EXTENT_SAFETY_MARGIN;
    }

    /**
     * Ends any walk or doze, restarts the rest timer, and schedules the next wander behavior slot
     * 5 seconds later.
     */
    private void stopAutonomy() {
        walkUntilMillis = 0L;
        dozing = false;
        restSinceMillis = SystemClock.uptimeMillis();
        nextWanderMillis = restSinceMillis + behavior(5) * 1000L;
        requestVisualRedraw();
    }

    /**
     * Runs docking, dozing and wandering once per frame; does nothing while the pet is held.
     */
    private void updateAutonomy(long now) {
        if (dragging) {
            return;
        }
        // With docking disabled (slot 1 zero) a docked pet is released; otherwise it is pinned to
        // its edge every frame.
        if (dockedSide != 0) {
            if (behavior(1) == 0) {
                dockedSide = 0;
                wakeFromCrowdSleep();
            } else {
                holdDockedPose();
                idleAnimating = true;
            }
        }
        // With autonomy off (slot 0 zero), any walk or doze is cancelled and the method stops
        // here.
        if (behavior(0) == 0) {
            if (dozing || walkUntilMillis != 0L) {
                stopAutonomy();
            }
            return;
        }
        // An active walk ends on timeout or when the pet leaves the floor, and the next wander is
        // pushed back by slot 7 seconds.
        if (walkUntilMillis != 0L) {
            if (now >= walkUntilMillis || !onWalkingFloor()) {
                stopAutonomy();
                nextWanderMillis += behavior(7) * 1000L;
            }
            return;
        }
        // The first autonomous frame initializes the rest timer and the wander schedule.
        if (restSinceMillis == 0L) {
            stopAutonomy();
        }
        // Resting means docked, or asleep on the floor; dozing starts after slot 7 seconds of
        // rest.
        boolean resting = dockedSide != 0 || (crowdSleeping && onWalkingFloor());
        boolean shouldDoze = resting && now - restSinceMillis >= behavior(7) * 1000L;
        if (shouldDoze != dozing) {
            dozing = shouldDoze;
            requestVisualRedraw();
        }
        // A walk starts in a random direction for slot 6 seconds. The next one is scheduled after
        // the rest, doze and walk times together, e.g. 10 + 20 + 4 = 34 seconds with those slot
        // values.
        if (dockedSide == 0 && resting && now >= nextWanderMillis) {
            walkDirection = Math.random() < 0.5 ? -1f : 1f;
            walkUntilMillis = now + behavior(6) * 1000L;
            nextWanderMillis = now + (behavior(5) + behavior(7) + behavior(6)) * 1000L;
            dozing = false;
            wakeFromCrowdSleep();
        }
    }

    /**
     * Pins a docked pet to its edge. It tilts by slot 9 degrees scaled by exposure, with the sign
     * opposite the side, hides slot 8 percent of its width past the edge, keeps y within bounds,
     * zeroes all motion and marks itself asleep.
     */
    private void holdDockedPose() {
        rotationAngle = (float) Math.toRadians(-dockedSide * behavior(9) * dockExposure);
        computeCollisionExtents();
        // For example, a 100 px wide outline with slot 8 at 40 and full exposure hides 40 px past
        // the edge.
        float hiddenWidth = (collisionExtents[1] - collisionExtents[0]) * behavior(8) / 100f
                * dockExposure;
        x = dockedSide < 0
                ? -collisionExtents[0] - hiddenWidth
                : getWidth() - collisionExtents[1] + hiddenWidth;
        float minY = -collisionExtents[2];
        float maxY = Math.max(minY, getEffectiveFloorY() - collisionExtents[3]);
        y = clamp(y, minY, maxY);
        deformationVelocity = 0f;
        angularVelocity = 0f;
        velocityY = 0f;
        velocityX = 0f;
        crowdSleeping = true;
    }

    /**
     * Drops the drag as a non-deliberate one with zero release velocity.
     */
    public void cancelDrag() {
        deliberateDrag = false;
        endDrag(0f, 0f);
    }

    /**
     * Shows one message: trims it, caps it at 260 characters plus an ellipsis, ignores an exact
     * repeat from the same sender, and replaces any earlier message.
     */
    public void addChatMessage(String text, boolean fromUser) {
        if (text == null) {
            return;
        }
        String normalized = text.trim();
        if (normalized.isEmpty()) {
            return;
        }
        if (normalized.length() > 260) {
            normalized = normalized.substring(0, 260) + "…";
        }
        long now = SystemClock.uptimeMillis();
        ChatMessage latest = chatMessages.isEmpty() ? null : chatMessages.get(0);
        if (latest != null && latest.fromUser == fromUser
                && latest.text.equals(normalized)) {
            return;
        }
        // A new text from the same sender is treated as a streaming update. It keeps the first
        // creation time, so the entry slide is not replayed.
        boolean coalesceStreaming = latest != null && latest.fromUser == fromUser;
        chatMessages.clear();
        chatMessages.add(new ChatMessage(normalized, fromUser,
                coalesceStreaming ? latest.createdAtMillis : now));
        if (!coalesceStreaming) {
            chatAnimationUntilMillis = now + CHAT_ENTRY_DURATION_MS;
        }
        bubbleBoundsChanged = true;
        requestVisualRedraw();
    }

    /**
     * Sets the status pill text, capped at 80 characters plus an ellipsis. A non-empty status
     * other than the three listed in-progress texts also clears the current message.
     */
    public void setConversationStatus(String status) {
        String normalized = status == null ? "" : status.trim();
        if (normalized.length() > 80) {
            normalized = normalized.substring(0, 80) + "…";
        }
        if (TextUtils.equals(conversationStatus, normalized)) {
            return;
        }
        conversationStatus = normalized;
        if (!normalized.isEmpty()
                && !normalized.equals("正在识别…")
                && !normalized.equals("正在思考…")
                && !normalized.equals("正在回复…")) {
            chatMessages.clear();
            bubbleBoundsChanged = true;
        }
        invalidateConversationLayoutCache();
        requestVisualRedraw();
    }

    /**
     * Clears text and status, and posts a region notification at once instead of waiting for the
     * next draw to report the empty region.
     */
    public void clearConversation() {
        conversationStatus = "";
        chatMessages.clear();
        invalidateConversationLayoutCache();
        bubbleBoundsChanged = true;
        removeCallbacks(bubbleRegionNotification);
        post(bubbleRegionNotification);
        requestVisualRedraw();
    }

    public void setBubbleRegionListener(BubbleRegionListener listener) {
        bubbleRegionListener = listener;
    }

    void setRenderInvalidationCallback(RenderInvalidationCallback callback) {
        renderInvalidationCallback = callback;
    }

    /**
     * Routes redraws through the world's render callback when one is set; otherwise invalidates
     * this View.
     */
    private void requestVisualRedraw() {
        RenderInvalidationCallback callback = renderInvalidationCallback;
        if (callback != null) {
            callback.requestRender(this);
        } else {
            invalidate();
        }
    }

    /**
     * Fills output with an area that holds everything this frame will draw; drawIntoWorld uses it
     * to bound the opacity layer.
     */
    void getConservativeVisualBounds(RectF output) {
        if (output == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            output.setEmpty();
        } else if (dismissZoneAlpha > 0.002f || !chatMessages.isEmpty()
                || !conversationStatus.isEmpty()) {
            // Bubbles, the status pill and the dismiss strip can lie anywhere in the view, so the
            // whole view is returned.
            output.set(0f, 0f, width, height);
        } else if (balloonBody != null) {
            // For a balloon, the node bounds in view pixels grow by half their larger side plus 6
            // dp and are joined with the last drawn bounds.
            output.set(
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (int i = 0; i < balloonBody.count; i++) {
                float px = (float) (balloonBody.x[i] / balloonScale);
                float py = (float) (balloonBody.y[i] / balloonScale);
                output.left = Math.min(output.left, px);
                output.right = Math.max(output.right, px);
                output.top = Math.min(output.top, py);
                output.bottom = Math.max(output.bottom, py);
            }
            float margin = Math.max(output.width(), output.height()) * 0.50f
                    + dpFloat(6f);
            output.inset(-margin, -margin);
            output.union(renderedBodyBounds);
        } else {
            // For the rigid pet, the area is a square of radius * 3.35 plus 6 dp plus the render
            // offset around x, y, clipped to the view.
            float margin = radius * 3.35f
                    + dpFloat(6f)
                    + Math.max(Math.abs(worldRenderOffsetX),
                    Math.abs(worldRenderOffsetY));
            output.set(Math.max(0f, x - margin), Math.max(0f, y - margin),
                    Math.min(width, x + margin), Math.min(height, y + margin));
        }
    }

    /**
     * Toggles the expanded state of the expandable bubble under the point, checking the list from
     * its end; returns whether a bubble was hit.
     */
    public boolean toggleExpandableBubbleAt(float localX, float localY) {
        for (int index = chatMessages.size() - 1; index >= 0; index--) {
            ChatMessage message = chatMessages.get(index);
            if (!message.expandable || !message.hitBounds.contains(localX, localY)) {
                continue;
            }
            message.expanded = !message.expanded;
            requestVisualRedraw();
            return true;
        }
        return false;
    }

    /**
     * Reports the union of the expandable bubbles' hit rectangles. With none, it reports an empty
     * rectangle and visible false.
     */
    private void notifyBubbleRegion() {
        BubbleRegionListener listener = bubbleRegionListener;
        if (listener == null) {
            return;
        }
        RectF region = new RectF();
        boolean visible = false;
        for (ChatMessage message : chatMessages) {
            if (!message.expandable || message.hitBounds.isEmpty()) {
                continue;
            }
            if (!visible) {
                region.set(message.hitBounds);
                visible = true;
            } else {
                region.union(message.hitBounds);
            }
        }
        listener.onBubbleRegionChanged(region.left, region.top,
                region.right, region.bottom, visible);
    }

    /**
     * Drops the status layout and every message layout, so the next draw lays them out again at
     * the current width.
     */
    private void invalidateConversationLayoutCache() {
        cachedStatusLayout = null;
        cachedStatusLayoutText = null;
        cachedStatusLayoutMaxWidth = -1;
        cachedStatusContentWidth = 0;
        for (ChatMessage message : chatMessages) {
            message.clearLayoutCache();
        }
    }

    /**
     * Receives the union of tappable bubble rectangles in view coordinates, or visible false when
     * there are none.
     */
    public interface BubbleRegionListener {
        void onBubbleRegionChanged(float left, float top, float right, float bottom, boolean visible);
    }

    /**
     * One bubble with its layout cache, keyed by width and line limit. hitBounds is filled while
     * drawing and stays empty for non-expandable messages.
     */
    private static final class ChatMessage {
        final String text;
        final boolean fromUser;
        final long createdAtMillis;
        final boolean expandable;
        boolean expanded;
        final RectF hitBounds = new RectF();

        StaticLayout cachedLayout;
        int cachedLayoutWidth = -1;
        int cachedLayoutMaxLines = -1;
        float cachedLayoutContentWidth;

        ChatMessage(String text, boolean fromUser, long createdAtMillis) {
            this.text = text;
            this.fromUser = fromUser;
            this.createdAtMillis = createdAtMillis;
            this.expandable = text.length() > EXPANDABLE_TEXT_LENGTH;
        }

        /**
         * Forces the next messageLayoutFor call to rebuild.
         */
        void clearLayoutCache() {
            cachedLayout = null;
            cachedLayoutWidth = -1;
            cachedLayoutMaxLines = -1;
            cachedLayoutContentWidth = 0f;
        }
    }

    /**
     * Stores gravity, switches zero-gravity mode with hysteresis and ramps effective gravity.
     * Input (0, 1.225) gives activation 0.5 and gravityY 0.6125, while a magnitude of 0.6 enters
     * zero gravity and sets both components to 0.
     */
    public void setGravity(float valueX, float valueY, float ignoredMagnitude) {
        if (crowdSleeping && Math.hypot(valueX - sleepGravityX, valueY - sleepGravityY)
                > SLEEP_GRAVITY_WAKE_DELTA) {
            wakeFromCrowdSleep();
        }
        rawGravityX = valueX;
        rawGravityY = valueY;
        float planarMagnitude = (float) Math.hypot(valueX, valueY);
        boolean nextZeroGravityMode = zeroGravityMode
                ? planarMagnitude < ZERO_GRAVITY_EXIT
                : planarMagnitude <= ZERO_GRAVITY_ENTER;
        if (nextZeroGravityMode != zeroGravityMode) {
            zeroGravityMode = nextZeroGravityMode;
            wakeFromCrowdSleep();
        }
        if (zeroGravityMode) {
            gravityX = 0f;
            gravityY = 0f;
        } else {
            float activation = clamp((planarMagnitude - ZERO_GRAVITY_ENTER)
                    / (FULL_EFFECTIVE_GRAVITY - ZERO_GRAVITY_ENTER), 0f, 1f);
            gravityX = valueX * activation;
            gravityY = valueY * activation;
        }
        // Outside zero gravity and above the entry threshold, the upright target rotates the body
        // so the anchor's offset from the texture centre lines up with gravity. For gravity (0, 1)
        // and anchor (0.5, 1), both angles are 0 and the target is 0.
        if (!zeroGravityMode && planarMagnitude > ZERO_GRAVITY_ENTER) {
            float gravityAngle = (float) Math.atan2(-valueX, valueY);
            float bodyGravityAngle = (float) Math.atan2(
                    centerOfMassAnchorX - 0.5f, centerOfMassAnchorY - 0.5f);
            uprightTargetAngle = normalizeAngle(gravityAngle - bodyGravityAngle);
        }
    }

    /**
     * Keeps only the shake acceleration above the dead zone, capped at 15. Magnitude 2.0 becomes
     * 1.3 by scaling both components by 0.65. Any excess above 1.25 wakes the pet.
     */
    public void setDeviceAcceleration(float x, float y) {
        float magnitude = (float) Math.hypot(x, y);
        if (magnitude <= SHAKE_DEAD_ZONE) {
            deviceAccelerationX = 0f;
            deviceAccelerationY = 0f;
            return;
        }
        float limited = Math.min(MAX_SHAKE_ACCELERATION, magnitude - SHAKE_DEAD_ZONE);
        float scale = limited / magnitude;
        deviceAccelerationX = x * scale;
        deviceAccelerationY = y * scale;
        if (limited > 1.25f) {
            wakeFromCrowdSleep();
        }
    }

    /**
     * Colour of the plain circle, also painted into the balloon texture when there is no bitmap
     * skin.
     */
    public void setBallColor(int color) {
        ballPaint.setColor(color);
        requestVisualRedraw();
    }

    /**
     * Clamps to 70–100 percent and converts to alpha; 70 gives round(178.5) = 179.
     */
    public void setOpacityPercent(int percent) {
        petOpacityAlpha = Math.round(Math.max(70, Math.min(100, percent)) * 2.55f);
        requestVisualRedraw();
    }

    /**
     * The target is clamped to the view height, and changes under half a pixel are ignored;
     * stepKeyboardFloor then moves the floor toward the target.
     */
    public void setKeyboardInsetBottom(int insetPx) {
        float nextTarget = clamp(insetPx, 0f, Math.max(0f, getHeight()));
        if (Math.abs(nextTarget - keyboardInsetTarget) < 0.5f) {
            return;
        }
        keyboardInsetTarget = nextTarget;
        wakeFromCrowdSleep();
    }

    public void setBallDiameterDp(int diameterDp) {
        setBallDiameterDp((float) diameterDp);
    }

    /**
     * The radius is half the diameter in pixels. Any balloon body is dropped because it was built
     * for the old size, and the geometry version is bumped.
     */
    public void setBallDiameterDp(float diameterDp) {
        float density = getResources().getDisplayMetrics().density;
        float nextRadius = density * diameterDp * 0.5f;
        if (Math.abs(nextRadius - radius) < 0.01f) {
            return;
        }
        detachBalloon();
        radius = nextRadius;
        wakeFromCrowdSleep();
        collisionExtentsValid = false;
        collisionGeometryVersion++;
        lastPositionNotificationMillis = 0L;
        if (positioned) {
            clampCenterToVisibleBounds(getEffectiveFloorY());
        }
        requestVisualRedraw();
    }

    /**
     * 175 percent maps to 1.0, 25 to about 0.14 and 1000 to about 5.7.
     */
    public void setGravityStrengthPercent(int percent) {
        gravityMultiplier = Math.max(25, Math.min(1000, percent)) / 175f;
        wakeAfterSupportChange();
    }

    /**
     * Switches to a skin, reusing cached textures and outlines by key, and keeps the visible
     * centre in place even though the anchor may move.
     */
    public void setSkin(int skinId) {
        // Ids in the rejected ranges fall back to skin 2. Repeating the current id returns early
        // once its texture or vector face is loaded, or for id 0.
        int id = CountryPetPolicy.canonicalSkin(skinId);
        if (id < 0 || id >= 36 && id <= 39
                || id > 82 && id < 1000) {
            id = 2;
        }
        if (id == currentSkinId && (id == 0 || skinBitmap != null || vectorSkin)) {
            return;
        }
        detachBalloon();

        float visibleCenterX = 0f;
        float visibleCenterY = 0f;
        // The visible centre is x minus the rotated anchor offset. It is captured before the
        // anchor changes and used afterwards to place the new anchor.
        if (positioned) {
            updateCollisionLinearTransform();
            float oldAnchorX = textureAnchorLocalX() * radius;
            float oldAnchorY = textureAnchorLocalY() * radius;
            visibleCenterX = x - collisionMatrix00 * oldAnchorX
                    - collisionMatrix01 * oldAnchorY;
            visibleCenterY = y - collisionMatrix10 * oldAnchorX
                    - collisionMatrix11 * oldAnchorY;
        }
        currentSkinId = id;
        renderedHit.valid = false;
        skinBitmap = null;
        vectorSkin = false;
        countrySkin = false;
        countryTexture = null;
        countryCanvas = null;
        countryTextureAt = 0L;
        inertiaMotion.reset(x);
        lastGazePositionX = x;
        lastGazePositionY = y;
        collisionGeometry = SkinCollisionGeometry.unitCircle();
        collisionExtentsValid = false;
        centerOfMassAnchorX = 0.5f;
        centerOfMassAnchorY = 0.5f;
        centerOfMassOffsetRatio = 0f;

        int builtInResource = PetMakerActivity.builtInSkinResource(id);
        File editedSkin = PetMakerActivity.skinFile(getContext(), id);
        String cacheKey = null;
        // The cache key includes the file's path, size and modification time, so an edited skin
        // file yields a new key.
        if (editedSkin != null && editedSkin.isFile()) {
            cacheKey = "file:" + editedSkin.getAbsolutePath() + ':'
                    + editedSkin.length() + ':' + editedSkin.lastModified();
            // Anchor from preferences. The offset ratio is twice the anchor's distance from the
            // middle, clamped to 0.08–1.4, so anchor (0.5, 1) gives 1.0.
            centerOfMassAnchorX = PetPreferences.getAnchorX(getContext(), id, 0.5f);
            centerOfMassAnchorY = PetPreferences.getAnchorY(getContext(), id,
                    id == 13 ? 0.82f : 1f);
            float horizontalBalance = centerOfMassAnchorX - 0.5f;
            float verticalBalance = centerOfMassAnchorY - 0.5f;
            centerOfMassOffsetRatio = clamp((float) Math.hypot(
                    horizontalBalance, verticalBalance) * 2f, 0.08f, 1.4f);
        }
        if (cacheKey == null && builtInResource != 0) {
            cacheKey = "resource:" + builtInResource;
        }
        SkinRenderAsset renderAsset = SkinRenderAsset.get(cacheKey);
        Bitmap selectedBitmap = null;
        // Decodes only on a cache miss: the edited file first, then the built-in resource, whose
        // own cached asset is reused when present.
        if (renderAsset == null && cacheKey != null) {
            if (editedSkin != null && editedSkin.isFile()) {
                selectedBitmap = PetBitmapLoader.file(editedSkin.getAbsolutePath());
            }
            if (selectedBitmap == null && builtInResource != 0) {
                cacheKey = "resource:" + builtInResource;
                renderAsset = SkinRenderAsset.get(cacheKey);
                if (renderAsset == null) {
                    selectedBitmap = PetBitmapLoader.resource(getResources(), builtInResource);
                }
            }
            if (renderAsset == null && selectedBitmap != null) {
                // The decoded image is normalized, outline-thickened for country skins, turned
                // into collision geometry and cached. The decoded source is then recycled because
                // only the normalized texture is kept.
                Bitmap texture = normalizeSkinTexture(selectedBitmap);
                if (CountryPetEmotion.supports(id)) {
                    int width = texture.getWidth();
                    int height = texture.getHeight();
                    int[] pixels = new int[width * height];
                    texture.getPixels(pixels, 0, width, 0, 0, width, height);
                    CountrySkinOutline.thicken(pixels, width, height);
                    texture.setPixels(pixels, 0, width, 0, 0, width, height);
                }
                SkinCollisionGeometry geometry =
                        buildSkinCollisionGeometry(texture);
                renderAsset = new SkinRenderAsset(texture, geometry);
                SkinRenderAsset.put(cacheKey, renderAsset);
                selectedBitmap.recycle();
            }
        }
        // A loaded asset supplies texture and outline; a country skin also gets a private bitmap
        // that holds the skin with its animated face.
        if (renderAsset != null) {
            skinBitmap = renderAsset.bitmap;
            collisionGeometry = renderAsset.geometry;
            countrySkin = CountryPetEmotion.supports(id);
            if (countrySkin) {
                countryTexture = Bitmap.createBitmap(skinBitmap.getWidth(),
                        skinBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                countryCanvas = new Canvas(countryTexture);
                countryTextureDirty = true;
            }
        } else {
            // Without a texture, the anchor returns to the middle with the minimum offset ratio.
            centerOfMassAnchorX = 0.5f;
            centerOfMassAnchorY = 0.5f;
            centerOfMassOffsetRatio = 0.08f;
        }
        // Vector faces get their outline by drawing the face at half-size 54 into a 108 px mask
        // and tracing it.
        if (renderAsset == null && VectorPetFace.supports(id)) {
            vectorSkin = true;
            Bitmap outlineMask = Bitmap.createBitmap(108, 108,
                    Bitmap.Config.ARGB_8888);
            Canvas outlineCanvas = new Canvas(outlineMask);
            outlineCanvas.translate(54f, 54f);
            vectorFace.draw(outlineCanvas, id, 54f, 0f, 0f);
            collisionGeometry = buildSkinCollisionGeometry(outlineMask);
            outlineMask.recycle();
        }
        // The vertex scratch must hold the new outline before computeCollisionExtents writes into
        // it.
        ensureCollisionVertexCapacity(collisionGeometry.verticesX.length);
        wakeFromCrowdSleep();
        collisionGeometryVersion++;
        // Puts the new anchor at the stored visible centre so the skin does not jump, then keeps
        // it inside the view.
        if (positioned) {
            updateCollisionLinearTransform();
            float newAnchorX = textureAnchorLocalX() * radius;
            float newAnchorY = textureAnchorLocalY() * radius;
            x = visibleCenterX + collisionMatrix00 * newAnchorX
                    + collisionMatrix01 * newAnchorY;
            y = visibleCenterY + collisionMatrix10 * newAnchorX
                    + collisionMatrix11 * newAnchorY;
            clampCenterToVisibleBounds(getEffectiveFloorY());
        }
        requestVisualRedraw();
    }

    /** 即使皮肤编号未变也强制重新加载当前皮肤。 */
    public void reloadSkin() {
        int skin = currentSkinId;
        // -1 differs from every accepted id, so setSkin passes its early return and reloads.
        currentSkinId = -1;
        setSkin(skin);
    }

    /**
     * Scales the image to fit a 300 px square, keeping its aspect, centred horizontally and
     * resting on the bottom edge. A 600 × 300 source is drawn at 300 × 150 from top 150.
     */
    private Bitmap normalizeSkinTexture(Bitmap source) {
        if (source == null) {
            return null;
        }
        Bitmap texture = Bitmap.createBitmap(
                SKIN_TEXTURE_SIZE, SKIN_TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas textureCanvas = new Canvas(texture);
        float scale = Math.min(SKIN_TEXTURE_SIZE / (float) source.getWidth(),
                SKIN_TEXTURE_SIZE / (float) source.getHeight());
        float drawWidth = source.getWidth() * scale;
        float drawHeight = source.getHeight() * scale;
        float left = (SKIN_TEXTURE_SIZE - drawWidth) * 0.5f;
        float top = SKIN_TEXTURE_SIZE - drawHeight;
        RectF destination = new RectF(left, top, left + drawWidth, top + drawHeight);
        textureCanvas.drawBitmap(source, null, destination, normalizationPaint);
        return texture;
    }

    /**
     * Reads all pixels and lets SkinCollisionGeometry trace the outline; a null bitmap yields the
     * unit circle.
     */
    private SkinCollisionGeometry buildSkinCollisionGeometry(Bitmap bitmap) {
        if (bitmap == null) {
            return SkinCollisionGeometry.unitCircle();
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return SkinCollisionGeometry.fromPixels(pixels, width, height);
    }

    /**
     * Grows the four vertex arrays together when the outline has more vertices; they are not
     * shrunk.
     */
    private void ensureCollisionVertexCapacity(int vertexCount) {
        if (collisionWorldX.length >= vertexCount) {
            return;
        }
        collisionWorldX = new float[vertexCount];
        collisionWorldY = new float[vertexCount];
        collisionOffsetX = new float[vertexCount];
        collisionOffsetY = new float[vertexCount];
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    /**
     * Tests a view point against the visible pixels of the last drawn frame; the balloon uses its
     * own snapshot instead.
     */
    public boolean hitTestVisiblePixel(float localX, float localY) {
        if (balloonBody != null) {
            return hitBalloon(localX, localY);
        }
        if (!renderedHit.valid || renderedRadius <= 0f) {
            return false;
        }
        // renderedHit, set from the drawn pose, maps the point into the pet's unposed drawing
        // space. Adding the anchor offset centres it on the texture square of half-size
        // renderedRadius.
        float textureX = renderedHit.x(localX, localY) + renderedAnchorX;
        float textureY = renderedHit.y(localX, localY) + renderedAnchorY;
        float halfSize = renderedRadius;
        if (vectorSkin) {
            return PetRenderHitTransform.insideVector(
                    textureX / halfSize, textureY / halfSize);
        }
        if (Math.abs(textureX) > halfSize || Math.abs(textureY) > halfSize) {
            return false;
        }
        // The plain circle counts any point within the radius.
        if (skinBitmap == null) {
            return textureX * textureX + textureY * textureY
                    <= halfSize * halfSize;
        }
        // Texture space -halfSize..halfSize maps linearly onto pixels 0..width-1, so the centre of
        // a 300 px texture lands on round(149.5) = 150. An alpha of at least 64 counts as a hit.
        int bitmapX = Math.max(0, Math.min(skinBitmap.getWidth() - 1,
                Math.round(((textureX / halfSize + 1f) * 0.5f)
                        * (skinBitmap.getWidth() - 1))));
        int bitmapY = Math.max(0, Math.min(skinBitmap.getHeight() - 1,
                Math.round(((textureY / halfSize + 1f) * 0.5f)
                        * (skinBitmap.getHeight() - 1))));
        int alpha = skinBitmap.getPixel(bitmapX, bitmapY) >>> 24;
        return alpha >= 64;
    }

    /**
     * Under a world, the View's own frame loop stops. The frame clock resets so a later run does
     * not see a long dt.
     */
    public void setManagedByWorld(boolean managed) {
        managedByWorld = managed;
        lastFrameNanos = 0L;
        if (managed) {
            removeCallbacks(this);
        }
    }

    public void setCrowdStabilizing(boolean value) {
        crowdStabilizing = value;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isCrowdSleeping() {
        return crowdSleeping;
    }

    /**
     * True while the pet sleeps, is not held and shows no dismiss strip.
     */
    public boolean isIdleForWorldScheduling() {
        return !dragging && !dismissZoneVisible && dismissZoneAlpha <= 0.002f
                && crowdSleeping;
    }

    public void setDismissZoneVisible(boolean visible) {
        dismissZoneVisible = visible;
        requestVisualRedraw();
    }

    /**
     * Moves the pet, stops it, clamps it to the view and wakes it. Any balloon body is dropped so
     * the next balloon frame rebuilds one at the new place.
     */
    public void placeAt(float centerX, float centerY) {
        detachBalloon();
        x = centerX;
        y = centerY;
        velocityY = 0f;
        velocityX = 0f;
        clampCenterToVisibleBounds(getEffectiveFloorY());
        wakeFromCrowdSleep();
        requestVisualRedraw();
    }

    /**
     * Places a pet with a starting velocity, clearing any drag and render offset so the first
     * frame is drawn where it starts.
     */
    public void burstFrom(float centerX, float centerY,
                          float vx, float vy) {
        cancelDrag();
        renderHistoryValid = false;
        worldRenderOffsetY = 0f;
        worldRenderOffsetX = 0f;
        positioned = true;
        placeAt(centerX, centerY);
        velocityX = vx;
        velocityY = vy;
        wakeFromCrowdSleep();
        requestVisualRedraw();
    }

    /**
     * Only affects a pet not yet placed; the fractions are clamped to keep the spawn point away
     * from the edges.
     */
    public void setSpawnFraction(float fractionX, float fractionY) {
        if (positioned) {
            return;
        }
        spawnFractionX = clamp(fractionX, 0.08f, 0.92f);
        spawnFractionY = clamp(fractionY, 0.10f, 0.75f);
    }

    /**
     * Convenience overload with the default budget.
     */
    public boolean resolveCollisionWith(PetView other) {
        return resolveCollisionWith(other, 192);
    }

    /**
     * Solves one contact as step 1 with a 1/60 s dt and a fresh ContactImpulse.
     */
    public boolean resolveCollisionWith(PetView other,
                                        int legacySampleBudget) {
        return resolveCollisionWith(other, new ContactImpulse(),
                1L, 1f / 60f, 0);
    }

    /**
     * Solves one contact iteration between two pets. The first two iterations recompute the
     * contact and nudge positions; later iterations reuse the stored contact only if it was begun
     * in this step. Returns true when a contact was handled.
     */
    boolean resolveCollisionWith(PetView other, ContactImpulse contact, long step,
                                 float dt, int iteration) {
        if (other == null || other == this || !positioned || !other.positioned
                || isSplitBirthActive() || other.isSplitBirthActive()) {
            return false;
        }

        float nx = 0f;
        float ny = 0f;
        float penetration = 0f;
        if (iteration < 2) {
            prepareCollisionGeometryForWorld();
            other.prepareCollisionGeometryForWorld();
            // A swept-box overlap with a 3 px margin is required. The static test runs next and,
            // if it misses, the swept test, which catches pets that crossed each other within one
            // step.
            if (!overlapsSweptBroadPhase(other, 3f)
                    || (!computeContactWith(other) && !computeSweptContactWith(other))) {
                return false;
            }
            nx = contactNormalX;
            ny = contactNormalY;
            penetration = contactPenetration;
            contact.penetration = Math.max(0f, penetration);
        } else if (contact.step != step) {
            return false;
        }
        // First touch in a step: decide waking, initialize the contact, choose a rebound target
        // and re-apply the impulses the contact currently holds.
        if (contact.step != step) {
            float relativeVelocityX = other.velocityX - velocityX;
            float relativeVelocityY = other.velocityY - velocityY;
            // A positive boundaryRelativeSpeed means the pets approach along the normal.
            // restingSupportSpeed is what gravity alone adds per step, used to tell a resting
            // stack from a real hit.
            float boundaryRelativeSpeed =
                    -(relativeVelocityX * nx + relativeVelocityY * ny);
            float restingSupportSpeed =
                    contactGravitySpeedToward(nx, ny)
                            + other.contactGravitySpeedToward(-nx, -ny);
            if (RestingPairWakePolicy.shouldWake(dragging || other.dragging,
                    crowdStabilizing || other.crowdStabilizing,
                    boundaryRelativeSpeed, restingSupportSpeed)) {
                wakeFromCrowdSleep();
                other.wakeFromCrowdSleep();
            }
            float inverseA = collisionInverseMass(-nx, -ny);
            float inverseB = other.collisionInverseMass(nx, ny);
            // A contact counts as new when it was last used more than two steps ago.
            boolean newContact = contact.step < step - 2L;
            contact.begin(step, nx, ny, contactPointAX - x, contactPointAY - y,
                    contactPointBX - other.x, contactPointBY - other.y, inverseA,
                    inverseB, dt, Math.min(radius, other.radius) * 0.35f);
            float relativeNormalSpeed = contactRelativeSpeed(other, contact, false);
            // softPenetration adds the distance the pets have moved toward each other along the
            // normal since the step began.
            contact.softPenetration = contact.penetration
                    + (other.x - other.solverBaseX - x + solverBaseX) * nx
                    + (other.y - other.solverBaseY - y + solverBaseY) * ny;
            // Only approaches faster than twice the resting gravity speed (at least
            // MIN_BOUNCE_SPEED) rebound, at 35% of the approach speed; a hit fast enough also
            // squashes both pets.
            float settlingSpeed = Math.max(MIN_BOUNCE_SPEED, restingSupportSpeed * 2f);
            if (newContact && !crowdStabilizing && !other.crowdStabilizing
                    && relativeNormalSpeed < -settlingSpeed) {
                contact.targetSpeed = -relativeNormalSpeed * 0.35f;
                if (-relativeNormalSpeed > MIN_DEFORMATION_IMPACT_SPEED) {
                    applyCollisionImpulse(nx * relativeNormalSpeed, ny * relativeNormalSpeed,
                            -relativeNormalSpeed);
                    other.applyCollisionImpulse(-nx * relativeNormalSpeed,
                            -ny * relativeNormalSpeed, -relativeNormalSpeed);
                }
            }
            applyPairImpulse(other, contact, contact.normal, contact.tangent);
        }
        float inverseA = contact.inverseA;
        float inverseB = contact.inverseB;
        float totalInverseMass = inverseA + inverseB;
        if (totalInverseMass <= 0f) {
            return true;
        }
        // Inverse inertia of a solid disc, 2 / (m r²), written in terms of the inverse mass.
        float inertiaA = 2f * inverseA / Math.max(1f, radius * radius);
        float inertiaB = 2f * inverseB / Math.max(1f, other.radius * other.radius);
        // Lever arms are the 2D cross products of each contact offset with the normal; they add
        // the rotational term to the effective mass.
        float armA = contact.ax * contact.ny - contact.ay * contact.nx;
        float armB = contact.bx * contact.ny - contact.by * contact.nx;
        float normalEffectiveMass =
                inverseA + inverseB + armA * armA * inertiaA + armB * armB * inertiaB;
        softContactSolved = true;
        other.softContactSolved = true;
        // The soft normal solve receives 8 times the smaller radius as its length scale.
        float normalImpulse = contact.solveSoftNormal(contactRelativeSpeed(other, contact, false),
                normalEffectiveMass, Math.min(radius, other.radius) * 8f);
        applyPairImpulse(other, contact, normalImpulse, 0f);

        float tangentArmA = contact.ax * contact.nx + contact.ay * contact.ny;
        float tangentArmB = contact.bx * contact.nx + contact.by * contact.ny;
        float tangentEffectiveMass =
                inverseA + inverseB + tangentArmA * tangentArmA * inertiaA
                        + tangentArmB * tangentArmB * inertiaB;
        // Friction uses the tangent effective mass and KINETIC_FRICTION, applied after the normal
        // impulse.
        float tangentImpulse = contact.solveTangent(contactRelativeSpeed(other, contact, true),
                tangentEffectiveMass, KINETIC_FRICTION);
        applyPairImpulse(other, contact, 0f, tangentImpulse);
        // Position correction removes penetration beyond 35% of the smaller radius at 28% per
        // pass, capped at 6% of that radius and split by inverse mass. With radii 40 and
        // penetration 20: slop 14, correction (20 - 14) * 0.28 = 1.68 px, under the 2.4 px cap, so
        // equal masses each move 0.84 px.
        if (iteration < 2) {
            float universalPenetrationSlop = Math.min(radius, other.radius) * 0.35f;
            float positionCorrection = Math.min(Math.min(radius, other.radius) * 0.06f,
                    Math.max(0f, penetration - universalPenetrationSlop) * 0.28f) / totalInverseMass;
            x -= nx * positionCorrection * inverseA;
            y -= ny * positionCorrection * inverseA;
            other.x += nx * positionCorrection * inverseB;
            other.y += ny * positionCorrection * inverseB;
        }
        return true;
    }

    /**
     * After solving, measures penetration beyond 1.2 px plus the contact's elastic compression.
     * Both pets keep the deepest residual. A residual above max(2 px, 2.5% of the smaller radius)
     * flags both pets as deep, which restarts their stillness timer in updateCrowdContact.
     */
    void assessSolvedContact(PetView other, ContactImpulse contact) {
        prepareCollisionGeometryForWorld();
        other.prepareCollisionGeometryForWorld();
        if (!computeContactWith(other)) {
            return;
        }
        float residual = Math.max(0f, contactPenetration
                - 1.2f
                - contact.elasticCompression(Math.min(radius, other.radius) * 0.35f));
        maxContactResidual = Math.max(maxContactResidual, residual);
        other.maxContactResidual = Math.max(other.maxContactResidual, residual);
        if (residual > Math.max(2f, Math.min(radius, other.radius) * 0.025f)) {
            deepContactThisFrame = true;
            other.deepContactThisFrame = true;
        }
    }

    /**
     * Solves contacts between the outline and the four view bounds (left, right, top, floor), with
     * up to two contact points per bound. Held, docked, sleeping and split-born pets are skipped.
     */
    void solveWorldBoundaries(long step, float dt, int iteration) {
        if (!positioned || dragging || dockedSide != 0 || crowdSleeping
                || isSplitBirthActive()) {
            return;
        }
        computeCollisionExtents();
        float inverseMass = collisionInverseMass(0f, 0f);
        for (int side = 0; side < 4; side++) {
            // Each side's normal points into the view, and bound is the wall's coordinate along
            // that normal, so a vertex is inside when its projection is at least bound.
            float nx = side == 0 ? 1f : side == 1 ? -1f : 0f;
            float ny = side == 2 ? 1f : side == 3 ? -1f : 0f;
            float bound = side == 1 ? -getWidth()
                    : side == 3 ? -getEffectiveFloorY() : 0f;
            float outside = Float.POSITIVE_INFINITY;
            for (int i = 0; i < collisionGeometry.verticesX.length; i++) {
                outside = Math.min(outside,
                        collisionWorldX[i] * nx + collisionWorldY[i] * ny);
            }
            float allowedOutside = 3f;
            float marginSlop = 1.0f;
            // The outline's deepest vertex is more than 3 px clear of this wall, so there is no
            // contact.
            if (outside - bound > allowedOutside) {
                continue;
            }
            float minTangent = Float.POSITIVE_INFINITY;
            float maxTangent = Float.NEGATIVE_INFINITY;
            float minX = x;
            float minY = y;
            float maxX = x;
            float maxY = y;
            // Vertices within 1 px of the deepest form the contact face. Its two tangent extremes
            // become contact points, or one point when they lie within 2 px of each other.
            for (int i = 0; i < collisionGeometry.verticesX.length; i++) {
                float px = collisionWorldX[i];
                float py = collisionWorldY[i];
                float distance = px * nx + py * ny;
                if (distance - outside > marginSlop) {
                    continue;
                }
                float tangent = -px * ny + py * nx;
                if (tangent < minTangent) {
                    minTangent = tangent;
                    minX = px;
                    minY = py;
                }
                if (tangent > maxTangent) {
                    maxTangent = tangent;
                    maxX = px;
                    maxY = py;
                }
            }
            int contactPoints = maxTangent - minTangent > 2f ? 2 : 1;
            for (int point = 0; point < contactPoints; point++) {
                ContactImpulse boundary = boundaryContacts[side * 2 + point];
                float ax = (point == 0 ? minX : maxX) - x;
                float ay = (point == 0 ? minY : maxY) - y;
                // Each contact is begun once per step, with the wall as an immovable second body,
                // and its stored impulses are applied.
                if (boundary.step != step) {
                    boundary.begin(step, nx, ny, ax, ay, 0f, 0f, inverseMass,
                            0f, dt, radius * 0.20f);
                    applyBoundaryImpulse(boundary, boundary.normal, boundary.tangent);
                }
                // Uses disc inertia as in the pair solver. The normal impulse and then the
                // friction impulse are solved from the contact point's velocity, including spin.
                float inertia = inverseMass * 2f / (radius * radius);
                float arm = boundary.ax * ny - boundary.ay * nx;
                float normalEffectiveMass =
                        arm * arm * inertia + inverseMass;
                float contactVx = velocityX - angularVelocity * boundary.ay;
                float contactVy = velocityY + angularVelocity * boundary.ax;
                float normalSpeed = contactVx * nx + contactVy * ny;
                applyBoundaryImpulse(boundary,
                        boundary.solveNormal(normalSpeed, normalEffectiveMass), 0f);
                float tangentArm = boundary.ax * nx + boundary.ay * ny;
                float tangentEffectiveMass =
                        tangentArm * tangentArm * inertia + inverseMass;
                contactVx = velocityX - angularVelocity * boundary.ay;
                contactVy = velocityY + angularVelocity * boundary.ax;
                float tangentSpeed = -contactVx * ny + contactVy * nx;
                applyBoundaryImpulse(boundary, 0f,
                        boundary.solveTangent(tangentSpeed, tangentEffectiveMass,
                                KINETIC_FRICTION));
            }
        }
        // A final clamp catches anything the impulses left outside the view.
        clampCenterToVisibleBounds(getEffectiveFloorY());
    }

    /**
     * Applies a normal and a tangent impulse to this pet only, with the torque from the lever arm;
     * the tangent is the normal rotated a quarter turn.
     */
    private void applyBoundaryImpulse(ContactImpulse boundary,
                                      float normalImpulse, float tangentImpulse) {
        float impulseX = boundary.nx * normalImpulse - boundary.ny * tangentImpulse;
        float impulseY = boundary.ny * normalImpulse + boundary.nx * tangentImpulse;
        velocityX += boundary.inverseA * impulseX;
        velocityY += boundary.inverseA * impulseY;
        angularVelocity += (boundary.ax * impulseY - boundary.ay * impulseX)
                * 2f * boundary.inverseA / (radius * radius);
    }

    /**
     * Zero while docked, held or asleep, which makes this pet immovable in contacts; otherwise the
     * inverse of radius² times the mass multiplier.
     */
    private float collisionInverseMass(float pushX, float pushY) {
        if (dockedSide != 0 || dragging || crowdSleeping) {
            return 0f;
        }
        return 1f / Math.max(1f, radius * radius * petMassMultiplier);
    }

    /**
     * Velocity of the other pet's contact point minus this pet's, each including spin (in 2D, ω ×
     * r is (-ω ry, ω rx)), projected on the normal or the tangent.
     */
    private float contactRelativeSpeed(PetView other, ContactImpulse contact,
                                       boolean tangent) {
        float contactVx = other.velocityX - other.angularVelocity * contact.by
                - (velocityX - angularVelocity * contact.ay);
        float contactVy = other.velocityY + other.angularVelocity * contact.bx
                - (velocityY + angularVelocity * contact.ax);
        return tangent ? -contactVx * contact.ny + contactVy * contact.nx
                : contactVx * contact.nx + contactVy * contact.ny;
    }

    /**
     * Equal and opposite impulses: this pet gets the negative and the other the positive, each
     * scaled by its inverse mass, with matching torques.
     */
    private void applyPairImpulse(PetView other, ContactImpulse contact,
                                  float normalImpulse, float tangentImpulse) {
        float impulseX = contact.nx * normalImpulse - contact.ny * tangentImpulse;
        float impulseY = contact.ny * normalImpulse + contact.nx * tangentImpulse;
        velocityX -= contact.inverseA * impulseX;
        velocityY -= contact.inverseA * impulseY;
        other.velocityX += contact.inverseB * impulseX;
        other.velocityY += contact.inverseB * impulseY;
        angularVelocity -= (contact.ax * impulseY - contact.ay * impulseX)
                * 2f * contact.inverseA / Math.max(1f, radius * radius);
        other.angularVelocity += (contact.bx * impulseY - contact.by * impulseX)
                * 2f * contact.inverseB / Math.max(1f, other.radius * other.radius);
    }

    /**
     * 与其他宠物接触时衰减真实速度，连续足够时间静止后进入休眠；
     * 未接触时按世界支撑或失重状态判断是否可以休眠。
     */
    public void updateCrowdContact(boolean touchingAnotherPet, float dt) {
        // A docked pet is held at its edge and skips the sleep logic here.
        if (dockedSide != 0) {
            holdDockedPose();
            return;
        }
        if (!connectedToSupport || isSplitBirthActive()) {
            wakeFromCrowdSleep();
            return;
        }
        // A walking pet that bumps another pet stops its walk.
        if (touchingAnotherPet && walkUntilMillis != 0L) {
            stopAutonomy();
        }
        if (dragging) {
            wakeFromCrowdSleep();
            return;
        }
        // Without pet contact, stillness counts only while settled. In zero gravity that means
        // slower than 3 px/s with spin under 0.055; under gravity it means blocked by a bound,
        // slower than 8 px/s, with spin under 0.12.
        if (!touchingAnotherPet) {
            float speed = (float) Math.hypot(velocityX, velocityY);
            boolean settledInZeroGravity = zeroGravityMode
                    && speed < 3f
                    && Math.abs(angularVelocity) < 0.055f;
            boolean settledWithGravity = !zeroGravityMode
                    && isBlockedInDirection(gravityX, gravityY)
                    && speed < 8f
                    && Math.abs(angularVelocity) < 0.12f;
            if ((settledInZeroGravity || settledWithGravity)
                    && Math.abs(deformationVelocity) < 0.01f) {
                crowdStillSeconds += Math.max(0f, dt);
            } else {
                crowdStillSeconds = 0f;
                crowdSleeping = false;
                return;
            }
            float requiredSeconds = settledInZeroGravity
                    ? ZERO_GRAVITY_SLEEP_SECONDS : CONTACT_SLEEP_SECONDS;
            if (crowdStillSeconds >= requiredSeconds) {
                enterCrowdSleep();
            }
            return;
        }

        // In contact, motion decays by a per-second retention converted into a per-step factor. A
        // stabilizing crowd uses lower retention values, so its motion dies faster.
        float retention = WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.70f : 0.92f, dt);
        velocityX *= retention;
        velocityY *= retention;
        float rotationRetention = WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.38f : 0.72f, dt);
        angularVelocity *= rotationRetention;
        float deformationRetention = WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.48f : 0.76f, dt);
        deformationVelocity *= deformationRetention;

        float speed = (float) Math.hypot(velocityX, velocityY);
        float wakeSpeed = crowdStabilizing ? 260f : 110f;
        float wakeSpin = crowdStabilizing ? 3.2f : 2.0f;
        // A pet still moving fast after the decay stays awake and restarts its timer.
        if (speed > wakeSpeed || Math.abs(angularVelocity) > wakeSpin) {
            crowdStillSeconds = 0f;
            crowdSleeping = false;
            return;
        }

        // A deep overlap found by assessSolvedContact restarts the stillness timer.
        if (deepContactThisFrame) {
            crowdStillSeconds = 0f;
        } else {
            crowdStillSeconds += Math.max(0f, dt);
        }
        // A second decay pass damps the visible jitter of pets that stay in contact.
        float visibleDecay = WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.62f : 0.82f, dt);
        velocityX *= visibleDecay;
        velocityY *= visibleDecay;
        angularVelocity *= WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.42f : 0.66f, dt);
        deformationVelocity *= WorldTimingPolicy.contactRetention(
                crowdStabilizing ? 0.50f : 0.68f, dt);
        float sleepSpeed = crowdStabilizing ? 90f : 38f;
        float sleepSpin = crowdStabilizing ? 0.80f : 0.45f;
        // Sleep needs 0.3 s of stillness, low speed and spin, near-zero deformation velocity, and
        // deformation within 0.002 of its pressure target. The tiny epsilon lets a summed dt just
        // under 0.3 s pass.
        boolean physicalSettlementReady = crowdStillSeconds + 0.000001f
                >= CONTACT_SLEEP_SECONDS
                && speed < sleepSpeed
                && Math.abs(angularVelocity) < sleepSpin
                && Math.abs(deformationVelocity) < 0.020f
                && Math.abs(deformation - pressureDeformation.target) < 0.002f;
        if (physicalSettlementReady) {
            enterCrowdSleep();
        }
    }

    /**
     * True when asleep or waiting for the world to commit sleep.
     */
    boolean isReadyForWorldSleep() {
        return crowdSleeping || sleepRequested;
    }

    void commitWorldSleep() {
        commitCrowdSleep();
    }

    /**
     * Under a world, sleep is only requested and applied later by commitWorldSleep; alone, it is
     * committed at once.
     */
    private void enterCrowdSleep() {
        if (managedByWorld) {
            sleepRequested = true;
            return;
        }
        commitCrowdSleep();
    }

    /**
     * Freezes all motion and remembers the raw gravity at sleep time for the wake check in
     * setGravity.
     */
    private void commitCrowdSleep() {
        crowdSleeping = true;
        sleepGravityX = rawGravityX;
        sleepGravityY = rawGravityY;
        velocityX = 0f;
        velocityY = 0f;
        angularVelocity = 0f;
        deformationVelocity = 0f;
    }

    /**
     * Clears sleep, the pending request, the stillness timer and the idle animation.
     */
    private void wakeFromCrowdSleep() {
        sleepRequested = false;
        crowdSleeping = false;
        crowdStillSeconds = 0f;
        idleAnimating = false;
        idleStillFrames = 0;
    }

    /**
     * True when gravity along an axis (beyond ±0.08) presses the pet within the safety margin of
     * the matching bound.
     */
    private boolean isBlockedInDirection(float gx, float gy) {
        computeCollisionExtents();
        float left = -collisionExtents[0];
        float right = Math.max(left, getWidth() - collisionExtents[1]);
        float top = -collisionExtents[2];
        float bottom = Math.max(top, getEffectiveFloorY() - collisionExtents[3]);
        float threshold = COLLISION_EXTENT_SAFETY_MARGIN;
        return (gx < -0.08f && x <= left + threshold)
                || (gx > 0.08f && x >= right - threshold)
                || (gy < -0.08f && y <= top + threshold)
                || (gy > 0.08f && y >= bottom - threshold);
    }

    /**
     * Refreshes the posed outline so a world can read it for this pet.
     */
    public void prepareCollisionGeometryForWorld() {
        computeCollisionExtents();
    }

    /**
     * Extent getters in view pixels, each refreshing the outline first.
     */
    public float getCollisionLeft() {
        computeCollisionExtents();
        return x + collisionExtents[0];
    }

    public float getCollisionTop() {
        computeCollisionExtents();
        return y + collisionExtents[2];
    }

    public float getCollisionRight() {
        computeCollisionExtents();
        return x + collisionExtents[1];
    }

    public float getCollisionBottom() {
        computeCollisionExtents();
        return y + collisionExtents[3];
    }

    /**
     * Swept getters cover both the current position and previousX, previousY, so a fast mover's
     * box includes its whole path for the step.
     */
    public float getSweptCollisionLeft() {
        computeCollisionExtents();
        return previousPositionValid
                ? Math.min(x, previousX) + collisionExtents[0] : x + collisionExtents[0];
    }

    public float getSweptCollisionTop() {
        computeCollisionExtents();
        return previousPositionValid
                ? Math.min(y, previousY) + collisionExtents[2] : y + collisionExtents[2];
    }

    public float getSweptCollisionRight() {
        computeCollisionExtents();
        return previousPositionValid
                ? Math.max(x, previousX) + collisionExtents[1] : x + collisionExtents[1];
    }

    public float getSweptCollisionBottom() {
        computeCollisionExtents();
        return previousPositionValid
                ? Math.max(y, previousY) + collisionExtents[3] : y + collisionExtents[3];
    }

    /**
     * The version bumps each time the posed outline is rebuilt or shifted, and on skin or size
     * changes, so callers can detect changes.
     */
    public long getCollisionGeometryVersion() {
        computeCollisionExtents();
        return collisionGeometryVersion;
    }

    /**
     * Axis-aligned box test on the current outlines.
     */
    public boolean overlapsBroadPhase(PetView other) {
        if (other == null || other == this) {
            return false;
        }
        computeCollisionExtents();
        other.computeCollisionExtents();
        return overlapsBroadPhase(other, 0f);
    }

    private boolean overlapsBroadPhase(PetView other, float margin) {
        return x + collisionExtents[1] + margin
                >= other.x + other.collisionExtents[0]
                && other.x + other.collisionExtents[1] + margin
                >= x + collisionExtents[0]
                && y + collisionExtents[3] + margin
                >= other.y + other.collisionExtents[2]
                && other.y + other.collisionExtents[3] + margin
                >= y + collisionExtents[2];
    }

    public boolean overlapsSweptBroadPhase(PetView other) {
        if (other == null || other == this) {
            return false;
        }
        computeCollisionExtents();
        other.computeCollisionExtents();
        return overlapsSweptBroadPhase(other, 0f);
    }

    /**
     * The same test on the swept boxes, with an optional margin in pixels.
     */
    private boolean overlapsSweptBroadPhase(PetView other, float margin) {
        return getSweptCollisionRight() + margin >= other.getSweptCollisionLeft()
                && other.getSweptCollisionRight() + margin >= getSweptCollisionLeft()
                && getSweptCollisionBottom() + margin >= other.getSweptCollisionTop()
                && other.getSweptCollisionBottom() + margin >= getSweptCollisionTop();
    }

    /**
     * True when the pet would move far enough in dt to need more than one substep.
     */
    public boolean isHighSpeedForWorld(float dt) {
        return getRecommendedWorldSubsteps(dt) > 1;
    }

    /**
     * Number of substeps (1 to 4) so each covers at most 42% of the thinner side, and at least 8
     * px. At 3000 px/s and 1/60 s the pet travels 50 px; an 80 px thick outline allows 33.6 px, so
     * ceil(1.49) = 2.
     */
    public int getRecommendedWorldSubsteps(float dt) {
        if (dragging || crowdSleeping || dt <= 0f) {
            return 1;
        }
        computeCollisionExtents();
        float linearSpeed = (float) Math.hypot(velocityX, velocityY);
        float distance = linearSpeed * dt;
        float extentWidth = collisionExtents[1] - collisionExtents[0];
        float extentHeight = collisionExtents[3] - collisionExtents[2];
        float minimumThickness = Math.max(8f, Math.min(extentWidth, extentHeight));
        float stableDistance = Math.max(8f, 0.42f * minimumThickness);
        int substeps = (int) Math.ceil(distance / stableDistance);
        return Math.max(1, Math.min(4, substeps));
    }

    /**
     * Finds the contact normal (from this pet toward the other), the penetration and the contact
     * points; returns true when the gap is at most 3 px.
     */
    private boolean computeContactWith(PetView other) {
        SkinCollisionGeometry.Kind selfKind = collisionGeometry.kind;
        SkinCollisionGeometry.Kind otherKind = other.collisionGeometry.kind;
        boolean selfCircle = selfKind == SkinCollisionGeometry.Kind.CIRCLE;
        boolean otherCircle = otherKind == SkinCollisionGeometry.Kind.CIRCLE;
        // When both outlines are circles, the normal runs between the centres and penetration is
        // the radii plus margins minus the distance; coincident centres fall back to the +x
        // normal.
        if (selfCircle && otherCircle) {
            float dx = other.collisionShapeCenterX - collisionShapeCenterX;
            float dy = other.collisionShapeCenterY - collisionShapeCenterY;
            float distanceSquared = dx * dx + dy * dy;
            float totalRadius = collisionShapeRadius
                    + other.collisionShapeRadius + collisionMargin + other.collisionMargin;
            float broadPhaseMargin = 3f;
            if (distanceSquared > (totalRadius + broadPhaseMargin)
                    * (totalRadius + broadPhaseMargin)) {
                return false;
            }
            float distance = (float) Math.sqrt(Math.max(1e-6f, distanceSquared));
            contactNormalX = distanceSquared < 1e-6f ? 1f : dx / distance;
            contactNormalY = distanceSquared < 1e-6f ? 0f : dy / distance;
            contactPenetration = totalRadius - distance;
            contactPointAX = collisionShapeCenterX + contactNormalX * collisionShapeRadius;
            contactPointAY = collisionShapeCenterY + contactNormalY * collisionShapeRadius;
            contactPointBX = other.collisionShapeCenterX - contactNormalX * other.collisionShapeRadius;
            contactPointBY = other.collisionShapeCenterY - contactNormalY * other.collisionShapeRadius;
            return contactPenetration >= -3f;
        }

        // Polygon case: a separating-axis test over both outlines' edge normals, keeping the axis
        // of least overlap.
        contactPenetration = Float.POSITIVE_INFINITY;
        if (!testSatAxes(collisionWorldX, collisionWorldY,
                collisionGeometry.verticesX.length, other)) {
            return false;
        }
        if (!testSatAxes(other.collisionWorldX, other.collisionWorldY,
                other.collisionGeometry.verticesX.length, other)) {
            return false;
        }
        // Turns the normal to point from this pet toward the other.
        float normalDirection = (other.collisionShapeCenterX - collisionShapeCenterX) * contactNormalX
                + (other.collisionShapeCenterY - collisionShapeCenterY) * contactNormalY;
        if (normalDirection < 0f) {
            contactNormalX = -contactNormalX;
            contactNormalY = -contactNormalY;
        }
        // The contact point is the midpoint of both support faces and is used for both pets.
        findSupportPoint(contactNormalX, contactNormalY);
        other.findSupportPoint(-contactNormalX, -contactNormalY);
        float supportMidX = (contactPointAX + other.contactPointAX) * 0.5f;
        float supportMidY = (contactPointAY + other.contactPointAY) * 0.5f;
        contactPointAX = supportMidX;
        contactPointBX = supportMidX;
        contactPointAY = supportMidY;
        contactPointBY = supportMidY;
        return contactPenetration >= -3f;
    }

    /**
     * Continuous collision for pets that crossed each other within the step. It finds the time of
     * impact, moves both movable pets back to that time, and reports a fixed penetration of 0.81
     * px.
     */
    private boolean computeSweptContactWith(PetView other) {
        if (!previousPositionValid || !other.previousPositionValid) {
            return false;
        }
        float deltaX = x - previousX;
        float deltaY = y - previousY;
        float otherDeltaX = other.x - other.previousX;
        float otherDeltaY = other.y - other.previousY;
        float relativeDeltaX = otherDeltaX - deltaX;
        float relativeDeltaY = otherDeltaY - deltaY;
        float minimumImpactTravel = Math.max(6f, Math.min(radius, other.radius) * 0.30f);
        // Relative travel under max(6 px, 30% of the smaller radius) is left to the static test.
        if (relativeDeltaX * relativeDeltaX + relativeDeltaY * relativeDeltaY
                < minimumImpactTravel * minimumImpactTravel) {
            return false;
        }
        sweptEntryTime = 0f;
        sweptExitTime = 1f;
        sweptNormalX = 0f;
        sweptNormalY = 0f;
        // The impact must fall inside the step (0 < t ≤ 1) and before the separation time.
        if (!testSweptSatAxes(collisionWorldX, collisionWorldY,
                collisionGeometry.verticesX.length, other, deltaX, deltaY,
                otherDeltaX, otherDeltaY)
                || !testSweptSatAxes(other.collisionWorldX, other.collisionWorldY,
                other.collisionGeometry.verticesX.length, other, deltaX, deltaY,
                otherDeltaX, otherDeltaY)
                || sweptEntryTime > sweptExitTime || sweptEntryTime <= 0f
                || sweptEntryTime > 1f) {
            return false;
        }

        float time = clamp(sweptEntryTime, 0f, 1f);
        float aAtContactX = previousX + deltaX * time;
        float aAtContactY = previousY + deltaY * time;
        float bAtContactX = other.previousX + otherDeltaX * time;
        float bAtContactY = other.previousY + otherDeltaY * time;
        contactNormalX = sweptNormalX;
        contactNormalY = sweptNormalY;
        float normalDirection = (bAtContactX - aAtContactX) * contactNormalX
                + (bAtContactY - aAtContactY) * contactNormalY;
        if (normalDirection < 0f) {
            contactNormalX = -contactNormalX;
            contactNormalY = -contactNormalY;
        }
        // A zero swept normal falls back to the direction between the two positions at impact.
        if (contactNormalX == 0f && contactNormalY == 0f) {
            float fallbackX = bAtContactX - aAtContactX;
            float fallbackY = bAtContactY - aAtContactY;
            float fallbackDistance = (float) Math.hypot(fallbackX, fallbackY);
            contactNormalX = fallbackDistance < 0.0001f ? 1f : fallbackX / fallbackDistance;
            contactNormalY = fallbackDistance < 0.0001f ? 0f : fallbackY / fallbackDistance;
        }
        // Support points are found at the current pose and shifted back by the part of the step
        // after impact.
        findSupportPoint(contactNormalX, contactNormalY);
        float rewind = 1f - time;
        contactPointAX += (previousX - x) * rewind;
        contactPointAY += (previousY - y) * rewind;
        other.findSupportPoint(-contactNormalX, -contactNormalY);
        contactPointBX = other.contactPointAX + (other.previousX - other.x) * rewind;
        contactPointBY = other.contactPointAY + (other.previousY - other.y) * rewind;
        // Held and sleeping pets keep their positions; each moved pet's outline cache is
        // invalidated.
        if (!dragging && !crowdSleeping) {
            x = aAtContactX;
            y = aAtContactY;
            collisionExtentsValid = false;
        }
        if (!other.dragging && !other.crowdSleeping) {
            other.x = bAtContactX;
            other.y = bAtContactY;
            other.collisionExtentsValid = false;
        }
        contactPenetration = 0.81f;
        return true;
    }

    /**
     * Swept separating-axis test. It projects both outlines, at their start-of-step positions,
     * onto each edge normal and finds when the intervals overlap under the relative motion,
     * narrowing the shared entry and exit times.
     */
    private boolean testSweptSatAxes(float[] searchWorldX, float[] searchWorldY,
                                     int searchCount, PetView other, float deltaX,
                                     float deltaY, float otherDeltaX,
                                     float otherDeltaY) {
        int vertexCount = collisionGeometry.verticesX.length;
        int otherVertexCount = other.collisionGeometry.verticesX.length;
        for (int edge = 0; edge < searchCount; edge++) {
            int nextEdge = edge + 1 == searchCount ? 0 : edge + 1;
            float edgeX = searchWorldX[nextEdge] - searchWorldX[edge];
            float edgeY = searchWorldY[nextEdge] - searchWorldY[edge];
            float edgeSquared = edgeX * edgeX + edgeY * edgeY;
            if (edgeSquared < 1e-6f) {
                continue;
            }
            float invertedLength = 1f / (float) Math.sqrt(edgeSquared);
            float axisX = -edgeY * invertedLength;
            float axisY = edgeX * invertedLength;
            float minA = Float.POSITIVE_INFINITY;
            float maxA = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < vertexCount; i++) {
                float projection = collisionWorldX[i] * axisX + collisionWorldY[i] * axisY;
                minA = Math.min(minA, projection);
                maxA = Math.max(maxA, projection);
            }
            float minB = Float.POSITIVE_INFINITY;
            float maxB = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < otherVertexCount; i++) {
                float projection = other.collisionWorldX[i] * axisX + other.collisionWorldY[i] * axisY;
                minB = Math.min(minB, projection);
                maxB = Math.max(maxB, projection);
            }
            // Subtracting each pet's displacement moves the projections back to where the step
            // began.
            float startA = -deltaX * axisX - deltaY * axisY;
            float startB = -otherDeltaX * axisX - otherDeltaY * axisY;
            float aMin = minA + startA - collisionMargin;
            float aMax = maxA + startA + collisionMargin;
            float bMin = minB + startB - other.collisionMargin;
            float bMax = maxB + startB + other.collisionMargin;
            float velocity = (otherDeltaX - deltaX) * axisX + (otherDeltaY - deltaY) * axisY;
            // With no relative motion along the axis, the intervals must already overlap, or the
            // pets cannot meet this step.
            if (Math.abs(velocity) < 1e-6f) {
                if (bMax < aMin || aMax < bMin) {
                    return false;
                }
                continue;
            }
            // Times at which the other pet's interval reaches this one's. With aMin 10, bMax 4 and
            // relative velocity 12, entry is (10 - 4) / 12 = 0.5 of the step.
            float first = (aMin - bMax) / velocity;
            float second = (aMax - bMin) / velocity;
            float entryTime = Math.min(first, second);
            float exitTime = Math.max(first, second);
            if (entryTime > sweptEntryTime) {
                sweptEntryTime = entryTime;
                sweptNormalX = axisX;
                sweptNormalY = axisY;
            }
            sweptExitTime = Math.min(sweptExitTime, exitTime);
            if (sweptEntryTime > sweptExitTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * Projects both posed outlines onto each edge normal of the search polygon. Returns false at a
     * gap over 3 px; otherwise keeps the smallest overlap and its axis in the contact fields.
     */
    private boolean testSatAxes(float[] searchWorldX, float[] searchWorldY,
                                int searchCount, PetView other) {
        int vertexCount = collisionGeometry.verticesX.length;
        int otherVertexCount = other.collisionGeometry.verticesX.length;
        for (int edge = 0; edge < searchCount; edge++) {
            int nextEdge = edge + 1 == searchCount ? 0 : edge + 1;
            float edgeX = searchWorldX[nextEdge] - searchWorldX[edge];
            float edgeY = searchWorldY[nextEdge] - searchWorldY[edge];
            float edgeLengthSquared = edgeX * edgeX + edgeY * edgeY;
            if (edgeLengthSquared < 1e-6f) {
                continue;
            }
            float inverseLength = 1f / (float) Math.sqrt(edgeLengthSquared);
            float axisX = -edgeY * inverseLength;
            float axisY = edgeX * inverseLength;
            float minA = Float.POSITIVE_INFINITY;
            float maxA = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < vertexCount; i++) {
                float projection = collisionWorldX[i] * axisX + collisionWorldY[i] * axisY;
                minA = Math.min(minA, projection);
                maxA = Math.max(maxA, projection);
            }
            float minB = Float.POSITIVE_INFINITY;
            float maxB = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < otherVertexCount; i++) {
                float projection = other.collisionWorldX[i] * axisX + other.collisionWorldY[i] * axisY;
                minB = Math.min(minB, projection);
                maxB = Math.max(maxB, projection);
            }
            float overlap = Math.min(maxA + collisionMargin, maxB + other.collisionMargin)
                    - Math.max(minA - collisionMargin, minB - other.collisionMargin);
            if (overlap < -3f) {
                return false;
            }
            if (overlap < contactPenetration) {
                contactPenetration = overlap;
                contactNormalX = axisX;
                contactNormalY = axisY;
            }
        }
        return true;
    }

    /**
     * Averages the vertices within the facet tolerance of the farthest one along the direction,
     * giving the middle of a flat face rather than one corner; writes the result into
     * contactPointAX and contactPointAY.
     */
    private void findSupportPoint(float directionX, float directionY) {
        int vertexCount = collisionGeometry.verticesX.length;
        float maximumProjection = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < vertexCount; i++) {
            float projection = collisionWorldX[i] * directionX + collisionWorldY[i] * directionY;
            maximumProjection = Math.max(maximumProjection, projection);
        }
        float averageX = 0f;
        float averageY = 0f;
        int supportPointCount = 0;
        float toleranceInPixels = 0.75f;
        float facetTolerance = Math.max(toleranceInPixels, collisionMargin * 0.45f);
        for (int i = 0; i < vertexCount; i++) {
            float projection = collisionWorldX[i] * directionX + collisionWorldY[i] * directionY;
            if (maximumProjection - projection > facetTolerance) {
                continue;
            }
            averageX += collisionWorldX[i];
            averageY += collisionWorldY[i];
            supportPointCount++;
        }
        contactPointAX = supportPointCount == 0 ? x : averageX / supportPointCount;
        contactPointAY = supportPointCount == 0 ? y : averageY / supportPointCount;
    }

    /** 音乐节拍沿重力反方向给出一次冲量，并把线速度限制在 1500 以内。 */
    public void applyMusicBeat(float strength, float swayDirection,
                               float amplitudeScale) {
        // Skipped unless the pet is placed, free and undocked; a beat ends any walk and wakes the
        // pet.
        if (!positioned || dragging || dockedSide != 0 || amplitudeScale <= 0f) {
            return;
        }
        float beforeX = velocityX;
        float beforeY = velocityY;
        stopAutonomy();
        wakeFromCrowdSleep();
        idleAnimating = false;
        idleStillFrames = 0;
        float gravityMagnitude = (float) Math.hypot(gravityX, gravityY);
        // When gravity is weaker than 0.35, the push goes straight up instead of against gravity.
        float supportX = gravityMagnitude > 0.35f ? -gravityX / gravityMagnitude : 0f;
        float supportY = gravityMagnitude > 0.35f ? -gravityY / gravityMagnitude : -1f;
        // Strength 0.5 with scale 1 gives a 460 px/s push plus a sideways 72.5 px/s in
        // swayDirection.
        float impulse = (clamp(strength, 0f, 1f) * 420f + 250f) * amplitudeScale;
        velocityX += supportX * impulse + (55f * strength + 45f) * swayDirection;
        velocityY += supportY * impulse;
        float limit = 1500f;
        float visualSpeed = (float) Math.hypot(velocityX, velocityY);
        if (visualSpeed > limit) {
            velocityX *= limit / visualSpeed;
            velocityY *= limit / visualSpeed;
        }
        angularVelocity += (1.1f * strength + 0.7f) * swayDirection * amplitudeScale;
        // The balloon body receives the same velocity change, measured after the speed cap.
        if (balloonBody != null) {
            balloonBody.addVelocity((velocityX - beforeX) * balloonScale,
                    (velocityY - beforeY) * balloonScale,
                    swayDirection * (strength * 1.1 + 0.7) * amplitudeScale);
        }
        deformationVelocity += (0.8f * strength + 0.35f) * amplitudeScale;
        requestVisualRedraw();
    }

    /**
     * Starts a drag. It ends any split birth, undocks while remembering the edge, stops autonomy,
     * wakes, points the face at the finger, and stores the finger's offset from the body so the
     * pet does not jump under it.
     */
    public void beginDrag(float touchX, float touchY) {
        splitBirthStart = 0L;
        splitScale = 1f;
        dragOriginSide = dockedSide;
        dockedSide = 0;
        deliberateDrag = false;
        previousDragScreenX = touchX;
        dragSwayTarget = 0f;
        dragStartX = touchX;
        dragStartY = touchY;
        lastDragSampleMillis = SystemClock.uptimeMillis();
        stopAutonomy();
        wakeFromCrowdSleep();
        idleAnimating = false;
        idleStillFrames = 0;
        dragging = true;
        float gazeCos = (float) Math.cos(rotationAngle);
        float gazeSin = (float) Math.sin(rotationAngle);
        // The touch offset is rotated into the body frame for the gaze.
        float gazeX = (touchX - x) * gazeCos + (touchY - y) * gazeSin;
        float gazeY = -(touchX - x) * gazeSin + (touchY - y) * gazeCos;
        faceMotion.lookAtTouch(gazeX, gazeY);
        previousX = x;
        previousY = y;
        previousPositionValid = true;
        dragOffsetX = x - touchX;
        dragOffsetY = y - touchY;
        velocityX = 0f;
        velocityY = 0f;
        lastPositionNotificationMillis = 0L;
        // For a balloon, the touch is mapped back through the last drawn pose into body texture
        // coordinates when it hits the body, and the world starts dragging at that point. The pose
        // is then reset because the drag drives the shape.
        if (balloonBody != null) {
            balloonPoint[0] = touchX;
            balloonPoint[1] = touchY;
            balloonInverse.mapPoints(balloonPoint);
            double grabU = balloonPoint[0] * balloonScale;
            double grabV = balloonPoint[1] * balloonScale;
            if (balloonHitSnapshot.hit(grabU, grabV, balloonUv)
                    && balloonBody.mapUV(balloonUv[0], balloonUv[1], balloonUv)) {
                grabU = balloonUv[0];
                grabV = balloonUv[1];
            }
            balloonWorld.beginDrag(balloonBody.id, grabU, grabV);
            balloonPose.reset();
            balloonInverse.reset();
            balloonWorld.dragTo(balloonScale * touchX, balloonScale * touchY);
        }
    }

    /**
     * Moves the held pet with the finger, clamped to the view. It also derives a sideways sway
     * from horizontal finger speed, and marks the drag deliberate once it passes the touch slop.
     */
    public void dragTo(float touchX, float touchY) {
        if (!dragging) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float dragSeconds = Math.max(0.001f, (now - lastDragSampleMillis) / 1000f);
        float throwVelocity = (touchX - previousDragScreenX) / dragSeconds;
        // A finger moving right at 3000 px/s gives a target of -0.5 times behavior slot 12.
        dragSwayTarget = -clamp(throwVelocity / 6000f, -1f, 1f) * behavior(12);
        previousDragScreenX = touchX;
        lastDragSampleMillis = now;
        deliberateDrag |= Math.hypot(touchX - dragStartX, touchY - dragStartY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        float dragGazeCos = (float) Math.cos(rotationAngle);
        float dragGazeSin = (float) Math.sin(rotationAngle);
        float dragGazeX = (touchX - x) * dragGazeCos + (touchY - y) * dragGazeSin;
        float dragGazeY = -(touchX - x) * dragGazeSin + (touchY - y) * dragGazeCos;
        faceMotion.lookAtTouch(dragGazeX, dragGazeY);
        // A balloon is moved through its world's drag point instead of by setting x and y.
        if (balloonBody != null) {
            balloonPoint[0] = touchX;
            balloonPoint[1] = touchY;
            balloonInverse.mapPoints(balloonPoint);
            balloonWorld.dragTo(balloonPoint[0] * balloonScale,
                    balloonPoint[1] * balloonScale);
            requestVisualRedraw();
            return;
        }
        computeCollisionExtents();
        float left = -collisionExtents[0];
        float right = Math.max(left, getWidth() - collisionExtents[1]);
        float top = -collisionExtents[2];
        float bottom = Math.max(top, getEffectiveFloorY() - collisionExtents[3]);
        x = clamp(touchX + dragOffsetX, left, right);
        y = clamp(touchY + dragOffsetY, top, bottom);
        requestVisualRedraw();
    }

    /**
     * After the solvers, a soft-contact pose is rebuilt from the step's base position plus the
     * solved velocity times dt, keeping any direct position corrections made since physics. The
     * result then becomes the swept start of the next substep.
     */
    public void finishWorldSubstep() {
        if (solverPosePending && softContactSolved && !dragging && !crowdSleeping) {
            x = solverBaseX + velocityX * solverSeconds + (x - solverPredictedX);
            y = solverBaseY + velocityY * solverSeconds + (y - solverPredictedY);
            clampCenterToVisibleBounds(getEffectiveFloorY());
        }
        solverPosePending = false;
        previousX = x;
        previousY = y;
        previousPositionValid = true;
    }

    /**
     * Ends a drag. A tap on a docked pet returns it to its edge and peeks for slot 11 seconds; a
     * deliberate drag near an edge may dock; otherwise the release velocity throws the pet.
     */
    public void endDrag(float releaseVelocityX, float releaseVelocityY) {
        if (!dragging) {
            return;
        }
        if (countrySkin && deliberateDrag) {
            long now = SystemClock.uptimeMillis();
            float dpSpeed = (float) Math.hypot(releaseVelocityX, releaseVelocityY)
                    / getResources().getDisplayMetrics().density;
            countryEmotion.release(now, dpSpeed);
            countryTextureDirty = true;
        }
        dragging = false;
        faceMotion.endTouchGaze();
        if (balloonBody != null) {
            balloonWorld.endDrag();
            balloonSpeechResumeAt = SystemClock.uptimeMillis();
        }
        if (!deliberateDrag && dragOriginSide != 0) {
            dockedSide = dragOriginSide;
            peekUntilMillis = SystemClock.uptimeMillis() + behavior(11) * 1000L;
            holdDockedPose();
            requestVisualRedraw();
            return;
        }
        if (deliberateDrag && behavior(1) != 0) {
            computeCollisionExtents();
            float densityPx = getResources().getDisplayMetrics().density;
            // PetBehaviorSettings.dockSide decides from the gaps to both edges, the release speed
            // in dp per second, and slots 2 and 3.
            dockedSide = PetBehaviorSettings.dockSide(
                    x + collisionExtents[0], getWidth() - x - collisionExtents[1],
                    (float) Math.hypot(releaseVelocityX, releaseVelocityY) / densityPx,
                    behavior(2),
                    behavior(3));
            if (dockedSide != 0) {
                dockExposure = 0f;
                peekUntilMillis = 0L;
                holdDockedPose();
                idleAnimating = true;
                performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                requestVisualRedraw();
                return;
            }
        }
        velocityX = clamp(releaseVelocityX, -MAX_THROW_SPEED, MAX_THROW_SPEED);
        velocityY = clamp(releaseVelocityY, -MAX_THROW_SPEED, MAX_THROW_SPEED);
        if (balloonBody != null) {
            balloonBody.releaseVelocity(velocityX * balloonScale, velocityY * balloonScale);
        }
        // A throw adds spin in proportion to horizontal speed over radius; 1000 px/s with a 50 px
        // radius adds 1.6 rad/s.
        angularVelocity += velocityX / Math.max(radius, 1f) * 0.08f;
        lastPositionNotificationMillis = 0L;
    }

    /**
     * Rebuilds the dismiss gradient for the new width and drops text layouts. The first valid size
     * places the pet at its spawn fractions with the anchor offset added; later sizes only keep it
     * inside.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float gradientStart = w * 0.68f;
        dismissZonePaint.setShader(new LinearGradient(gradientStart, 0f, w, 0f,
                dismissGradientColors, dismissGradientPositions, Shader.TileMode.CLAMP));
        invalidateConversationLayoutCache();
        if (!positioned && w > 0 && h > 0) {
            updateCollisionLinearTransform();
            float anchorX = textureAnchorLocalX() * radius;
            float anchorY = textureAnchorLocalY() * radius;
            x = w * spawnFractionX + collisionMatrix00 * anchorX
                    + collisionMatrix01 * anchorY;
            y = h * spawnFractionY + collisionMatrix10 * anchorX
                    + collisionMatrix11 * anchorY;
            previousX = x;
            previousY = y;
            previousPositionValid = true;
            positioned = true;
        } else {
            // The keyboard inset is subtracted so the pet stays above the keyboard.
            clampCenterToVisibleBounds(Math.max(0f, h - keyboardInset));
        }
    }

    /**
     * Reloads settings, listens for changes, and starts the self-driven frame loop unless a world
     * drives this pet.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshBehaviorValues();
        PetPreferences.get(getContext())
                .registerOnSharedPreferenceChangeListener(behaviorListener);
        lastFrameNanos = 0L;
        if (!managedByWorld) {
            postOnAnimation(this);
        }
    }

    /**
     * Self-driven frame: steps the floor, then runs only squash and rotation while held or full
     * physics otherwise, eases the dismiss strip and notifies the position listener; dt is capped
     * at 33 ms.
     */
    @Override
    public void run() {
        long frameTimeNanos = System.nanoTime();
        if (lastFrameNanos != 0L && positioned) {
            float dt = Math.min((frameTimeNanos - lastFrameNanos) / 1_000_000_000f, 0.033f);
            stepKeyboardFloor(dt);
            if (dragging) {
                stepDeformation(dt);
                stepRotation(dt);
            } else {
                stepPhysics(dt);
            }
            float dismissTarget = dismissZoneVisible ? 1f : 0f;
            // Exponential easing at rate 11 per second, snapping to the target within 0.004.
            float dismissResponse = 1f - (float) Math.exp(-dt * 11f);
            dismissZoneAlpha += (dismissTarget - dismissZoneAlpha) * dismissResponse;
            if (Math.abs(dismissTarget - dismissZoneAlpha) < 0.004f) {
                dismissZoneAlpha = dismissTarget;
            }
            requestVisualRedraw();
        }
        lastFrameNanos = frameTimeNanos;
        if (positioned && positionListener != null) {
            notifyPositionListener();
        }
        // Reposts while attached and not handed to a world.
        if (isAttachedToWindow() && !managedByWorld) {
            postOnAnimation(this);
        }
    }

    /**
     * Removes the balloon body from its world and clears every balloon field, the hit snapshot and
     * the retry delay.
     */
    void detachBalloon() {
        if (balloonBody == null && balloonWorld == null) {
            balloonRetryAt = 0L;
            return;
        }
        if (balloonBody != null) {
            balloonWorld.remove(balloonBody.id);
            balloonBody = null;
        }
        balloonWorld = null;
        balloonRenderer = null;
        balloonTexture = null;
        balloonTextureCanvas = null;
        collisionExtentsValid = false;
        renderedHit.valid = false;
        balloonHitSnapshot.clear();
        balloonRetryAt = 0L;
    }

    /**
     * Per world frame for a balloon-capable pet. It creates or drops the body as needed, falls
     * back to stepWorld when there is none, and otherwise feeds the body gravity, shake, perch and
     * walking.
     */
    void prepareBalloonFrame(BalloonWorld world, float pixelsPerUnit, float dt) {
        // A body built from an older skin bitmap is dropped so it is rebuilt from the new one.
        if (balloonBody != null && skinBitmap != null && skinBitmap != balloonSource) {
            detachBalloon();
        }
        // Requires a placed, undocked pet outside split birth whose radius is at least 12 world
        // units.
        boolean eligible = positioned && !isSplitBirthActive() && dockedSide == 0
                && radius * pixelsPerUnit >= 12f;
        if (!eligible) {
            detachBalloon();
            stepWorld(dt);
            return;
        }
        if (balloonWorld != null && balloonWorld != world) {
            detachBalloon();
        }
        // The body is requested near the skin's centre (x, y minus the rotated anchor offset) with
        // a cage built from the outline; every node inherits the current velocity.
        if (balloonBody == null && SystemClock.uptimeMillis() >= balloonRetryAt) {
            BalloonCage cage = BalloonCage.fromSkin(collisionGeometry, 24);
            double cos = Math.cos(rotationAngle);
            double sin = Math.sin(rotationAngle);
            double anchorX = textureAnchorLocalX() * radius;
            double anchorY = textureAnchorLocalY() * radius;
            double centerOfMassX = x - cos * anchorX + sin * anchorY;
            double centerOfMassY = y - sin * anchorX - cos * anchorY;
            BalloonBody body = world.addNear(
                    centerOfMassX * pixelsPerUnit, centerOfMassY * pixelsPerUnit,
                    radius * pixelsPerUnit, cage, rotationAngle);
            if (body != null) {
                balloonBody = body;
                balloonWorld = world;
                balloonScale = pixelsPerUnit;
                body.driven = true;
                for (int i = 0; i < body.count; i++) {
                    body.vx[i] = velocityX * pixelsPerUnit;
                    body.vy[i] = velocityY * pixelsPerUnit;
                }
                balloonSource = skinBitmap;
                balloonTexture = countrySkin ? countryTexture() : skinBitmap;
                // Without a bitmap skin, a 256 px texture is painted with the circle or the vector
                // face.
                if (balloonTexture == null) {
                    balloonTexture = Bitmap.createBitmap(
                            256, 256, Bitmap.Config.ARGB_8888);
                    balloonTextureCanvas = new Canvas(balloonTexture);
                    refreshBalloonTexture();
                }
                balloonRenderer = new BalloonRenderer(body, balloonTexture);
                // Finds the lowest rest row of nodes (largest restV) and averages their U values,
                // giving the pivot for the speech squash.
                double bottomV = -1.0;
                double uSum = 0.0;
                int bottomCount = 0;
                for (int i = 0; i < body.count; i++) {
                    if (body.restV[i] > bottomV) {
                        bottomV = body.restV[i];
                    }
                }
                for (int i = 0; i < body.count; i++) {
                    if (Math.abs(body.restV[i] - bottomV) < 1.0e-7) {
                        uSum += body.restU[i];
                        bottomCount++;
                    }
                }
                balloonBottomV = bottomV;
                balloonBottomU = uSum / bottomCount;
                balloonPose.reset();
                balloonInverse.reset();
                // If the finger already holds the pet, the new body starts dragged from its
                // centre.
                if (dragging) {
                    world.beginDrag(body.id, body.centerX(), body.centerY());
                }
            } else {
                balloonRetryAt = SystemClock.uptimeMillis() + 500L;
            }
        }
        if (balloonBody == null) {
            stepWorld(dt);
            return;
        }

        stepKeyboardFloor(dt);
        // The upright torque applies only under gravity and while the pet is free.
        if (!dragging && !zeroGravityMode && !isSplitBirthActive()) {
            balloonBody.standUpright(dt, uprightTargetAngle,
                    Math.hypot(gravityX, gravityY) * gravityMultiplier * pixelsPerMeter
                            * pixelsPerUnit);
        }
        // Rigid squash is cleared because the body deforms itself.
        solverPosePending = false;
        deformationVelocity = 0f;
        deformation = 0f;
        balloonBody.accelerationX = (gravityX * gravityMultiplier
                + deviceAccelerationX * SHAKE_ACCELERATION_SCALE) * pixelsPerMeter * pixelsPerUnit;
        balloonBody.accelerationY = (gravityY * gravityMultiplier
                + deviceAccelerationY * SHAKE_ACCELERATION_SCALE) * pixelsPerMeter * pixelsPerUnit;
        updateScreenPerch(pixelsPerUnit);
        // Walking pulls each node's horizontal speed toward slot 4 dp per second, at a rate of 6
        // per second capped at a full step.
        if (walkUntilMillis > SystemClock.uptimeMillis() && onWalkingFloor()) {
            double velocity = walkDirection
                    * behavior(4)
                    * getResources().getDisplayMetrics().density * pixelsPerUnit;
            for (int i = 0; i < balloonBody.count; i++) {
                balloonBody.vx[i] += (velocity - balloonBody.vx[i])
                        * Math.min(1f, 6f * dt);
            }
        }
        // Dismiss strip easing, without the end snap that stepWorld uses.
        float dismissTarget = dismissZoneVisible ? 1f : 0f;
        dismissZoneAlpha += (dismissTarget - dismissZoneAlpha)
                * (1f - (float) Math.exp(-dt * 11f));
    }

    /**
     * Chooses a screen ledge reported by ScreenPerchService for the balloon to stand on, and may
     * make it hop up. Skipped while dragging, without the keyboard_guard setting, when the sample
     * is older than 1.8 s, or when gravity does not point down.
     */
    private void updateScreenPerch(float pixelsPerUnit) {
        BalloonBody body = balloonBody;
        body.perchY = Double.POSITIVE_INFINITY;
        if (dragging
                || !PetPreferences.get(getContext())
                .getBoolean("keyboard_guard", false)
                || SystemClock.uptimeMillis() - ScreenPerchService.sampledAt
                > 1_800L
                || gravityY <= 0f) {
            return;
        }
        getLocationOnScreen(perchLocation);
        double screenWidth = ScreenPerchService.screenWidth * pixelsPerUnit;
        double screenHeight = ScreenPerchService.screenHeight * pixelsPerUnit;
        double viewLeft = perchLocation[0] * pixelsPerUnit;
        double viewTop = perchLocation[1] * pixelsPerUnit;
        float[] segments = ScreenPerchService.ledges;
        double centerX = body.centerX();
        double bottom = 0.0;
        // bottom is the lowest node, and centerX is the body's centre.
        for (double py : body.y) {
            bottom = Math.max(bottom, py);
        }
        double closestY = Double.POSITIVE_INFINITY;
        double bestY = 0.0;
        double bestLeft = 0.0;
        double bestRight = 0.0;
        // Ledges are (left, right, y) triples and walls (x, top, bottom) triples in screen
        // fractions, converted here into body units relative to this view.
        for (int i = 0; i + 2 < segments.length; i += 3) {
            double y = segments[i + 2] * screenHeight - viewTop;
            double left = segments[i] * screenWidth - viewLeft;
            double right = segments[i + 1] * screenWidth - viewLeft;
            float[] walls = ScreenPerchService.walls;
            for (int offset = 0; offset + 2 < walls.length; offset += 3) {
                double wallX = walls[offset] * screenWidth - viewLeft;
                double wallTop = walls[offset + 1] * screenHeight - viewTop;
                double wallBottom = walls[offset + 2] * screenHeight - viewTop;
                // A wall crossing the ledge's height cuts the ledge at the wall, on the side away
                // from the body centre.
                if (y >= wallTop - 3.0 && y <= wallBottom + 3.0
                        && wallX > left && wallX < right) {
                    if (wallX < centerX) {
                        left = wallX;
                    } else {
                        right = wallX;
                    }
                }
            }
            // The ledge must be at least 2.2 radii wide, extend one radius past the centre on both
            // sides, lie at least 4 units above the floor and at least two radii below the top.
            if (right - left < body.radius * 2.2
                    || centerX < left + body.radius
                    || centerX > right - body.radius
                    || y > getEffectiveFloorY() * pixelsPerUnit - 4f
                    || y < body.radius * 2f) {
                continue;
            }
            // maxRise is the height a 600-unit launch reaches against the body's acceleration
            // (600² / 2a), minus 0.4 radius and capped at 5 radii; a = 2000 gives 90 minus 0.4
            // radius.
            double headroom = y - bottom;
            double maxRise = Math.min(body.radius * 5.0, Math.max(0.0,
                    360000.0 / (Math.max(100.0, body.accelerationY) * 2.0)
                            - body.radius * 0.4));
            if (headroom < -maxRise || headroom > body.radius * 7.0) {
                continue;
            }
            double absHeadroom = Math.abs(headroom);
            // The ledge closest in height wins.
            if (absHeadroom < closestY) {
                closestY = absHeadroom;
                bestY = y;
                bestLeft = left;
                bestRight = right;
            }
        }
        if (closestY == Double.POSITIVE_INFINITY) {
            perchCandidateY = Double.NaN;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A new or moved candidate (by over 4 units) starts a 350 ms wait before it becomes the
        // perch, filtering brief readings.
        if (!Double.isFinite(perchCandidateY)
                || Math.abs(bestY - perchCandidateY) > 4.0) {
            perchCandidateY = bestY;
            perchCandidateSince = now;
            return;
        }
        if (now - perchCandidateSince < 350L) {
            return;
        }
        body.perchLeft = bestLeft;
        body.perchRight = bestRight;
        body.perchY = bestY;
        // A perch more than 4 units above the bottom triggers a jump with v = sqrt(2 a rise),
        // capped at 600, if 3.5 s have passed since the last jump and vertical speed is low. With
        // a = 2000 and rise 50 the jump speed is about 447.
        if (bestY < bottom - 4.0
                && now - lastPerchJump > 3_500L
                && Math.abs(velocityY) < 30f) {
            double rise = bottom - bestY + body.radius * 0.4;
            double velocity = Math.min(600.0,
                    Math.sqrt(Math.max(100.0, body.accelerationY) * 2.0 * rise));
            body.releaseVelocity(0.0, -velocity);
            lastPerchJump = now;
        }
    }

    /**
     * Floor height in view pixels, for the balloon world.
     */
    float balloonFloor() {
        return getEffectiveFloorY();
    }

    /**
     * Writes x, y, vx and vy in view pixels; for a balloon they are the body's centre and mean
     * node velocity.
     */
    void captureImpactMotion(double[] output) {
        output[0] = x;
        output[1] = y;
        output[2] = velocityX;
        output[3] = velocityY;
        if (balloonBody == null) {
            return;
        }
        output[0] = balloonBody.centerX() / balloonScale;
        output[1] = balloonBody.centerY() / balloonScale;
        double vx = 0.0;
        double vy = 0.0;
        for (int i = 0; i < balloonBody.count; i++) {
            vx += balloonBody.vx[i];
            vy += balloonBody.vy[i];
        }
        output[2] = vx / balloonBody.count / balloonScale;
        output[3] = vy / balloonBody.count / balloonScale;
    }

    /**
     * Given motion captured before the step, returns the fastest speed aimed into a bound the pet
     * now touches, or 0 when there is none.
     */
    double boundaryClosingSpeed(double[] before) {
        double speed = 0.0;
        if (balloonBody != null) {
            for (int i = 0; i < balloonBody.count; i++) {
                if (balloonBody.x[i] <= 0.7) {
                    speed = Math.max(speed, -before[2]);
                }
                if (balloonBody.x[i] >= balloonWorld.width - 0.6 - 0.1) {
                    speed = Math.max(speed, before[2]);
                }
                if (balloonBody.y[i] <= 0.7) {
                    speed = Math.max(speed, -before[3]);
                }
                if (balloonBody.y[i] >= balloonWorld.floor - 0.6 - 0.1) {
                    speed = Math.max(speed, before[3]);
                }
            }
            return speed;
        }
        computeCollisionExtents();
        if (x + collisionExtents[0] <= 1f) {
            speed = Math.max(speed, -before[2]);
        }
        if (x + collisionExtents[1] >= getWidth() - 1) {
            speed = Math.max(speed, before[2]);
        }
        if (y + collisionExtents[2] <= 1f) {
            speed = Math.max(speed, -before[3]);
        }
        if (y + collisionExtents[3] >= getEffectiveFloorY() - 1f) {
            speed = Math.max(speed, before[3]);
        }
        return speed;
    }

    /**
     * Current squash: the absolute rigid deformation, or the balloon body's principal deformation.
     */
    double sovietDeformation() {
        return balloonBody == null ? Math.abs(deformation)
                : balloonBody.principalDeformation();
    }

    /**
     * True when any balloon node lies within 0.7 world units of a bound, or the rigid outline lies
     * within 1 px.
     */
    boolean sovietBoundaryContact() {
        if (balloonBody != null) {
            for (int i = 0; i < balloonBody.count; i++) {
                if (balloonBody.x[i] <= 0.7
                        || balloonBody.x[i] >= balloonWorld.width - 0.6 - 0.1
                        || balloonBody.y[i] <= 0.7
                        || balloonBody.y[i] >= balloonWorld.floor - 0.6 - 0.1) {
                    return true;
                }
            }
            return false;
        }
        computeCollisionExtents();
        return x + collisionExtents[0] <= 1f
                || x + collisionExtents[1] >= getWidth() - 1
                || y + collisionExtents[2] <= 1f
                || y + collisionExtents[3] >= getEffectiveFloorY() - 1f;
    }

    /**
     * Copies the balloon body back onto the rigid fields. Rotation is the best-fit angle between
     * rest and current node offsets, position is the anchor mapped into the deformed body, and
     * velocity is the node mean. The pet sleeps after 0.5 s with all nodes slow.
     */
    void publishBalloonFrame(float dt) {
        if (balloonBody == null) {
            return;
        }
        BalloonBody body = balloonBody;
        double centerX = body.centerX();
        double centerY = body.centerY();
        double cross = 0.0;
        double dot = 0.0;
        double vx = 0.0;
        double vy = 0.0;
        double maxSpeed = 0.0;
        for (int i = 0; i < body.count; i++) {
            double restX = body.restU[i] - body.restCenterU;
            double restY = body.restV[i] - body.restCenterV;
            double currentX = body.x[i] - centerX;
            double currentY = body.y[i] - centerY;
            dot += currentX * restX + currentY * restY;
            cross += currentY * restX - currentX * restY;
            vx += body.vx[i];
            vy += body.vy[i];
            maxSpeed = Math.max(maxSpeed,
                    Math.abs(body.vx[i]) + Math.abs(body.vy[i]));
        }
        // atan2 of the summed cross and dot products of current against rest offsets gives the
        // rotation that best lines them up.
        rotationAngle = (float) Math.atan2(cross, dot);
        // The anchor in 0..1 texture space is local * 0.5 + 0.5; if mapping fails, the body centre
        // is used.
        if (!body.mapUV(textureAnchorLocalX() * 0.5 + 0.5,
                textureAnchorLocalY() * 0.5 + 0.5, balloonUv)) {
            balloonUv[0] = centerX;
            balloonUv[1] = centerY;
        }
        x = (float) (balloonUv[0] / balloonScale);
        y = (float) (balloonUv[1] / balloonScale);
        float nextVx = (float) (vx / body.count / balloonScale);
        float nextVy = (float) (vy / body.count / balloonScale);
        // The change in mean velocity drives the country face's impact reaction.
        if (countrySkin && !dragging) {
            countryEmotion.impact(SystemClock.uptimeMillis(),
                    (float) Math.hypot(velocityX, velocityY),
                    (float) Math.hypot(nextVx - velocityX, nextVy - velocityY), radius);
        }
        velocityX = nextVx;
        velocityY = nextVy;
        previousX = x;
        previousY = y;
        previousPositionValid = true;
        worldRenderOffsetX = 0f;
        worldRenderOffsetY = 0f;
        renderHistoryValid = false;
        // Stillness accrues only while every node's |vx| + |vy| stays below 0.8.
        crowdStillSeconds = (dragging || maxSpeed >= 0.8)
                ? 0f : crowdStillSeconds + dt;
        crowdSleeping = crowdStillSeconds > 0.5f;
        idleAnimating = crowdSleeping;
        collisionExtentsValid = false;
        requestVisualRedraw();
    }

    /**
     * Updates the balloon's texture. Country skins redraw their face texture; vector faces and the
     * circle repaint the private 256 px canvas.
     */
    private void refreshBalloonTexture() {
        if (countrySkin) {
            countryTexture();
            return;
        }
        if (balloonTextureCanvas == null) {
            return;
        }
        balloonTextureCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        balloonTextureCanvas.save();
        balloonTextureCanvas.translate(128f, 128f);
        if (vectorSkin) {
            vectorFace.featureScale = behavior(22) / 100f;
            vectorFace.featureOffsetY = behavior(23);
            vectorFace.draw(balloonTextureCanvas, currentSkinId,
                    128f, napBlend, 0f, faceMotion);
        } else {
            balloonTextureCanvas.drawCircle(0f, 0f, 128f, ballPaint);
        }
        balloonTextureCanvas.restore();
    }

    /**
     * Returns the skin with its animated face, redrawing at most every 40 ms when marked dirty;
     * without a country canvas, the plain skin is returned.
     */
    private Bitmap countryTexture() {
        if (countryCanvas == null) {
            return skinBitmap;
        }
        long now = SystemClock.uptimeMillis();
        if (countryTextureDirty
                && (countryTextureAt == 0L || now - countryTextureAt >= 40L)) {
            countryTextureAt = now;
            countryTextureDirty = false;
            countryCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            countryCanvas.drawBitmap(skinBitmap, 0f, 0f, skinPaint);
            countryCanvas.save();
            countryCanvas.translate(countryTexture.getWidth() * 0.5f,
                    countryTexture.getHeight() * 0.5f);
            countryFace.draw(countryCanvas, currentSkinId,
                    countryTexture.getWidth() * 0.5f, faceMotion,
                    countryEmotion, napBlend, deliberateDrag, now);
            countryCanvas.restore();
        }
        return countryTexture;
    }

    /**
     * Draws the balloon with a speech squash about its bottom point, records the drawn bounds and
     * snapshots the body for hit tests.
     */
    private void drawBalloon(Canvas canvas) {
        refreshBalloonTexture();
        float amplitude = speakingBlend * behavior(13) / 100f;
        float speakingScaleRatio = vectorSkin
                ? speakingBlend * behavior(28)
                / 100f * PetInertiaMotion.speech((float) speakingPhase)
                : amplitude * (float) Math.sin(speakingPhase);
        // A held pet shows no speech motion, and speech ramps back over 120 ms after release.
        if (dragging) {
            speakingScaleRatio = 0f;
        } else {
            speakingScaleRatio *= clamp((SystemClock.uptimeMillis()
                    - balloonSpeechResumeAt) / 120f, 0f, 1f);
        }
        // Clamped to ±0.2, with the width scale as its inverse so area is kept; 0.1 gives scaleY
        // 1.1 and scaleX about 0.909.
        float safeSpeechScale = clamp(speakingScaleRatio, -0.20f, 0.20f);
        float scaleY = 1f + safeSpeechScale;
        float scaleX = 1f / scaleY;
        balloonBody.mapUV(balloonBottomU, balloonBottomV, balloonUv);
        float ex = (float) (balloonUv[0] / balloonScale);
        float ey = (float) (balloonUv[1] / balloonScale);
        float angle = (float) Math.toDegrees(rotationAngle);

        // Scaling happens along the body's rotated axes about the bottom point: translate there,
        // rotate, scale, then rotate back.
        balloonPose.reset();
        balloonPose.setTranslate(ex, ey);
        balloonPose.preRotate(angle);
        balloonPose.preScale(scaleX, scaleY);
        balloonPose.preRotate(-angle);
        balloonPose.preTranslate(-ex, -ey);
        balloonPose.invert(balloonInverse);
        renderedBodyBounds.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (int i = 0; i < balloonBody.count; i++) {
            balloonPoint[0] = (float) (balloonBody.x[i] / balloonScale);
            balloonPoint[1] = (float) (balloonBody.y[i] / balloonScale);
            balloonPose.mapPoints(balloonPoint);
            renderedBodyBounds.left = Math.min(renderedBodyBounds.left,
                    balloonPoint[0]);
            renderedBodyBounds.right = Math.max(renderedBodyBounds.right,
                    balloonPoint[0]);
            renderedBodyBounds.top = Math.min(renderedBodyBounds.top,
                    balloonPoint[1]);
            renderedBodyBounds.bottom = Math.max(renderedBodyBounds.bottom,
                    balloonPoint[1]);
        }
        // The body is in world units, so the canvas is scaled by 1 / balloonScale after the pose.
        canvas.save();
        canvas.concat(balloonPose);
        canvas.scale(1f / balloonScale, 1f / balloonScale);
        balloonRenderer.draw(canvas, balloonBody);
        balloonHitSnapshot.capture(balloonBody);
        canvas.restore();
    }

    /**
     * Maps the point through the inverse pose into body space, asks the snapshot for texture
     * coordinates, and tests that texel's alpha against 64.
     */
    private boolean hitBalloon(float localX, float localY) {
        balloonPoint[0] = localX;
        balloonPoint[1] = localY;
        balloonInverse.mapPoints(balloonPoint);
        if (balloonTexture == null || !balloonHitSnapshot.hit(
                balloonPoint[0] * balloonScale, balloonPoint[1] * balloonScale,
                balloonUv)) {
            return false;
        }
        int textureX = Math.max(0, Math.min(balloonTexture.getWidth() - 1,
                (int) (balloonUv[0] * balloonTexture.getWidth())));
        int textureY = Math.max(0, Math.min(balloonTexture.getHeight() - 1,
                (int) (balloonUv[1] * balloonTexture.getHeight())));
        return Color.alpha(balloonTexture.getPixel(textureX, textureY)) >= 64;
    }

    /**
     * Resets per-frame pressure, the sleep request and contact residuals, and stores the start
     * position for render interpolation; meant to run before a world frame's steps.
     */
    public void beginWorldSimulation() {
        pressureTensor.begin();
        framePressure = 0f;
        sleepRequested = false;
        deepContactThisFrame = false;
        maxContactResidual = 0f;
        renderPreviousX = x;
        renderPreviousY = y;
        renderHistoryValid = true;
    }

    /**
     * Offsets the drawn position between the frame's start and the current position by alpha; held
     * or sleeping pets are drawn where they are. A change over 0.05 px requests a redraw.
     */
    public void interpolateWorld(float alpha) {
        float previousOffsetX = worldRenderOffsetX;
        float previousOffsetY = worldRenderOffsetY;
        worldRenderOffsetX = renderHistoryValid && !dragging && !crowdSleeping
                ? WorldRenderPolicy.offset(renderPreviousX, x, alpha, radius)
                : 0f;
        worldRenderOffsetY = renderHistoryValid && !dragging && !crowdSleeping
                ? WorldRenderPolicy.offset(renderPreviousY, y, alpha, radius)
                : 0f;
        if (Math.abs(previousOffsetX - worldRenderOffsetX)
                + Math.abs(previousOffsetY - worldRenderOffsetY) > 0.05f) {
            requestVisualRedraw();
        }
    }

    /**
     * One world substep for a rigid pet. Split birth animates and returns; a quiet sleeping pet
     * returns at once; a held pet updates only squash and rotation; a free pet runs physics and
     * records the predicted pose for finishWorldSubstep.
     */
    public void stepWorld(float dt) {
        solverPosePending = false;
        softContactSolved = false;
        solverBaseX = x;
        solverBaseY = y;
        if (!positioned) {
            return;
        }
        if (isSplitBirthActive()) {
            // Cubic ease-out: progress 0.5 gives 1 - 0.5³ = 0.875 of the way.
            float progress = clamp((SystemClock.uptimeMillis() - splitBirthStart)
                    / (float) splitDuration, 0f, 1f);
            float eased = 1f - (float) Math.pow(1f - progress, 3.0);
            x = splitOriginX + (splitTargetX - splitOriginX) * eased;
            y = splitOriginY + (splitTargetY - splitOriginY) * eased;
            splitScale = 0.08f + 0.92f * eased;
            rotationAngle = splitInitialRotation + splitSpin * progress * 0.4f;
            clampCenterToVisibleBounds(getEffectiveFloorY());
            // Clearing the previous position keeps the swept tests from treating the scripted move
            // as motion.
            previousPositionValid = false;
            if (progress >= 1f) {
                splitBirthStart = 0L;
                splitScale = 1f;
                velocityX = splitReleaseX;
                velocityY = splitReleaseY;
                angularVelocity = splitSpin;
                orientationSettleSeconds = 0f;
                wakeFromCrowdSleep();
            }
            requestVisualRedraw();
            return;
        }
        // Sleep skips the step only while nothing would change: the pet is not held, there is no
        // dismiss strip, no walk and no floor motion.
        if (crowdSleeping && !dragging && !dismissZoneVisible && dismissZoneAlpha < 0.002f
                && walkUntilMillis <= SystemClock.uptimeMillis()
                && Math.abs(keyboardInsetTarget - keyboardInset) < 0.1f) {
            return;
        }
        stepKeyboardFloor(dt);
        if (dragging) {
            stepDeformation(dt);
            stepRotation(dt);
        } else {
            stepPhysics(dt);
            if (!crowdSleeping && dockedSide == 0) {
                solverPredictedX = x;
                solverPredictedY = y;
                solverSeconds = dt;
                solverPosePending = true;
            }
        }
        float dismissTarget = dismissZoneVisible ? 1f : 0f;
        float dismissResponse = 1f - (float) Math.exp(-dt * 11f);
        dismissZoneAlpha += (dismissTarget - dismissZoneAlpha) * dismissResponse;
        if (Math.abs(dismissTarget - dismissZoneAlpha) < 0.004f) {
            dismissZoneAlpha = dismissTarget;
        }
    }

    public void finishWorldFrame() {
        finishWorldFrame(false);
    }

    /**
     * Per-frame wrap-up: updates the face and autonomy, requests a redraw when the pose changed or
     * an animation runs, throttles listener calls, and remembers the published pose. force sends
     * the listener call regardless of change and timing.
     */
    public void finishWorldFrame(boolean force) {
        if (!positioned) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        updateBehaviorMotion(now);
        updateAutonomy(now);
        // A balloon counts as changed every frame, since its shape moves independently of x and y.
        boolean changedSinceLastUpdate = balloonBody != null
                || Float.isNaN(lastPublishedX)
                || Math.abs(x - lastPublishedX) >= 0.08f
                || Math.abs(y - lastPublishedY) >= 0.08f
                || Math.abs(rotationAngle - lastPublishedRotation) >= 0.0004f
                || Math.abs(deformation - lastPublishedDeformation) >= 0.0004f
                || Math.abs(dismissZoneAlpha - lastPublishedDismissAlpha) >= 0.002f;
        boolean needsIdleFrame = idleAnimating && !dragging
                && now >= nextIdleAnimationFrameMillis;
        if (needsIdleFrame) {
            // Idle breathing redraws at most every 33 ms.
            nextIdleAnimationFrameMillis = now + 33L;
        }
        if (changedSinceLastUpdate || now < chatAnimationUntilMillis
                || needsIdleFrame
                || Math.abs(keyboardInsetTarget - keyboardInset) > 0.1f) {
            requestVisualRedraw();
        }
        // Listener calls need a change (or force) and, unless forced, 16 ms while dragging or 33
        // ms otherwise since the last call.
        if (positionListener != null
                && (changedSinceLastUpdate || force)
                && (force
                || now - lastPositionNotificationMillis
                >= (dragging ? 16L : POSITION_LISTENER_INTERVAL_MS))) {
            lastPositionNotificationMillis = now;
            notifyPositionListener();
        }
        if (changedSinceLastUpdate) {
            lastPublishedX = x;
            lastPublishedY = y;
            lastPublishedRotation = rotationAngle;
            lastPublishedDeformation = deformation;
            lastPublishedDismissAlpha = dismissZoneAlpha;
        }
    }

    /**
     * Reports the visible centre (the middle of the outline extents) and a touch box from the last
     * drawn bounds, at least radius * 1.8 on each side.
     */
    private void notifyPositionListener() {
        if (positionListener == null) {
            return;
        }
        computeCollisionExtents();
        float visibleCenterX = x + (collisionExtents[0] + collisionExtents[1]) * 0.5f;
        float visibleCenterY = y + (collisionExtents[2] + collisionExtents[3]) * 0.5f;
        float fallbackDiameter = radius * TOUCH_DIAMETER_TO_RADIUS;
        float touchCenterX = visibleCenterX;
        float touchCenterY = visibleCenterY;
        float touchWidth = fallbackDiameter;
        float touchHeight = fallbackDiameter;
        if (renderedHit.valid || balloonBody != null) {
            touchCenterX = renderedBodyBounds.centerX();
            touchCenterY = renderedBodyBounds.centerY();
            touchWidth = Math.max(fallbackDiameter, renderedBodyBounds.width());
            touchHeight = Math.max(fallbackDiameter, renderedBodyBounds.height());
        }
        positionListener.onPositionChanged(visibleCenterX, visibleCenterY,
                touchCenterX, touchCenterY, touchWidth, touchHeight, dragging);
    }

    /**
     * One rigid physics step: docking, walking, sleeping, gravity and drag, wall bounces and
     * friction, squash, rotation and idle detection, in that order.
     */
    private void stepPhysics(float dt) {
        lastPhysicsStepSeconds = dt;
        if (dockedSide != 0) {
            holdDockedPose();
            return;
        }
        // Walking overrides horizontal velocity with slot 4 dp per second.
        if (walkUntilMillis > SystemClock.uptimeMillis() && onWalkingFloor()) {
            wakeFromCrowdSleep();
            velocityX = walkDirection
                    * behavior(4)
                    * getResources().getDisplayMetrics().density;
        }
        if (crowdSleeping) {
            idleAnimating = true;
            velocityX = 0f;
            velocityY = 0f;
            angularVelocity = 0f;
            deformationVelocity = 0f;
            return;
        }
        previousX = x;
        previousY = y;
        previousPositionValid = true;
        // Semi-implicit Euler: velocity updates before position.
        velocityX += (gravityX * gravityMultiplier + deviceAccelerationX * SHAKE_ACCELERATION_SCALE)
                * pixelsPerMeter * dt;
        velocityY += (gravityY * gravityMultiplier + deviceAccelerationY * SHAKE_ACCELERATION_SCALE)
                * pixelsPerMeter * dt;

        float linearRetention = (float) Math.pow(AIR_DRAG_PER_SECOND, dt);
        velocityX *= linearRetention;
        velocityY *= linearRetention;
        x += velocityX * dt;
        y += velocityY * dt;

        computeCollisionExtents();
        float left = -collisionExtents[0];
        float right = Math.max(left, getWidth() - collisionExtents[1]);
        float top = -collisionExtents[2];
        float boundaryBottom = Math.max(top, getEffectiveFloorY() - collisionExtents[3]);
        // Wall hits slower than the quiet threshold stop the pet instead of bouncing it, so
        // resting pets do not jitter.
        float quietImpactSpeed = ContactImpulse.quietImpactThreshold(MIN_BOUNCE_SPEED,
                (float) Math.hypot(gravityX, gravityY) * gravityMultiplier * pixelsPerMeter, dt);
        float impactSpeedX = 0f;
        float impactSpeedY = 0f;
        // The impact components are signed so the vector points from the wall into the view;
        // applyCollisionImpulse uses it as the pressure direction.
        if (x < left) {
            x = left;
            if (velocityX < 0f) {
                impactSpeedX = -velocityX;
                velocityX = impactSpeedX >= quietImpactSpeed ? -velocityX * BOUNCE : 0f;
            }
        } else if (x > right) {
            x = right;
            if (velocityX > 0f) {
                impactSpeedX = -velocityX;
                velocityX = -impactSpeedX >= quietImpactSpeed ? -velocityX * BOUNCE : 0f;
            }
        }

        if (y < top) {
            y = top;
            if (velocityY < 0f) {
                impactSpeedY = -velocityY;
                velocityY = impactSpeedY >= quietImpactSpeed ? -velocityY * BOUNCE : 0f;
            }
        } else if (y > boundaryBottom) {
            y = boundaryBottom;
            // 底边可能随键盘移动，反弹按相对底边的速度计算。
            float normalVelocity = velocityY - keyboardFloorVelocity;
            if (normalVelocity > 0f) {
                impactSpeedY = -normalVelocity;
                velocityY = normalVelocity >= quietImpactSpeed
                        ? keyboardFloorVelocity - normalVelocity * BOUNCE
                        : keyboardFloorVelocity;
            }
        }

        float collisionImpactSpeed = (float) Math.hypot(impactSpeedX, impactSpeedY);
        if (collisionImpactSpeed > Math.max(MIN_DEFORMATION_IMPACT_SPEED, quietImpactSpeed)) {
            applyCollisionImpulse(impactSpeedX, impactSpeedY, collisionImpactSpeed);
        }
        applyContactFriction(dt, left, right, top, boundaryBottom);
        stepDeformation(dt);

        stepRotation(dt);
        // Tiny speeds snap to 0 when there is almost no gravity along that axis.
        if (Math.abs(velocityX) < 1f && Math.abs(gravityX) < 0.04f) {
            velocityX = 0f;
        }
        if (Math.abs(velocityY) < 1f && Math.abs(gravityY) < 0.04f) {
            velocityY = 0f;
        }
        // After 36 consecutive still frames resting on the gravity side, idle breathing starts.
        boolean touchingSupport = (gravityX < -0.08f && x <= left + 2f)
                || (gravityX > 0.08f && x >= right - 2f)
                || (gravityY < -0.08f && y <= top + 2f)
                || (gravityY > 0.08f && y >= boundaryBottom - 2f);
        if (touchingSupport && Math.hypot(velocityX, velocityY) < 8f
                && Math.abs(angularVelocity) < 0.12f) {
            idleStillFrames++;
            if (idleStillFrames >= 36) {
                idleAnimating = true;
            }
        } else {
            idleStillFrames = 0;
            idleAnimating = false;
        }
    }

    /** 上一个物理步内，朝给定方向的重力与晃动加速度所产生的速度。 */
    private float contactGravitySpeedToward(float towardOtherX,
                                            float towardOtherY) {
        // Only acceleration toward the other pet counts, multiplied by the last step length; 525
        // px/s² straight at it over 1/60 s gives 8.75 px/s.
        float accelerationTowardOther =
                ((gravityX * gravityMultiplier + deviceAccelerationX * SHAKE_ACCELERATION_SCALE)
                        * pixelsPerMeter * towardOtherX)
                        + ((gravityY * gravityMultiplier + deviceAccelerationY * SHAKE_ACCELERATION_SCALE)
                        * pixelsPerMeter * towardOtherY);
        return Math.max(0f, accelerationTowardOther) * Math.max(0f, lastPhysicsStepSeconds);
    }

    /**
     * Eases the floor toward the keyboard inset and records its speed. A 300 px jump at 1/60 s
     * would move about 77.8 px but is capped at 70 px, so the floor moves at -4200 px/s.
     */
    private void stepKeyboardFloor(float dt) {
        float target = keyboardInsetTarget;
        float delta = target - keyboardInset;
        if (Math.abs(delta) < 0.5f) {
            keyboardInset = target;
            keyboardFloorVelocity = 0f;
            return;
        }
        float response = 1f - (float) Math.exp(-dt * KEYBOARD_FLOOR_RESPONSE);
        float maximumStep = MAX_KEYBOARD_FLOOR_SPEED * dt;
        float step = clamp(delta * response, -maximumStep, maximumStep);
        keyboardInset += step;
        keyboardFloorVelocity = -step / Math.max(dt, 0.001f);
    }

    /**
     * Keeps the outline inside the view above the given floor; in a view too small for it, the pet
     * is pinned to the left and top bounds.
     */
    private void clampCenterToVisibleBounds(float visualFloorY) {
        computeCollisionExtents();
        float left = -collisionExtents[0];
        float right = Math.max(left, getWidth() - collisionExtents[1]);
        float top = -collisionExtents[2];
        float bottom = Math.max(top, visualFloorY - collisionExtents[3]);
        x = clamp(x, left, right);
        y = clamp(y, top, bottom);
    }

    /**
     * 计算碰撞顶点的世界坐标与相对中心的外包范围；仅平移时复用已缓存的偏移。
     */
    private void computeCollisionExtents() {
        // For a balloon, extents come straight from the nodes, and the vertex arrays are not
        // updated.
        if (balloonBody != null) {
            float left = Float.POSITIVE_INFINITY;
            float right = Float.NEGATIVE_INFINITY;
            float top = Float.POSITIVE_INFINITY;
            float bottom = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < balloonBody.count; i++) {
                float pointX = (float) (balloonBody.x[i] / balloonScale);
                float pointY = (float) (balloonBody.y[i] / balloonScale);
                left = Math.min(left, pointX);
                right = Math.max(right, pointX);
                top = Math.min(top, pointY);
                bottom = Math.max(bottom, pointY);
            }
            collisionExtents[0] = left - x;
            collisionExtents[1] = right - x;
            collisionExtents[2] = top - y;
            collisionExtents[3] = bottom - y;
            return;
        }
        // Nothing changed since the last rebuild, so the cached world vertices are still valid.
        if (collisionExtentsValid && collisionCachedX == x && collisionCachedY == y
                && collisionExtentsRadius == radius && collisionExtentsRotation == rotationAngle
                && collisionExtentsAnchorX == centerOfMassAnchorX
                && collisionExtentsAnchorY == centerOfMassAnchorY) {
            return;
        }
        // This translation-only path still stores the new position and bumps the version through
        // rememberCollisionGeometry.
        if (collisionExtentsValid && collisionExtentsRadius == radius
                && collisionExtentsRotation == rotationAngle
                && collisionExtentsAnchorX == centerOfMassAnchorX
                && collisionExtentsAnchorY == centerOfMassAnchorY) {
            for (int i = 0; i < collisionGeometry.verticesX.length; i++) {
                collisionWorldX[i] = x + collisionOffsetX[i];
                collisionWorldY[i] = y + collisionOffsetY[i];
            }
            collisionShapeCenterX = x + shapeOffsetX;
            collisionShapeCenterY = y + shapeOffsetY;
            rememberCollisionGeometry();
            return;
        }

        // Full rebuild: each vertex is placed relative to the anchor, scaled by radius and
        // rotated.
        updateCollisionLinearTransform();

        int vertexCount = collisionGeometry.verticesX.length;
        ensureCollisionVertexCapacity(vertexCount);
        float anchorSkinX = textureAnchorLocalX();
        float anchorSkinY = textureAnchorLocalY();
        float minimumRelativeX = Float.POSITIVE_INFINITY;
        float maximumRelativeX = Float.NEGATIVE_INFINITY;
        float minimumRelativeY = Float.POSITIVE_INFINITY;
        float maximumRelativeY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < vertexCount; i++) {
            float localX = (collisionGeometry.verticesX[i] - anchorSkinX) * radius;
            float localY = (collisionGeometry.verticesY[i] - anchorSkinY) * radius;
            float relativeX = collisionMatrix00 * localX
                    + collisionMatrix01 * localY;
            float relativeY = collisionMatrix10 * localX
                    + collisionMatrix11 * localY;
            collisionOffsetX[i] = relativeX;
            collisionOffsetY[i] = relativeY;
            collisionWorldX[i] = x + relativeX;
            collisionWorldY[i] = y + relativeY;
            minimumRelativeX = Math.min(minimumRelativeX, relativeX);
            maximumRelativeX = Math.max(maximumRelativeX, relativeX);
            minimumRelativeY = Math.min(minimumRelativeY, relativeY);
            maximumRelativeY = Math.max(maximumRelativeY, relativeY);
        }
        // Margin added on every side of the extents and used by the contact tests.
        collisionMargin = radius * HULL_APPROXIMATION_MARGIN_RATIO
                + COLLISION_EXTENT_SAFETY_MARGIN;
        collisionExtents[0] = minimumRelativeX - collisionMargin;
        collisionExtents[1] = maximumRelativeX + collisionMargin;
        collisionExtents[2] = minimumRelativeY - collisionMargin;
        collisionExtents[3] = maximumRelativeY + collisionMargin;
        float shapeRelativeX = (collisionGeometry.circleCenterX - anchorSkinX) * radius;
        float shapeRelativeY = (collisionGeometry.circleCenterY - anchorSkinY) * radius;
        shapeOffsetX = collisionMatrix00 * shapeRelativeX
                + collisionMatrix01 * shapeRelativeY;
        shapeOffsetY = collisionMatrix10 * shapeRelativeX
                + collisionMatrix11 * shapeRelativeY;
        collisionShapeCenterX = x + shapeOffsetX;
        collisionShapeCenterY = y + shapeOffsetY;
        collisionShapeRadius = collisionGeometry.circleRadius * radius;
        rememberCollisionGeometry();
    }

    /**
     * Standard 2D rotation matrix for rotationAngle.
     */
    private void updateCollisionLinearTransform() {
        float cosine = (float) Math.cos(rotationAngle);
        float sine = (float) Math.sin(rotationAngle);
        collisionMatrix00 = cosine;
        collisionMatrix01 = -sine;
        collisionMatrix10 = sine;
        collisionMatrix11 = cosine;
    }

    /**
     * Anchor in skin units (-1..1) for bitmap skins; the vector face and the circle use the
     * middle.
     */
    private float textureAnchorLocalX() {
        return skinBitmap == null ? 0f : centerOfMassAnchorX * 2f - 1f;
    }

    private float textureAnchorLocalY() {
        return skinBitmap == null ? 0f : centerOfMassAnchorY * 2f - 1f;
    }

    /**
     * Stores the cache keys and bumps the geometry version.
     */
    private void rememberCollisionGeometry() {
        collisionCachedX = x;
        collisionCachedY = y;
        collisionExtentsRadius = radius;
        collisionExtentsRotation = rotationAngle;
        collisionExtentsAnchorX = centerOfMassAnchorX;
        collisionExtentsAnchorY = centerOfMassAnchorY;
        collisionExtentsValid = true;
        collisionGeometryVersion++;
    }

    /**
     * The floor sits above the keyboard inset and never below 0.
     */
    private float getEffectiveFloorY() {
        return Math.max(0f, getHeight() - keyboardInset);
    }

    /**
     * Registers an impact. Country faces react, the pressure tensor gets a load of impact speed
     * over radius (capped at 8) along the impulse, and squash speed increases.
     */
    private void applyCollisionImpulse(float impulseX, float impulseY, float impactSpeed) {
        if (countrySkin && !dragging) {
            countryEmotion.impact(SystemClock.uptimeMillis(), impactSpeed,
                    impactSpeed, radius);
        }
        pressureTensor.add(Math.min(8f, impactSpeed / Math.max(radius, 1f)),
                impulseX, impulseY);

        float relativeDeltaV = impactSpeed / radius * IMPULSE_TO_DEFORMATION;
        deformationVelocity += relativeDeltaV;
    }

    /**
     * Applies friction along a bound the pet rests on with gravity pressing into it: the floor or
     * ceiling slows horizontal motion, and a side wall slows vertical motion.
     */
    private void applyContactFriction(float dt, float left, float right, float top,
                                       float boundaryBottom) {
        boolean horizontalContact = (y <= top + 0.5f && gravityY < 0f)
                || (y >= boundaryBottom - 0.5f && gravityY > 0f);
        if (horizontalContact) {
            float normalAcceleration = Math.abs(gravityY * gravityMultiplier * pixelsPerMeter);
            float tangentAcceleration = gravityX * gravityMultiplier * pixelsPerMeter;
            velocityX = applyCoulombFriction(velocityX, tangentAcceleration, normalAcceleration, dt);
        }

        boolean verticalContact = (x <= left + 0.5f && gravityX < 0f)
                || (x >= right - 0.5f && gravityX > 0f);
        if (verticalContact) {
            float normalAcceleration = Math.abs(gravityX * gravityMultiplier * pixelsPerMeter);
            float tangentAcceleration = gravityY * gravityMultiplier * pixelsPerMeter;
            velocityY = applyCoulombFriction(velocityY, tangentAcceleration, normalAcceleration, dt);
        }
    }

    /**
     * Returns 0 when static friction holds or when kinetic friction would reverse the motion;
     * otherwise slows by the kinetic amount. Normal acceleration 525 px/s² over 1/60 s removes 2.6
     * px/s.
     */
    private float applyCoulombFriction(float velocity, float tangentAcceleration,
                                        float normalAcceleration, float dt) {
        if (Math.abs(velocity) < 18f
                && Math.abs(tangentAcceleration) <= normalAcceleration * STATIC_FRICTION) {
            return 0f;
        }
        float frictionDeltaV = normalAcceleration * KINETIC_FRICTION * dt;
        if (Math.abs(velocity) <= frictionDeltaV) {
            return 0f;
        }
        return velocity - Math.signum(velocity) * frictionDeltaV;
    }

    /**
     * Rotates toward uprightTargetAngle. During settle it eases there directly. Otherwise a
     * pendulum torque proportional to sin(error) acts with damping, and the torque is suspended in
     * zero gravity or under load.
     */
    private void stepRotation(float dt) {
        float angularError = normalizeAngle(uprightTargetAngle - rotationAngle);
        if (orientationSettleSeconds > 0f && pressureLoad < 0.05f) {
            orientationSettleSeconds = Math.max(0f, orientationSettleSeconds - dt);
            angularVelocity = 0f;
            if (!zeroGravityMode) {
                float settle = 1f - (float) Math.exp(-10f * dt);
                rotationAngle = normalizeAngle(rotationAngle + settle * angularError);
            }
            return;
        }
        float accelerationMagnitude = (float) Math.hypot(gravityX, gravityY)
                * gravityMultiplier * pixelsPerMeter;
        // 525 px/s² with ratio 1 on a 50 px radius gives 21 rad/s² times sin(error).
        float restoringAcceleration = zeroGravityMode || pressureLoad > 0.05f ? 0f
                : 2f * accelerationMagnitude * centerOfMassOffsetRatio
                / Math.max(radius, 1f)
                * (float) Math.sin(angularError);
        float damping = zeroGravityMode ? ZERO_GRAVITY_ROTATION_DAMPING : ROTATION_DAMPING;
        float angularAcceleration = restoringAcceleration - angularVelocity * damping;
        angularVelocity += angularAcceleration * dt;
        rotationAngle = normalizeAngle(rotationAngle + angularVelocity * dt);
    }

    /**
     * pressureDeformation integrates the squash against the current load; the result is clamped,
     * and velocity into the upper limit is stopped.
     */
    private void stepDeformation(float dt) {
        pressureDeformation.value = deformation;
        pressureDeformation.velocity = deformationVelocity;
        pressureDeformation.step(dt, pressureLoad);

        deformation = clamp(pressureDeformation.value, -0.08f, MAX_COMPRESSION);
        deformationVelocity = pressureDeformation.velocity;
        if (deformation >= MAX_COMPRESSION && deformationVelocity > 0f) {
            deformationVelocity = 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIntoWorld(canvas);
    }

    /**
     * Below full opacity, everything is drawn into an alpha layer sized by
     * getConservativeVisualBounds, so the pet fades as one image.
     */
    void drawIntoWorld(Canvas canvas) {
        if (petOpacityAlpha == 255) {
            drawWorldContent(canvas);
        } else {
            getConservativeVisualBounds(opacityBounds);
            int checkpoint = canvas.saveLayerAlpha(opacityBounds, petOpacityAlpha);
            try {
                drawWorldContent(canvas);
            } finally {
                canvas.restoreToCount(checkpoint);
            }
        }
    }

    /**
     * Draws the dismiss strip, then the balloon or the rigid pet, the nap mark and the
     * conversation.
     */
    private void drawWorldContent(Canvas canvas) {
        if (dismissZoneAlpha > 0.002f) {
            float start = getWidth() * 0.68f;
            dismissZonePaint.setAlpha(Math.round(dismissZoneAlpha * 255f));
            canvas.drawRect(start, 0f, getWidth(), getHeight(), dismissZonePaint);
        }
        if (balloonBody != null) {
            drawBalloon(canvas);
            drawConversation(canvas);
            return;
        }
        canvas.save();
        float squashX = 1f;
        float squashY = 1f;
        float idleOffsetY = 0f;
        float idleRotation = 0f;
        // Breathing runs only when idle, free and unpressed; each skin id gets its own phase
        // offset.
        if (idleAnimating && !dragging && pressureDeformation.target < 0.025f) {
            double phase = (SystemClock.uptimeMillis() % 3_600L) / 3_600.0
                    * Math.PI * 2.0 + currentSkinId * 0.47;
            float blend = (float) Math.sin(phase);
            // 静止时的轻微呼吸律动。
            squashX = 1f - blend * 0.010f;
            squashY = 1f + blend * 0.018f;
            idleOffsetY = -radius * 0.012f * (blend + 1f);
            idleRotation = (float) Math.sin(phase * 0.52) * 0.75f;
        }
        // Speech width for bitmap skins is a sine of the phase; vector skins use their own speech
        // curve.
        float smoothSpeech = speakingBlend
                * behavior(13) / 100f
                * (float) Math.sin(speakingPhase);
        float speechWidth = vectorSkin
                ? speakingBlend * behavior(28)
                / 100f * PetInertiaMotion.speech((float) speakingPhase)
                : smoothSpeech;
        speechTransform.set(speechWidth, vectorSkin, collisionGeometry.verticesX,
                collisionGeometry.verticesY, textureAnchorLocalX(),
                textureAnchorLocalY(), radius);
        float inertiaSkew = 0f;
        // Vector skins also squash with inertia and walk stride, and lean by the inertia angle as
        // a skew.
        if (vectorSkin) {
            float compression = clamp(inertiaMotion.squash + walkBlend
                    * behavior(30) / 100f
                    * PetInertiaMotion.walk((float) stridePhase), -0.20f, 0.28f);
            squashX /= 1f - compression;
            squashY *= 1f - compression;
            inertiaSkew = (float) Math.tan(
                    Math.toRadians(inertiaMotion.lean));
        }
        float step = vectorSkin ? 0f
                : (float) Math.abs(Math.sin(stridePhase)) * walkBlend;
        float liftScale = liftBlend * behavior(13) / 100f;
        float napSquash = napBlend * behavior(16) / 100f;
        // Being held stretches the pet tall and narrow with reciprocal factors, so area is kept;
        // dozing flattens it.
        squashX *= (1f / (1f + liftScale)) * (1f + napSquash);
        squashY *= (1f + liftScale) * (1f - napSquash);
        // Napping lowers the body, and each stride lifts it by slot 14 percent of the radius.
        idleOffsetY += radius * napSquash
                - radius * behavior(14) / 100f * step;
        idleRotation += swingAngle
                + walkDirection * behavior(12) * 0.25f * walkBlend
                + (float) Math.sin(stridePhase) * behavior(12) * 0.15f * walkBlend;
        // The sleep tilt peaks halfway through the nap blend, at a quarter of slot 9 degrees.
        float sleepRotation = behavior(9) * napBlend * (1f - napBlend);
        float poseRotation = idleRotation + sleepRotation;
        // Squash along the impact axis is at least 0.58, and the tangent axis gets the inverse,
        // keeping area.
        float normalScale = Math.max(0.58f, 1f - deformation);
        float tangentScale = 1f / normalScale;
        float axisDegrees = (float) Math.toDegrees(
                Math.atan2(impactNormalY, impactNormalX));
        // On the floor, the same pose without translation is built first to find how far its
        // lowest point sits below the reference point, so idleOffsetY sets the drawn outline
        // exactly on the floor.
        if (!dragging && dockedSide == 0 && onWalkingFloor()) {
            groundedDrawMatrix.reset();
            groundedDrawMatrix.preRotate(poseRotation);
            groundedDrawMatrix.preScale(squashX, squashY);
            groundedDrawMatrix.preSkew(inertiaSkew, 0f);
            groundedDrawMatrix.preRotate(axisDegrees);
            groundedDrawMatrix.preScale(normalScale, tangentScale);
            groundedDrawMatrix.preRotate(-axisDegrees);
            groundedDrawMatrix.preRotate(
                    (float) Math.toDegrees(rotationAngle));
            groundedDrawMatrix.preTranslate(speechTransform.offsetX,
                    speechTransform.offsetY);
            groundedDrawMatrix.preScale(speechTransform.scaleX,
                    speechTransform.scaleY);
            groundedDrawMatrix.getValues(groundedDrawValues);
            // bottomSupport receives the matrix's y row: values 3, 4 and 5 of Matrix.getValues.
            float support = PetMotionPolicy.bottomSupport(
                    collisionGeometry.verticesX,
                    collisionGeometry.verticesY, textureAnchorLocalX(),
                    textureAnchorLocalY(), radius, groundedDrawValues[3],
                    groundedDrawValues[4])
                    + groundedDrawValues[5];
            float stableTarget = getEffectiveFloorY() - y - support
                    - radius * behavior(14) / 100f * step;
            idleOffsetY = stableTarget;
        }
        // Applied to points from the last call to the first: speech scale and offset, body
        // rotation, squash along the impact axis, skew, idle squash and split scale, pose
        // rotation, then translation.
        renderedPose.setTranslate(x + worldRenderOffsetX,
                y + worldRenderOffsetY + idleOffsetY);
        renderedPose.preRotate(poseRotation);
        renderedPose.preScale(squashX * splitScale, splitScale * squashY);
        renderedPose.preSkew(inertiaSkew, 0f);
        renderedPose.preRotate(axisDegrees);
        renderedPose.preScale(normalScale, tangentScale);
        renderedPose.preRotate(-axisDegrees);
        renderedPose.preRotate((float) Math.toDegrees(rotationAngle));
        renderedPose.preTranslate(speechTransform.offsetX, speechTransform.offsetY);
        renderedPose.preScale(speechTransform.scaleX, speechTransform.scaleY);
        // The pose and bounds are recorded for hit testing and the position listener.
        renderedPose.getValues(groundedDrawValues);
        renderedHit.set(groundedDrawValues);
        renderedRadius = radius;
        renderedAnchorX = textureAnchorLocalX() * radius;
        renderedAnchorY = textureAnchorLocalY() * radius;
        renderedBodyBounds.set(
                -radius - renderedAnchorX, -radius - renderedAnchorY,
                radius - renderedAnchorX, radius - renderedAnchorY);
        renderedPose.mapRect(renderedBodyBounds);
        canvas.concat(renderedPose);

        if (vectorSkin) {
            vectorFace.featureScale = behavior(22) / 100f;
            vectorFace.featureOffsetY = behavior(23);
            float speechAmount = speakingBlend * behavior(13) / 100f;
            vectorFace.draw(canvas, currentSkinId, radius, napBlend,
                    (float) Math.sin(speakingPhase) * speechAmount, faceMotion);
        } else if (skinBitmap != null) {
            float anchorX = textureAnchorLocalX() * radius;
            float anchorY = textureAnchorLocalY() * radius;
            bodyBounds.set(-radius - anchorX, -radius - anchorY,
                    radius - anchorX, radius - anchorY);
            skinPaint.setAlpha(255);
            canvas.drawBitmap(countrySkin ? countryTexture() : skinBitmap,
                    null, bodyBounds, skinPaint);
        } else {
            canvas.drawCircle(0f, 0f, radius, ballPaint);
        }
        canvas.restore();
        // The nap mark fades in with napBlend above the pet.
        if (napBlend > 0.01f && !dragging) {
            napPaint.setColor(0xFF607792);
            napPaint.setAlpha(Math.round(napBlend * 255f));
            napPaint.setTextSize(radius * 0.28f);
            canvas.drawText("z", x, y - radius * 0.45f, napPaint);
        }
        drawConversation(canvas);
    }

    /**
     * Lays out and draws the status pill or the message bubbles above the pet, and posts the
     * region notification when bubble bounds changed.
     */
    private void drawConversation(Canvas canvas) {
        if (chatMessages.isEmpty() && conversationStatus.isEmpty()) {
            if (bubbleBoundsChanged) {
                bubbleBoundsChanged = false;
                removeCallbacks(bubbleRegionNotification);
                post(bubbleRegionNotification);
            }
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        float margin = 18f * density;
        float gap = 7f * density;
        float horizontalPadding = 12f * density;
        float verticalPadding = 8f * density;
        float corner = 15f * density;
        // Bubble text width is 68% of the view or 280 dp, whichever is smaller, minus padding.
        int contentWidth = Math.max(1, Math.round(Math.min(
                getWidth() * 0.68f, 280f * density) - horizontalPadding * 2f));
        computeCollisionExtents();
        float petTop = y + collisionExtents[2];
        float petCenter = x
                + (collisionExtents[0] + collisionExtents[1]) * 0.5f;
        float currentY = clamp(petTop - 12f * density, getHeight() * 0.62f,
                getHeight() - 40f * density);

        // The status shows only when there is no message. It sits above the pet, moves below when
        // there is no room above, and stays inside the margins.
        if (chatMessages.isEmpty() && !conversationStatus.isEmpty()) {
            StaticLayout statusLayout = statusLayoutFor(contentWidth);
            float statusWidth = cachedStatusContentWidth
                    + horizontalPadding * 2f;
            float statusHeight = statusLayout.getHeight() + verticalPadding * 1.5f;
            float statusLeft = clamp(petCenter - statusWidth * 0.5f, margin,
                    getWidth() - margin - statusWidth);
            float statusTop = petTop - gap - statusHeight;
            if (statusTop < margin) {
                statusTop = y + collisionExtents[3] + gap;
            }
            statusTop = clamp(statusTop, margin,
                    Math.max(margin, getHeight() - margin - statusHeight));
            drawStatusPill(canvas, statusLayout, statusLeft, statusTop, statusWidth,
                    statusHeight, horizontalPadding, verticalPadding, corner);
            currentY = statusTop - gap;
        }

        for (int index = chatMessages.size() - 1; index >= 0; index--) {
            ChatMessage message = chatMessages.get(index);
            // Non-expandable messages get three lines.
            int collapsedLines = 3;
            int lines = message.expandable
                    ? (message.expanded ? EXPANDED_CHAT_LINES : COLLAPSED_CHAT_LINES)
                    : collapsedLines;
            StaticLayout layout = messageLayoutFor(message, contentWidth, lines);
            // Bubble width follows the longest laid-out line, with a 30 dp minimum.
            float actualContentWidth = Math.min(contentWidth,
                    Math.max(30f * density, message.cachedLayoutContentWidth));
            float width = actualContentWidth + horizontalPadding * 2f;
            float expandHeight = message.expandable ? 17f * density : 0f;
            float height = layout.getHeight() + verticalPadding * 2f + expandHeight;
            float left = clamp(petCenter - width * 0.5f, margin,
                    getWidth() - margin - width);
            float top = petTop - gap - height;
            if (top < margin) {
                top = y + collisionExtents[3] + gap;
            }
            top = clamp(top, margin, Math.max(margin, getHeight() - margin - height));
            // User messages are centred above the floor rather than placed above the pet.
            if (message.fromUser) {
                left = (getWidth() - width) * 0.5f;
                top = Math.max(margin, getEffectiveFloorY() - margin - height);
            }
            drawChatBubble(canvas, message, layout, left, top, width, height,
                    horizontalPadding, verticalPadding, corner, false, expandHeight);
            currentY = top - gap;
        }
        if (bubbleBoundsChanged) {
            bubbleBoundsChanged = false;
            removeCallbacks(bubbleRegionNotification);
            post(bubbleRegionNotification);
        }
    }

    /**
     * One layout setup for both kinds of text: 1.08 line spacing, no extra padding, and an
     * ellipsis at the end past maxLines.
     */
    private StaticLayout makeChatLayout(String text, int width, int maxLines,
                                        boolean centered) {
        return StaticLayout.Builder
                .obtain(text, 0, text.length(), chatTextPaint, width)
                .setAlignment(centered ? Layout.Alignment.ALIGN_CENTER
                        : Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 1.08f)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    /**
     * Lays the status out at its natural width, capped by the available width, and caches it by
     * text and available width.
     */
    private StaticLayout statusLayoutFor(int contentWidth) {
        if (cachedStatusLayout != null
                && TextUtils.equals(cachedStatusLayoutText, conversationStatus)
                && cachedStatusLayoutMaxWidth == contentWidth) {
            return cachedStatusLayout;
        }
        cachedStatusContentWidth = Math.max(1, Math.min(contentWidth,
                (int) Math.ceil(Layout.getDesiredWidth(conversationStatus, chatTextPaint))));
        cachedStatusLayout = makeChatLayout(conversationStatus, cachedStatusContentWidth,
                1, true);
        cachedStatusLayoutText = conversationStatus;
        cachedStatusLayoutMaxWidth = contentWidth;
        return cachedStatusLayout;
    }

    /**
     * Rebuilds a message layout only when the width or line limit changed, also measuring its
     * widest line.
     */
    private StaticLayout messageLayoutFor(ChatMessage message, int contentWidth, int maxLines) {
        if (message.cachedLayout != null
                && message.cachedLayoutWidth == contentWidth
                && message.cachedLayoutMaxLines == maxLines) {
            return message.cachedLayout;
        }
        message.cachedLayout = makeChatLayout(message.text, contentWidth, maxLines,
                false);
        message.cachedLayoutWidth = contentWidth;
        message.cachedLayoutMaxLines = maxLines;
        message.cachedLayoutContentWidth = getLayoutContentWidth(
                message.cachedLayout);
        return message.cachedLayout;
    }

    private float getLayoutContentWidth(StaticLayout layout) {
        float contentWidth = 0f;
        for (int line = 0; line < layout.getLineCount(); line++) {
            contentWidth = Math.max(contentWidth, layout.getLineWidth(line));
        }
        return contentWidth;
    }

    /**
     * Draws the pill's shadow 2 dp lower, then its body, a tail toward the pet and the text.
     */
    private void drawStatusPill(Canvas canvas, StaticLayout layout, float left, float top,
                                float width, float height, float padX, float padY, float radius) {
        chatShadowPaint.setColor(0x14294969);
        canvas.drawRoundRect(left, top + dpFloat(2f), left + width, top + height + dpFloat(2f),
                radius, radius, chatShadowPaint);
        chatBubblePaint.setColor(0xF5F8FBFF);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius,
                chatBubblePaint);
        drawPointingTail(canvas, left, top, width, height, radius, 0f);
        chatTextPaint.setColor(0xFF4B6C92);
        canvas.save();
        canvas.translate(left + padX, top + padY * 0.75f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a tail from the bubble toward the pet's visible centre. xOffset compensates for a
     * canvas shifted by the slide, and nothing is drawn when BubbleTailGeometry reports no tail.
     */
    private void drawPointingTail(Canvas canvas, float left, float top, float width,
                                  float height, float radius, float xOffset) {
        computeCollisionExtents();
        float targetX = x
                + (collisionExtents[0] + collisionExtents[1]) * 0.5f
                - xOffset;
        float targetY = y + (collisionExtents[2] + collisionExtents[3]) * 0.5f;
        if (!BubbleTailGeometry.compute(left, top, width, height, radius,
                targetX, targetY, dpFloat(6f), dpFloat(7f),
                bubbleTailVertices)) {
            return;
        }
        chatTailPath.reset();
        chatTailPath.moveTo(bubbleTailVertices[0], bubbleTailVertices[1]);
        chatTailPath.lineTo(bubbleTailVertices[2], bubbleTailVertices[3]);
        chatTailPath.lineTo(bubbleTailVertices[4], bubbleTailVertices[5]);
        chatTailPath.close();
        canvas.drawPath(chatTailPath, chatBubblePaint);
    }

    /**
     * Draws one bubble with its entry animation, updates its hit rectangle, and adds the expand or
     * collapse label for long messages.
     */
    private void drawChatBubble(Canvas canvas, ChatMessage message, StaticLayout layout,
                                float left, float top, float width, float height,
                                float padX, float padY, float radius, boolean clipToPet,
                                float expandHeight) {
        // Ease-out entry; halfway in time gives 0.75. Pet messages slide in from 34 dp to the
        // left; user messages rise from below by the height plus 18 dp.
        float entry = clamp((SystemClock.uptimeMillis() - message.createdAtMillis)
                / (float) CHAT_ENTRY_DURATION_MS, 0f, 1f);
        float easedEntry = 1f - (1f - entry) * (1f - entry);
        float slide = message.fromUser ? 0f
                : -(1f - easedEntry) * dpFloat(34f);
        float entryY = message.fromUser
                ? (1f - easedEntry) * (height + dpFloat(18f)) : 0f;
        float bubbleTop = top + entryY;
        // The hit rectangle includes the slide offset, and any change flags a region update.
        if (message.expandable) {
            float hitLeft = left + slide;
            float hitRight = left + width + slide;
            if (message.hitBounds.left != hitLeft || message.hitBounds.top != bubbleTop
                    || message.hitBounds.right != hitRight
                    || message.hitBounds.bottom != bubbleTop + height) {
                message.hitBounds.set(hitLeft, bubbleTop, hitRight, bubbleTop + height);
                bubbleBoundsChanged = true;
            }
        } else if (!message.hitBounds.isEmpty()) {
            message.hitBounds.setEmpty();
            bubbleBoundsChanged = true;
        }
        canvas.save();
        canvas.translate(slide, 0f);
        int petClipCheckpoint = -1;
        // When clipping to the pet, the bubble is drawn into a layer and its top is faded with the
        // DST_IN gradient.
        if (clipToPet) {
            petClipCheckpoint = canvas.saveLayer(left - dpFloat(5f),
                    bubbleTop - dpFloat(5f),
                    left + width + dpFloat(5f),
                    bubbleTop + height + dpFloat(7f), null);
        }

        chatShadowPaint.setColor(0x26000000);
        canvas.drawRoundRect(left, bubbleTop + dpFloat(2f), left + width,
                bubbleTop + height + dpFloat(2f), radius, radius, chatShadowPaint);
        chatBubblePaint.setColor(message.fromUser ? 0xFF347ED6 : 0xFFF7F8FC);
        canvas.drawRoundRect(left, bubbleTop, left + width, bubbleTop + height, radius, radius,
                chatBubblePaint);
        if (!message.fromUser) {
            drawPointingTail(canvas, left, bubbleTop, width, height, radius, slide);
        }

        chatTextPaint.setColor(message.fromUser ? 0xFFFFFFFF : 0xFF18233B);
        canvas.save();
        canvas.translate(left + padX, bubbleTop + padY);
        layout.draw(canvas);
        canvas.restore();
        if (message.expandable) {
            String action = message.expanded ? "收起 ▲" : "展开 ▼";
            // The label uses 11 sp text, and the previous size is restored afterwards.
            float previousSize = chatTextPaint.getTextSize();
            chatTextPaint.setTextSize(11f
                    * getResources().getDisplayMetrics().scaledDensity);
            chatTextPaint.setColor(message.fromUser ? 0xD9FFFFFF : 0xB35A657A);
            float actionWidth = chatTextPaint.measureText(action);
            canvas.drawText(action, left + width - padX - actionWidth,
                    bubbleTop + height - padY * 0.65f, chatTextPaint);
            chatTextPaint.setTextSize(previousSize);
        }
        if (clipToPet) {
            chatFadePaint.setShader(new LinearGradient(0f, bubbleTop, 0f,
                    bubbleTop + height * 0.55f, Color.TRANSPARENT, Color.BLACK,
                    Shader.TileMode.CLAMP));
            chatFadePaint.setXfermode(chatFadeMaskMode);
            canvas.drawRect(left - dpFloat(8f), bubbleTop - dpFloat(8f),
                    left + width + dpFloat(8f), bubbleTop + height + dpFloat(8f), chatFadePaint);
            chatFadePaint.setXfermode(null);
            chatFadePaint.setShader(null);
            canvas.restoreToCount(petClipCheckpoint);
        }
        canvas.restore();
    }

    /**
     * Converts dp to pixels.
     */
    private float dpFloat(float value) {
        return getResources().getDisplayMetrics().density * value;
    }

    /**
     * Stops the self-driven loop and the preference listener.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        PetPreferences.get(getContext())
                .unregisterOnSharedPreferenceChangeListener(behaviorListener);
        super.onDetachedFromWindow();
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Wraps the angle into -π..π by whole turns.
     */
    private static float normalizeAngle(float angle) {
        while (angle > Math.PI) {
            angle -= (float) (Math.PI * 2.0);
        }
        while (angle < -Math.PI) {
            angle += (float) (Math.PI * 2.0);
        }
        return angle;
    }

    /**
     * Receives the visible centre, the touch box and the drag state.
     */
    public interface PositionListener {
        void onPositionChanged(float centerX, float centerY, float touchCenterX,
                               float touchCenterY, float touchWidth, float touchHeight,
                               boolean dragging);
    }

    /**
     * Lets a world render this pet itself instead of invalidating the View.
     */
    interface RenderInvalidationCallback {
        void requestRender(PetView pet);
    }
}
