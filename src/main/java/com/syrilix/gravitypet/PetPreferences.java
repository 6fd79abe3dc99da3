/*
 * Stores pet settings in one private SharedPreferences file and runs two one-time migrations
 * inside get(), which every Context-taking accessor here calls first. get() is synchronized on the
 * class, so two of its calls never run the migrations at once. The first migration resets
 * unsupported skin selections and drops per-skin data for unsupported ids from 0 to 39, except 13.
 * The second copies skin 3 data to skin 2, sets a fixed name, copies web profile entries and
 * artwork, and is marked done only once the artwork step succeeds. Per-skin values use keys such
 * as "pet_name_" plus the skin id.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Preference keys, accessors and one-time migrations for the pet settings.
 */
public final class PetPreferences {
    private PetPreferences() {
    }

    /**
     * File name passed to getSharedPreferences in get(); the migration also writes a second file,
     * "web_pet_profiles".
     */
    public static final String NAME = "pet_preferences";
    public static final String KEY_COLOR = "ball_color";
    public static final String KEY_HUE = "color_hue";
    public static final String KEY_SATURATION = "color_saturation";
    public static final String KEY_BRIGHTNESS = "color_brightness";
    public static final String KEY_GRAVITY_PERCENT = "gravity_percent";
    public static final String KEY_MUSIC_DANCE_PERCENT = "music_dance_percent";
    public static final String KEY_BALL_DIAMETER_DP = "ball_diameter_dp";
    public static final String KEY_OPACITY_PERCENT = "opacity_percent";
    public static final String KEY_PET_MASS = "pet_mass_multiplier";
    public static final String KEY_CUSTOM_ANCHOR_X = "custom_anchor_x";
    public static final String KEY_CUSTOM_ANCHOR_Y = "custom_anchor_y";
    public static final String KEY_SKIN = "selected_skin";
    public static final String KEY_SOFTNESS = "soft_body_softness";
    public static final String KEY_KEYBOARD_GUARD = "keyboard_guard";
    public static final String KEY_SOFT_BODY_ENABLED = "soft_body_enabled";
    public static final String KEY_AI_PROVIDER = "ai_provider";
    /**
     * Combined with a provider name in aiModelKey.
     */
    public static final String KEY_AI_MODEL_PREFIX = "ai_model_";
    public static final String KEY_AI_FREE_MODE = "ai_free_mode";
    public static final int FIXED_GRAVITY_PERCENT = 175;

    public static final String KEY_HIDDEN_SKINS = "hidden_skins";
    /**
     * The only skin whose data removeRetiredSkinData clears.
     */
    private static final int REMOVED_BUILT_IN_SKIN_ID = 14;

    /** Returns the preferences, running the one-time migrations first. */
    public static synchronized SharedPreferences get(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // The done flag goes into the same editor as the removals, so all of them are applied
        // together.
        if (!preferences.getBoolean("countryball_catalog_migrated", false)) {
            SharedPreferences.Editor migrated = preferences.edit()
                    .putBoolean("countryball_catalog_migrated", true);
            // Reset selections and drop stored data for skins outside the
            // supported catalog, except the custom skin 13.
            int selected = preferences.getInt(KEY_SKIN, 0);
            // Only ids from 0 to 999 are checked, e.g. a selection of 1000 or -1 is kept while an
            // unsupported id below 1000 becomes 2.
            if (selected >= 0 && selected < 1_000
                    && !CountryPetEmotion.supports(selected)
                    && selected != 13) {
                migrated.putInt(KEY_SKIN, 2);
            }
            // Covers ids 0 to 39 only; data for unsupported ids above 39 is left alone.
            for (int stale = 0; stale <= 39; stale++) {
                if (!CountryPetEmotion.supports(stale) && stale != 13) {
                    migrated.remove("pet_persona_" + stale)
                            .remove("pet_name_" + stale)
                            .remove("pet_anchor_x_" + stale)
                            .remove("pet_anchor_y_" + stale);
                }
            }
            // apply() updates the in-memory values at once, so the flag is seen on the next call
            // even before the disk write finishes.
            migrated.apply();
        }
        // Once this flag is set, get() does no more than look up the file.
        if (preferences.getBoolean("fafa_identity_migrated", false)) {
            return preferences;
        }
        // Move skin 3 data to skin 2.
        SharedPreferences.Editor editor = preferences.edit();
        // Iterates a snapshot of the stored values; puts made in editor are not visible here until
        // apply.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String oldKey = entry.getKey();
            // For example "pet_anchor_x_3" becomes "pet_anchor_x_2", while "pet_name_13" does not
            // match because it ends in "13", not "_3".
            if (!oldKey.startsWith("pet_") || !oldKey.endsWith("_3")) continue;
            String newKey = oldKey.substring(0, oldKey.length() - 1) + "2";
            // Values already stored for skin 2 are never overwritten.
            if (preferences.contains(newKey)) continue;
            // Values of any other type are not copied.
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(newKey, (String) value);
            } else if (value instanceof Float) {
                editor.putFloat(newKey, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(newKey, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(newKey, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(newKey, (Boolean) value);
            }
        }
        // A selection of skin 3 moves to skin 2.
        if (preferences.getInt(KEY_SKIN, 0) == 3) editor.putInt(KEY_SKIN, 2);
        // Keep the previous name before overwriting it.
        String previousNameKey = preferences.contains("pet_name_2") ? "pet_name_2" : "pet_name_3";
        if (preferences.contains(previousNameKey)
                && !preferences.contains("fafa_identity_previous_name")) {
            editor.putString("fafa_identity_previous_name",
                    preferences.getString(previousNameKey, ""));
        }
        // Replaces any skin 3 name copied into this editor above, since a later put on the same
        // key in one editor wins.
        editor.putString("pet_name_2", "法法");

        // Copy web profile entries from the old built-in key to the new one.
        SharedPreferences profiles = context
                .getSharedPreferences("web_pet_profiles", Context.MODE_PRIVATE);
        // Profile edits are buffered in their own editor and applied only together with the main
        // one below.
        SharedPreferences.Editor profileEditor = profiles.edit();
        String[] profileSuffixes = {":persona", ":voices", ":name"};
        for (String suffix : profileSuffixes) {
            // Each suffix maps one old profile key to the matching new key, copied only when the
            // new key is still absent.
            String oldProfileKey = "builtin:skin_france.png" + suffix;
            String newProfileKey = "builtin:skin_fafa.png" + suffix;
            if (profiles.contains(oldProfileKey)
                    && !profiles.contains(newProfileKey)) {
                profileEditor.putString(newProfileKey,
                        profiles.getString(oldProfileKey, ""));
            }
        }
        // Keep the previous profile name before overwriting it.
        if (profiles.contains("builtin:skin_fafa.png:name")
                && !profiles.contains("fafa_identity_previous_name")) {
            // Keeps the current profile name, stored once, before it is replaced.
            profileEditor.putString("fafa_identity_previous_name",
                    profiles.getString("builtin:skin_fafa.png:name", ""));
        }
        profileEditor.putString("builtin:skin_fafa.png:name",
                "法法");

        // The old artwork is kept; a failed copy leaves the migration to be retried.
        File oldArt = new File(context.getFilesDir(), "edited_skin_3.png");
        File newArt = new File(context.getFilesDir(), "edited_skin_2.png");
        // Nothing to copy when the old file is missing, and an existing new file is never
        // overwritten; either case counts as done.
        boolean migratedArt = !oldArt.isFile() || newArt.exists();
        if (!migratedArt) {
            try {
                // Copies into the app's files directory; the old file stays in place.
                Files.copy(oldArt.toPath(), newArt.toPath());
                migratedArt = true;
            } catch (IOException e) {
                // The failure is logged and neither editor is applied, so the next get() rebuilds
                // the same edits from unchanged data.
                Log.w("PetPreferences",
                        "Retaining legacy artwork; retry migration later", e);
            }
        }
        // Both editors are applied together, and the done flag is written only here.
        if (migratedArt) {
            profileEditor.apply();
            editor.putBoolean("fafa_identity_migrated", true).apply();
        }
        return preferences;
    }

    public static String aiModelKey(String provider) {
        // Plain string concatenation, e.g. provider "x" gives "ai_model_x" and null gives
        // "ai_model_null".
        return KEY_AI_MODEL_PREFIX + provider;
    }

    /**
     * Removes stored data for skin 14 when its built-in face is no longer
     * supported, resetting the selection if it pointed there.
     */
    public static void removeRetiredSkinData(Context context) {
        // Nothing is touched while the face for skin 14 is still supported.
        if (VectorPetFace.supports(REMOVED_BUILT_IN_SKIN_ID)) return;
        // Going through get() means the migrations have already run before these removals.
        SharedPreferences preferences = get(context);
        SharedPreferences.Editor editor = preferences.edit()
                .remove("pet_persona_" + REMOVED_BUILT_IN_SKIN_ID)
                .remove("pet_name_" + REMOVED_BUILT_IN_SKIN_ID)
                .remove("pet_anchor_x_" + REMOVED_BUILT_IN_SKIN_ID)
                .remove("pet_anchor_y_" + REMOVED_BUILT_IN_SKIN_ID);
        // If the selection pointed at the removed skin, it resets to 0.
        if (preferences.getInt(KEY_SKIN, 0) == REMOVED_BUILT_IN_SKIN_ID) {
            editor.putInt(KEY_SKIN, 0);
        }
        editor.apply();
    }

    public static int getColor(Context context) {
        // Returns white when no colour has been stored.
        return get(context).getInt(KEY_COLOR, Color.WHITE);
    }

    public static String getPersona(Context context, int skin) {
        // Missing values read as "", and stored text is trimmed on the way out as well as on the
        // way in.
        return get(context).getString("pet_persona_" + skin, "").trim();
    }

    public static void setPersona(
            Context context, int skin, String persona) {
        get(context).edit()
                .putString("pet_persona_" + skin,
                        persona == null ? "" : persona.trim())
                .apply();
    }

    public static String getPetName(Context context, int skin) {
        String custom = get(context).getString("pet_name_" + skin, "")
                .trim();
        // A blank or whitespace-only custom name falls back to the built-in name for the skin.
        return custom.isEmpty() ? getPetName(skin) : custom;
    }

    public static void setPetName(Context context, int skin, String name) {
        String clean = name == null ? "" : name.trim();
        SharedPreferences.Editor editor = get(context).edit();
        // A blank name removes the key, so getPetName shows the built-in default again.
        if (clean.isEmpty()) editor.remove("pet_name_" + skin);
        else editor.putString("pet_name_" + skin, clean);
        editor.apply();
    }

    public static float getAnchorX(
            Context context, int skin, float fallback) {
        SharedPreferences preferences = get(context);
        // contains() decides whether the per-skin value exists, so skin 13 reads the legacy key
        // only when that value is absent.
        if (preferences.contains("pet_anchor_x_" + skin)) {
            return preferences.getFloat("pet_anchor_x_" + skin, fallback);
        }
        // Skin 13 falls back to the legacy custom anchor keys.
        return skin == 13 ? preferences.getFloat(KEY_CUSTOM_ANCHOR_X, fallback)
                : fallback;
    }

    public static float getAnchorY(
            Context context, int skin, float fallback) {
        SharedPreferences preferences = get(context);
        if (preferences.contains("pet_anchor_y_" + skin)) {
            return preferences.getFloat("pet_anchor_y_" + skin, fallback);
        }
        // Same fallback as getAnchorX, using the legacy Y key.
        return skin == 13 ? preferences.getFloat(KEY_CUSTOM_ANCHOR_Y, fallback)
                : fallback;
    }

    /**
     * Both coordinates are always written together, so a skin has either both per-skin anchors or
     * neither.
     */
    public static void setAnchor(
            Context context, int skin, float x, float y) {
        get(context).edit()
                .putFloat("pet_anchor_x_" + skin, x)
                .putFloat("pet_anchor_y_" + skin, y)
                .apply();
    }

    /**
     * Built-in names by skin id; skins 2 and 3 share a name, and ids without a case, such as 0, 14
     * or 79, get the default.
     */
    public static String getPetName(int skin) {
        switch (skin) {
            case 2: return "法法";
            case 3: return "法法";
            case 13: return "我的桌宠";
            case 18: return "德国";
            case 19: return "欧盟";
            case 20: return "苏联球";
            case 21: return "俄罗斯";
            case 22: return "乌克兰";
            case 23: return "白俄罗斯";
            case 24: return "乌兹别克斯坦";
            case 25: return "哈萨克斯坦";
            case 26: return "格鲁吉亚";
            case 27: return "阿塞拜疆";
            case 28: return "立陶宛";
            case 29: return "摩尔多瓦";
            case 30: return "拉脱维亚";
            case 31: return "吉尔吉斯斯坦";
            case 32: return "塔吉克斯坦";
            case 33: return "亚美尼亚";
            case 34: return "土库曼斯坦";
            case 35: return "爱沙尼亚";
            case 40: return "中国";
            case 41: return "日本";
            case 42: return "韩国";
            case 43: return "朝鲜";
            case 44: return "蒙古";
            case 45: return "英国";
            case 46: return "爱尔兰";
            case 47: return "丹麦";
            case 48: return "瑞典";
            case 49: return "挪威";
            case 50: return "芬兰";
            case 51: return "冰岛";
            case 52: return "荷兰";
            case 53: return "比利时";
            case 54: return "卢森堡";
            case 55: return "瑞士";
            case 56: return "奥地利";
            case 57: return "波兰";
            case 58: return "捷克";
            case 59: return "斯洛伐克";
            case 60: return "匈牙利";
            case 61: return "葡萄牙";
            case 62: return "西班牙";
            case 63: return "意大利";
            case 64: return "希腊";
            case 65: return "克罗地亚";
            case 66: return "斯洛文尼亚";
            case 67: return "塞尔维亚";
            case 68: return "波黑";
            case 69: return "黑山";
            case 70: return "阿尔巴尼亚";
            case 71: return "北马其顿";
            case 72: return "罗马尼亚";
            case 73: return "保加利亚";
            case 74: return "马耳他";
            case 75: return "塞浦路斯";
            case 76: return "安道尔";
            case 77: return "圣马力诺";
            case 78: return "梵蒂冈";
            case 80: return "土耳其";
            case 81: return "摩纳哥";
            case 82: return "列支敦士登";
            default: return "桌宠";
        }
    }
}
