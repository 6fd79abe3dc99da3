/*
 * Validates, stores and reloads one user-defined chat provider, kept as JSON in preferences under
 * STORAGE_KEY. parse checks the name and model and normalises the base URL through cleanBaseUrl.
 * load returns null when the saved data is missing or invalid. resolve uses the saved provider for
 * id "custom" and looks up a built-in preset otherwise. serialize writes the three fields that
 * parse reads back.
 */
package com.syrilix.gravitypet;

import android.content.Context;

import java.net.URI;

import org.json.JSONObject;

final class CustomAiProvider {
    static final String STORAGE_KEY = "ai_custom_provider";

    /**
     * Accepts only https URLs that have a host and no user info, query or fragment. Any failure,
     * including a null value or an unparsable URI, becomes one IllegalArgumentException with a
     * user-facing message.
     */
    static String cleanBaseUrl(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
                throw new IllegalArgumentException();
            String baseUrl = uri.toASCIIString();
            while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            String endpoint = "/chat/completions";
            return baseUrl.endsWith(endpoint)
                    ? baseUrl.substring(0, baseUrl.length() - endpoint.length()) : baseUrl;
        } catch (Exception error) {
            throw new IllegalArgumentException("请填写 HTTPS 服务地址，不要包含 Key、查询参数或账号密码");
        }
    }

    static ProviderPreset parse(String json) throws Exception {
        JSONObject value = new JSONObject(json);
        String name = value.optString("name").trim();
        String model = value.optString("model").trim();
        if (name.isEmpty() || name.length() > 60)
            throw new IllegalArgumentException("请填写 1–60 字的配置名称");
        // A model ID containing any control character is rejected.
        if (model.isEmpty() || model.length() > 200 || model.matches(".*[\\p{Cntrl}].*"))
            throw new IllegalArgumentException("请填写有效的模型 ID");
        return ProviderPreset.custom(name, cleanBaseUrl(value.optString("baseUrl")), model);
    }

    static ProviderPreset load(Context context) {
        try {
            // A missing or malformed stored value makes parse throw, so load returns null instead
            // of failing.
            return parse(PetPreferences.get(context).getString(STORAGE_KEY, ""));
        } catch (Exception ignored) {
            return null;
        }
    }

    static ProviderPreset resolve(Context context, String id) {
        return "custom".equals(id) ? load(context) : ProviderPreset.find(id);
    }

    static String serialize(ProviderPreset preset) throws Exception {
        return new JSONObject()
                .put("name", preset.name)
                .put("baseUrl", preset.baseUrl)
                .put("model", preset.model)
                .toString();
    }
}
