package com.syrilix.gravitypet;

import android.content.Context;

import java.util.concurrent.ExecutorService;

final class OpenAiSpeechClient {
    private OpenAiSpeechClient() {}

    static RequestHandle transcribe(Context context, byte[] wav, ExecutorService executor,
                                    ProviderSpeechClient.TextCallback callback) {
        return new RequestHandle();
    }

    static RequestHandle synthesize(Context context, String text, String voice, ExecutorService executor,
                                    ProviderSpeechClient.AudioCallback callback) {
        return new RequestHandle();
    }
}
