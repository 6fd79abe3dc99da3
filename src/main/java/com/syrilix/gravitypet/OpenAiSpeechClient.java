package com.syrilix.gravitypet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Calls the OpenAI audio endpoints on the caller's executor. Results and errors are posted to the
 * main thread and dropped once the handle is cancelled.
 */
final class OpenAiSpeechClient {
    private static final String TRANSCRIBE_MODEL = "gpt-4o-mini-transcribe";
    private static final String SPEECH_MODEL = "gpt-4o-mini-tts";
    private static final int MAX_AUDIO_BYTES = 12_000_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OpenAiSpeechClient() {}

    static RequestHandle transcribe(Context context, byte[] wav, ExecutorService executor,
                                    ProviderSpeechClient.TextCallback callback) {
        // Keeps only the application context, so a queued task does not hold on to an activity.
        Context appContext = context.getApplicationContext();
        RequestHandle handle = new RequestHandle();
        handle.attach(executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // A request cancelled while still queued does no work and reports nothing.
                if (handle.isCancelled()) return;
                String key = ApiKeyStore.load(appContext, "openai");
                if (key.isEmpty()) throw new IllegalStateException("请先在 AI 设置中填写 OpenAI API Key");
                // A random boundary, with the dashes removed, makes a collision with bytes inside
                // the wav data unlikely.
                String boundary = "----GravityPet" + UUID.randomUUID().toString().replace("-", "");
                // Reserves space for the audio plus about 1 KB of part headers.
                ByteArrayOutputStream body = new ByteArrayOutputStream(wav.length + 1024);
                body.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n"
                        + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(wav);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                writeField(body, boundary, "model", TRANSCRIBE_MODEL);
                writeField(body, boundary, "language", "zh");
                writeField(body, boundary, "response_format", "json");
                // The closing delimiter carries a trailing "--", and no part may follow it.
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                String baseUrl = ProviderPreset.find("openai").baseUrl;
                connection = (HttpURLConnection) new URL(baseUrl + "/audio/transcriptions").openConnection();
                // Registered with the handle while the connection is open, and cleared again in
                // finally.
                handle.track(connection);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(60_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Authorization", "Bearer " + key);
                try (OutputStream output = connection.getOutputStream()) {
                    body.writeTo(output);
                }
                int status = connection.getResponseCode();
                // getErrorStream may return null; readAll then yields "".
                InputStream stream = status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                String response = readAll(stream, 1_000_000);
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("语音接口返回 " + status + "："
                            + shorten(errorMessage(response), 160));
                }
                String text = new JSONObject(response).optString("text", "").trim();
                if (text.isEmpty()) throw new IllegalStateException("没有识别到文字");
                // Cancellation is checked both before posting and on the main thread, because
                // cancel can happen between the two.
                if (!handle.isCancelled()) MAIN.post(() -> {
                    if (!handle.isCancelled()) callback.onSuccess(text);
                });
            } catch (Exception error) {
                if (!handle.isCancelled()) {
                    // Exceptions without a message fall back to a generic text.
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

    static RequestHandle synthesize(Context context, String text, String voice, ExecutorService executor,
                                    ProviderSpeechClient.AudioCallback callback) {
        Context appContext = context.getApplicationContext();
        RequestHandle handle = new RequestHandle();
        handle.attach(executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                if (handle.isCancelled()) return;
                String apiKey = ApiKeyStore.load(appContext, "openai");
                if (apiKey.isEmpty()) throw new IllegalStateException("缺少 OpenAI API Key");
                JSONObject body = new JSONObject()
                        .put("model", SPEECH_MODEL)
                        .put("input", text)
                        .put("voice", voice)
                        .put("response_format", "wav");
                String baseUrl = ProviderPreset.find("openai").baseUrl;
                connection = (HttpURLConnection) new URL(baseUrl + "/audio/speech").openConnection();
                handle.track(connection);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(90_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // The error body is read only on a non-2xx status; on success the audio comes from
                // the input stream.
                if (code < 200 || code >= 300) {
                    String responseText = readAll(connection.getErrorStream(), 1_000_000);
                    throw new IllegalStateException("语音合成接口返回 " + code + "："
                            + shorten(errorMessage(responseText), 160));
                }
                // Reads up to MAX_AUDIO_BYTES (12,000,000); anything larger throws instead of
                // buffering it.
                byte[] bytes = readBytes(connection.getInputStream());
                if (bytes.length == 0) throw new IllegalStateException("模型没有返回声音");
                if (!handle.isCancelled()) MAIN.post(() -> {
                    if (!handle.isCancelled()) callback.onSuccess(bytes);
                });
            } catch (Exception error) {
                if (!handle.isCancelled()) {
                    String message = error.getMessage() == null ? "语音合成失败" : error.getMessage();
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

    private static void writeField(ByteArrayOutputStream body, String boundary, String name, String value)
            throws Exception {
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses error.message from a JSON error body. A body that is not JSON, or has no error object,
     * comes back unchanged.
     */
    private static String errorMessage(String response) {
        try {
            JSONObject error = new JSONObject(response).optJSONObject("error");
            if (error != null) return error.optString("message", response);
        } catch (Exception ignored) {}
        return response;
    }

    private static byte[] readBytes(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = stream) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing. For example, 11,990,000 bytes held plus a 16,384-byte
                // read exceeds the limit and throws.
                if (output.size() + read > MAX_AUDIO_BYTES) throw new IllegalStateException("语音合成响应过大");
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    private static String readAll(InputStream stream, int maxChars) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Counts only the characters of the joined lines. Line terminators are neither
                // kept nor counted.
                if (builder.length() + line.length() > maxChars) {
                    throw new IllegalStateException("语音接口响应过大");
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String shorten(String value, int max) {
        // For example, a 200-character message becomes its first 160 characters plus "…".
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }
}
