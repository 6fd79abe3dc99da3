/*
 * Runs a hands-free voice conversation on Android. A background thread records 16 kHz mono 16-bit
 * audio, finds where an utterance starts and ends from its RMS loudness, wraps it as WAV and posts
 * it to the main-thread handler for transcription. The recognized text goes to AiClient.chat. Each
 * streamed sentence is queued, synthesized one at a time and played in order through a
 * MediaPlayer, and listening resumes once the reply and all its audio are done. While a segment
 * plays, a second capture loop watches for sustained speech; when it confirms some, it cancels
 * cloud work and records the interruption as the next utterance. The shared sessionGeneration
 * counter ties this together: callbacks carry the generation they started in, and isCurrent drops
 * them once stop, an error or a barge-in has raised the counter.
 */
package com.syrilix.gravitypet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns one continuous microphone conversation until the user stops it.
 *
 * <p>The recorder captures one utterance at a time. Once speech has started, 1 second of end silence closes it,
 * and a 25 second limit caps a single utterance. During playback the controller keeps listening; sustained loud
 * speech interrupts the reply and is captured as the next utterance.
 */
final class ContinuousConversationController {
    /**
     * UI-facing callbacks, invoked from main-thread posts and from the speech and AI client
     * callbacks.
     */
    interface Listener {
        void showStatus(String message);

        void showUserMessage(String message);

        void showPetMessage(String message);

        /**
         * Receives true when a prepared segment starts playing, and false on every releasePlayer
         * call, even when nothing was playing.
         */
        void onSpeakingChanged(boolean speaking);

        void onConversationStopped();

        /**
         * Reported when the provider gives a capability error during transcription or synthesis;
         * onConversationStopped follows immediately.
         */
        void onVoiceUnavailable(String message);
    }

    private static final String TAG = "";
    /**
     * Also written into the WAV header, so the byte rate there is SAMPLE_RATE * 2 = 32000 bytes
     * per second.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * 25 frames of 320 samples is 8000 samples, or 500 ms of audio. It is kept from before the
     * onset so the first syllable is not clipped.
     */
    private static final int PRE_ROLL_CHUNKS = 25;
    private static final int END_SILENCE_MS = 1000;
    private static final int MAX_UTTERANCE_MS = 25000;
    /**
     * An utterance must run at least 220 ms from onset before end silence can close it.
     */
    private static final int MIN_SPEECH_MS = 220;
    /**
     * Counted from the moment recording starts, not from the last sound, and only while no onset
     * has been found.
     */
    private static final int NO_SPEECH_TIMEOUT_MS = 15000;
    /**
     * After three timeouts in a row the session stops. A non-blank transcription resets the count.
     */
    private static final int MAX_CONSECUTIVE_NO_SPEECH = 3;
    /**
     * During the first 350 ms of playback the monitor only learns the noise level, so the echo of
     * the reply's start cannot count as speech.
     */
    private static final int BARGE_IN_IGNORE_MS = 350;
    /**
     * Loud frames must keep a candidate alive for 260 ms before playback is interrupted.
     */
    private static final int BARGE_IN_CONFIRM_MS = 260;
    /**
     * A quiet gap of 120 ms or more inside a candidate discards it.
     */
    private static final int BARGE_IN_CANDIDATE_GAP_MS = 120;
    /**
     * RMS values are on the raw 16-bit sample scale, which runs up to 32767.
     */
    private static final double MIN_BARGE_IN_RMS = 500.0;
    private static final double MIN_CONTINUATION_RMS = 160.0;
    /**
     * 320 samples at 16 kHz is one 20 ms analysis frame per read.
     */
    private static final int ANALYSIS_FRAME_SAMPLES = 320;

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so an utterance recording and a barge-in monitor never read the microphone
     * at the same time; a queued task waits until the running loop returns.
     */
    private final ExecutorService recordingExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService cloudExecutor = Executors.newFixedThreadPool(3);
    /**
     * Sentences waiting for synthesis. audioQueue holds synthesized audio waiting for playback,
     * and both are consumed in FIFO order.
     */
    private final ArrayDeque<String> speechQueue = new ArrayDeque<>();
    private final ArrayDeque<byte[]> audioQueue = new ArrayDeque<>();
    private final AiClient.ConversationHistory conversationHistory = new AiClient.ConversationHistory();
    private final LiveTranscriptGate transcriptGate = new LiveTranscriptGate(32_000);
    /**
     * Holds the streamed sentences of the current reply so the pet message grows as each one
     * arrives.
     */
    private final StringBuilder liveReply = new StringBuilder();

    /**
     * The volatile fields are read by the recording thread while main-thread code changes them.
     */
    private volatile boolean active;
    private volatile boolean destroyed;
    /**
     * Raised by stop, shutdown, fatal errors, the no-speech limit and a confirmed barge-in.
     * Raising it makes all work tagged with an older value stale.
     */
    private volatile int sessionGeneration;
    private volatile boolean bargeInMonitorActive;
    /**
     * The AudioRecord that is open right now, if any. While it is non-null, startListening and
     * startBargeInMonitor do nothing.
     */
    private volatile AudioRecord currentRecorder;
    private volatile RequestHandle previewAsrRequest;
    private volatile RequestHandle asrRequest;
    private volatile RequestHandle aiRequest;
    private volatile RequestHandle ttsRequest;
    /**
     * True from the moment an utterance is sent for transcription until the reply finishes or a
     * step fails. It blocks new listening and hides live previews.
     */
    private boolean submitted;
    private int consecutiveNoSpeechCount;
    private int conversationSkinId;
    private String speechProviderId = "mimo";
    /**
     * These three flags are the pipeline's progress state, which finishReplyIfReady checks before
     * it resumes listening.
     */
    private boolean synthesisBusy;
    private boolean playbackBusy;
    private boolean replyStreamComplete;
    private File currentSpeechFile;
    private MediaPlayer currentPlayer;

    ContinuousConversationController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    boolean isActive() {
        return active;
    }

    void setConversationSkinId(int skinId) {
        // Ignored during a session, so the persona and voice stay fixed for the whole
        // conversation.
        if (!active) conversationSkinId = skinId;
    }

    void start() {
        // A shut-down controller can never restart, and a second start during a session is
        // ignored.
        if (active || destroyed) return;
        active = true;
        submitted = false;
        consecutiveNoSpeechCount = 0;
        conversationHistory.reset();
        // The provider is read once per session, so every transcription and synthesis in it uses
        // the same one.
        speechProviderId = SpeechCapability.current(context).providerId;
        cancelCloudRequests();
        resetSpeechPipeline();
        // Raising the generation before recording makes callbacks left over from an earlier
        // session stale.
        int generation = ++sessionGeneration;
        startListening(generation);
    }

    void stop() {
        if (!active) return;
        active = false;
        // The generation is raised before cleanup, so callbacks that race with it see themselves
        // as stale.
        sessionGeneration++;
        // Drops pending delayed startListening posts.
        handler.removeCallbacksAndMessages(null);
        cancelCloudRequests();
        bargeInMonitorActive = false;
        // Stopping the recorder wakes the blocked read; its loop then sees that isCurrent is false
        // and releases the recorder itself.
        closeRecorder();
        releasePlayer();
        resetSpeechPipeline();
        listener.onConversationStopped();
    }

    /**
     * Like stop, but it marks the controller destroyed, does not report onConversationStopped and
     * interrupts both executors.
     */
    void shutdown() {
        destroyed = true;
        active = false;
        sessionGeneration++;
        handler.removeCallbacksAndMessages(null);
        cancelCloudRequests();
        bargeInMonitorActive = false;
        closeRecorder();
        releasePlayer();
        resetSpeechPipeline();
        recordingExecutor.shutdownNow();
        cloudExecutor.shutdownNow();
    }

    private void startListening(int generation) {
        cancelLivePreview();
        // Delayed posts can arrive after a generation change. An open recorder, such as a barge-in
        // capture, or an utterance already submitted means another step owns the turn.
        if (!isCurrent(generation) || currentRecorder != null || submitted) return;
        listener.showStatus("");
        recordingExecutor.execute(() -> recordOneUtterance(generation));
    }

    private void recordOneUtterance(int generation) {
        AudioRecord recorder = null;
        try {
            if (!isCurrent(generation)) return;
            int permission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Reported on the main thread, which ends the session without recording.
                postErrorAndStop(generation, "");
                return;
            }
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Uses at least 4096 bytes and falls back to 4096 when getMinBufferSize reports an
            // error. For example, a minimum of 1280 gives 4096 * 2 = 8192 bytes of recorder
            // buffer.
            int bufferBytes = Math.max(4096, minimum > 0 ? minimum : 4096);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes * 2);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("");
            }
            // Published so stop and closeRecorder can stop this recorder from another thread.
            currentRecorder = recorder;
            recorder.startRecording();
            short[] samples = new short[ANALYSIS_FRAME_SAMPLES];
            ArrayDeque<byte[]> preRoll = new ArrayDeque<>();
            ByteArrayOutputStream speechBytes = new ByteArrayOutputStream();
            long startedAt = System.nanoTime();
            long speechStartedAt = 0L;
            long lastVoiceAt = 0L;
            boolean heardSpeech = false;
            VoiceOnsetDetector onsetDetector = new VoiceOnsetDetector();
            // Fixed at the value present at onset, because it is refreshed only in the pre-speech
            // branch.
            double noiseFloor = onsetDetector.noiseFloor();

            // A stop or generation change ends the loop at the next read.
            while (isCurrent(generation)) {
                int read = recorder.read(samples, 0, samples.length);
                if (read < 0) throw new IllegalStateException("\u9ea6\u514b\u98ce\u8bfb\u53d6\u5931\u8d25\uff08" + read + "\uff09");
                if (read == 0) continue;
                long now = System.nanoTime();
                byte[] pcm = shortsToBytes(samples, read);
                double rms = calculateRms(samples, read);
                double startThreshold = onsetDetector.threshold();
                // For example, a noise floor of 200 gives max(160, 270) = 270, and a floor of 100
                // gives the 160 minimum.
                double continuationThreshold = Math.max(MIN_CONTINUATION_RMS, noiseFloor * 1.35);
                double activeThreshold = heardSpeech ? continuationThreshold : startThreshold;
                // Before onset the detector decides, given the frame length in ms (20 for a full
                // frame). After onset a plain threshold comparison keeps the utterance going.
                boolean loudEnough = heardSpeech ? rms >= activeThreshold : onsetDetector.accept(rms,
                        read * 1000.0 / SAMPLE_RATE);

                if (heardSpeech) {
                    speechBytes.write(pcm);
                    // Called for every frame after onset. The transcript gate decides whether this
                    // frame actually sends a preview.
                    requestLivePreview(generation, speechBytes);
                    if (loudEnough) lastVoiceAt = now;
                    long speechMs = elapsedMillis(speechStartedAt, now);
                    long silenceMs = elapsedMillis(lastVoiceAt, now);
                    // For example, with onset 3000 ms ago and the last loud frame 1100 ms ago, the
                    // 1000 ms silence rule ends the utterance. At 25000 ms it ends regardless.
                    boolean endpoint = speechMs >= MAX_UTTERANCE_MS
                            || (speechMs >= MIN_SPEECH_MS && silenceMs >= END_SILENCE_MS);
                    if (endpoint) {
                        Log.i(TAG, "endpoint speechMs=" + speechMs + " silenceMs=" + silenceMs
                                + "" + Math.round(rms)
                                + " continuationThreshold=" + Math.round(continuationThreshold)
                                + " noiseFloor=" + Math.round(noiseFloor));
                        // The WAV also includes up to 500 ms of pre-roll from before onset.
                        byte[] wav = makeWav(speechBytes.toByteArray());
                        // Transcription starts on the main thread. Returning lets finally release
                        // the recorder.
                        handler.post(() -> transcribe(generation, wav));
                        return;
                    }
                } else {
                    // The noise floor follows the detector only while waiting for speech.
                    noiseFloor = onsetDetector.noiseFloor();
                    preRoll.addLast(pcm);
                    while (preRoll.size() > PRE_ROLL_CHUNKS) preRoll.removeFirst();
                    if (loudEnough) {
                        Log.i(TAG, "speech onset rms=" + Math.round(rms)
                                + " threshold=" + Math.round(startThreshold));
                        heardSpeech = true;
                        speechStartedAt = now;
                        lastVoiceAt = now;
                        // Pre-roll frames are flushed into the utterance ahead of the onset frame.
                        for (byte[] earlier : preRoll) speechBytes.write(earlier);
                        preRoll.clear();
                        handler.post(() -> {
                            if (isCurrent(generation)) {
                                listener.showUserMessage("\u6b63\u5728\u542c\u4f60\u8bf4\u2026");
                            }
                        });
                    } else if (elapsedMillis(startedAt, now) >= NO_SPEECH_TIMEOUT_MS) {
                        postNoSpeech(generation);
                        return;
                    }
                }
            }
        } catch (Exception error) {
            // Failures after a stop, such as a read interrupted by stopping the recorder, are not
            // reported.
            if (isCurrent(generation)) {
                postErrorAndStop(generation, "\u65e0\u6cd5\u5f00\u59cb\u5f55" + "\u97f3\uff1a" + safeMessage(error));
            }
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // The recorder may already be stopping during cancellation.
                }
                recorder.release();
            }
            // closeRecorder may already have cleared the field, and another loop may own it by
            // now, so it is cleared only if it still points to this recorder.
            if (currentRecorder == recorder) currentRecorder = null;
        }
    }

    private void requestLivePreview(int generation, ByteArrayOutputStream speechBytes) {
        // Given the number of bytes captured so far. A negative epoch means no preview for this
        // frame, and the method returns before copying anything.
        long transcriptEpoch = transcriptGate.begin(speechBytes.size());
        if (transcriptEpoch < 0) return;
        byte[] wavSnapshot;
        try {
            // Snapshots the whole utterance so far, so each preview transcribes from the onset.
            wavSnapshot = makeWav(speechBytes.toByteArray());
        } catch (Exception previewError) {
            transcriptGate.finish(transcriptEpoch);
            return;
        }
        handler.post(() -> {
            // Re-checked on the main thread, because the final transcription or a stop may have
            // happened since the snapshot.
            if (!isCurrent(generation) || submitted || !transcriptGate.current(transcriptEpoch)) {
                transcriptGate.finish(transcriptEpoch);
                return;
            }
            previewAsrRequest = ProviderSpeechClient.transcribe(context, speechProviderId, wavSnapshot,
                    cloudExecutor, new ProviderSpeechClient.TextCallback() {
                        @Override
                        public void onSuccess(String transcript) {
                            // The result is used only when the gate confirms this epoch on finish.
                            if (!transcriptGate.finish(transcriptEpoch)) return;
                            previewAsrRequest = null;
                            // The submitted check also hides a preview that arrives after the
                            // final transcription has begun.
                            if (isCurrent(generation) && !submitted && transcript != null
                                    && !transcript.trim().isEmpty()) {
                                listener.showUserMessage(transcript);
                            }
                        }

                        @Override
                        public void onError(String ignored) {
                            if (transcriptGate.finish(transcriptEpoch)) previewAsrRequest = null;
                        }
                    });
        });
    }

    private void cancelLivePreview() {
        // Runs before each new listening turn and when the final transcription begins, so
        // outstanding preview epochs belong to the old gate state.
        transcriptGate.reset();
        RequestHandle request = previewAsrRequest;
        previewAsrRequest = null;
        if (request != null) request.cancel();
    }

    private void transcribe(int generation, byte[] wav) {
        if (!isCurrent(generation) || submitted) return;
        // Set first so a second endpoint post for the same turn is dropped.
        submitted = true;
        cancelLivePreview();
        listener.showStatus("");
        asrRequest = ProviderSpeechClient.transcribe(context, speechProviderId, wav, cloudExecutor,
                new ProviderSpeechClient.TextCallback() {
            @Override
            public void onSuccess(String text) {
                if (!isCurrent(generation)) return;
                asrRequest = null;
                submitRecognizedText(generation, text);
            }

            @Override
            public void onError(String error) {
                if (!isCurrent(generation)) return;
                asrRequest = null;
                // A capability error ends the session: raising the generation stops the loops, and
                // the listener gets both callbacks.
                if (ProviderSpeechClient.isCapabilityError(error)) {
                    active = false;
                    sessionGeneration++;
                    listener.onVoiceUnavailable(error);
                    listener.onConversationStopped();
                    return;
                }
                // Other errors show the message and retry listening in the same generation after
                // 300 ms.
                submitted = false;
                listener.showPetMessage(""
                        + error);
                listener.showStatus("");
                handler.postDelayed(() -> startListening(generation), 300);
            }
        });
    }

    private void submitRecognizedText(int generation, String recognizedText) {
        if (!isCurrent(generation)) return;
        // A blank transcription resumes listening without counting as a no-speech timeout.
        if (recognizedText == null || recognizedText.trim().isEmpty()) {
            submitted = false;
            handler.postDelayed(() -> startListening(generation), 300);
            return;
        }
        String text = recognizedText.trim();
        consecutiveNoSpeechCount = 0;
        listener.showUserMessage(text);
        listener.showStatus("");
        // Clears leftover queues and replyStreamComplete before the new reply starts streaming.
        resetSpeechPipeline();
        liveReply.setLength(0);
        aiRequest = AiClient.chat(context, conversationSkinId, text, conversationHistory, cloudExecutor,
                new AiClient.Callback() {
            @Override
            public void onSentence(String sentence) {
                if (!isCurrent(generation)) return;
                liveReply.append(sentence);
                listener.showPetMessage(liveReply.toString());
                enqueueSpeech(generation, sentence);
            }

            @Override
            public void onSuccess(String reply) {
                if (!isCurrent(generation)) return;
                aiRequest = null;
                listener.showPetMessage(reply);
                replyStreamComplete = true;
                finishReplyIfReady(generation);
            }

            @Override
            public void onError(String error) {
                if (!isCurrent(generation)) return;
                aiRequest = null;
                listener.showPetMessage(""
                        + error);
                replyStreamComplete = true;
                finishReplyIfReady(generation);
            }
        });
    }

    private void enqueueSpeech(int generation, String sentence) {
        // Blank sentences are never synthesized.
        if (!isCurrent(generation) || sentence == null || sentence.trim().isEmpty()) return;
        speechQueue.addLast(sentence.trim());
        pumpSpeechPipeline(generation);
    }

    private void pumpSpeechPipeline(int generation) {
        if (!isCurrent(generation)) return;
        // Playback starts before the next synthesis, so one segment plays while the following
        // sentence is synthesized.
        playNextAudio(generation);
        // Only one synthesis runs at a time. For example, with sentences A, B and C, B and C wait
        // until A's audio is queued; then A plays while B is synthesized, which keeps the spoken
        // order.
        if (synthesisBusy || speechQueue.isEmpty()) {
            finishReplyIfReady(generation);
            return;
        }
        String sentence = speechQueue.removeFirst();
        synthesisBusy = true;
        listener.showStatus("");
        ttsRequest = ProviderSpeechClient.synthesize(context, speechProviderId, sentence,
                VoiceSettings.forPet(context, speechProviderId, conversationSkinId), cloudExecutor,
                new ProviderSpeechClient.AudioCallback() {
            @Override
            public void onSuccess(byte[] audio) {
                if (!isCurrent(generation)) return;
                ttsRequest = null;
                synthesisBusy = false;
                audioQueue.addLast(audio);
                playNextAudio(generation);
                // Pumps again to start the next queued sentence.
                pumpSpeechPipeline(generation);
            }

            @Override
            public void onError(String error) {
                if (!isCurrent(generation)) return;
                ttsRequest = null;
                synthesisBusy = false;
                // A capability error also releases the player and clears the queues before the
                // session ends.
                if (ProviderSpeechClient.isCapabilityError(error)) {
                    active = false;
                    sessionGeneration++;
                    releasePlayer();
                    resetSpeechPipeline();
                    listener.onVoiceUnavailable(error);
                    listener.onConversationStopped();
                    return;
                }
                // Any other failure skips just this sentence and continues with the rest.
                listener.showStatus("\u8fd9\u4e00\u53e5\u58f0\u97f3\u751f\u6210" + "\u5931\u8d25\uff0c\u7ee7\u7eed" + "\u64ad\u653e\u540e\u7eed\u2026");
                pumpSpeechPipeline(generation);
            }
        });
    }

    private void playNextAudio(int generation) {
        // Only one segment plays at a time; the next starts from finishSpeechSegment.
        if (!isCurrent(generation) || playbackBusy || audioQueue.isEmpty()) return;
        playbackBusy = true;
        playSpeech(generation, audioQueue.removeFirst());
    }

    /**
     * Plays one synthesized segment from a temporary file and starts the barge-in monitor once playback begins.
     */
    private void playSpeech(int generation, byte[] wavData) {
        if (!isCurrent(generation)) return;
        // Releasing first also deletes the previous segment's temporary file.
        releasePlayer();
        try {
            File speechFile = File.createTempFile("speech", ".wav",
                    context.getCacheDir());
            try (FileOutputStream fileOutput = new FileOutputStream(speechFile)) {
                fileOutput.write(wavData);
            }
            currentSpeechFile = speechFile;
            MediaPlayer player = new MediaPlayer();
            currentPlayer = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(speechFile.getAbsolutePath());
            player.setOnPreparedListener(prepared -> {
                // Ignores a player that has been released or replaced since prepareAsync.
                if (!isCurrent(generation) || prepared != currentPlayer) return;
                prepared.start();
                listener.onSpeakingChanged(true);
                // Starts the monitor on every segment; its own guard keeps at most one running.
                startBargeInMonitor(generation);
            });
            player.setOnCompletionListener(done -> finishSpeechSegment(generation));
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and the segment finishes once.
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                finishSpeechSegment(generation);
                return true;
            });
            player.prepareAsync();
        } catch (Exception error) {
            // A file or player setup failure finishes the segment so the queue keeps moving.
            finishSpeechSegment(generation);
        }
    }

    private void finishSpeechSegment(int generation) {
        // The player is released before the generation check, so a stale segment is still cleaned
        // up.
        releasePlayer();
        if (!isCurrent(generation)) return;
        playbackBusy = false;
        playNextAudio(generation);
        pumpSpeechPipeline(generation);
    }

    private void finishReplyIfReady(int generation) {
        // Resumes only when the reply stream has ended, nothing is synthesizing or playing, and
        // both queues are empty.
        if (!isCurrent(generation) || !replyStreamComplete || synthesisBusy || playbackBusy
                || !speechQueue.isEmpty() || !audioQueue.isEmpty()) return;
        // Stops and clears the monitor's recorder so the startListening guard can pass. The new
        // recording waits on the single thread until the monitor exits.
        stopBargeInMonitor();
        submitted = false;
        listener.showStatus("");
        handler.postDelayed(() -> startListening(generation), 120);
    }

    private void resetSpeechPipeline() {
        // Touches neither the player nor the cloud requests; callers release those separately.
        speechQueue.clear();
        audioQueue.clear();
        synthesisBusy = false;
        playbackBusy = false;
        replyStreamComplete = false;
    }

    private void startBargeInMonitor(int generation) {
        // Does not start while an utterance recording or another monitor is open.
        if (!isCurrent(generation) || bargeInMonitorActive || currentRecorder != null) return;
        bargeInMonitorActive = true;
        recordingExecutor.execute(() -> monitorBargeIn(generation));
    }

    private void monitorBargeIn(int originalGeneration) {
        AudioRecord recorder = null;
        AcousticEchoCanceler echoCanceler = null;
        NoiseSuppressor noiseSuppressor = null;
        int monitorGeneration = originalGeneration;
        boolean capturingBargeIn = false;
        try {
            if (!isCurrent(originalGeneration) || !bargeInMonitorActive) return;
            int permission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) return;
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int bufferBytes = Math.max(4096, minimum > 0 ? minimum : 4096);
            // Unlike utterance recording, this uses the voice-communication source plus echo
            // cancellation and noise suppression where the device offers them, to reduce pickup of
            // the reply being played.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes * 2);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return;
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
            currentRecorder = recorder;
            recorder.startRecording();
            short[] samples = new short[ANALYSIS_FRAME_SAMPLES];
            ArrayDeque<byte[]> preRoll = new ArrayDeque<>();
            ByteArrayOutputStream speechBytes = new ByteArrayOutputStream();
            long monitorStartedAt = System.nanoTime();
            long candidateStartedAt = 0L;
            long lastCandidateVoiceAt = 0L;
            long speechStartedAt = 0L;
            long lastVoiceAt = 0L;
            // Seed for the running noise estimate. During the ignore window each frame moves it
            // 10% toward the frame's RMS; for example, 180 and a frame at 280 give 190.
            double idleNoise = 180.0;
            // Compares against monitorGeneration, not originalGeneration, because a confirmed
            // barge-in raises the generation and the loop keeps capturing under the new value.
            while (active && !destroyed && bargeInMonitorActive && monitorGeneration == sessionGeneration) {
                int read = recorder.read(samples, 0, samples.length);
                if (read < 0) return;
                if (read == 0) continue;
                long now = System.nanoTime();
                byte[] pcm = shortsToBytes(samples, read);
                double rms = calculateRms(samples, read);
                if (!capturingBargeIn) {
                    // Only learn the noise level during the first moments of playback, so the echo
                    // path can settle before any burst counts as an interruption.
                    preRoll.addLast(pcm);
                    while (preRoll.size() > PRE_ROLL_CHUNKS) preRoll.removeFirst();
                    if (elapsedMillis(monitorStartedAt, now) < BARGE_IN_IGNORE_MS) {
                        idleNoise = idleNoise * 0.90 + rms * 0.10;
                        continue;
                    }
                    // For example, an idle noise of 300 gives max(500, 675) = 675.
                    double threshold = Math.max(MIN_BARGE_IN_RMS, idleNoise * 2.25);
                    boolean loudEnough = rms >= threshold;
                    if (loudEnough) {
                        if (candidateStartedAt == 0L) candidateStartedAt = now;
                        lastCandidateVoiceAt = now;
                    } else if (candidateStartedAt == 0L) {
                        // Quiet frames with no candidate nudge the estimate by only 2%, so it
                        // adapts slowly.
                        idleNoise = idleNoise * 0.98 + rms * 0.02;
                    } else if (elapsedMillis(lastCandidateVoiceAt, now) >= BARGE_IN_CANDIDATE_GAP_MS) {
                        // A short transient noise drops the candidate instead of interrupting playback.
                        candidateStartedAt = 0L;
                        lastCandidateVoiceAt = 0L;
                    }
                    // A barge-in needs loud frames spanning 260 ms, with no quiet gap of 120 ms or
                    // more.
                    if (candidateStartedAt != 0L
                            && elapsedMillis(candidateStartedAt, now) >= BARGE_IN_CONFIRM_MS) {
                        synchronized (this) {
                            // If the session changed meanwhile, this monitor exits without
                            // claiming a new generation.
                            if (!isCurrent(originalGeneration)) return;
                            monitorGeneration = ++sessionGeneration;
                        }
                        // User speech outranks pending cloud work; the recorder stays open to capture the
                        // rest of the interruption.
                        cancelCloudRequests();
                        capturingBargeIn = true;
                        speechStartedAt = now;
                        lastVoiceAt = now;
                        for (byte[] earlier : preRoll) speechBytes.write(earlier);
                        preRoll.clear();
                        // Captured in a final local for the lambda, since monitorGeneration is
                        // reassigned.
                        int newGeneration = monitorGeneration;
                        Log.i(TAG, "barge-in detected rms=" + Math.round(rms)
                                + " threshold=" + Math.round(threshold)
                                + "" + (echoCanceler != null && echoCanceler.getEnabled()));
                        // Posted before the later transcribe post. The handler runs posts in
                        // order, so submitted is cleared before transcription needs it false.
                        handler.post(() -> acceptBargeIn(newGeneration));
                    }
                    continue;
                }
                speechBytes.write(pcm);
                requestLivePreview(monitorGeneration, speechBytes);
                // idleNoise is no longer updated while capturing, so this threshold stays fixed
                // for the interruption.
                double continuationThreshold = Math.max(MIN_CONTINUATION_RMS, idleNoise * 1.35);
                if (rms >= continuationThreshold) lastVoiceAt = now;
                // speechMs counts from confirmation, while the WAV also holds the pre-roll that
                // covers the confirmation window.
                long speechMs = elapsedMillis(speechStartedAt, now);
                long silenceMs = elapsedMillis(lastVoiceAt, now);
                if (speechMs >= MAX_UTTERANCE_MS
                        || (speechMs >= MIN_SPEECH_MS && silenceMs >= END_SILENCE_MS)) {
                    byte[] wav = makeWav(speechBytes.toByteArray());
                    int newGeneration = monitorGeneration;
                    // Cleared before posting, so the monitor is already inactive when transcribe
                    // runs.
                    bargeInMonitorActive = false;
                    handler.post(() -> transcribe(newGeneration, wav));
                    return;
                }
            }
        } catch (Exception error) {
            // Monitor failures are only logged; the reply keeps playing.
            Log.w(TAG, "barge-in monitor stopped", error);
        } finally {
            // Clearing the flag lets a later segment start a fresh monitor.
            bargeInMonitorActive = false;
            if (echoCanceler != null) echoCanceler.release();
            if (noiseSuppressor != null) noiseSuppressor.release();
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // Ignore a recorder interrupted by stop/shutdown.
                }
                recorder.release();
            }
            if (currentRecorder == recorder) currentRecorder = null;
        }
    }

    private void acceptBargeIn(int generation) {
        // Runs under the new generation. Cloud requests were already cancelled on the monitor
        // thread.
        if (!isCurrent(generation)) return;
        releasePlayer();
        resetSpeechPipeline();
        // Without this reset, the following transcribe call would see the old turn's submitted
        // flag and drop the interruption.
        submitted = false;
        listener.showStatus("");
    }

    private void stopBargeInMonitor() {
        if (!bargeInMonitorActive) return;
        // Setting the flag makes the background reader exit and release resources on its own thread.
        bargeInMonitorActive = false;
        // Stopping the recorder also wakes a blocked read.
        closeRecorder();
    }

    private void releasePlayer() {
        // Reported before checking for a player, so listeners may get false when nothing was
        // playing.
        listener.onSpeakingChanged(false);
        MediaPlayer player = currentPlayer;
        currentPlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException ignored) {
                // Prepared/stopped states are normal during cancellation; suppress cleanup-only failures.
            }
            player.release();
        }
        File speechFile = currentSpeechFile;
        currentSpeechFile = null;
        // A failed delete is only logged.
        if (speechFile != null && speechFile.exists() && !speechFile.delete()) {
            Log.w(TAG, "Unable to delete temporary speech file: " + speechFile.getName());
        }
    }

    private void cancelCloudRequests() {
        cancelLivePreview();
        // Each handle is read, cleared and then cancelled, so it is cancelled at most once.
        RequestHandle asr = asrRequest;
        asrRequest = null;
        if (asr != null) asr.cancel();
        RequestHandle ai = aiRequest;
        aiRequest = null;
        if (ai != null) ai.cancel();
        RequestHandle tts = ttsRequest;
        ttsRequest = null;
        if (tts != null) tts.cancel();
    }

    private void postNoSpeech(int generation) {
        handler.post(() -> {
            if (!isCurrent(generation)) return;
            consecutiveNoSpeechCount++;
            // For example, the first and second timeouts retry after 400 ms, and the third stops
            // the session.
            if (consecutiveNoSpeechCount >= MAX_CONSECUTIVE_NO_SPEECH) {
                listener.showStatus("\u957f\u65f6\u95f4\u6ca1\u542c\u5230\u58f0\u97f3\uff0c\u5df2\u6682\u505c\u5bf9\u8bdd");
                active = false;
                sessionGeneration++;
                cancelCloudRequests();
                listener.onConversationStopped();
            } else {
                listener.showStatus("\u6ca1\u542c\u5230\u58f0\u97f3\uff0c\u518d\u8bf4\u4e00\u6b21\u5427\u2026");
                handler.postDelayed(() -> startListening(generation), 400);
            }
        });
    }

    private void postErrorAndStop(int generation, String message) {
        handler.post(() -> {
            if (!isCurrent(generation)) return;
            listener.showPetMessage(message);
            // Ends the session by raising the generation rather than calling stop, so the listener
            // is still told the conversation stopped.
            active = false;
            sessionGeneration++;
            listener.onConversationStopped();
        });
    }

    private void closeRecorder() {
        // Only stops the recorder. The thread that owns it releases it in its finally block, where
        // the cleared field tells it not to clear a newer owner.
        AudioRecord recorder = currentRecorder;
        currentRecorder = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
                // The reader may have already observed the stop request.
            }
        }
    }

    private boolean isCurrent(int generation) {
        return active && !destroyed && generation == sessionGeneration;
    }

    private static long elapsedMillis(long start, long end) {
        // Integer division truncates; 1.9 ms elapsed counts as 1.
        return (end - start) / 1_000_000L;
    }

    private static double calculateRms(short[] values, int count) {
        double sum = 0.0;
        // For example, samples 300 and -400 give sqrt((90000 + 160000) / 2), about 354.
        for (int i = 0; i < count; i++) sum += (double) values[i] * values[i];
        // Math.max(1, count) avoids division by zero when count is 0.
        return Math.sqrt(sum / Math.max(1, count));
    }

    private static byte[] shortsToBytes(short[] values, int count) {
        // WAV data is little-endian, and each sample becomes 2 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) buffer.putShort(values[i]);
        return buffer.array();
    }

    /**
     * Builds the standard 44-byte PCM header: RIFF size 36 + data length, a 16-byte fmt chunk,
     * format 1, one channel, a 32000 byte rate, block align 2 and 16 bits. For example, one second
     * of audio (32000 bytes) gives a RIFF size of 32036 and a 32044-byte file.
     */
    private static byte[] makeWav(byte[] pcm) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(pcm.length + 44);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        header.putInt(36 + pcm.length);
        header.put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '});
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) 1);
        header.putInt(SAMPLE_RATE);
        header.putInt(SAMPLE_RATE * 2);
        header.putShort((short) 2);
        header.putShort((short) 16);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt(pcm.length);
        output.write(header.array());
        output.write(pcm);
        return output.toByteArray();
    }

    private static String safeMessage(Exception error) {
        String message = error == null ? null : error.getMessage();
        // Falls back to the constant when the exception has no message or only whitespace.
        return message == null || message.trim().isEmpty() ? "" : message;
    }
}
