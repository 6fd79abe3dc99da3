/*
 * Lists the preset voice names for the "mimo" and "openai" providers and resolves which voice to
 * use. The order is a per-pet choice, then the global choice, then the first preset, with "mimo"
 * also accepting stored custom voices. summary packs the current provider's options and selection
 * into JSON.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Provides exact MiMo/OpenAI voice values and the per-pet/global override. */
final class VoiceSettings {

    static final String[] MIMO = {
            "mimo_default", "冰糖", "茉莉", "苏打", "白桦", "Mia", "Chloe", "Milo", "Dean"
    };
    static final String[] OPENAI = {
            "coral", "alloy", "ash", "ballad", "echo", "fable", "onyx", "nova", "sage",
            "shimmer", "verse", "marin", "cedar"
    };

    /**
     * Unknown providers get an empty list, so no preset validates and selected returns "".
     */
    static String[] voices(String providerId) {
        return "mimo".equals(providerId) ? MIMO
                : "openai".equals(providerId) ? OPENAI : new String[0];
    }

    /**
     * The match is exact and case-sensitive; a null voice never matches.
     */
    static boolean valid(String providerId, String voice) {
        for (String option : voices(providerId)) if (option.equals(voice)) return true;
        return false;
    }

    /** Preset voices are valid for their provider; MiMo also accepts saved custom voices. */
    static boolean valid(Context context, String providerId, String voice) {
        return valid(providerId, voice)
                || "mimo".equals(providerId) && CustomVoices.exists(context, voice);
    }

    static String selected(Context context, String providerId) {
        SharedPreferences preferences = PetPreferences.get(context);
        String selected = preferences.getString("speech_voice_" + providerId, "");
        String[] options = voices(providerId);
        // Falls back to the first preset, e.g. "coral" for openai, when the stored value is
        // missing or no longer valid.
        return valid(context, providerId, selected) ? selected
                : options.length == 0 ? "" : options[0];
    }

    static String forPet(Context context, String providerId, int skin) {
        try {
            // Per-pet voices are a JSON object stored under "pet_voices_<skin>" and keyed by
            // provider id. Malformed JSON or an invalid entry falls through to the global choice.
            String voice = new JSONObject(PetPreferences.get(context)
                    .getString("pet_voices_" + skin, "{}")).optString(providerId, "");
            if (valid(context, providerId, voice)) return voice;
        } catch (Exception ignored) {}
        return selected(context, providerId);
    }

    static String summary(Context context) {
        try {
            String providerId = SpeechCapability.current(context).providerId;
            JSONArray voices = new JSONArray();
            for (String value : voices(providerId)) {
                // The "mimo_default" entry gets a display name; other presets use their id as the
                // name, and custom voices are appended as stored.
                voices.put(new JSONObject().put("id", value)
                        .put("name", "mimo_default".equals(value) ? "默认音色" : value));
            }
            if ("mimo".equals(providerId)) {
                JSONArray custom = CustomVoices.list(context);
                for (int i = 0; i < custom.length(); i++) voices.put(custom.getJSONObject(i));
            }
            return new JSONObject()
                    .put("provider", providerId)
                    .put("selected", selected(context, providerId))
                    .put("voices", voices).toString();
        } catch (Exception e) {
            // Any JSON or lookup failure yields an empty object instead of an exception.
            return "{}";
        }
    }
}
