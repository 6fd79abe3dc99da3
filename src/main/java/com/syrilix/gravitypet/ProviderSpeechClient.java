/*
 * Routes speech recognition and synthesis to a per-provider client based on the provider id, and
 * adapts provider-specific callbacks to the two shared callback types. Unsupported ids and invalid
 * voices report the error through the callback right away, on the calling thread. They also return
 * a fresh RequestHandle, so a caller always gets a handle it can cancel. isCapabilityError
 * classifies error text so callers can tell a missing capability from other failures.
 */
package com.syrilix.gravitypet;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Chooses the speech endpoint for the selected chat provider.
 */
final class ProviderSpeechClient {
    interface TextCallback { void onSuccess(String text); void onError(String message); }
    interface AudioCallback { void onSuccess(byte[] wavBytes); void onError(String message); }

    private ProviderSpeechClient() {}

    static RequestHandle transcribe(Context context, String providerId,
            byte[] wavBytes, ExecutorService executor, TextCallback callback) {
        if ("openai".equals(providerId)) {
            return OpenAiSpeechClient.transcribe(context, wavBytes, executor, callback);
        }
        if ("mimo".equals(providerId)) {
            return MimoAsrClient.transcribe(context, wavBytes, executor,
                    new MimoAsrClient.Callback() {
                @Override public void onSuccess(String text) { callback.onSuccess(text); }
                @Override public void onError(String message) { callback.onError(message); }
            });
        }
        callback.onError("当前模型没有可用的语音识别能力");
        // This handle never gets a future or connection attached, so cancelling it only sets its
        // flag.
        return new RequestHandle();
    }

    static RequestHandle synthesize(Context context, String providerId,
            String text, ExecutorService executor, AudioCallback callback) {
        // Uses the voice saved for this provider.
        return synthesize(context, providerId, text,
                VoiceSettings.selected(context, providerId), executor, callback);
    }

    static RequestHandle synthesize(Context context, String providerId,
            String text, String voice, ExecutorService executor, AudioCallback callback) {
        // The voice is checked before dispatch, so an invalid voice gives this message even for a
        // provider with no synthesis.
        if (!VoiceSettings.valid(context, providerId, voice)) {
            callback.onError("请选择可用的音色");
            return new RequestHandle();
        }
        if ("openai".equals(providerId)) {
            return OpenAiSpeechClient.synthesize(context, text, voice,
                    executor, callback);
        }
        if ("mimo".equals(providerId)) {
            return MimoTtsClient.synthesize(context, text, voice, executor,
                    new MimoTtsClient.Callback() {
                @Override public void onSuccess(byte[] wavBytes) {
                    callback.onSuccess(wavBytes);
                }
                @Override public void onError(String message) {
                    callback.onError(message);
                }
            });
        }
        callback.onError("当前模型没有可用的语音合成能力");
        return new RequestHandle();
    }

    static boolean isCapabilityError(String message) {
        // A null message counts as no match. Matching is on lowercased substrings, so both local
        // "当前模型…" errors above count as capability errors, but the voice error does not.
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("当前模型") || text.contains("not found")
                || text.contains("does not exist") || text.contains("unsupported")
                || text.contains("不支持") || text.contains("接口返回 403")
                || text.contains("接口返回 404");
    }
}
