/*
 * Exercises the app's calls to AI chat, speech and account services through the same entry points
 * the page uses. A Robolectric PrototypeActivity is launched, and its WebView's JavaScript bridges
 * are taken from the shadow. Bridge requests are answered by a script the activity evaluates in
 * the WebView, which result() finds by polling the main looper and parsing the last evaluated
 * script. Direct AiClient and ProviderSpeechClient calls run on a single-thread executor and
 * report through callbacks. Each test gets a new ServiceStandIn built with KEY, and the tests
 * expect that key to be accepted and any other refused.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrilix.gravitypet.stubs.AndroidKeyStoreStandIn;
import com.syrilix.gravitypet.stubs.ServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs that call the AI providers, their speech endpoints and the account service (stand-in). */
@RunWith(RobolectricTestRunner.class)
public final class OutsideServicesTest {
    /**
     * The only key the tests expect to be accepted; the tests also check that it never appears as
     * plain text in the preferences file.
     */
    private static final String KEY = "sk-stand-in-right-key";
    private ServiceStandIn services;
    private ActivityController<PrototypeActivity> launched;
    private PrototypeActivity activity;
    private WebView web;
    private PrototypeActivity.NativeBridge page;
    /**
     * Runs the background part of AiClient and ProviderSpeechClient calls; with one thread, jobs
     * submitted by a test run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void launch() throws Exception {
        // Installed first, before the activity or any test can reach ApiKeyStore.
        AndroidKeyStoreStandIn.install();
        services = new ServiceStandIn(KEY);
        launched = Robolectric.buildActivity(PrototypeActivity.class).setup();
        activity = launched.get();
        // The WebView is taken as the first child of the first child of the content view, so a
        // change to that layout breaks setup for every test.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Robolectric loads no page, so onPageFinished is called by hand with the last loaded URL,
        // letting the activity do its page-ready work before the bridge is used.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        page = (PrototypeActivity.NativeBridge) shadowOf(web).getJavascriptInterface("XiaobigaNative");
        page.setAiSettingsVisible(true);
    }

    @After
    public void close() throws Exception {
        // Teardown order: the activity runs through pause, stop and destroy, then executor jobs
        // still running are cancelled, and the services are closed last.
        launched.pause().stop().destroy();
        executor.shutdownNow();
        services.close();
    }

    @Test
    public void testingAnAiKeySavesItEncryptedOrSaysWhy() throws Exception {
        // A key of a single space counts as blank and is refused with a message.
        page.testAndSaveAiSettings("r1", "openai", "gpt-5.4-mini", " ");
        assertEquals("请先填写 API Key", result("onNativeAiResult", "r1").getString("message"));
        page.testAndSaveAiSettings("r2", "openai", "gpt-5.4-mini", "sk-wrong");
        JSONObject wrong = result("onNativeAiResult", "r2");
        assertFalse(wrong.getBoolean("ok"));
        assertTrue(wrong.getString("message"), wrong.getString("message").startsWith("API Key 无效、已过期或与当前站点不匹配（401） · Incorrect API key"));
        // A failed connection test must leave the provider unconfigured.
        assertFalse(ApiKeyStore.isConfigured(activity, "openai"));

        page.testAndSaveAiSettings("r3", "openai", "gpt-5.4-mini", KEY);
        JSONObject saved = result("onNativeAiResult", "r3");
        assertEquals("连接成功，设置已加密保存", saved.getString("message"));
        assertEquals(KEY, ApiKeyStore.load(activity, "openai"));
        // The whole preference map, printed as text, must not contain the key, so it is stored
        // only in encrypted form.
        assertFalse(activity.getSharedPreferences("api_key_store", Context.MODE_PRIVATE).getAll().toString().contains(KEY));

        // A custom provider described as JSON, with its own base URL, becomes the selected
        // provider and keeps its key under the name custom.
        page.testAndSaveCustomAiSettings("r4", "{\"name\":\"自建\",\"baseUrl\":\"https://llm.custom.example/v1/\",\"model\":\"my-model\"}", KEY);
        assertTrue(result("onNativeAiResult", "r4").getBoolean("ok"));
        JSONObject settings = new JSONObject(page.getAiSettings());
        assertEquals("custom", settings.getString("selectedProvider"));
        assertEquals(KEY, ApiKeyStore.load(activity, "custom"));
    }

    @Test
    public void chatStreamsSentencesAndKeepsTheConversation() throws Exception {
        configure("mimo", "mimo-v2.5");
        // One history object is shared by both calls; the second reply counting 2 shows that the
        // first exchange was kept in it.
        AiClient.ConversationHistory history = new AiClient.ConversationHistory();
        assertEquals(Arrays.asList("收到：今天好热。", "这是你跟我说的第1句话！"), chat("今天好热", history));
        assertEquals("这是你跟我说的第2句话！", chat("想吃冰淇淋", history).get(1));
    }

    @Test
    public void speechIsSynthesizedAndRecognizedForMimoAndOpenAi() throws Exception {
        // Both providers go through the same checks, using the second voice each lists.
        for (String[] provider : new String[][] {{"mimo", "mimo-v2.5"}, {"openai", "gpt-5.4-mini"}}) {
            configure(provider[0], provider[1]);
            String voice = VoiceSettings.voices(provider[0])[1];
            byte[] wav = (byte[]) speak(provider[0], voice, "今天也一直陪在你身边");
            // A longer text must give a longer WAV than a short greeting.
            assertTrue(wav.length > ((byte[]) speak(provider[0], voice, "你好")).length);
            assertEquals("听到一段 1.2 秒的录音", hear(provider[0], wav));
            // Bytes without a WAV header must produce text that mentions WAV; hear prefixes an
            // error message with "error: ", so either path can pass.
            assertTrue(hear(provider[0], "ID3 not a wav".getBytes()).contains("WAV"));
        }
    }

    @Test
    public void voicePreviewPlaysTheSynthesizedSample() throws Exception {
        configure("mimo", "mimo-v2.5");
        List<DataSource> played = new ArrayList<>();
        // Every data source the MediaPlayer shadow is asked about is recorded, and each gets a
        // 2000 ms duration, so playback ends after two seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        page.previewVoice("mimo", "冰糖");
        script("正在试听…");
        // The preview writes its sample to a cache file whose name starts with voice_preview_, and
        // exactly that file must be the one played.
        File sample = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_preview_"))[0];
        assertEquals(Arrays.asList(DataSource.toDataSource(sample.getAbsolutePath())), played);
        // The first 12 bytes must read RIFF, then any four bytes (the size field), then WAVE.
        assertTrue(new String(Files.readAllBytes(sample.toPath()), 0, 12, "US-ASCII").matches("RIFF....WAVE"));
        // Advancing the main looper by the 2 s duration lets playback complete, after which the
        // sample file is expected to be deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        script("试听结束");
        assertFalse(sample.exists());
    }

    @Test
    public void aDesignedVoiceIsSavedListedSpokenWithAndDeleted() throws Exception {
        configure("mimo", "mimo-v2.5");
        page.createCustomVoice("温柔的少女声音，语速稍慢", "");
        script("音色已生成");
        // saveCustomVoice returns JSON whose id is the key used to list, speak with and delete the
        // voice.
        String id = new JSONObject(page.saveCustomVoice("小甜")).getString("id");
        JSONArray voices = new JSONObject(page.getVoiceSettings()).getJSONArray("voices");
        // The newly saved voice is expected as the last entry of the list.
        JSONObject listed = voices.getJSONObject(voices.length() - 1);
        assertEquals(id + "小甜", listed.getString("id") + listed.getString("name"));
        assertTrue(speak("mimo", id, "你好") instanceof byte[]);
        page.deleteCustomVoice(id);
        assertFalse(page.getVoiceSettings().contains(id));
        // Once deleted, the id is no longer a usable voice, and synthesis reports a message
        // instead of audio.
        assertEquals("请选择可用的音色", speak("mimo", id, "你好"));
    }

    @Test
    public void accountFlowKeepsTheSessionEncrypted() throws Exception {
        AccountBridge account = (AccountBridge) shadowOf(web).getJavascriptInterface("XiaobigaAccount");
        assertEquals("请先登录", account(account, "me0", "me", "{}").getString("message"));
        String user = "{\"phone\":\"13800000000\",\"password\":\"secret1\",\"nickname\":\"小比\"}";
        assertTrue(account(account, "reg", "register", user).getBoolean("ok"));
        assertTrue(account(account, "out1", "logout", "{}").getBoolean("ok"));
        // After logout the state no longer carries a user.
        assertFalse(new JSONObject(account.state()).has("user"));
        assertEquals("手机号或密码错误", account(account, "bad", "login", user.replace("secret1", "secret2")).getString("message"));

        assertEquals("小比", account(account, "in", "login", user).getJSONObject("state").getJSONObject("user").getString("nickname"));
        // The session is stored through ApiKeyStore under its own name as JSON with a token, and
        // the raw preferences must not contain that token.
        String session = ApiKeyStore.load(activity, "xiaobiga_account_session");
        String token = new JSONObject(session).getString("token");
        assertEquals(43, token.length());
        assertFalse(activity.getSharedPreferences("api_key_store", Context.MODE_PRIVATE).getAll().toString().contains(token));
        assertEquals("小比", account(account, "me1", "me", "{}").getJSONObject("data").getJSONObject("user").getString("nickname"));
        account(account, "nick", "profile", "{\"nickname\":\"大比\"}");
        assertEquals("大比", new JSONObject(account.state()).getJSONObject("user").getString("nickname"));
        assertTrue(account(account, "pub", "publish_comic", "{\"title\":\"第一话\",\"image\":\"data:image/png;base64,iVBORw0KGgo=\"}").getBoolean("ok"));
        JSONObject comic = account(account, "list", "list_comics", "{}").getJSONObject("data").getJSONArray("comics").getJSONObject(0);
        assertEquals("第一话 大比", comic.getString("title") + " " + comic.getString("author"));

        assertTrue(account(account, "out2", "logout", "{}").getBoolean("ok"));
        // After logout, loading the session gives an empty string.
        assertEquals("", ApiKeyStore.load(activity, "xiaobiga_account_session"));
        assertEquals("请先登录", account(account, "list2", "list_comics", "{}").getString("message"));
    }

    /**
     * Saves and tests provider settings with KEY under the request id cfg-<provider>, and fails
     * the test unless the result is ok.
     */
    private void configure(String provider, String model) throws Exception {
        page.testAndSaveAiSettings("cfg-" + provider, provider, model, KEY);
        assertTrue(result("onNativeAiResult", "cfg-" + provider).getBoolean("ok"));
    }

    private List<String> chat(String text, AiClient.ConversationHistory history) throws Exception {
        List<String> sentences = new ArrayList<>();
        // One-element arrays let the anonymous callback write a result that the polling lambda
        // reads.
        String[] reply = {null};
        AiClient.chat(activity, 2, text, history, executor, new AiClient.Callback() {
            @Override public void onSuccess(String value) { reply[0] = value; }
            @Override public void onSentence(String sentence) { sentences.add(sentence); }
            @Override public void onError(String message) { reply[0] = "error: " + message; }
        });
        // Waits for onSuccess or onError; an error is turned into non-null text, so the wait ends
        // either way.
        String finished = await(() -> reply[0]);
        // The streamed sentences, joined with no separator, must equal the final reply, so none is
        // lost, repeated or reordered.
        assertEquals(finished, String.join("", sentences));
        return sentences;
    }

    /** The WAV synthesized, or the error message. */
    private Object speak(String provider, String voice, String text) throws Exception {
        // Holds either a byte[] or a String message, hence the Object return type; callers cast or
        // compare it.
        Object[] out = {null};
        ProviderSpeechClient.synthesize(activity, provider, text, voice, executor, new ProviderSpeechClient.AudioCallback() {
            @Override public void onSuccess(byte[] wav) { out[0] = wav; }
            @Override public void onError(String message) { out[0] = message; }
        });
        return await(() -> out[0]);
    }

    private String hear(String provider, byte[] wav) throws Exception {
        String[] out = {null};
        ProviderSpeechClient.transcribe(activity, provider, wav, executor, new ProviderSpeechClient.TextCallback() {
            @Override public void onSuccess(String text) { out[0] = text; }
            @Override public void onError(String message) { out[0] = "error: " + message; }
        });
        return await(() -> out[0]);
    }

    /**
     * Matching the quoted pair "id":"<id>" instead of the bare id stops the request list from
     * matching the reply to list2, because the closing quote must follow the id directly.
     */
    private JSONObject account(AccountBridge account, String id, String action, String payload) throws Exception {
        account.request(id, action, payload);
        return result("onAccountResult", "\"id\":\"" + id + "\"");
    }

    /**
     * Waits until the most recent evaluated script contains the text; only the latest script is
     * checked, so text replaced by a newer script between polls is missed.
     */
    private String script(String text) throws Exception {
        return await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.contains(text) ? last : null;
        });
    }

    /** Runs the main looper until the page is handed the result naming id, and returns it. */
    private JSONObject result(String function, String id) throws Exception {
        String script = await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.contains(function + "(") && last.contains(id) ? last : null;
        });
        // The argument is everything between "function(" and the last character, which is taken to
        // be the closing parenthesis.
        String argument = script.substring(script.indexOf(function + "(") + function.length() + 1, script.length() - 1);
        // Example: onNativeAiResult(JSON.parse("{\"ok\":true}")) leaves
        // JSON.parse("{\"ok\":true}"). The 11 characters of JSON.parse( and the final ) are cut,
        // and the string literal is wrapped in [ ] so JSONArray unescapes it to {"ok":true}.
        if (argument.startsWith("JSON.parse(")) {
            argument = new JSONArray("[" + argument.substring(11, argument.length() - 1) + "]").getString(0);
        }
        return new JSONObject(argument);
    }

    private static <T> T await(Supplier<T> value) throws Exception {
        // Polls every 10 ms for up to 20 s of real time, draining the main looper on each pass so
        // work posted to the main thread runs before each check.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T current = value.get();
            if (current != null) return current;
        }
        // fail throws, so the return below is never reached; it exists only because the method
        // must return a value.
        fail("no answer in 20 s");
        return null;
    }
}
