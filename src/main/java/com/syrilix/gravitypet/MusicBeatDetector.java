/*
 * Listens to the global audio output through a Visualizer and turns sudden rises in low-frequency
 * FFT magnitude or in waveform loudness into beat events delivered to the listener on the main
 * thread. Each analyzer compares every capture with its own slowly moving average, while music is
 * active, and decays that average by 0.92 per capture when it is not. Both analyzers share
 * lastBeatMillis, so a beat from either one blocks the other for 260 ms. start does nothing while
 * a visualizer exists; release tears it down and drops queued beat posts, after which start can
 * run again.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/** Detects beats in the system audio output mix. */
final class MusicBeatDetector {
    interface Listener { void onBeat(float strength); }

    private static final String TAG = "XiaoBiGaMusic";
    /**
     * Shared by both analyzers: a beat from the FFT path also mutes the waveform path for this
     * long.
     */
    private static final long MIN_BEAT_INTERVAL_MS = 260L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final Listener listener;
    private Visualizer visualizer;
    /**
     * Running averages with 4% weight per capture; a value of 0.1 or less counts as unset and is
     * seeded from the next capture.
     */
    private double bassAverage;
    private double waveformAverage;
    private long lastBeatMillis;
    private long lastDiagnosticMillis;

    MusicBeatDetector(Context context, Listener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    void start() {
        // On failure the field stays null, so a later start call retries from scratch.
        if (visualizer != null) return;
        try {
            // Session 0 captures the global output mix.
            Visualizer value = new Visualizer(0);
            int[] range = Visualizer.getCaptureSizeRange();
            // Asks for 512 samples, clamped into the supported range: with a range of 128 to 1024
            // this gives 512, with a minimum of 1024 it gives 1024.
            int captureSize = Math.max(range[0], Math.min(512, range[1]));
            value.setCaptureSize(captureSize);
            value.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            // Capture rate is in milliHertz; this caps it at 25 Hz.
            int captureRate = Math.min(25000, Visualizer.getMaxCaptureRate());
            value.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override public void onWaveFormDataCapture(Visualizer ignored, byte[] waveform, int samplingRate) {
                    analyzeWaveform(waveform);
                }
                @Override public void onFftDataCapture(Visualizer ignored, byte[] fft, int samplingRate) { analyzeFft(fft); }
            }, captureRate, true, true);
            value.setEnabled(true);
            visualizer = value;
            Log.i(TAG, "System music beat detector enabled");
        } catch (RuntimeException error) {
            Log.w(TAG, "System output visualization is unavailable", error);
            // Releases any partly set-up visualizer and clears pending posts.
            release();
        }
    }

    private void analyzeFft(byte[] fft) {
        if (fft == null || fft.length < 12 || audioManager == null || !audioManager.isMusicActive()) {
            bassAverage *= 0.92;
            return;
        }
        // Bins 2 to 18 at most, each stored as a real/imaginary byte pair at index 2*bin; a
        // 512-byte FFT gives 17 bins, a 12-byte one bins 2 to 5 (indices up to 11).
        int lastBin = Math.min(18, fft.length / 2 - 1);
        double total = 0;
        int count = 0;
        for (int bin = 2; bin <= lastBin; bin++) {
            int index = bin * 2;
            double real = fft[index];
            double imaginary = fft[index + 1];
            total += Math.hypot(real, imaginary);
            count += 1;
        }
        if (count == 0) return;
        double bass = total / count;
        // Seeding with the first loud capture gives a ratio of 1 for that capture, so it never
        // counts as a beat.
        if (bassAverage <= 0.1) bassAverage = bass;
        // The floor of 1 keeps a near-zero average from inflating the ratio.
        double ratio = bass / Math.max(1, bassAverage);
        long now = SystemClock.uptimeMillis();
        // Compared against the average before this capture is folded in: average 4 and bass 5 give
        // ratio 1.25, a beat if 260 ms have passed.
        boolean detected = bass >= 2.5 && ratio >= 1.16 && now - lastBeatMillis >= MIN_BEAT_INTERVAL_MS;
        bassAverage = bassAverage * 0.96 + bass * 0.04;
        logDiagnostic(now, bass, bassAverage, ratio);
        if (detected) {
            lastBeatMillis = now;
            // Ratio 1.25 maps to 0, clamped up to 0.18; ratio 2.45 or more gives 1.
            float strength = (float) Math.max(0.18, Math.min(1, (ratio - 1.25) / 1.2));
            mainHandler.post(() -> listener.onBeat(strength));
        }
    }

    private void analyzeWaveform(byte[] waveform) {
        if (waveform == null || waveform.length == 0 || audioManager == null || !audioManager.isMusicActive()) {
            waveformAverage *= 0.92;
            return;
        }
        double energy = 0;
        for (byte sample : waveform) {
            // Waveform bytes are unsigned 8-bit samples centred on 128, so silence gives values
            // near 0.
            double centred = (sample & 0xff) - 128.0;
            energy += centred * centred;
        }
        double rms = Math.sqrt(energy / waveform.length);
        if (waveformAverage <= 0.1) waveformAverage = rms;
        // Average 10 and rms 12 give ratio 1.2, passing the 1.18 threshold; strength (1.2 - 1.08)
        // / 0.85 ≈ 0.14 is clamped to 0.16.
        double ratio = rms / Math.max(0.8, waveformAverage);
        waveformAverage = waveformAverage * 0.96 + rms * 0.04;
        long now = SystemClock.uptimeMillis();
        if (rms >= 2.0 && ratio >= 1.18 && now - lastBeatMillis >= MIN_BEAT_INTERVAL_MS) {
            lastBeatMillis = now;
            float strength = (float) Math.max(0.16, Math.min(1, (ratio - 1.08) / 0.85));
            mainHandler.post(() -> listener.onBeat(strength));
        }
    }

    private void logDiagnostic(long now, double bass, double average, double ratio) {
        // Logs at most once every 2 s, and only from the FFT path.
        if (now - lastDiagnosticMillis < 2000) return;
        lastDiagnosticMillis = now;
        Log.i(TAG, "musicActive=" + (audioManager != null && audioManager.isMusicActive())
                + " bass=" + Math.round(bass * 10) / 10.0
                + " average=" + Math.round(average * 10) / 10.0
                + " ratio=" + Math.round(ratio * 100) / 100.0
                + " waveform=" + Math.round(waveformAverage * 10) / 10.0);
    }

    void release() {
        Visualizer current = visualizer;
        // The field is cleared before teardown so start can build a new visualizer even if
        // teardown fails.
        visualizer = null;
        if (current != null) {
            try { current.setEnabled(false); } catch (RuntimeException ignored) {}
            current.release();
        }
        // Drops beat callbacks already queued on the main thread.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
