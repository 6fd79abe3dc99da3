/*
 * Exercises the JavaScript bridge that PrototypeActivity registers as XiaobigaNative, calling its
 * methods directly as the page would. Most calls post their work to the main looper, so each check
 * is preceded by idle(). Results are read from started intents and services, preferences, toasts,
 * dialogs, and the last JavaScript the WebView evaluated. Page-made pets are numbered from 1000,
 * and built-in skins use their own ids. Smart cutout runs on a background thread named pet-cutout,
 * which cutoutAnswer waits for.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

/** The page's local jobs, called through XiaobigaNative as ui.html calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class PrototypeBridgeTest {
    /**
     * Prefix of built-in skin URLs as the page passes them, served from the app's assets.
     */
    private static final String SKINS = "https://appassets.androidplatform.net/assets/skins/";

    private PrototypeActivity activity;

    /**
     * Launches the activity as a launcher tap would, then fetches the bridge object the WebView
     * registered under the name XiaobigaNative.
     */
    private PrototypeActivity.NativeBridge start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PrototypeActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity = Robolectric.buildActivity(PrototypeActivity.class, launcher).setup().get();
        return (PrototypeActivity.NativeBridge) shadowOf(webView()).getJavascriptInterface("XiaobigaNative");
    }

    /**
     * Relies on the layout putting the WebView first inside the content view's first child.
     */
    private WebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private SharedPreferences prefs() {
        return PetPreferences.get(activity);
    }

    /**
     * Runs every task the bridge posted to the main looper, so results exist before they are
     * asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dataUrl(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Each extra's fallback is the opposite of the expected value, so an intent missing the extra
     * fails rather than passing by default.
     */
    private static void assertSummon(Intent intent, int skin, String name, boolean announce, boolean backpack) {
        assertEquals(OverlayPetService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.syrilix.gravitypet.action.SUMMON_PET", intent.getAction());
        assertEquals(skin, intent.getIntExtra("skin_id", -1));
        assertEquals(name, intent.getStringExtra("summon_name"));
        assertEquals(announce, intent.getBooleanExtra("announce_summon", !announce));
        assertEquals(backpack, intent.getBooleanExtra("backpack_visible", !backpack));
    }

    /** A red square on white, as a data URL. */
    private static String photo() {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int y = 16; y < 48; y++) for (int x = 16; x < 48; x++) photo.setPixel(x, y, Color.RED);
        return dataUrl(photo);
    }

    /** Waits for the cutout thread, delivers its answer and returns onSmartCutoutResult's arguments. */
    private JSONArray cutoutAnswer() throws Exception {
        // Joins the pet-cutout worker for up to 60 s, then idles so its posted result reaches the
        // WebView. The 20-character prefix onSmartCutoutResult( and the final parenthesis are cut
        // away, and the remaining arguments are wrapped in brackets to parse as a JSON array.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("pet-cutout".equals(thread.getName())) thread.join(60_000);
        }
        idle();
        String js = lastJs();
        return new JSONArray("[" + js.substring(js.lastIndexOf("onSmartCutoutResult(") + 20, js.length() - 1) + "]");
    }

    @Test
    public void pagePetsStartTheOverlayWithTheirSkinsAndProfiles() throws Exception {
        PrototypeActivity.NativeBridge page = start();
        page.summonPet("法法", SKINS + "skin_fafa.png");
        // Without overlay permission, summoning opens the overlay-permission screen for this
        // package and starts no service.
        idle();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:com.syrilix.gravitypet", grant.getDataString());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        String drawn = dataUrl(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The name and persona are given with padding, and both are stored trimmed.
        page.setPetProfile("page-1", " 小红 ", drawn, " 爱唱歌 ");
        page.setBackpackVisible(true);
        page.summonPetById("page-1", "小红", drawn);
        idle();
        assertSummon(shadowOf(activity.getApplication()).getNextStartedService(), 1000, "小红", true, true);
        // substring(22) drops the 22-character data:image/png;base64, prefix. The drawn PNG is
        // written byte for byte to skin file 1000.
        assertArrayEquals(Base64.decode(drawn.substring(22), Base64.DEFAULT),
                Files.readAllBytes(PetMakerActivity.skinFile(activity, 1000).toPath()));
        assertEquals("爱唱歌", prefs().getString("pet_persona_1000", null));
        assertEquals("小红", prefs().getString("pet_name_1000", null));
        assertEquals(1000, prefs().getInt("selected_skin", 0));
        // page-1 is known and keeps id 1000, with the quiet call turning announcement off, while
        // page-2 gets the next id, 1001. After setBackpackVisible(false), the built-in germany
        // skin summons as id 18 with the backpack flag false.
        page.summonPetByIdQuiet("page-1", "小红", drawn);
        page.summonPetById("page-2", "小蓝", drawn);
        page.setBackpackVisible(false);
        page.summonPet("德国", SKINS + "skin_germany.png");
        idle();
        assertSummon(shadowOf(activity.getApplication()).getNextStartedService(), 1000, "小红", false, true);
        assertSummon(shadowOf(activity.getApplication()).getNextStartedService(), 1001, "小蓝", true, true);
        assertSummon(shadowOf(activity.getApplication()).getNextStartedService(), 18, "德国", true, false);

        // A builtin: profile key maps to the built-in skin id, here 18. The 200-character persona
        // is cut to 160.
        page.setPetProfile("builtin:skin_germany.png", "小德", SKINS + "skin_germany.png", "x".repeat(200));
        assertEquals(160, prefs().getString("pet_persona_18", "").length());
        assertEquals("小德", prefs().getString("pet_name_18", null));
        // The count reads 0 here even though three summon intents went out.
        assertEquals(0, page.getSummonedPetCount());
        page.recallPets();
        idle();
        assertEquals("已回收全部桌宠", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void behaviourAndSoftBodySettingsAreClamped() throws Exception {
        PrototypeActivity.NativeBridge page = start();
        // One JSON entry per key of PetBehaviorSettings.KEYS. walkSpeed starts at 40, and 9999 is
        // clamped to 200 and -99 to -40. An unknown key is not stored under a pet_behavior_
        // preference.
        JSONObject behaviour = new JSONObject(page.getPetBehaviorSettings());
        assertEquals(PetBehaviorSettings.KEYS.length, behaviour.length());
        assertEquals(40, behaviour.getInt("walkSpeed"));
        page.setPetBehaviorSetting("walkSpeed", 9999);
        page.setPetBehaviorSetting("faceOffset", -99);
        page.setPetBehaviorSetting("nope", 5);
        behaviour = new JSONObject(page.getPetBehaviorSettings());
        assertEquals(200, behaviour.getInt("walkSpeed"));
        assertEquals(-40, behaviour.getInt("faceOffset"));
        assertFalse(prefs().contains("pet_behavior_nope"));

        JSONObject soft = new JSONObject(page.getSoftBodySettings());
        // Defaults are listed in order. The call then passes enabled false, a NaN softness (which
        // keeps 0.5), mass 99 (clamped to 10), gravity 0.1 (raised to 0.25) and opacity 10 (raised
        // to 70).
        assertEquals("{\"enabled\":true,\"softness\":0.5,\"mass\":1,\"gravity\":1.75,\"opacity\":100}",
                soft.toString());
        page.setSoftBodySettings(false, Double.NaN, 99, 0.1, 10);
        idle();
        soft = new JSONObject(page.getSoftBodySettings());
        assertEquals("{\"enabled\":false,\"softness\":0.5,\"mass\":10,\"gravity\":0.25,\"opacity\":70}",
                soft.toString());
    }

    @Test
    public void updateSettingStoresEachKeyAndMusicAsksForTheMicrophone() {
        PrototypeActivity.NativeBridge page = start();
        page.updateSetting("size", 40);
        idle();
        assertEquals(40, page.getPetSize());
        // A size of 500 is stored as 124 dp, and getPetSize then reads 100. previewPetSize(10)
        // leaves that reading unchanged.
        page.updateSetting("size", 500);
        page.previewPetSize(10);
        page.updateSetting("guard", 1);
        page.updateSetting("ai_free", 1);
        idle();
        assertEquals(124, prefs().getInt("ball_diameter_dp", 0));
        assertEquals(100, page.getPetSize());
        assertTrue(prefs().getBoolean("keyboard_guard", false));
        assertTrue(prefs().getBoolean("ai_free_mode", false));

        // Turning music on first asks for RECORD_AUDIO and writes no percentage until the answer
        // arrives. A grant stores 50 and tells the page it is on, while a denial stores 0 and
        // sends the page its refusal message.
        page.updateSetting("music", 1);
        idle();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, ask.requestedPermissions);
        assertFalse(prefs().contains("music_dance_percent"));
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(50, prefs().getInt("music_dance_percent", -1));
        assertTrue(lastJs().contains("setMusicDanceFromNative(true,\"音乐律动已开启\")"));
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, prefs().getInt("music_dance_percent", -1));
        assertTrue(lastJs().contains("setMusicDanceFromNative(false,\"需要麦克风权限才能感受音乐节奏\")"));
    }

    @Test
    public void screenPerchSettingsTurnOnTheGuardAndOpenAccessibility() {
        PrototypeActivity.NativeBridge page = start();
        // Confirming the perch dialog both turns keyboard_guard on and opens the accessibility
        // settings screen.
        page.openScreenPerchSettings();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("keyboard_guard", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appConsentStatusBarBackAndExit() {
        PrototypeActivity.NativeBridge page = start();
        // Refused consent requests nothing. Accepted consent is stored in the privacy preferences
        // and asks for POST_NOTIFICATIONS.
        page.setPrivacyConsent(false);
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        page.setPrivacyConsent(true);
        idle();
        assertTrue(activity.getSharedPreferences("privacy", 0).getBoolean("consent", false));
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        View decor = activity.getWindow().getDecorView();
        // With the malformed colour the light status bar flag ends up set. A valid dark colour
        // clears it and paints the decor background with exactly that colour.
        page.setStatusBarAppearance("#10203g", false);
        idle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        page.setStatusBarAppearance("#102030", false);
        idle();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        assertEquals(Color.rgb(0x10, 0x20, 0x30), ((ColorDrawable) decor.getBackground()).getColor());

        // Back is passed to the page's handleSystemBack. A "handled" answer keeps the activity,
        // while "finish" ends it.
        activity.onBackPressed();
        assertTrue(lastJs().contains("window.handleSystemBack()"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"finish\"");
        idle();
        assertTrue(activity.isFinishing());
        // The finishing flag is reset so exitApp is checked on its own.
        shadowOf(activity).resetIsFinishing();
        page.exitApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smartCutoutClearsTheBackgroundAndKeepsTheSubject() throws Exception {
        PrototypeActivity.NativeBridge page = start();
        // The photo is a red square on white, and the answer is the request id, a PNG data URL and
        // an empty error. The white corner becomes transparent while the red centre keeps its
        // colour.
        page.smartCutout("r1", photo());
        JSONArray answer = cutoutAnswer();
        assertEquals("r1", answer.getString(0));
        assertEquals("", answer.getString(2));
        byte[] png = Base64.decode(answer.getString(1).substring(22), Base64.DEFAULT);
        Bitmap cutout = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(0, Color.alpha(cutout.getPixel(2, 2)));
        assertEquals(Color.RED, cutout.getPixel(32, 32));
    }

    @Test
    public void smartCutoutAnswersErrorsAndStopsWhenCancelled() throws Exception {
        PrototypeActivity.NativeBridge page = start();
        // Data over 8,000,000 characters is refused at once with its message, before any thread
        // starts.
        page.smartCutout("big", "x".repeat(8_000_001));
        idle();
        assertTrue(lastJs().endsWith("(\"big\",\"\",\"图片过大\")"));
        page.smartCutout("bad", "data:image/png;base64,AAAA");
        assertEquals("离线抠图失败，请换一张主体清晰的图片重试", cutoutAnswer().getString(2));

        // A second request while one is running is refused immediately with the busy message.
        // Cancelling the running one still answers under its id, with an empty image.
        page.smartCutout("slow", photo());
        page.smartCutout("next", photo());
        assertTrue(lastJs().endsWith("(\"next\",\"\",\"正在处理上一张图片，请稍后重试\")"));
        page.cancelSmartCutout("slow");
        JSONArray answer = cutoutAnswer();
        assertEquals("slow", answer.getString(0));
        assertEquals("", answer.getString(1));
    }
}
