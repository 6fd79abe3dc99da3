/*
 * Holds a fixed table of chat provider presets, each with an endpoint, input hints, flags and an
 * ordered model list whose first entry is the default. Lookups go by id, and the per-model helpers
 * pick reasoning effort, token limits and whether to disable thinking. Where one of these helpers
 * depends on the provider, it checks the id string itself and does not read a flag.
 */
package com.syrilix.gravitypet;

public final class ProviderPreset {
    public final String id, name, baseUrl, model;
    public final String[] models;
    public final String keyHint, modelHint;
    public final boolean visibleInWebSettings;
    public final boolean useMaxCompletionTokens;
    public final boolean disableThinking;

    private ProviderPreset(String id, String name, String baseUrl, String keyHint,
            String modelHint, boolean visibleInWebSettings,
            boolean useMaxCompletionTokens, boolean disableThinking, String... models) {
        // The models array is cloned, so later changes to the caller's array do not reach the
        // preset. At least one model is required, or reading the first entry throws.
        this.id = id; this.name = name; this.baseUrl = baseUrl; this.models = models.clone();
        this.model = this.models[0];
        this.keyHint = keyHint; this.modelHint = modelHint;
        this.visibleInWebSettings = visibleInWebSettings;
        this.useMaxCompletionTokens = useMaxCompletionTokens;
        this.disableThinking = disableThinking;
    }

    static ProviderPreset custom(String name, String baseUrl, String model) {
        // Custom presets share the id "custom", are visible, set no completion-token or thinking
        // flags, and offer only the given model.
        return new ProviderPreset("custom", name, baseUrl, "输入 API Key",
                "OpenAI 兼容接口", true, false, false, model);
    }

    /**
     * The array order sets the search order for find; ids are unique, so each lookup matches at
     * most one entry.
     */
    public static final ProviderPreset[] ALL = {
            new ProviderPreset("doubao", "火山方舟", "https://ark.cn-beijing.volces.com/api/v3",
                    "粘贴火山方舟 API Key", "选择已核对的方舟模型 ID", true, false, true,
                    "doubao-seed-2-0-lite-260215", "doubao-seed-2-0-pro-260215",
                    "doubao-seed-2-0-mini-260428", "doubao-seed-2-0-lite-260428",
                    "doubao-seed-1-8-251228", "doubao-seed-1-6-251015",
                    "doubao-seed-1-6-flash-250715"),
            new ProviderPreset("openai", "OpenAI", "https://api.openai.com/v1",
                    "粘贴 OpenAI API Key", "选择账号已经开通的 OpenAI 模型",
                    true, true, false,
                    "gpt-5.4-mini", "gpt-5.4", "gpt-5.4-nano", "gpt-5-mini",
                    "gpt-4.1", "gpt-4.1-mini", "gpt-4o", "gpt-4o-mini"),
            new ProviderPreset("mimo", "小米 MiMo", "https://api.xiaomimimo.com/v1",
                    "粘贴小米 MiMo 国内按量 API Key",
                    "Token Plan 或海外 Key 的服务地址不同，不能与国内按量 Key 混用", true, true, true,
                    "mimo-v2.5", "mimo-v2.5-pro"),
            new ProviderPreset("zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4",
                    "粘贴智谱开放平台 API Key", "GLM-4.7-Flash 是官方免费模型",
                    true, false, true,
                    "glm-4.7-flash", "glm-5.2", "glm-5.1", "glm-5", "glm-5-turbo",
                    "glm-4.7", "glm-4.7-flashx", "glm-4.6", "glm-4.5-air", "glm-4-long"),
            new ProviderPreset("hunyuan", "腾讯混元", "https://tokenhub.tencentmaas.com/v1",
                    "粘贴 TokenHub 广州站 API Key",
                    "当前使用 TokenHub 广州站；海外站 Key 与广州站不互通", true, false, true,
                    "hy4-preview", "hy3", "hy3-202608", "hy-role-latest", "hy-role"),
            new ProviderPreset("deepseek", "DeepSeek", "https://api.deepseek.com",
                    "粘贴 DeepSeek API Key", "", false, false, false, "deepseek-chat"),
            new ProviderPreset("kimi", "Kimi", "https://api.moonshot.cn/v1",
                    "粘贴 Kimi API Key", "", false, false, false, "kimi-k2.6"),
            new ProviderPreset("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1",
                    "粘贴 DashScope API Key", "", false, false, false, "qwen-plus")
    };

    public static ProviderPreset find(String id) {
        if (id == null) return null;
        // Matching is exact and case-sensitive, with no trimming.
        for (ProviderPreset preset : ALL) if (preset.id.equals(id)) return preset;
        return null;
    }

    /**
     * The id looked up is in ALL, so this never returns null.
     */
    public static ProviderPreset defaultPreset() { return find("mimo"); }

    public String reasoningEffort(String selectedModel) {
        // An empty string means no effort value applies. For the "openai" preset, "gpt-5-mini-x"
        // gives "minimal", "gpt-5.4-nano" gives "none", and "gpt-4o" gives "".
        if (!"openai".equals(id) || selectedModel == null) return "";
        if (selectedModel.equals("gpt-5-mini") || selectedModel.startsWith("gpt-5-mini-")) return "minimal";
        if (selectedModel.startsWith("gpt-5.4")) return "none";
        return "";
    }

    /**
     * The gpt-5-mini family under the "openai" id gets 128 tokens for a connection test and 512
     * otherwise. Every other pairing gets 24 and 192.
     */
    public int completionTokenLimit(String selectedModel, boolean connectionTest) {
        if ("openai".equals(id) && selectedModel != null
                && (selectedModel.equals("gpt-5-mini") || selectedModel.startsWith("gpt-5-mini-"))) {
            return connectionTest ? 128 : 512;
        }
        return connectionTest ? 24 : 192;
    }

    public boolean shouldDisableThinking(String selectedModel) {
        // The check needs the flag and an exact listed model, untrimmed, so a custom model name or
        // one with padding keeps thinking enabled.
        if (!disableThinking || selectedModel == null) return false;
        for (String candidate : models) if (candidate.equals(selectedModel)) return true;
        return false;
    }

    public boolean hasModel(String selectedModel) {
        if (selectedModel == null) return false;
        // Unlike shouldDisableThinking, surrounding whitespace is ignored here, so " mimo-v2.5 "
        // still matches.
        String normalized = selectedModel.trim();
        for (String candidate : models) if (candidate.equals(normalized)) return true;
        return false;
    }

    public static boolean isValidModelId(String model) {
        if (model == null) return false;
        // The checks run on the trimmed text: it must be 1 to 160 characters with no control
        // characters. Inner spaces and any other characters pass.
        model = model.trim();
        if (model.isEmpty() || model.length() > 160) return false;
        for (int i = 0; i < model.length(); i++) {
            if (Character.isISOControl(model.charAt(i))) return false;
        }
        return true;
    }
}
