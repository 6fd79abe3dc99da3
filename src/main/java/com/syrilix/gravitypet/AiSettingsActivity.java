/*
 * Builds, entirely in code, a white settings screen that stores or removes an API key under the
 * provider id "mimo" through ApiKeyStore. onCreate sets the window flags and colours, then
 * buildContent assembles a scrolling column with a header, info rows, a masked key field and save
 * and delete buttons. The only shared state is apiKeyInput: buildContent creates it, and the save
 * and delete handlers read and reset it, so buildContent must run before either button can act.
 * Sizes go through dp, and backgrounds come from AppVisualStyle.bordered.
 */
package com.syrilix.gravitypet;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class AiSettingsActivity extends Activity {
    private EditText apiKeyInput;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_SECURE keeps this window out of screenshots and recent-apps thumbnails, so a typed
        // key is not captured there.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        // The light bar flags switch the system icons to dark, which keeps them visible against
        // the white bars set just above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(buildContent());
    }

    private View buildContent() {
        int edge = dp(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(edge, edge, edge, edge);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("‹");
        canvasButton(back, false);
        back.setTextSize(28);
        back.setOnClickListener(view -> finish());
        // The empty spacer added after the title has the same 58dp width, so the weighted title
        // between them stays centred on the screen.
        header.addView(back, new LinearLayout.LayoutParams(dp(58), dp(48)));
        TextView title = text("AI配置", 25, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        View spacer = new View(this);
        header.addView(spacer, new LinearLayout.LayoutParams(dp(58), dp(48)));
        root.addView(header, wrapParams());
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(22), dp(18), dp(22));
        panel.setBackground(AppVisualStyle.bordered(
                Color.WHITE, 0xFFBBBBBB, 24, getResources().getDisplayMetrics().density));
        panel.setElevation(dp(3));
        LinearLayout.LayoutParams panelParams = wrapParams();
        panelParams.topMargin = dp(26);
        root.addView(panel, panelParams);
        panel.addView(infoRow("免费模型", "暂未接入"), wrapParams());
        panel.addView(infoRow("模型厂商", "小米"), wrapParams());
        TextView keyLabel = text("API Key", 17, true);
        LinearLayout.LayoutParams keyLabelParams = wrapParams();
        keyLabelParams.topMargin = dp(18);
        panel.addView(keyLabel, keyLabelParams);
        apiKeyInput = new EditText(this);
        apiKeyInput.setHint("粘贴小米 MiMo API Key");
        apiKeyInput.setSingleLine(true);
        // Excluding the field from autofill stops the platform from offering to fill or save the
        // key.
        apiKeyInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        apiKeyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        apiKeyInput.setTextColor(Color.BLACK);
        apiKeyInput.setHintTextColor(0xFF8B8B8B);
        apiKeyInput.setPadding(dp(16), 0, dp(16), 0);
        apiKeyInput.setBackground(AppVisualStyle.bordered(
                Color.WHITE, 0xFFBBBBBB, 15, getResources().getDisplayMetrics().density));
        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        keyParams.topMargin = dp(12);
        panel.addView(apiKeyInput, keyParams);
        // A stored key is never loaded back into the field; only the hint changes to show that one
        // exists, so the field stays empty until the user types a replacement.
        if (ApiKeyStore.isConfigured(this, "mimo")) {
            apiKeyInput.setHint("已配置；输入新 Key 才会替换");
        }
        panel.addView(infoRow("模型选择", "MiMo"), wrapParams());
        Button save = new Button(this);
        save.setText("保存 AI 设置");
        canvasButton(save, true);
        save.setOnClickListener(view -> saveSettings());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        saveParams.topMargin = dp(24);
        panel.addView(save, saveParams);
        Button delete = new Button(this);
        delete.setText("删除已保存的 Key");
        canvasButton(delete, false);
        // Deleting also clears the field and restores the first hint, so the screen stops showing
        // the configured state.
        delete.setOnClickListener(view -> {
            ApiKeyStore.delete(this, "mimo");
            apiKeyInput.setText("");
            apiKeyInput.setHint("粘贴小米 MiMo API Key");
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        deleteParams.topMargin = dp(10);
        panel.addView(delete, deleteParams);
        // fillViewport lets the column fill the height when its content is short, and the
        // ScrollView still lets it scroll when the keyboard or a small screen leaves too little
        // room.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        return scroll;
    }

    /**
     * The label takes all leftover width through weight 1, and the value sits right-aligned in a
     * fixed 120dp column; both are 54dp tall.
     */
    private LinearLayout infoRow(String name, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(name, 17, true);
        row.addView(label, new LinearLayout.LayoutParams(0, dp(54), 1));
        TextView current = text(value, 15, false);
        current.setTextColor(0xFF666666);
        current.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(current, new LinearLayout.LayoutParams(dp(120), dp(54)));
        return row;
    }

    /**
     * Primary buttons get a black fill and border with white text, and the others get a white
     * fill, a grey border and black text, all with 16dp corners.
     */
    private void canvasButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : Color.BLACK);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setBackground(AppVisualStyle.bordered(
                primary ? Color.BLACK : Color.WHITE,
                primary ? Color.BLACK : 0xFFBBBBBB,
                16,
                getResources().getDisplayMetrics().density));
    }

    private void saveSettings() {
        // Trimming drops whitespace around a pasted key, so a field holding only spaces counts as
        // empty.
        String key = apiKeyInput.getText().toString().trim();
        // An empty field never overwrites anything: it shows one message if a key is already
        // stored and a request to enter a key if not.
        if (key.isEmpty()) {
            Toast.makeText(this, ApiKeyStore.isConfigured(this, "mimo")
                    ? "Key 未改变" : "请先填写 API Key", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The provider preference is written only after save returns; if save throws, the
            // catch shows its message and the field keeps its text so the user can retry.
            ApiKeyStore.save(this, "mimo", key);
            PetPreferences.get(this).edit()
                    .putString("ai_provider", "mimo")
                    .apply();
            Toast.makeText(this, "已加密保存", Toast.LENGTH_SHORT).show();
            // On success the field is emptied so the key no longer sits in the view, and the hint
            // changes to the configured text.
            apiKeyInput.setText("");
            apiKeyInput.setHint("已配置；输入新 Key 才会替换");
        } catch (Exception error) {
            Toast.makeText(this, "保存失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(Color.BLACK);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setGravity(Gravity.START);
        return text;
    }

    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels by the screen density, rounding to the nearest value; for example,
     * 20dp at density 2.75 gives 55px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
