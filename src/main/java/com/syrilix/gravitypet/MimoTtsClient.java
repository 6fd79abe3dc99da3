/*
 * Turns text into speech by sending a chat-completions JSON request to a remote endpoint on the
 * caller's executor, then delivers the decoded WAV bytes or an error message to a Callback on the
 * main thread. generate picks the model from the inputs: a voice description, a voice that
 * resolves to an audio data URL, or a plain voice. It sends the request with the stored bearer
 * key, reads the body up to a size cap and takes the base64 audio from the first choice. The
 * returned RequestHandle is checked for cancellation before the work starts, before posting and
 * inside each posted runnable. It also holds the open connection until the finally block
 * disconnects and clears it.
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

final class MimoTtsClient {
    interface Callback {
        void onSuccess(byte[] audioBytes);

        void onError(String message);
    }

    private static final String ENDPOINT = "https://api.xiaomimimo.com/v1/chat/completions";

    /**
     * Both callbacks are posted through this handler, so Callback methods always run on the main
     * thread, never on the executor thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MimoTtsClient() {
    }

    /**
     * Passing an empty description means generate never takes the voice-design path here, only the
     * plain or cloned voice path.
     */
    static RequestHandle synthesize(Context context, String text, String voice, ExecutorService executor, Callback callback) {
        return generate(context, text, voice, "", executor, callback);
    }

    /**
     * The model is chosen in this order: a non-empty description sends it as a user message, omits
     * the voice and uses the design model; otherwise a voice resolving to "data:audio/..." uses
     * the clone model; anything else uses the plain model. Only the application context is
     * captured by the task.
     */
    static RequestHandle generate(Context context, String text, String voice, String description, ExecutorService executor, Callback callback) {
        Context appContext = context.getApplicationContext();
        RequestHandle handle = new RequestHandle();
        handle.attach(executor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // Cancelled before starting: returns without calling either callback.
                if (handle.isCancelled()) return;
                String apiKey = ApiKeyStore.load(appContext, "mimo");
                if (apiKey.isEmpty()) throw new IllegalStateException("缺少小米 MiMo API Key");
                String resolvedVoice = voice;
                // Custom voice ids are swapped for a data URL, and the "data:audio/" prefix of
                // that URL is what selects the cloning model below.
                if (CustomVoices.isId(voice)) resolvedVoice = CustomVoices.dataUrl(appContext, voice);
                boolean designedVoice = !description.isEmpty();
                JSONArray messages = new JSONArray();
                if (designedVoice) messages.put(new JSONObject().put("role", "user").put("content", description));
                messages.put(new JSONObject().put("role", "assistant").put("content", text));
                JSONObject audio = new JSONObject().put("format", "wav");
                // The voice field is sent only when no description drives the voice.
                if (!designedVoice) audio.put("voice", resolvedVoice);
                JSONObject body = new JSONObject()
                        .put("model", designedVoice ? "mimo-v2.5-tts-voicedesign" : resolvedVoice.startsWith("data:audio/") ? "mimo-v2.5-tts-voiceclone" : "mimo-v2.5-tts")
                        .put("messages", messages)
                        .put("audio", audio).put("stream", false);
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                // The handle holds the connection while the request is open; the finally block
                // clears it again.
                handle.track(connection);
                connection.setRequestMethod("POST");
                // Connecting may take 20 s and each read up to 90 s before an exception becomes an
                // onError call.
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(90_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Non-2xx responses are read from the error stream so their body can go into the
                // message; a null error stream reads as "".
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                // Bodies over 12,000,000 characters throw inside readAll and end up as onError.
                String responseText = readAll(stream, 12_000_000);
                // Only the first 160 characters of the error body are kept (see shorten).
                if (code < 200 || code >= 300) throw new IllegalStateException("语音合成接口返回 " + code + "：" + shorten(responseText, 160));
                JSONObject response = new JSONObject(responseText);
                // Only the first choice is used; a missing choices array or message throws a
                // JSONException that becomes onError.
                JSONObject message = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
                JSONObject generatedAudio = message.optJSONObject("audio");
                String encodedAudio = generatedAudio == null ? "" : generatedAudio.optString("data", "");
                if (encodedAudio.isEmpty()) throw new IllegalStateException("模型没有返回声音");
                byte[] bytes = Base64.decode(encodedAudio, Base64.DEFAULT);
                // Cancellation is checked both before posting and again on the main thread,
                // because cancel can happen while the post is queued.
                if (!handle.isCancelled()) MAIN.post(() -> {
                    if (!handle.isCancelled()) callback.onSuccess(bytes);
                });
            } catch (Exception error) {
                if (!handle.isCancelled()) {
                    // Exceptions without a message fall back to a generic failure text.
                    String message = error.getMessage() == null ? "语音合成失败" : error.getMessage();
                    MAIN.post(() -> {
                        if (!handle.isCancelled()) callback.onError(message);
                    });
                }
            } finally {
                // Runs on success, error and early return alike, so the connection is always
                // disconnected and released from the handle once opened.
                if (connection != null) {
                    connection.disconnect();
                    handle.clear(connection);
                }
            }
        }));
        return handle;
    }

    /**
     * readLine drops line terminators, so the result has no newlines and the limit counts only
     * line content: 11,999,990 characters already read plus a 20-character line throws.
     */
    private static String readAll(InputStream stream, int maxCharacters) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (builder.length() + line.length() > maxCharacters) throw new IllegalStateException("语音合成响应过大");
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String shorten(String value, int limit) {
        // A 200-character value with limit 160 yields its first 160 characters plus "…", 161
        // characters in all.
        return value.length() <= limit ? value : value.substring(0, limit) + "…";
    }
}
