/*
 * Plays a spoken preview, either by first synthesizing a fixed sentence through
 * ProviderSpeechClient on one background executor, or from audio bytes already supplied. The bytes
 * are written to a temporary .wav file in the cache directory and played with MediaPlayer, with
 * progress reported to a Listener. A generation counter, bumped by every stop, lets callbacks from
 * an older preview recognize themselves and do nothing. stop also cancels the pending request,
 * releases the player and deletes the temp file.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Plays short voice previews, synthesizing the sample first when needed. */
final class VoicePreview {
    interface Listener {
        void status(String text, boolean busy);
    }

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RequestHandle request;
    private MediaPlayer player;
    private File file;
    /**
     * Each request captures this as id; a later mismatch means stop or another play has run since.
     */
    private int generation;

    VoicePreview(Context context) {
        this.context = context;
    }

    void stop() {
        generation++;
        if (request != null) request.cancel();
        request = null;
        if (player != null) { player.release(); player = null; }
        if (file != null) { file.delete(); file = null; }
    }

    void close() { stop(); executor.shutdownNow(); }

    void play(String providerId, String voice, Listener listener) {
        // stop runs first, so id is the already incremented generation and the previous preview's
        // callbacks are disowned.
        stop();
        int id = generation;
        listener.status("正在准备试听…", true);
        request = ProviderSpeechClient.synthesize(context, providerId,
                "你好呀，我是桌宠。今天也陪在你身边。", voice, executor,
                new ProviderSpeechClient.AudioCallback() {
            @Override public void onSuccess(byte[] bytes) {
                if (id != generation) return;
                // Cleared so that a later stop does not cancel a request that has already
                // finished.
                request = null;
                playBytes(id, bytes, listener);
            }

            @Override public void onError(String message) {
                if (id != generation) return;
                stop();
                listener.status(message, false);
            }
        });
    }

    /** Plays preview audio that was already synthesized. */
    void playData(byte[] bytes, Listener listener) {
        stop();
        // Passes the generation taken after stop, so only this playback's listeners act.
        playBytes(generation, bytes, listener);
    }

    private void playBytes(int id, byte[] bytes, Listener listener) {
        try {
            file = File.createTempFile("voice_preview_", ".wav", context.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(ready -> {
                if (id != generation) return;
                ready.start();
                listener.status("正在试听…", true);
            });
            player.setOnCompletionListener(done -> {
                if (id != generation) return;
                // stop releases the player and deletes the temp file before the final status is
                // reported.
                stop();
                listener.status("试听结束，喜欢的话记得保存。", false);
            });
            player.setOnErrorListener((failed, what, extra) -> {
                if (id == generation) { stop(); listener.status("播放失败，请重试。", false); }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            stop();
            listener.status("播放失败，请重试。", false);
        }
    }
}
