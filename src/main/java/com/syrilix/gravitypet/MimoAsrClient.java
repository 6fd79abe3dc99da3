/*
 * Sends a recorded WAV clip to a remote chat-completions speech endpoint and reports the
 * recognised text, or an error message, on the main thread. transcribe submits the whole request
 * to the given executor and returns a RequestHandle at once. The handle is checked before
 * starting, before posting and again on the main thread, so a request cancelled in time gets no
 * callback.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class MimoAsrClient {
    private static final String ENDPOINT = "https://api.xiaomimimo.com/v1/chat/completions";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback {
        void onSuccess(String text);
        void onError(String message);
    }

    private MimoAsrClient() {}

    static RequestHandle transcribe(Context context, byte[] wav, ExecutorService executor, Callback callback) {
        // Only the application context is captured by the background task.
        Context appContext = context.getApplicationContext();
        RequestHandle handle = new RequestHandle();
        handle.attach(executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // A handle cancelled before the task runs makes it do nothing.
                if (handle.isCancelled()) return;
                String key = ApiKeyStore.load(appContext, "mimo");
                // A missing key reaches onError like any other failure, because the exception is
                // caught below.
                if (key.isEmpty()) throw new IllegalStateException("请先在 AI 设置中填写小米 MiMo 语音 Key");
                // The audio goes inline as a base64 data URL inside one user message, with
                // language zh and streaming off.
                String dataUrl = "data:audio/wav;base64," + Base64.encodeToString(wav, Base64.NO_WRAP);
                JSONObject body = new JSONObject()
                        .put("model", "mimo-v2.5-asr")
                        .put("messages", new JSONArray().put(new JSONObject()
                                .put("role", "user")
                                .put("content", new JSONArray().put(new JSONObject()
                                        .put("type", "input_audio")
                                        .put("input_audio", new JSONObject()
                                                .put("data", dataUrl)
                                                .put("format", "wav"))))))
                        .put("asr_options", new JSONObject().put("language", "zh"))
                        .put("stream", false);
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                // The connection is registered with the handle before the request is sent; the
                // finally block disconnects it and clears it from the handle.
                handle.track(connection);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(60_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + key);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int status = connection.getResponseCode();
                // Non-2xx bodies come from the error stream, which can be null; readAll then
                // returns an empty string.
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                // A response longer than a million characters fails rather than being buffered in
                // full.
                String response = readAll(stream, 1_000_000);
                if (status < 200 || status >= 300) {
                    String message = response;
                    try {
                        // If the error body is JSON with error.message, that message is used;
                        // otherwise the raw body is, cut to 160 characters by shorten.
                        JSONObject error = new JSONObject(response).optJSONObject("error");
                        if (error != null) message = error.optString("message", response);
                    } catch (Exception ignored) {}
                    throw new IllegalStateException("语音接口返回 " + status + "："
                            + shorten(message, 160));
                }
                JSONObject result = new JSONObject(response);
                // Text comes from the first choice's message content; a missing array or object
                // throws and ends up in onError.
                String text = result.getJSONArray("choices").getJSONObject(0)
                        .getJSONObject("message").optString("content", "").trim();
                if (text.isEmpty()) throw new IllegalStateException("没有识别到文字");
                if (!handle.isCancelled()) MAIN.post(() -> {
                    if (!handle.isCancelled()) callback.onSuccess(text);
                });
            } catch (Exception error) {
                // Failures after cancellation are dropped without a callback.
                if (!handle.isCancelled()) {
                    String message = error.getMessage() == null ? "语音识别失败" : error.getMessage();
                    MAIN.post(() -> {
                        if (!handle.isCancelled()) callback.onError(message);
                    });
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    handle.clear(connection);
                }
            }
        }));
        return handle;
    }

    private static String readAll(InputStream stream, int maxChars) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are not kept, and the limit counts the characters of the joined
                // lines.
                if (builder.length() + line.length() > maxChars) {
                    throw new IllegalStateException("语音接口响应过大");
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String shorten(String value, int max) {
        // An ellipsis is added only when text was cut.
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }
}
