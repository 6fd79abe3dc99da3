package com.syrilix.gravitypet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void summonStartsTheSelectedPetOnceOverlaysAreAllowedAndRecallCollectsThem() {
        // Skin 40 is saved before launch. The summon intent must carry that id and its display
        // name.
        PetPreferences.get(app).edit().putInt(PetPreferences.KEY_SKIN, 40).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeView home = (HomeView) all(decor(activity), HomeView.class).get(0);
        // With overlays denied, summon opens the overlay-permission screen and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        home.getSummonButton().performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        home.getSummonButton().performClick();
        Intent summon = shadowOf(app).getNextStartedService();
        assertEquals(OverlayPetService.class.getName(), summon.getComponent().getClassName());
        assertEquals("com.syrilix.gravitypet.action.SUMMON_PET", summon.getAction());
        assertEquals(40, summon.getIntExtra("skin_id", 0));
        assertEquals("中国", summon.getStringExtra("summon_name"));

        home.getRecallButton().performClick();
        assertEquals("已回收全部桌宠", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingASkinSavesItMarksItAndShowsItOnTheIsland() {
        // Even with a saved skin, the preview stays hidden until something is picked in the
        // picker.
        PetPreferences.get(app).edit().putInt(PetPreferences.KEY_SKIN, 13).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView preview = (ImageView) described(decor(activity), "选择桌宠", ImageView.class);
        assertEquals(View.GONE, preview.getVisibility());
        described(decor(activity), "选择桌宠", View.class).performClick();

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Button japan = (Button) text(picker.getWindow().getDecorView(), "日本");
        japan.performClick();
        // The "日本" button is skin 41. The chosen button is marked by white text.
        assertEquals(41, PetPreferences.get(app).getInt(PetPreferences.KEY_SKIN, 0));
        assertEquals(Color.WHITE, japan.getCurrentTextColor());
        assertFalse(picker.isShowing());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertTrue(preview.getDrawable() != null);
    }

    @Test
    public void longPressingAPetRenamesItAndHidesItFromThePicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onPetSelection();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Button japan = (Button) text(picker.getWindow().getDecorView(), "日本");
        japan.performLongClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // Leading and trailing spaces are trimmed from the new name.
        all(editor.getWindow().getDecorView(), EditText.class).get(0).setText(" 小日 ");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("小日", PetPreferences.getPetName(app, 41));
        assertEquals("小日", japan.getText().toString());
        assertFalse(editor.isShowing());

        japan.performLongClick();
        editor = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button asks for confirmation first. The editor stays open until the
        // confirmation is accepted.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(editor.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(editor.isShowing());
        assertEquals(View.GONE, japan.getVisibility());
        // Hidden pets are stored as a set of skin ids in string form.
        assertEquals(Collections.singleton("41"),
                PetPreferences.get(app).getStringSet(PetPreferences.KEY_HIDDEN_SKINS, null));

        // Reopening the picker leaves the hidden pet out entirely, not just invisible.
        picker.dismiss();
        activity.onPetSelection();
        ArrayList<View> found = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(found, "小日", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.isEmpty());
    }

    @Test
    public void controlsWriteTheirKeysAndMusicAsksForTheMicrophone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Switch> switches = all(decor(activity), Switch.class);
        List<SeekBar> bars = all(decor(activity), SeekBar.class);
        // Controls are picked by tree order: switch 0 is music, switch 1 is the keyboard guard,
        // bar 0 is diameter, bar 1 is gravity. Progress 36 saves 60 dp and 75 saves 100 percent,
        // so progress is not stored as is.
        switches.get(1).setChecked(true);
        bars.get(0).setProgress(36);
        bars.get(1).setProgress(75);
        SharedPreferences preferences = PetPreferences.get(app);
        assertTrue(preferences.getBoolean("keyboard_guard", false));
        assertEquals(60, preferences.getInt("ball_diameter_dp", 0));
        assertEquals(100, preferences.getInt("gravity_percent", 0));

        Switch music = switches.get(0);
        music.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, request.requestedPermissions);
        // A denial stores 0 and unchecks the switch. Once the permission is granted, checking it
        // stores 50.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, preferences.getInt("music_dance_percent", -1));
        assertFalse(music.isChecked());
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        music.setChecked(true);
        assertEquals(50, preferences.getInt("music_dance_percent", -1));
    }

    @Test
    public void homeOpensTheMakerAndAiSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Import and draw both open PetMakerActivity; only EXTRA_DRAW tells them apart.
        described(decor(activity), "导入", View.class).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PetMakerActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra(PetMakerActivity.EXTRA_DRAW, false));
        described(decor(activity), "绘制", View.class).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(PetMakerActivity.EXTRA_DRAW, false));
        ((View) text(decor(activity), "AI配置").getParent()).performClick();
        assertEquals(AiSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static View decor(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Returns the first TextView, including subclasses such as Button, with exactly this text.
     * get() throws if none matches.
     */
    static View text(View root, String text) {
        return all(root, android.widget.TextView.class).stream()
                .filter(v -> text.equals(v.getText().toString())).findFirst().get();
    }

    /**
     * String.valueOf turns a missing description into "null", so such views only match that
     * literal.
     */
    private static View described(View root, String description, Class<? extends View> type) {
        return all(root, type).stream()
                .filter(v -> description.contentEquals(String.valueOf(v.getContentDescription())))
                .findFirst().get();
    }

    /**
     * Depth-first, parent before children. Callers index the result, such as get(0) or get(1), so
     * this order matters.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
