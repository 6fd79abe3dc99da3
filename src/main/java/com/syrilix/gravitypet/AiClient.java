/*
 * Sends one chat turn to the configured provider's /chat/completions endpoint on a caller-supplied
 * executor and streams the reply back. chat reads preferences to pick the provider, model and API
 * key, then builds a JSON request from a system prompt, the replayed ConversationHistory and the
 * new user text. readStreamingReply parses the server-sent data lines, and emitCompleteSentences
 * cuts finished sentences out of a pending buffer. Every callback is posted to the main looper and
 * rechecks the RequestHandle there. The history object is shared across calls and guarded by its
 * own monitor.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Streams chat replies from the active OpenAI-compatible endpoint. */
public final class AiClient {
    /**
     * Cap on the accumulated reply length; a token that would push the total past it aborts the
     * stream with an error instead of truncating.
     */
    private static final int MAX_STREAMED_REPLY_CHARS = 100_000;

    /**
     * Main-thread handler through which every Callback method is invoked, since the request itself
     * runs on the executor.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Recent conversation messages, tied to the provider, model and persona they were made with. */
    static final class ConversationHistory {
        /**
         * Role/content objects, at most ten after each successful turn, replayed verbatim into the
         * next request.
         */
        private final List<JSONObject> messages = new ArrayList<>();
        /**
         * Joined provider id, model, skin, pet name and persona for the stored turns; it starts
         * empty, so the first chat call always clears the list and adopts its own identity.
         */
        private String identity = "";

        /**
         * Synchronized on the same monitor that chat locks, so a reset cannot interleave with a
         * replay or an append.
         */
        synchronized void reset() {
            messages.clear();
            identity = "";
        }
    }

    /**
     * All methods run on the main thread; onSentence may fire several times before at most one of
     * onSuccess or onError, and none fire once the handle is cancelled.
     */
    public interface Callback {
        /** Final streamed reply text. */
        void onSuccess(String reply);
        /** A complete sentence, delivered while generation continues. */
        void onSentence(String sentence);
        void onError(String message);
    }

    private AiClient() {}

    /**
     * Returns at once with a handle attached to the submitted task; the early cancel check skips
     * work for a request cancelled while still queued.
     */
    public static RequestHandle chat(
            Context context,
            int skin,
            String userText,
            ConversationHistory history,
            ExecutorService executor,
            Callback callback) {
        // Only the application context is captured by the background task, so an activity passed
        // in is not held for the request's lifetime.
        Context appContext = context.getApplicationContext();
        RequestHandle handle = new RequestHandle();
        handle.attach(executor.submit(() -> {
            HttpURLConnection connection = null;
            JSONObject userMessage = null;
            try {
                if (handle.isCancelled()) return;
                SharedPreferences prefs = PetPreferences.get(appContext);
                String providerId = prefs.getString("ai_provider", "mimo");
                ProviderPreset provider = CustomAiProvider.resolve(appContext, providerId);
                if (provider == null || !provider.visibleInWebSettings) {
                    throw new IllegalStateException("已保存的模型厂商不可用，请重新配置");
                }
                // Free mode defaults to on when no key is saved for this provider, but an explicit
                // preference wins; when it is on, the request ends with an error here.
                boolean freeModeByDefault = !ApiKeyStore.isConfigured(appContext, providerId);
                boolean freeMode = prefs.getBoolean("ai_free_mode", freeModeByDefault);
                if (freeMode) {
                    throw new IllegalStateException("免费模型暂未接入，请在 AI 配置中关闭免费模型");
                }
                String model = prefs.getString(
                        PetPreferences.aiModelKey(providerId),
                        provider.model);
                // The saved model is validated before trimming, so hasModel sees the stored value
                // exactly as saved.
                if (!provider.hasModel(model)) {
                    throw new IllegalStateException("已保存的模型不在当前厂商列表中，请重新配置");
                }
                model = model.trim();

                String apiKey = ApiKeyStore.load(appContext, providerId);
                if (apiKey.isEmpty()) throw new IllegalStateException("请先在 AI 设置中填写 API Key");

                JSONObject request = new JSONObject();
                request.put("model", model);
                request.put("stream", true);
                // Providers differ in the name of the token-limit field; useMaxCompletionTokens
                // picks which field carries the same limit.
                request.put(provider.useMaxCompletionTokens ? "max_completion_tokens" : "max_tokens",
                        provider.completionTokenLimit(model, false));
                if (provider.shouldDisableThinking(model)) {
                    request.put("thinking", new JSONObject().put("type", "disabled"));
                }
                String reasoningEffort = provider.reasoningEffort(model);
                if (!reasoningEffort.isEmpty()) {
                    request.put("reasoning_effort", reasoningEffort);
                }
                JSONArray messages = new JSONArray();
                String petName = PetPreferences.getPetName(appContext, skin);
                String persona = PetPreferences.getPersona(appContext, skin);
                String identity = providerId + "\n" + model + "\n" + skin
                        + "\n" + petName + "\n" + persona;
                StringBuilder systemPrompt = new StringBuilder()
                        .append("你是用户手机屏幕上的桌宠，名字叫").append(petName)
                        .append("，也属于桌宠。请始终以这个角色的身份，用自然、简短的中文回答。")
                        .append("口语对话优先用1至2句，通常不超过60字。");
                if (!persona.isEmpty()) {
                    systemPrompt.append("\n这是用户为你设定的人设，请按照它的性格、身份、语气和关系进行对话：\n")
                            .append(persona);
                }
                // The system prompt uses the developer role only for the provider whose id is
                // "openai", and the system role for every other provider.
                messages.put(new JSONObject()
                        .put("role", "openai".equals(provider.id) ? "developer" : "system")
                        .put("content", systemPrompt.toString()));
                // History is dropped when provider, model, skin, name or persona change;
                // otherwise the stored recent messages are replayed before the new one.
                synchronized (history) {
                    // Example: changing the persona changes identity, so the old turns are cleared
                    // and only the system prompt and the new user text are sent.
                    if (!identity.equals(history.identity)) {
                        history.messages.clear();
                        history.identity = identity;
                    }
                    for (JSONObject previous : history.messages) {
                        messages.put(previous);
                    }
                }
                // Kept in a local so it joins history only after a non-empty reply; a failed turn
                // leaves history untouched.
                userMessage = new JSONObject().put("role", "user").put("content", userText);
                messages.put(userMessage);
                request.put("messages", messages);

                URL url = new URL(provider.baseUrl + "/chat/completions");
                connection = (HttpURLConnection) url.openConnection();
                // Registered with the handle before any network I/O and released again in the
                // finally block.
                handle.track(connection);
                // Redirects are not followed, so a 3xx status lands in the error branch below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(60_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }

                // Only a 2xx status streams from getInputStream; any other status reads the error
                // stream, which may be null, and readAll turns that into an empty string.
                int code = connection.getResponseCode();
                InputStream stream = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                if (code < 200 || code >= 300) {
                    String response = readAll(stream, 64_000);
                    String message = response;
                    try {
                        // An error body shaped like {"error":{...}} yields the first non-blank of
                        // message_zh, message or the raw body; a non-JSON body keeps the raw text.
                        JSONObject error = new JSONObject(response).optJSONObject("error");
                        if (error != null) message = firstNonBlank(
                                error.optString("message_zh"),
                                error.optString("message"),
                                response);
                    } catch (Exception ignored) {
                    }
                    // Masks the API key if the server echoed it back, before the text is shortened
                    // to 90 characters for display.
                    message = message.replace(apiKey, "••••");
                    throw new IllegalStateException("接口返回 " + code + "：" + shorten(message, 90));
                }
                // On cancellation this returns an empty string, which throws below, but the catch
                // stays silent because the handle is cancelled.
                String reply = readStreamingReply(stream, callback, handle);
                if (reply.isEmpty()) throw new IllegalStateException("模型没有返回文字内容");

                // Appends the user and assistant pair, then drops the oldest entries beyond ten,
                // keeping the last five exchanges.
                synchronized (history) {
                    history.messages.add(userMessage);
                    history.messages.add(new JSONObject().put("role", "assistant").put("content", reply));
                    while (history.messages.size() > 10) history.messages.remove(0);
                }
                // Cancellation is checked before posting and again inside the runnable, because
                // cancel can happen while the runnable waits in the main queue.
                if (!handle.isCancelled()) MAIN.post(() -> {
                    if (!handle.isCancelled()) callback.onSuccess(reply);
                });
            } catch (Exception e) {
                if (!handle.isCancelled()) {
                    String message = e.getMessage() == null ? "对话失败" : e.getMessage();
                    MAIN.post(() -> { if (!handle.isCancelled()) callback.onError(message); });
                }
            } finally {
                // Runs on success, error and early return alike, once a connection has been
                // opened.
                if (connection != null) {
                    connection.disconnect();
                    handle.clear(connection);
                }
            }
        }));
        return handle;
    }

    /**
     * Each data: payload is a JSON chunk; a string at choices[0].delta.content is appended to both
     * the full reply and the sentence buffer, while other lines, empty payloads and [DONE] are
     * skipped.
     */
    private static String readStreamingReply(
            InputStream stream,
            Callback callback,
            RequestHandle handle) throws Exception {
        StringBuilder reply = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (handle.isCancelled()) return "";
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                if (data.isEmpty() || "[DONE]".equals(data)) continue;
                // A data line that is not valid JSON throws here and fails the whole turn.
                JSONArray choices = new JSONObject(data).optJSONArray("choices");
                if (choices == null || choices.length() == 0) continue;
                JSONObject delta = choices.getJSONObject(0).optJSONObject("delta");
                if (delta == null || delta.isNull("content")) continue;
                Object value = delta.opt("content");
                if (!(value instanceof String)) continue;
                String token = (String) value;
                if (token.isEmpty()) continue;
                if (reply.length() + token.length() > MAX_STREAMED_REPLY_CHARS) {
                    throw new IllegalStateException("模型回复过长");
                }
                reply.append(token);
                pending.append(token);
                emitCompleteSentences(pending, callback, handle);
            }
        }
        // Text left without a sentence end, such as a final clause lacking punctuation, is flushed
        // as the last onSentence before the reply returns.
        String tail = pending.toString().trim();
        if (!tail.isEmpty() && !handle.isCancelled()) {
            MAIN.post(() -> {
                if (!handle.isCancelled()) callback.onSentence(tail);
            });
        }
        return reply.toString().trim();
    }

    /**
     * Cuts at the first hard terminator; if there is none and the buffer holds at least 42 chars,
     * it scans back from index 52 (or the last char) down to 24 for a comma or semicolon. Example:
     * 45 chars with a comma at index 30 and no terminator emit the first 31 chars and keep 14.
     */
    private static void emitCompleteSentences(
            StringBuilder pending,
            Callback callback,
            RequestHandle handle) {
        int boundary = -1;
        for (int i = 0; i < pending.length(); i++) {
            char c = pending.charAt(i);
            if (c == '。' || c == '！' || c == '？' || c == '!' || c == '?' || c == '\n') {
                boundary = i + 1;
                break;
            }
        }
        if (boundary < 0 && pending.length() >= 42) {
            int softLimit = Math.min(pending.length() - 1, 52);
            for (int i = softLimit; i >= 24; i--) {
                char c = pending.charAt(i);
                if (c == '，' || c == ',' || c == '；' || c == ';') {
                    boundary = i + 1;
                    break;
                }
            }
        }
        // No cut point yet, so the text stays buffered for the next token or the final flush.
        if (boundary <= 0) return;
        // Trimming means a whitespace-only piece, such as a lone newline, is consumed but never
        // posted.
        String sentence = pending.substring(0, boundary).trim();
        pending.delete(0, boundary);
        if (!sentence.isEmpty() && !handle.isCancelled()) {
            MAIN.post(() -> {
                if (!handle.isCancelled()) callback.onSentence(sentence);
            });
        }
        // Recurses on the remainder, so a token like "好。是！" yields two sentences in one call.
        emitCompleteSentences(pending, callback, handle);
    }

    /**
     * Reads line by line with a character cap; line breaks are not kept, and going past maxChars
     * throws rather than truncating.
     */
    private static String readAll(InputStream stream, int maxChars) throws Exception {
        if (stream == null) return "";
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (value.length() + line.length() > maxChars) throw new IllegalStateException("接口响应过大");
                value.append(line);
            }
        }
        return value.toString();
    }

    /**
     * Example: a 100-char message becomes its first 90 chars plus an ellipsis.
     */
    private static String shorten(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    /**
     * Returns the first non-blank value trimmed, or an empty string when every value is null or
     * blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }
}
