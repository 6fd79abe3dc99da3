package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.syrilix.gravitypet.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class AiSettingsActivityTest {
    @Test
    public void savesTheMimoKeyEncryptedRefusesAnEmptyOneAndDeletesIt() {
        // Installed first, before the activity is built or any ApiKeyStore call runs.
        AndroidKeyStoreStandIn.install();
        AiSettingsActivity activity = Robolectric.buildActivity(AiSettingsActivity.class).setup().get();
        EditText input = MainActivityTest.all(activity.getWindow().getDecorView(), EditText.class).get(0);
        Button save = (Button) MainActivityTest.text(activity.getWindow().getDecorView(), "保存 AI 设置");
        save.performClick();
        assertEquals("请先填写 API Key", ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are trimmed before saving, since the load below returns
        // "mimo-secret".
        input.setText("  mimo-secret ");
        save.performClick();
        assertEquals("已加密保存", ShadowToast.getTextOfLatestToast());
        assertEquals("mimo-secret", ApiKeyStore.load(activity, "mimo"));
        assertEquals("mimo", PetPreferences.get(activity).getString("ai_provider", ""));
        // Saving the same key a second time is reported as unchanged.
        save.performClick();
        assertEquals("Key 未改变", ShadowToast.getTextOfLatestToast());

        // Deleting makes load return an empty string and leaves the input showing its hint.
        MainActivityTest.text(activity.getWindow().getDecorView(), "删除已保存的 Key").performClick();
        assertEquals("", ApiKeyStore.load(activity, "mimo"));
        assertEquals("粘贴小米 MiMo API Key", input.getHint().toString());
    }
}
