/*
 * Reads the chosen AI provider (default "mimo") and that provider's model from preferences, and
 * reports whether voice replies are possible. Voice requires a known preset, a model that preset
 * lists, and a provider that supportsVoice accepts.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;

/** 按当前供应商和模型判断是否可以使用语音回复。 */
final class SpeechCapability {
    private SpeechCapability() { }

    static Selection current(Context context) {
        SharedPreferences preferences = PetPreferences.get(context);
        String providerId = preferences.getString("ai_provider", "mimo");
        ProviderPreset provider = ProviderPreset.find(providerId);
        // An unknown provider id yields an empty model and no voice support.
        if (provider == null) return new Selection(providerId, "", false);
        String model = preferences.getString(PetPreferences.aiModelKey(providerId), provider.model);
        return new Selection(providerId, model,
                provider.hasModel(model) && supportsVoice(providerId, model));
    }

    static boolean supportsVoice(String providerId, String model) {
        if (providerId == null || model == null || model.trim().isEmpty()) return false;
        // Any non-blank model passes; only the "mimo" and "openai" provider ids decide the answer.
        return "mimo".equals(providerId) || "openai".equals(providerId);
    }

    static final class Selection {
        final String providerId;
        final String model;
        final boolean voiceSupported;

        Selection(String providerId, String model, boolean voiceSupported) {
            this.providerId = providerId;
            this.model = model;
            this.voiceSupported = voiceSupported;
        }
    }
}
