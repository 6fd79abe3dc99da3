package com.syrilix.gravitypet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Home screen. Every setting lives in PetPreferences, and the screen is rebound from it rather
 * than kept in fields.
 */
public final class MainActivity extends Activity implements HomeView.Listener {
    private static final int MUSIC_PERMISSION_REQUEST = 802;

    private HomeView home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        home = new HomeView(this, this);
        setContentView(home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume, so changes made in other activities or in system settings show
        // up here.
        bindHome();
    }

    void bindHome() {
        SharedPreferences preferences = PetPreferences.get(this);
        home.bind(musicEnabled(preferences),
                preferences.getBoolean(PetPreferences.KEY_KEYBOARD_GUARD, false),
                preferences.getInt(PetPreferences.KEY_BALL_DIAMETER_DP, 52),
                preferences.getInt(PetPreferences.KEY_GRAVITY_PERCENT, 175));
        home.bindSelectedPet(preferences.getInt(PetPreferences.KEY_SKIN, 2));
    }

    private boolean musicEnabled(SharedPreferences preferences) {
        // The switch shows as on only while the microphone permission is granted and the stored
        // percent is above zero. Revoking the permission turns it off on the next resume, but the
        // stored percent stays as it was.
        return checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                && preferences.getInt(PetPreferences.KEY_MUSIC_DANCE_PERCENT, 50) > 0;
    }

    @Override
    public void onIsland() {
        onSummon();
    }

    @Override
    public void onSummon() {
        int skin = PetPreferences.get(this).getInt(PetPreferences.KEY_SKIN, 2);
        // Without overlay permission this only opens the system page. The user has to press summon
        // again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "请允许桌宠显示在其他应用上层", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, OverlayPetService.class);
        intent.setAction("com.syrilix.gravitypet.action.SUMMON_PET");
        intent.putExtra("skin_id", skin);
        intent.putExtra("summon_name", PetPreferences.getPetName(this, skin));
        intent.putExtra("announce_summon", true);
        try {
            // Any RuntimeException from starting the service becomes a toast instead of a crash.
            startForegroundService(intent);
        } catch (RuntimeException ignored) {
            Toast.makeText(this, "桌宠启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRecall() {
        OverlayPetService.recallAll(this);
        Toast.makeText(this, "已回收全部桌宠", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPetSelection() {
        SharedPreferences preferences = PetPreferences.get(this);
        Set<String> hidden = preferences.getStringSet(
                PetPreferences.KEY_HIDDEN_SKINS, Collections.emptySet());
        int selected = preferences.getInt(PetPreferences.KEY_SKIN, 2);
        // Keys run densely from 0 to n-1 in insertion order, so key i is the skin shown on
        // buttons[i].
        Map<Integer, Integer> skins = new HashMap<>();
        for (int id = 2; id <= 82; id++) {
            // Id 13 counts only when its skin file exists. Id 3 is never listed. Every other id
            // needs a non-zero built-in resource.
            boolean available = id == 13 ? PetMakerActivity.skinFile(this, id).isFile()
                    : id != 3 && PetMakerActivity.builtInSkinResource(id) != 0;
            if (available && !hidden.contains(String.valueOf(id))) skins.put(skins.size(), id);
        }
        Button[] buttons = new Button[skins.size()];
        // This is a one-slot holder, so listeners built before the dialog exists can dismiss it.
        // The slot is filled by show() before any button can be clicked.
        AlertDialog[] dialogs = new AlertDialog[1];
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), 0, dp(16), dp(8));
        for (int i = 0; i < buttons.length; i++) {
            int skin = skins.get(i);
            Button button = new Button(this);
            button.setText(PetPreferences.getPetName(this, skin));
            mark(button, skin == selected);
            // The listener gets the list index, not the skin id; selectPet maps the index back
            // through skins.
            button.setOnClickListener(new SelectPetListener(this, i, preferences, skins, buttons, dialogs));
            button.setOnLongClickListener(v -> {
                editPet(skin, v);
                return true;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
            params.topMargin = dp(8);
            list.addView(button, params);
            buttons[i] = button;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        dialogs[0] = new AlertDialog.Builder(this)
                .setTitle("选择桌宠（长按可改名或隐藏）")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .show();
    }

    private void editPet(int skin, View button) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(PetPreferences.getPetName(this, skin));
        AppVisualStyle.styleInput(input, getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(dp(20), dp(8), dp(20), 0);
        frame.addView(input);
        AlertDialog editor = new AlertDialog.Builder(this)
                .setTitle("桌宠名字")
                .setView(frame)
                .setNegativeButton("取消", null)
                .setNeutralButton("隐藏", null)
                .setPositiveButton("保存", null)
                .show();
        // Buttons exist only after show(). Replacing their click listener also stops the automatic
        // dismiss, so the editor closes only when a listener dismisses it.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new RenamePetListener(this, input, skin, button, editor));
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            AlertDialog confirm = new AlertDialog.Builder(this)
                    .setTitle("隐藏桌宠")
                    .setMessage("隐藏后，" + PetPreferences.getPetName(this, skin) + "不再出现在桌宠列表中。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("隐藏", null)
                    .show();
            // As with the editor, the confirm dialog stays open until hidePet dismisses it.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new HidePetListener(this, confirm, skin, editor, button));
        });
    }

    private void mark(Button button, boolean selected) {
        float density = getResources().getDisplayMetrics().density;
        if (selected) AppVisualStyle.stylePrimary(button, density);
        else AppVisualStyle.styleSecondary(button, density);
    }

    @Override
    public void onImport() {
        startActivity(new Intent(this, PetMakerActivity.class));
    }

    @Override
    public void onDraw() {
        startActivity(new Intent(this, PetMakerActivity.class).putExtra(PetMakerActivity.EXTRA_DRAW, true));
    }

    @Override
    public void onAiSettings() {
        startActivity(new Intent(this, AiSettingsActivity.class));
    }

    @Override
    public void onMusicChanged(boolean enabled) {
        if (!enabled) {
            setMusicDanceEnabled(false, "音乐律动已关闭");
        } else if (checkSelfPermission("android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED) {
            setMusicDanceEnabled(true, "音乐律动已开启");
        } else {
            // The stored setting changes only in onRequestPermissionsResult, once the user has
            // answered.
            requestPermissions(new String[] { "android.permission.RECORD_AUDIO" },
                    MUSIC_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MUSIC_PERMISSION_REQUEST) return;
        // An empty result, such as an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        setMusicDanceEnabled(granted, granted ? "音乐律动已开启" : "需要麦克风权限才能感受音乐节奏");
        // Rebinds so the switch shows the outcome, which may be off after a denial.
        bindHome();
    }

    private void setMusicDanceEnabled(boolean enabled, String message) {
        // Stored as a percent: on always means 50 and off means 0. Readers treat anything above 0
        // as on.
        PetPreferences.get(this).edit()
                .putInt(PetPreferences.KEY_MUSIC_DANCE_PERCENT, enabled ? 50 : 0)
                .apply();
        // A running service re-reads the music setting only on a start command. When the service
        // isn't running, nothing is started.
        if (OverlayPetService.isRunning()) {
            startService(new Intent(this, OverlayPetService.class)
                    .setAction("com.syrilix.gravitypet.action.REFRESH_MUSIC"));
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGuardChanged(boolean enabled) {
        PetPreferences.get(this).edit().putBoolean(PetPreferences.KEY_KEYBOARD_GUARD, enabled).apply();
    }

    @Override
    public void onSizeChanged(int diameterDp) {
        PetPreferences.get(this).edit().putInt(PetPreferences.KEY_BALL_DIAMETER_DP, diameterDp).apply();
        // Resizes live pets at once, in addition to the preference change the service also listens
        // for.
        OverlayPetService.previewPetSizeIfRunning(diameterDp);
    }

    @Override
    public void onGravityChanged(int percent) {
        PetPreferences.get(this).edit().putInt(PetPreferences.KEY_GRAVITY_PERCENT, percent).apply();
    }

    private int dp(int value) {
        // Rounds to whole pixels. For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Saves the chosen skin, highlights only the tapped index, closes the list and refreshes the
     * home screen.
     */
    static void selectPet(MainActivity activity, int index,
            SharedPreferences preferences, Map<Integer, Integer> skins, Button[] buttons, AlertDialog[] dialogs, View v) {
        preferences.edit().putInt(PetPreferences.KEY_SKIN, skins.get(index)).apply();
        for (int i = 0; i < buttons.length; i++) activity.mark(buttons[i], i == index);
        dialogs[0].dismiss();
        activity.bindHome();
    }

    static void renamePet(MainActivity activity, EditText input, int skin,
            View button, AlertDialog editor, View v) {
        PetPreferences.setPetName(activity, skin, input.getText().toString());
        ((TextView) button).setText(PetPreferences.getPetName(activity, skin));
        editor.dismiss();
    }

    static void hidePet(MainActivity activity, AlertDialog confirm, int skin,
            AlertDialog editor, View button, View v) {
        SharedPreferences preferences = PetPreferences.get(activity);
        // The set from getStringSet must not be modified, so a copy is changed and stored as a new
        // instance.
        Set<String> hidden = new HashSet<>(preferences.getStringSet(
                PetPreferences.KEY_HIDDEN_SKINS, Collections.emptySet()));
        hidden.add(String.valueOf(skin));
        preferences.edit().putStringSet(PetPreferences.KEY_HIDDEN_SKINS, hidden).apply();
        // Hides the button in the open list. Lists built later skip the id through the hidden set.
        button.setVisibility(View.GONE);
        confirm.dismiss();
        editor.dismiss();
    }
}
