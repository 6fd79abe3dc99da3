/*
 * Cuts the background out of a bitmap with a segmentation model loaded from assets. The image is
 * scaled to 320×320, composited over white, normalized per channel and passed through the model.
 * The output mask is stretched to 0–255, scaled back to the source size and used to scale each
 * source pixel's alpha through a smoothstep. The session is created on first use and cached in a
 * static field; process is static synchronized, so only one cut-out runs at a time and session
 * creation happens under that lock. A Cancellation is checked between stages and, during
 * inference, holds the RunOptions so cancel can ask the running model to stop.
 */
package com.syrilix.gravitypet;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collections;

/** Background-removal backend built on the small U^2-Net model. */
final class OfflineCutout {
    /**
     * Only written by session(), which is reached only from the synchronized process method.
     */
    private static OrtSession session;

    private static OrtSession session(Context context) throws Exception {
        // If loading or creation throws, the field stays null and the next call retries.
        if (session != null) return session;
        byte[] model;
        try (InputStream input = context.getApplicationContext().getAssets().open("models/u2netp.onnx")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            model = output.toByteArray();
        }
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(2);
            session = OrtEnvironment.getEnvironment().createSession(model, options);
        }
        return session;
    }

    /**
     * Shared between the caller that cancels and the thread running process; all methods are
     * synchronized on it. Once set, the flag is never reset.
     */
    static final class Cancellation {
        private OrtSession.RunOptions options;
        private boolean cancelled;

        synchronized void cancel() {
            cancelled = true;
            if (options != null) {
                // Failures are ignored because the flag alone still stops the next check.
                try { options.setTerminate(true); } catch (Exception ignored) {}
            }
        }

        synchronized void check() throws InterruptedException {
            if (cancelled) throw new InterruptedException("cancelled");
        }

        /**
         * Checks first so a cancel that came before the run fails here; otherwise the stored
         * options would never receive the terminate request.
         */
        synchronized void attach(OrtSession.RunOptions value) throws Exception {
            check();
            options = value;
        }

        /**
         * Called from a finally before the RunOptions are closed, so a later cancel never touches
         * closed options.
         */
        synchronized void detach() {
            options = null;
        }
    }

    static synchronized Bitmap process(Context context, Bitmap source, Cancellation cancellation) throws Exception {
        cancellation.check();
        // Composite transparent pixels over white before normalizing.
        Bitmap input = Bitmap.createScaledBitmap(source, 320, 320, true);
        // This array is reused later to build the 320×320 mask image.
        int[] pixels = new int[320 * 320];
        input.getPixels(pixels, 0, 320, 0, 0, 320, 320);
        // Recycles only a distinct scaled copy, never the caller's bitmap.
        if (input != source) input.recycle();
        float[] tensorData = new float[3 * 320 * 320];
        // Starts at 1; dividing by the brightest composited channel maps it to 1, so an image
        // whose brightest channel is 200 is scaled by 200, not 255. Any transparent pixel becomes
        // white 255.
        float maximum = 1;
        for (int i = 0; i < pixels.length; i++) {
            float alpha = (pixels[i] >>> 24) / 255f;
            for (int channel = 0; channel < 3; channel++) {
                // Shifts 16, 8 and 0 take red, green and blue; each channel is stored as its own
                // 320×320 plane.
                float value = ((pixels[i] >> (16 - channel * 8)) & 0xff) * alpha + 255f * (1 - alpha);
                tensorData[channel * pixels.length + i] = value;
                maximum = Math.max(maximum, value);
            }
        }
        float[] mean = {0.485f, 0.456f, 0.406f};
        float[] deviation = {0.229f, 0.224f, 0.225f};
        for (int channel = 0; channel < 3; channel++) for (int i = 0; i < pixels.length; i++) {
            int index = channel * pixels.length + i;
            // A white pixel with maximum 255 gives red (1 - 0.485) / 0.229 ≈ 2.25.
            tensorData[index] = (tensorData[index] / maximum - mean[channel]) / deviation[channel];
        }
        cancellation.check();
        OrtSession activeSession = session(context);
        cancellation.check();
        try (OrtSession.RunOptions runOptions = new OrtSession.RunOptions()) {
            cancellation.attach(runOptions);
            try (OnnxTensor tensor = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(tensorData), new long[]{1, 3, 320, 320});
                 OrtSession.Result result = activeSession.run(Collections.singletonMap(activeSession.getInputNames().iterator().next(), tensor), runOptions)) {
                cancellation.check();
                float[][] rawMask = ((float[][][][]) result.get(0).getValue())[0][0];
                float low = Float.MAX_VALUE;
                float high = -Float.MAX_VALUE;
                for (float[] row : rawMask) {
                    for (float value : row) {
                        low = Math.min(low, value);
                        high = Math.max(high, value);
                    }
                }
                // A NaN maximum or a flat mask (range under 1e-6) means no usable subject and
                // throws.
                if (!Float.isFinite(high) || high - low < 1e-6f) {
                    throw new IllegalStateException("没有识别到清晰主体");
                }
                // Normalize the mask into an opaque grayscale image.
                for (int y = 0; y < 320; y++) for (int x = 0; x < 320; x++) {
                    // Stretches the mask so its lowest value becomes 0 and its highest 255.
                    int value = Math.max(0, Math.min(255, Math.round(((rawMask[y][x] - low) / (high - low)) * 255f)));
                    pixels[y * 320 + x] = 0xff000000 | value << 16 | value << 8 | value;
                }
                Bitmap bitMask = Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888);
                Bitmap full = Bitmap.createScaledBitmap(bitMask, source.getWidth(), source.getHeight(), true);
                int width = source.getWidth();
                int height = source.getHeight();
                int[] sourcePixels = new int[width * height];
                int[] maskPixels = new int[width * height];
                source.getPixels(sourcePixels, 0, width, 0, 0, width, height);
                full.getPixels(maskPixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < sourcePixels.length; i++) {
                    // Mask levels below 0.46 give 0 and above 0.54 give 1, then smoothstep softens
                    // the edge: mask byte 128 gives weight ≈ 0.52 and alpha factor ≈ 0.53, so an
                    // opaque pixel keeps alpha ≈ 135.
                    float subjectWeight = Math.max(0, Math.min(1, ((maskPixels[i] & 0xff) / 255f - 0.46f) / 0.08f));
                    float cleanAlpha = subjectWeight * subjectWeight * (3 - 2 * subjectWeight);
                    // Only scales the source alpha down; colour channels are kept unchanged.
                    int alpha = Math.round((sourcePixels[i] >>> 24) * cleanAlpha);
                    sourcePixels[i] = (sourcePixels[i] & 0x00ffffff) | (alpha << 24);
                }
                if (full != bitMask) full.recycle();
                bitMask.recycle();
                // Last chance to cancel before the full-size result is allocated.
                cancellation.check();
                return Bitmap.createBitmap(sourcePixels, width, height, Bitmap.Config.ARGB_8888);
            } finally {
                // Runs before the enclosing try-with-resources closes the RunOptions.
                cancellation.detach();
            }
        }
    }
}
