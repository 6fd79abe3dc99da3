/*
 * Produces one unsaved voice sample, either by decoding an imported recording on a single worker
 * thread or by asking MimoTtsClient to synthesise a fixed greeting from a description. Progress
 * reaches the Listener on the main thread. A generation counter tags each attempt, and cancel,
 * reset and close bump it so results from superseded attempts are dropped. The accepted bytes stay
 * in draft until save passes them to CustomVoices.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CustomVoiceDraft {
    interface Listener { void result(String text, boolean ready, boolean busy); }
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile byte[] draft;
    private int generation;
    private RequestHandle request;

    CustomVoiceDraft(Context context) { this.context = context; }
    /**
     * The generation is bumped before cancelling, so a result already posted is ignored even if
     * the request cannot be stopped.
     */
    void cancel() { generation++; if  (request != null) request.cancel(); request = null; }
    void close() { cancel(); draft = null; executor.shutdownNow(); }
    void reset() { cancel(); draft = null; }
    byte[] audio() { return draft; }
    /**
     * Saves the current draft, which CustomVoices.save rejects when it is null or empty.
     */
    String save(String name) throws Exception { return CustomVoices.save(context, name, draft); }

    /**
     * A non-empty audio string takes the import path; otherwise the description drives synthesis.
     * The listener is first called at once with busy set to true.
     */
    void create(String description, String audio, Listener listener) {
        reset();
        // The id is captured after reset, so it identifies only this attempt.
        int id = generation;
        listener.result(audio.isEmpty() ? "正在设计声音…" : "正在读取录音…", false, true);
        if  (!audio.isEmpty()) {
            executor.execute(() -> {
                try {
                    byte[] decoded = CustomVoices.decode(audio);
                    // Decoding runs off the main thread, and its result is posted back and
                    // discarded if the generation has changed meanwhile.
                    main.post(() -> {
                        if  (id != generation) return;
                        draft = decoded;
                        listener.result("录音已导入，可以试听或保存。", true, false);
                    });
                } catch (Exception error) {
                    main.post(() -> { if  (id == generation) listener.result(error.getMessage(), false, false); });
                }
            });
            return;
        }
        // The description must be non-blank and at most 1000 characters, otherwise the method
        // returns without starting a request.
        if  (description.trim().isEmpty() || description.length() > 1000) {
            listener.result("请填写 1–1000 字的音色描述", false, false); return;
        }
        request = MimoTtsClient.generate(context,
                "你好呀，我是桌宠。今天也陪在你身边，一起度过开心的一天。",
                "", description, executor, new MimoTtsClient.Callback() {
                    @Override public void onSuccess(byte[] audio) {
                        if  (id != generation) return;
                        request = null;
                        // A generated sample is held to the same 7 MB cap and MP3/WAV sniffing as
                        // an imported one.
                        if  (audio.length > CustomVoices.MAX_BYTES) {
                            listener.result("生成样本过大，请重新生成。", false, false);
                            return;
                        }
                        try { CustomVoices.mime(audio); } catch (Exception error) {
                            listener.result("声音格式异常，请重试。", false, false);
                            return;
                        }
                        draft = audio;
                        listener.result("音色已生成，可以试听或保存。", true, false);
                    }
                    @Override public void onError(String error) {
                        if  (id != generation) return;
                        request = null;
                        listener.result(error, false, false);
                    }
                });
    }
}
