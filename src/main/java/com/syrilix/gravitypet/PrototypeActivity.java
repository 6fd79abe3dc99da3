/*
 * Hosts one WebView that loads the packaged HTML interface from the local asset host and exposes
 * native pet, voice, AI-settings and cutout features to its scripts through two JavaScript bridge
 * objects. Only /assets/ URLs, data: and blob: sub-resources reach the page, and any navigation
 * outside the assets is blocked. Bridge methods are called on a WebView background thread, so most
 * hop to the UI thread with runOnUiThread, and results flow back by evaluateJavascript calling
 * optional window callbacks. AI connection tests run on a one-thread executor, and their
 * visibility flag and active-request fields are guarded by aiSettingsStateLock. Summoning a pet
 * resolves a numeric skin, copies the stored web profile into pet preferences, then starts
 * OverlayPetService.
 */
package com.syrilix.gravitypet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's lifetime bounds the WebView, both bridges, the AI executor and any running cutout
 * job, and onDestroy releases or cancels them in one place.
 */
public final class PrototypeActivity extends Activity {
    /**
     * Default host served by WebViewAssetLoader; URI checks compare against it ignoring case.
     */
    private static final String LOCAL_ASSET_HOST = "appassets.androidplatform.net";
    /**
     * Exact start URL; onPageFinished compares whole strings against it, so any other finished URL
     * does not mark the page ready.
     */
    private static final String LOCAL_START_URL =
            "https://appassets.androidplatform.net/assets/ui.html";
    /**
     * Request code that onActivityResult matches before answering the pending file chooser.
     */
    private static final int FILE_CHOOSER_REQUEST = 801;
    /**
     * Only request code handled in onRequestPermissionsResult; the notification request uses 10,
     * which that method ignores.
     */
    private static final int MUSIC_PERMISSION_REQUEST = 802;

    private static boolean isTrustedAssetUri(Uri uri) {
        return uri != null &&
                "https".equalsIgnoreCase(uri.getScheme()) &&
                LOCAL_ASSET_HOST.equalsIgnoreCase(uri.getHost()) &&
                uri.getPath() != null &&
                uri.getPath().startsWith("/assets/");
    }

    /**
     * Widens the asset check to inline data: URLs and blob: object URLs; a null uri gives a null
     * scheme and therefore false.
     */
    private static boolean isSafeSubresourceUri(Uri uri) {
        if (isTrustedAssetUri(uri)) return true;
        String scheme = uri == null ? null : uri.getScheme();
        return "data".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme);
    }

    /**
     * Null before onCreate and after onDestroy; every deferred callback checks it before calling
     * evaluateJavascript.
     */
    private WebView webView;
    /**
     * At most one file-chooser callback is held; each must be answered exactly once, with null
     * when replaced, cancelled or the activity is destroyed.
     */
    private ValueCallback<Uri[]> pendingFileChooser;
    /**
     * Cover drawn over the WebView until the page paints; it is set to null when the fade starts,
     * which also tells setStatusBarAppearance to show the page color.
     */
    private StartupFaceView startupFace;
    /**
     * Last status-bar color sent by the page, shown once the startup cover is dismissed.
     */
    private int pageBarColor = 0xFFC2DFF7;
    /**
     * Backpack visibility reported by the page, passed to the overlay service on summon and
     * re-sent on resume.
     */
    private boolean petBackpackVisible;
    /**
     * Web id of the pet being summoned; set only around a summon on the UI thread so
     * skinFromSource can allocate a stable numeric skin id.
     */
    private String summoningPetId;
    /**
     * Plays voice previews; stopped on pause and when editors hide, closed on destroy.
     */
    private final VoicePreview voicePreview = new VoicePreview(this);
    /**
     * Holds the in-progress custom voice; cancelled on pause or when AI settings hide, closed on
     * destroy.
     */
    private final CustomVoiceDraft customVoiceDraft = new CustomVoiceDraft(this);
    /**
     * Volatile because the bridge thread writes it while UI-thread code and preview callbacks read
     * it.
     */
    private volatile boolean petVoiceEditorVisible;

    /**
     * True once the start URL has finished loading; gates scripts injected on resume and account
     * results.
     */
    private boolean pageReady;
    /**
     * Insets in CSS pixels (physical pixels divided by density), refreshed on every insets
     * dispatch.
     */
    private int topInsetCssPx;
    private int bottomInsetCssPx;

    /**
     * Writes both insets as CSS custom properties on the root element; it runs from the insets
     * listener and again after the page finishes, because properties set before the document loads
     * do not carry into the new document.
     */
    private void applyNativeInsets() {
        if (webView == null) return;
        webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--native-top-inset','" + topInsetCssPx + "px');" +
                        "document.documentElement.style.setProperty('--native-bottom-inset','" + bottomInsetCssPx + "px');",
                null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status and navigation bars match the startup cover until dismissStartupFace switches
        // them to the page colors.
        getWindow().setStatusBarColor(StartupFaceView.BACKGROUND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, contrast enforcement would tint the bar, so it is disabled to
            // show the exact color.
            getWindow().setStatusBarContrastEnforced(false);
        }
        getWindow().setNavigationBarColor(StartupFaceView.BACKGROUND);
        // Resize mode shrinks the WebView when the keyboard opens so focused fields stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Light-bar flags request dark icons on the light cover background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Remote WebView debugging is enabled only when the app is built debuggable.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the page; file URLs are refused while content
        // URIs stay readable, mixed content is never loaded, and pop-up windows and zoom are
        // turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        webView.setBackgroundColor(0xFFFFFFFF);
        // Converts bar insets to CSS pixels, e.g. a 72 px status bar at density 3.0 gives 24;
        // Android R and later read system-bar insets by type, older versions the system-window
        // insets, and the insets are returned unconsumed.
        webView.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            final float density = getResources().getDisplayMetrics().density;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                topInsetCssPx = Math.round(bars.top / density);
                bottomInsetCssPx = Math.round(bars.bottom / density);
            } else {
                topInsetCssPx = Math.round(windowInsets.getSystemWindowInsetTop() / density);
                bottomInsetCssPx = Math.round(windowInsets.getSystemWindowInsetBottom() / density);
            }
            applyNativeInsets();
            return windowInsets;
        });
        // Every public @JavascriptInterface method of NativeBridge becomes callable from page
        // scripts under this global name.
        webView.addJavascriptInterface(new NativeBridge(), "XiaobigaNative");
        // Account results may arrive on any thread, so they are posted to the UI thread and
        // dropped until the page is ready or after the WebView is gone; the result's string form
        // is inserted as a script argument.
        accountBridge = new AccountBridge(this, result -> runOnUiThread(() -> {
            if (pageReady && webView != null) {
                webView.evaluateJavascript(
                        "window.onAccountResult&&window.onAccountResult(" + result.toString() + ")",
                        null);
            }
        }));
        webView.addJavascriptInterface(accountBridge, "XiaobigaAccount");
        // A new chooser request first answers any older callback with null, since the WebView
        // expects each callback resolved once.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = callback;
                try {
                    // If the chooser intent cannot start, the held callback is cleared and false
                    // is returned so the WebView falls back to its default handling.
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (RuntimeException ignored) {
                    pendingFileChooser = null;
                    Toast.makeText(PrototypeActivity.this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
        // Maps /assets/ paths to the app's assets folder, e.g. /assets/ui.html to assets/ui.html.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Requests failing the filter get an empty text/plain response instead of loading;
                // accepted data: and blob: URLs match no loader handler, so the loader returns
                // null and the WebView loads them itself.
                if (!isSafeSubresourceUri(request.getUrl())) {
                    return new WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only asset pages can replace the
                // current document.
                return !isTrustedAssetUri(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Other finished URLs, such as an initial blank page, must not mark the page
                // ready.
                if (!LOCAL_START_URL.equals(url)) return;
                pageReady = true;
                applyNativeInsets();
                // The visual-state callback fires once the current DOM is ready to draw, so the
                // cover lifts only after the page has painted.
                view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        dismissStartupFace();
                    }
                });
            }
        });
        // The WebView is added first and the cover second, so the cover draws on top.
        FrameLayout root = new FrameLayout(this);
        root.addView(
                webView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startupFace = new StartupFaceView(this);
        root.addView(
                startupFace,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Fallback dismissal after 3 seconds if the page never signals; dismissStartupFace ignores
        // a second call for the same cover.
        startupFace.postDelayed(this::dismissStartupFace, 3000L);
        // Forces an insets dispatch so the inset fields are filled before the page needs them.
        webView.requestApplyInsets();
        webView.loadUrl(LOCAL_START_URL);
        // Asks for notifications only after privacy consent; NativeBridge.setPrivacyConsent asks
        // again once consent is given.
        maybeRequestNotificationPermission();
    }

    private boolean privacyConsented() {
        // Consent defaults to false until the page stores it.
        return getSharedPreferences("privacy", MODE_PRIVATE).getBoolean("consent", false);
    }

    private void maybeRequestNotificationPermission() {
        if (!privacyConsented()) return;
        // The runtime notification permission exists only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 10);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Display refresh policy is reapplied on every resume.
        RefreshRatePolicy.apply(getWindow(), getWindowManager().getDefaultDisplay());
        if (webView != null) {
            webView.onResume();
            // When the AI screen is showing, the page cancels pending AI work, reloads settings
            // and marks settings visible again, because onPause cleared aiSettingsVisible.
            if (pageReady) {
                webView.evaluateJavascript(
                        "if(document.querySelector('.screen.active')?.id==='ai-screen')" +
                                "{cancelAiPending();refreshAiSettingsFromNative();window.XiaobigaNative?.setAiSettingsVisible?.(true)}",
                        null);
            }
        }
        // Re-sends the backpack state that onPause reset to hidden.
        updateBackpackRecallMode(petBackpackVisible);
    }

    /**
     * Takes the cover present now and waits the delay from remaining(); after it, the call bails
     * if the cover was already taken, and clearing startupFace before fading makes the timer and
     * visual callback together dismiss it only once.
     */
    private void dismissStartupFace() {
        StartupFaceView face = startupFace;
        if (face == null || isDestroyed()) return;
        face.postDelayed(() -> {
            if (startupFace != face || isDestroyed()) return;
            startupFace = null;
            // Bars switch to the page color and white as the cover fades over the platform's short
            // animation time, then the cover removes itself from its parent.
            getWindow().setStatusBarColor(pageBarColor);
            getWindow().setNavigationBarColor(0xFFFFFFFF);
            face.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .withEndAction(() -> {
                        if (face.getParent() instanceof ViewGroup) {
                            ((ViewGroup) face.getParent()).removeView(face);
                        }
                    })
                    .start();
        }, face.remaining());
    }

    @Override
    protected void onPause() {
        // Pausing hides both voice editors, stops playback and drafts, and cancels any AI test
        // under the lock so a finishing test cannot save while the app is in the background.
        petVoiceEditorVisible = false;
        voicePreview.stop();
        customVoiceDraft.cancel();
        synchronized (aiSettingsStateLock) {
            aiSettingsVisible = false;
            cancelActiveAiSettingsRequestLocked();
        }
        // Tells a running overlay the backpack is hidden without changing petBackpackVisible,
        // which onResume re-sends.
        updateBackpackRecallMode(false);
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bridges and voice helpers close first, then the AI request is cancelled and shutdownNow
        // interrupts the worker, so no result is dispatched into a destroyed page.
        if (accountBridge != null) accountBridge.close();
        voicePreview.close();
        customVoiceDraft.close();
        pageReady = false;
        synchronized (aiSettingsStateLock) {
            aiSettingsVisible = false;
            cancelActiveAiSettingsRequestLocked();
        }
        aiSettingsExecutor.shutdownNow();
        if (cutoutCancellation != null) cutoutCancellation.cancel();
        // An unanswered chooser is answered with null so the WebView is not left waiting.
        if (pendingFileChooser != null) {
            pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = null;
        }
        // The field is cleared before destroy so UI-thread callbacks queued earlier see null and
        // skip the WebView.
        WebView currentWebView = webView;
        webView = null;
        if (currentWebView != null) {
            currentWebView.removeJavascriptInterface("XiaobigaNative");
            currentWebView.removeJavascriptInterface("XiaobigaAccount");
            currentWebView.stopLoading();
            currentWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page decides: window.handleSystemBack first, then a step back through screenHistory
        // from any screen except home-screen; only the result 'finish' lets the activity close,
        // and evaluateJavascript returns it JSON-encoded, hence the quoted comparison.
        webView.evaluateJavascript(
                "(()=>{if(window.handleSystemBack&&window.handleSystemBack())return 'handled';" +
                        "const a=document.querySelector('.screen.active');" +
                        "if(a&&a.id!=='home-screen'){showPage(screenHistory.pop()||'home-screen',false);" +
                        "return 'handled'}return 'finish'})()",
                value -> {
                    if ("\"finish\"".equals(value)) super.onBackPressed();
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a chooser already answered, are ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || pendingFileChooser == null) return;
        // parseResult turns the result intent into selected URIs, or null on cancel.
        pendingFileChooser.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        pendingFileChooser = null;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != MUSIC_PERMISSION_REQUEST) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        setMusicDanceEnabled(
                granted,
                granted ? "音乐律动已开启" : "需要麦克风权限才能感受音乐节奏");
    }

    /**
     * Methods here run on a WebView background thread; anything touching views, windows or the
     * voice helpers is posted with runOnUiThread.
     */
    public final class NativeBridge {
        @JavascriptInterface
        public void setPrivacyConsent(boolean agreed) {
            // The consent flag is written asynchronously; a positive answer triggers the
            // notification request on the UI thread.
            getSharedPreferences("privacy", MODE_PRIVATE).edit().putBoolean("consent", agreed).apply();
            if (agreed) runOnUiThread(this::requestNotificationAfterConsent);
        }

        private void requestNotificationAfterConsent() { maybeRequestNotificationPermission(); }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                // The destroyed check avoids finishing an activity that is already gone when the
                // posted task runs.
                if (!isDestroyed()) finish();
            });
        }

        @JavascriptInterface
        public void setPetVoiceEditorVisible(boolean visible) {
            // Hiding the pet voice editor also stops any preview it started.
            petVoiceEditorVisible = visible;
            if (!visible) runOnUiThread(voicePreview::stop);
        }

        @JavascriptInterface
        public void setPetVoices(String id, String name, String source, String json) {
            // Rejects a missing, empty or over-200-character id and voice JSON over 2000
            // characters.
            if (id == null || id.isEmpty() || id.length() > 200 || json == null || json.length() > 2000) {
                return;
            }
            try {
                JSONObject input = new JSONObject(json);
                JSONObject clean = new JSONObject();
                // Copies only the mimo and openai entries, and only voices VoiceSettings accepts;
                // e.g. {"mimo":"a","x":"b"} becomes {"mimo":"a"} when "a" is valid.
                for (String provider : new String[] {"mimo", "openai"}) {
                    String voice = input.optString(provider, "");
                    if (VoiceSettings.valid(PrototypeActivity.this, provider, voice)) {
                        clean.put(provider, voice);
                    }
                }
                // Stored per web id so a later summon can copy it through applyStoredWebProfile.
                getSharedPreferences("web_pet_profiles", MODE_PRIVATE).edit()
                        .putString(id + ":voices", clean.toString())
                        .apply();
                // An image data URL uses the number already assigned by a summon, or -1 if this
                // pet was never summoned; other sources are mapped by asset file name.
                int skin = source != null && source.startsWith("data:image/")
                        ? getSharedPreferences("pet_stable_ids", MODE_PRIVATE).getInt(id, -1)
                        : skinFromSource(name, source);
                // With a known skin the voices are also written straight into that skin's
                // preferences.
                if (skin >= 0) {
                    PetPreferences.get(PrototypeActivity.this).edit()
                            .putString("pet_voices_" + skin, clean.toString()).apply();
                }
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void createCustomVoice(String description, String audio) {
            // Null inputs and audio strings over 10 MiB characters are ignored.
            if (description == null || audio == null || audio.length() > 10 * 1024 * 1024) return;
            runOnUiThread(() -> {
                // Drafts are created only while AI settings are visible; status updates reach the
                // page with the message quoted and ready and busy as booleans.
                if (aiSettingsVisible && !isDestroyed()) {
                    voicePreview.stop();
                    customVoiceDraft.create(description, audio, (message, ready, busy) -> {
                        if (webView != null && aiSettingsVisible) {
                            webView.evaluateJavascript(
                                    "window.onCustomVoiceResult&&window.onCustomVoiceResult("
                                            + JSONObject.quote(message)
                                            + "," + ready + "," + busy + ")", null);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void cancelCustomVoice() {
            runOnUiThread(() -> {
                // Discards the draft and stops any playback from it.
                customVoiceDraft.reset();
                voicePreview.stop();
            });
        }

        @JavascriptInterface
        public void previewCustomVoice() {
            runOnUiThread(() -> {
                // Plays the draft's recorded audio only when one exists and AI settings are
                // visible.
                if (aiSettingsVisible && customVoiceDraft.audio() != null) {
                    voicePreview.playData(customVoiceDraft.audio(), (text, busy) -> {
                        if (webView != null && aiSettingsVisible) {
                            webView.evaluateJavascript(
                                    "window.onCustomVoicePreview&&window.onCustomVoicePreview("
                                            + JSONObject.quote(text) + "," + busy + ")",
                                    null);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public String saveCustomVoice(String name) {
            try {
                // A hidden settings page is turned into an error reply; success returns {"id":
                // ...}, and an exception without a message yields "{}" because org.json drops null
                // values.
                if (!aiSettingsVisible) throw new IllegalStateException("请重新打开 AI 配置");
                return new JSONObject().put("id", customVoiceDraft.save(name)).toString();
            } catch (Exception error) {
                try {
                    return new JSONObject()
                            .put("error", error.getMessage())
                            .toString();
                } catch (Exception ignored) {
                    return "{}";
                }
            }
        }

        @JavascriptInterface
        public void deleteCustomVoice(String id) {
            // Deletion is honoured only while AI settings are visible.
            if (aiSettingsVisible) CustomVoices.delete(PrototypeActivity.this, id);
        }

        @JavascriptInterface
        public String getVoiceSettings() {
            return VoiceSettings.summary(PrototypeActivity.this);
        }

        @JavascriptInterface
        public boolean saveVoice(String provider, String voice) {
            // Returns false when settings are hidden or the voice is not valid for the provider;
            // otherwise stores it per provider.
            if (!aiSettingsVisible || !VoiceSettings.valid(PrototypeActivity.this, provider, voice)) return false;
            PetPreferences.get(PrototypeActivity.this).edit()
                    .putString("speech_voice_" + provider, voice).apply();
            return true;
        }

        @JavascriptInterface
        public void stopVoicePreview() {
            runOnUiThread(voicePreview::stop);
        }

        @JavascriptInterface
        public void previewVoice(String provider, String voice) {
            runOnUiThread(() -> {
                // A preview needs either the AI settings or the pet voice editor to be open, a
                // valid voice and a live activity.
                if ((!aiSettingsVisible && !petVoiceEditorVisible)
                        || !VoiceSettings.valid(PrototypeActivity.this, provider, voice)
                        || isDestroyed()) return;
                voicePreview.play(provider, voice, (text, busy) -> {
                    if (webView != null && (aiSettingsVisible || petVoiceEditorVisible)) {
                        webView.evaluateJavascript(
                                "window.onVoicePreviewStatus&&window.onVoicePreviewStatus("
                                        + JSONObject.quote(text) + "," + busy + ")",
                                null);
                    }
                });
            });
        }

        @JavascriptInterface
        public void setStatusBarAppearance(String hex, boolean darkIcons) {
            // Accepts only #RRGGBB, so "#fff" and names such as "red" are ignored.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return;
            int color = Color.parseColor(hex);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                pageBarColor = color;
                // The startup face owns the first status-bar frame; keep it that way until the
                // visual-state callback removes the cover and then reveals this page color.
                getWindow().setStatusBarColor(startupFace == null ? color : StartupFaceView.BACKGROUND);
                // The decor background takes the same color so areas behind the bars match the
                // page.
                getWindow().getDecorView().setBackgroundColor(color);
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                // Dark icons set the light-status-bar flag and light icons clear it, leaving other
                // flags unchanged.
                flags = darkIcons
                        ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            });
        }

        @JavascriptInterface
        public void cancelSmartCutout(String requestId) {
            // Cancels only when the id matches the job in progress, so a stale cancel cannot stop
            // a newer cutout.
            OfflineCutout.Cancellation job = cutoutCancellation;
            if (job != null && requestId.equals(cutoutRequestId)) job.cancel();
        }

        @JavascriptInterface
        public void smartCutout(String requestId, String source) {
            // Sources over 8,000,000 characters are refused before decoding, with the error sent
            // through the normal result callback.
            if (source == null || source.length() > 8_000_000) {
                sendCutoutResult(requestId, "", "图片过大");
                return;
            }
            // Only one cutout runs at a time; the compare-and-set claims the slot or the request
            // is turned away.
            if (!cutoutBusy.compareAndSet(false, true)) {
                sendCutoutResult(requestId, "", "正在处理上一张图片，请稍后重试");
                return;
            }
            final OfflineCutout.Cancellation cancellation = new OfflineCutout.Cancellation();
            // Published so cancelSmartCutout can reach the running job.
            cutoutCancellation = cancellation;
            cutoutRequestId = requestId;
            new Thread(() -> {
                try {
                    cancellation.check();
                    // Drops the data-URL prefix up to the first comma; with no comma indexOf gives
                    // -1 and the whole string is decoded.
                    byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
                    // A bounds-only decode reads the size without allocating pixels; at most
                    // 4,194,304 pixels pass, e.g. 2048 by 2048 exactly, while 2049 by 2048 fails,
                    // and unreadable data with non-positive size fails too.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || (long) bounds.outWidth * bounds.outHeight > 4_194_304L) {
                        throw new IllegalArgumentException("图片尺寸过大");
                    }
                    cancellation.check();
                    Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // The full decode returns null for data the bounds pass could not reject.
                    if (sourceBitmap == null) throw new IllegalArgumentException("图片读取失败");
                    // Nested finally blocks recycle both bitmaps on every path once they exist.
                    try {
                        Bitmap cutout = OfflineCutout.process(
                                getApplicationContext(), sourceBitmap, cancellation);
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // PNG keeps the cutout's transparency; the quality argument has no
                            // effect for PNG.
                            cutout.compress(Bitmap.CompressFormat.PNG, 100, output);
                            sendCutoutResult(requestId,
                                    "data:image/png;base64," +
                                            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
                                    "");
                        } finally {
                            cutout.recycle();
                        }
                    } finally {
                        sourceBitmap.recycle();
                    }
                } catch (Exception | LinkageError ignored) {
                    sendCutoutResult(requestId, "", "离线抠图失败，请换一张主体清晰的图片重试");
                } finally {
                    cutoutCancellation = null;
                    cutoutRequestId = null;
                    cutoutBusy.set(false);
                }
            }, "pet-cutout").start();
        }

        @JavascriptInterface
        public String getAiSettings() {
            // Built fresh on each call and may repair stored preferences along the way.
            return buildAiSettingsSummary();
        }

        @JavascriptInterface
        public void setAiSettingsVisible(boolean visible) {
            // Visibility changes under the lock so queued and running tests observe them together
            // with cancellation.
            synchronized (aiSettingsStateLock) {
                aiSettingsVisible = visible;
                if (!visible) {
                    // Hiding also stops voice previews and cancels the custom voice draft on the
                    // UI thread.
                    runOnUiThread(() -> {
                        voicePreview.stop();
                        customVoiceDraft.cancel();
                    });
                }
                if (!visible) cancelActiveAiSettingsRequestLocked();
            }
            runOnUiThread(() -> {
                // FLAG_SECURE keeps the window out of screenshots and recordings while the
                // settings showing API keys are open.
                if (visible) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            });
        }

        @JavascriptInterface
        public void testAndSaveAiSettings(
                String requestId, String providerId, String model, String apiKey) {
            // A built-in provider test passes no custom configuration.
            queueAiTest(requestId, providerId, model, apiKey, null);
        }

        @JavascriptInterface
        public void testAndSaveCustomAiSettings(
                String requestId, String config, String apiKey) {
            // The model comes from the config JSON; invalid JSON leaves it empty and it is passed
            // on as is.
            String model = "";
            try { model = new JSONObject(config).optString("model").trim(); }
            catch (Exception ignored) {}
            queueAiTest(requestId, "custom", model, apiKey, config);
        }

        /**
         * Sanitizes ids to 80 and 40 characters, then under the lock refuses when settings are
         * hidden, cancels the previous request, records this one and submits it; the old task is
         * removed from the one-slot queue first, so rejection comes from a shut-down executor.
         */
        private void queueAiTest(
                String requestId, String providerId, String model, String apiKey, String customConfig) {
            String safeRequestId = safeBridgeValue(requestId, 80);
            String safeProviderId = safeBridgeValue(providerId, 40);
            String safeModel = model == null ? "" : model.trim();
            String safeApiKey = apiKey == null ? "" : apiKey.trim();
            AiConnectionTester.CancellationSignal cancellation =
                    new AiConnectionTester.CancellationSignal();
            FutureTask<Void> connectionTest = new FutureTask<>(() -> {
                runAiConnectionTest(safeRequestId, safeProviderId, safeModel, safeApiKey, customConfig, cancellation);
                return null;
            });
            boolean rejected = false;
            synchronized (aiSettingsStateLock) {
                if (!aiSettingsVisible) {
                    // The failure is reported immediately since no test will run.
                    dispatchAiFailure("testAndSave", safeRequestId, "AI 配置页已关闭，本次测试已取消");
                    return;
                }
                cancelActiveAiSettingsRequestLocked();
                activeAiSettingsRequestId = safeRequestId;
                activeAiSettingsCancellation = cancellation;
                activeAiSettingsTask = connectionTest;
                try {
                    aiSettingsExecutor.execute(connectionTest);
                } catch (RejectedExecutionException ignored) {
                    rejected = true;
                    cancelActiveAiSettingsRequestLocked();
                }
            }
            // Reported outside the lock because dispatch only posts to the UI thread.
            if (rejected) {
                dispatchAiFailure("testAndSave", safeRequestId, "页面已经关闭，请重新打开后再试");
            }
        }

        /**
         * Checks the request is still current, resolves the preset, validates model and key, tests
         * the connection, saves only if still current and successful, then replies; each stage can
         * be superseded by a newer request or hidden page.
         */
        private void runAiConnectionTest(
                String requestId, String providerId, String model, String apiKey,
                String customConfig, AiConnectionTester.CancellationSignal cancellation) {
            try {
                if (!isActiveAiSettingsRequest(requestId, cancellation)) return;
                // A custom config is parsed from the page's JSON; otherwise the id is resolved,
                // including a saved custom provider.
                ProviderPreset preset = customConfig == null
                        ? CustomAiProvider.resolve(PrototypeActivity.this, providerId)
                        : CustomAiProvider.parse(customConfig);
                if (preset == null || !preset.visibleInWebSettings) {
                    throw new IllegalArgumentException("不支持这个模型厂商");
                }
                if (!preset.hasModel(model)) {
                    throw new IllegalArgumentException("请选择列表中的模型");
                }
                // A blank key means reuse the stored one, which for a custom provider is allowed
                // only when the saved base URL is unchanged, so a stored key is not sent to a new
                // address.
                if (customConfig != null && apiKey.isEmpty()) {
                    ProviderPreset saved = CustomAiProvider.load(PrototypeActivity.this);
                    if (saved == null || !saved.baseUrl.equals(preset.baseUrl)) {
                        throw new IllegalArgumentException("更换服务地址后，请重新填写对应的 API Key");
                    }
                }
                // With a blank key the stored key for this preset is tested; a missing stored key
                // yields an empty string and the error below.
                String keyToTest = apiKey.isEmpty() ? ApiKeyStore.load(PrototypeActivity.this, preset.id) : apiKey;
                if (keyToTest.isEmpty()) throw new IllegalArgumentException("请先填写 API Key");
                if (!isValidApiKey(keyToTest)) throw new IllegalArgumentException("API Key 格式不正确");
                // Checked again before the network call, because the page may have closed or a
                // newer request started.
                if (!isActiveAiSettingsRequest(requestId, cancellation)) return;

                AiConnectionTester.Result result =
                        AiConnectionTester.test(preset, model, keyToTest, cancellation);
                boolean saved = false;
                // Commits under the lock with the full currency check, so a cancel arriving after
                // the test cannot still save; a key is stored only when one was typed, and
                // provider, model and free mode off are recorded.
                synchronized (aiSettingsStateLock) {
                    if (aiSettingsVisible && requestId.equals(activeAiSettingsRequestId)
                            && cancellation == activeAiSettingsCancellation
                            && !cancellation.isCancelled() && result.ok) {
                        if (!apiKey.isEmpty()) {
                            ApiKeyStore.save(PrototypeActivity.this, preset.id, apiKey);
                            saved = true;
                        }
                        SharedPreferences.Editor editor =
                                PetPreferences.get(PrototypeActivity.this).edit();
                        if (customConfig != null) {
                            editor.putString("ai_custom_provider", CustomAiProvider.serialize(preset));
                        }
                        editor.putString("ai_provider", preset.id)
                                .putString(PetPreferences.aiModelKey(preset.id), model)
                                .putBoolean("ai_free_mode", false)
                                .apply();
                    }
                }
                // A superseded request sends no result.
                if (!isActiveAiSettingsRequest(requestId, cancellation)) return;
                JSONObject payload = new JSONObject()
                        .put("action", "testAndSave")
                        .put("requestId", requestId)
                        .put("ok", result.ok)
                        .put("provider", preset.id)
                        .put("model", model)
                        .put("configured", result.ok || ApiKeyStore.isConfigured(
                                PrototypeActivity.this, preset.id) || saved)
                        .put("elapsedMs", result.elapsedMs)
                        .put("message", result.ok ? "连接成功，设置已加密保存" : result.message);
                // The remote request id is included only when the tester returned one.
                if (!result.requestId.isEmpty()) {
                    payload.put("remoteRequestId", result.requestId);
                }
                dispatchAiResult(payload);
            } catch (Exception error) {
                // Failures are reported only for the still-current request, using the exception
                // message or a generic one.
                if (isActiveAiSettingsRequest(requestId, cancellation)) {
                    String message = error.getMessage() == null
                            ? "测试失败，请重试" : error.getMessage();
                    dispatchAiFailure("testAndSave", requestId, message);
                }
            } finally {
                // Clears the active fields only if they still describe this run, so a newer
                // request's state survives.
                synchronized (aiSettingsStateLock) {
                    if (requestId.equals(activeAiSettingsRequestId)
                            && cancellation == activeAiSettingsCancellation) {
                        activeAiSettingsRequestId = "";
                        activeAiSettingsCancellation = null;
                        activeAiSettingsTask = null;
                    }
                }
            }
        }

        @JavascriptInterface
        public boolean isMusicDanceEnabled() {
            // True only with microphone permission and a stored percentage above zero; the default
            // is 50.
            return checkSelfPermission("android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED
                    && PetPreferences.get(PrototypeActivity.this)
                    .getInt("music_dance_percent", 50) > 0;
        }

        @JavascriptInterface
        public void summonPetById(String id, String petName, String skinSource) {
            // summoningPetId lasts only for this summon so skinFromSource can allocate a stable
            // id; the finally clears it even if summon throws, and UI-thread serialization
            // prevents overlap.
            runOnUiThread(() -> {
                summoningPetId = id;
                try { summon(petName, skinSource); }
                finally { summoningPetId = null; }
            });
        }

        @JavascriptInterface
        public String getPetBehaviorSettings() {
            JSONObject result = new JSONObject();
            // Each stored value is clamped, with missing keys taking their defaults; a JSON error
            // skips that key.
            for (int i = 0; i < PetBehaviorSettings.KEYS.length; i++) {
                try {
                    result.put(PetBehaviorSettings.KEYS[i], PetBehaviorSettings.clamp(
                            i, PetPreferences.get(PrototypeActivity.this).getInt(
                                    "pet_behavior_" + PetBehaviorSettings.KEYS[i],
                                    PetBehaviorSettings.DEFAULTS[i])));
                } catch (JSONException ignored) {}
            }
            return result.toString();
        }

        @JavascriptInterface
        public void setPetBehaviorSetting(String key, int value) {
            // Unknown keys are ignored and values clamped before storing.
            int index = PetBehaviorSettings.index(key);
            if (index < 0) return;
            PetPreferences.get(PrototypeActivity.this).edit()
                    .putInt("pet_behavior_" + key, PetBehaviorSettings.clamp(index, value))
                    .apply();
        }

        @JavascriptInterface
        public void setPetProfile(String id, String name, String source, String persona) {
            if (id == null || id.isEmpty() || id.length() > 200) return;
            // Persona is trimmed and cut to 160 characters; name is trimmed, with null stored as
            // empty.
            String cleanPersona = persona == null ? "" : persona.trim();
            if (cleanPersona.length() > 160) cleanPersona = cleanPersona.substring(0, 160);
            getSharedPreferences("web_pet_profiles", MODE_PRIVATE).edit()
                    .putString(id + ":persona", cleanPersona)
                    .putString(id + ":name", name == null ? "" : name.trim())
                    .apply();
            // The skin is found as in setPetVoices; when known, the stored profile is copied into
            // the pet preferences at once.
            int skin = source != null && source.startsWith("data:image/")
                    ? getSharedPreferences("pet_stable_ids", MODE_PRIVATE).getInt(id, -1)
                    : skinFromSource(name, source);
            if (skin >= 0) applyStoredWebProfile(id, skin);
        }

        @JavascriptInterface
        public int getSummonedPetCount() {
            return OverlayPetService.getPetCount();
        }

        @JavascriptInterface
        public void summonPetByIdQuiet(String id, String petName, String skinSource) {
            runOnUiThread(() -> {
                summoningPetId = id;
                // Same as summonPetById but asks the service not to announce the summon.
                try { summon(petName, skinSource, false); }
                finally { summoningPetId = null; }
            });
        }

        @JavascriptInterface
        public void summonPet(String petName, String skinSource) {
            // Without an id, summoningPetId stays null, so an image data URL is written to skin
            // 13.
            runOnUiThread(() -> summon(petName, skinSource));
        }

        @JavascriptInterface
        public void setBackpackVisible(boolean visible) {
            // Stored for later summons and forwarded to a running overlay.
            runOnUiThread(() -> {
                petBackpackVisible = visible;
                updateBackpackRecallMode(visible);
            });
        }

        @JavascriptInterface
        public void recallPets() {
            runOnUiThread(() -> {
                // Recalls every overlay pet and confirms with a toast.
                OverlayPetService.recallAll(PrototypeActivity.this);
                Toast.makeText(PrototypeActivity.this, "已回收全部桌宠", Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public int getPetSize() {
            // Reports the slider value as diameter minus 24, clamped to 0 to 100; the default 52
            // dp gives 28, and the inverse is used by updateSetting and previewPetSize.
            int diameter = PetPreferences.get(PrototypeActivity.this).getInt("ball_diameter_dp", 52);
            return Math.max(0, Math.min(100, diameter - 24));
        }

        @JavascriptInterface
        public void openScreenPerchSettings() {
            // The dialog explains the accessibility requirement; accepting turns keyboard_guard on
            // and opens the accessibility settings screen.
            runOnUiThread(() -> new AlertDialog.Builder(PrototypeActivity.this)
                    .setTitle("智能防遮挡")
                    .setMessage("需要开启桌宠无障碍服务，在本机读取屏幕图像和控件边界以寻找落脚点。不会保存或上传屏幕图像。关闭防遮挡后停止识别。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往开启", (dialog, which) -> {
                        PetPreferences.get(PrototypeActivity.this).edit()
                                .putBoolean("keyboard_guard", true)
                                .apply();
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    })
                    .show());
        }

        @JavascriptInterface
        public String getSoftBodySettings() {
            // Builds the JSON by concatenation from clamped values: softness 0 to 1 with
            // non-finite values reset to 0.5, mass via clampMass, gravity stored as a percent of
            // 25 to 1000 returned as a multiplier, e.g. 175 becomes 1.75, and opacity 70 to 100.
            SharedPreferences prefs = PetPreferences.get(PrototypeActivity.this);
            float softness = prefs.getFloat("soft_body_softness", .5f);
            if (!Float.isFinite(softness)) softness = .5f;
            return "{\"enabled\":" + prefs.getBoolean("soft_body_enabled", true)
                    + ",\"softness\":" + Math.max(0f, Math.min(1f, softness))
                    + ",\"mass\":" + BalloonBody.clampMass(
                    prefs.getFloat("pet_mass_multiplier", 1f))
                    + ",\"gravity\":" + (Math.max(25, Math.min(1000,
                    prefs.getInt("gravity_percent", 175))) / 100d)
                    + ",\"opacity\":" + Math.max(70, Math.min(100,
                    prefs.getInt("opacity_percent", 100))) + "}";
        }

        @JavascriptInterface
        public void setSoftBodySettings(
                boolean enabled, double softness, double mass, double gravity, int opacity) {
            // Non-finite softness becomes 0.5 and non-finite gravity 1.75; gravity is clamped to
            // 0.25 to 10 then stored as a rounded percent, e.g. 1.756 becomes 176.
            float safeSoftness = (float) Math.max(0, Math.min(1,
                    Double.isFinite(softness) ? softness : .5));
            runOnUiThread(() -> PetPreferences.get(PrototypeActivity.this).edit()
                    .putBoolean("soft_body_enabled", enabled)
                    .putFloat("soft_body_softness", safeSoftness)
                    .putFloat("pet_mass_multiplier", (float) BalloonBody.clampMass(mass))
                    .putInt("opacity_percent", Math.max(70, Math.min(100, opacity)))
                    .putInt("gravity_percent", (int) Math.round(
                            Math.max(.25, Math.min(10,
                                    Double.isFinite(gravity) ? gravity : 1.75)) * 100))
                    .apply());
        }

        @JavascriptInterface
        public void previewPetSize(int value) {
            // Maps the slider back to a diameter, e.g. 28 gives 52 dp, clamped to 24 to 124, and
            // previews it only on a running overlay without saving.
            int diameter = Math.max(24, Math.min(124, value + 24));
            OverlayPetService.previewPetSizeIfRunning(diameter);
        }

        @JavascriptInterface
        public void updateSetting(String key, int value) {
            // Handles size, guard, music and ai_free; any other key is ignored.
            runOnUiThread(() -> {
                if ("size".equals(key)) {
                    PetPreferences.get(PrototypeActivity.this).edit()
                            .putInt("ball_diameter_dp", Math.max(24, Math.min(124, value + 24)))
                            .apply();
                } else if ("guard".equals(key)) {
                    PetPreferences.get(PrototypeActivity.this).edit()
                            .putBoolean("keyboard_guard", value != 0)
                            .apply();
                } else if ("music".equals(key)) {
                    // Music turns off at once; turning it on needs microphone permission, and
                    // otherwise the request's answer arrives in onRequestPermissionsResult.
                    if (value == 0) {
                        setMusicDanceEnabled(false, "音乐律动已关闭");
                    } else if (checkSelfPermission("android.permission.RECORD_AUDIO")
                            == PackageManager.PERMISSION_GRANTED) {
                        setMusicDanceEnabled(true, "音乐律动已开启");
                    } else {
                        requestPermissions(
                                new String[] { "android.permission.RECORD_AUDIO" },
                                MUSIC_PERMISSION_REQUEST);
                    }
                } else if ("ai_free".equals(key)) {
                    PetPreferences.get(PrototypeActivity.this).edit()
                            .putBoolean("ai_free_mode", value != 0)
                            .apply();
                }
            });
        }
    }

    /**
     * Fallback skin for sources that match nothing; it returns 2 for every name.
     */
    private int skinFromName(String petName) { return 2; }

    /**
     * Copies the web profile into the numbered skin's preferences: voices when stored, then
     * persona and name only when a persona exists; a null or empty id, as in a summon without id,
     * does nothing.
     */
    private void applyStoredWebProfile(String id, int skin) {
        if (id == null || id.isEmpty()) return;
        SharedPreferences profiles =
                getSharedPreferences("web_pet_profiles", MODE_PRIVATE);
        if (profiles.contains(id + ":voices")) {
            PetPreferences.get(this).edit()
                    .putString(
                            "pet_voices_" + skin,
                            profiles.getString(id + ":voices", "{}"))
                    .apply();
        }
        if (!profiles.contains(id + ":persona")) return;
        PetPreferences.get(this).edit()
                .putString(
                        "pet_persona_" + skin,
                        profiles.getString(id + ":persona", ""))
                .putString(
                        "pet_name_" + skin, profiles.getString(id + ":name", ""))
                .apply();
    }

    /**
     * An image data URL is decoded into a skin file; with a summoning id the pet gets a stable
     * number from pet_stable_ids, otherwise 13 is used.
     */
    private int skinFromSource(String petName, String skinSource) {
        if (skinSource != null && skinSource.startsWith("data:image/")) {
            int comma = skinSource.indexOf(',');
            if (comma > 0) {
                int targetId = 13;
                if (summoningPetId != null && !summoningPetId.isEmpty()) {
                    SharedPreferences ids =
                            getSharedPreferences("pet_stable_ids", MODE_PRIVATE);
                    // Zero means no number yet; the first allocation takes "next", default 1000,
                    // and advances it, so the first two pets get 1000 and 1001.
                    targetId = ids.getInt(summoningPetId, 0);
                    if (targetId == 0) {
                        targetId = ids.getInt("next", 1000);
                        // commit writes synchronously so the allocation is stored before the file
                        // is written.
                        ids.edit()
                                .putInt(summoningPetId, targetId)
                                .putInt("next", targetId + 1)
                                .commit();
                    }
                }
                // The decoded image overwrites that skin's file and its number is returned.
                try (FileOutputStream output =
                             new FileOutputStream(PetMakerActivity.skinFile(this, targetId))) {
                    output.write(
                            Base64.decode(skinSource.substring(comma + 1), Base64.DEFAULT));
                    return targetId;
                } catch (IllegalArgumentException | IOException ignored) {
                    // Keep a deterministic built-in skin when local storage fails.
                }
            }
        }
        // Asset file names map to fixed skin numbers; each suffix includes the skin_ prefix and
        // none ends another, so the order of checks does not change the result.
        if (skinSource != null && skinSource.endsWith("skin_germany.png")) {
            return 18;
        }
        if (skinSource != null && skinSource.endsWith("skin_eu.png")) {
            return 19;
        }
        if (skinSource != null && skinSource.endsWith("skin_ussr.png")) {
            return 20;
        }
        if (skinSource != null && skinSource.endsWith("skin_russia.png")) {
            return 21;
        }
        if (skinSource != null && skinSource.endsWith("skin_ukraine.png")) {
            return 22;
        }
        if (skinSource != null && skinSource.endsWith("skin_belarus.png")) {
            return 23;
        }
        if (skinSource != null && skinSource.endsWith("skin_uzbekistan.png")) {
            return 24;
        }
        if (skinSource != null && skinSource.endsWith("skin_kazakhstan.png")) {
            return 25;
        }
        if (skinSource != null && skinSource.endsWith("skin_georgia.png")) {
            return 26;
        }
        if (skinSource != null && skinSource.endsWith("skin_azerbaijan.png")) {
            return 27;
        }
        if (skinSource != null && skinSource.endsWith("skin_lithuania.png")) {
            return 28;
        }
        if (skinSource != null && skinSource.endsWith("skin_moldova.png")) {
            return 29;
        }
        if (skinSource != null && skinSource.endsWith("skin_latvia.png")) {
            return 30;
        }
        if (skinSource != null && skinSource.endsWith("skin_kyrgyzstan.png")) {
            return 31;
        }
        if (skinSource != null && skinSource.endsWith("skin_tajikistan.png")) {
            return 32;
        }
        if (skinSource != null && skinSource.endsWith("skin_armenia.png")) {
            return 33;
        }
        if (skinSource != null && skinSource.endsWith("skin_turkmenistan.png")) {
            return 34;
        }
        if (skinSource != null && skinSource.endsWith("skin_estonia.png")) {
            return 35;
        }
        if (skinSource != null && skinSource.endsWith("skin_china.png")) {
            return 40;
        }
        if (skinSource != null && skinSource.endsWith("skin_japan.png")) {
            return 41;
        }
        if (skinSource != null && skinSource.endsWith("skin_south_korea.png")) {
            return 42;
        }
        if (skinSource != null && skinSource.endsWith("skin_north_korea.png")) {
            return 43;
        }
        if (skinSource != null && skinSource.endsWith("skin_mongolia.png")) {
            return 44;
        }
        if (skinSource != null && skinSource.endsWith("skin_uk.png")) {
            return 45;
        }
        if (skinSource != null && skinSource.endsWith("skin_ireland.png")) {
            return 46;
        }
        if (skinSource != null && skinSource.endsWith("skin_denmark.png")) {
            return 47;
        }
        if (skinSource != null && skinSource.endsWith("skin_sweden.png")) {
            return 48;
        }
        if (skinSource != null && skinSource.endsWith("skin_norway.png")) {
            return 49;
        }
        if (skinSource != null && skinSource.endsWith("skin_finland.png")) {
            return 50;
        }
        if (skinSource != null && skinSource.endsWith("skin_iceland.png")) {
            return 51;
        }
        if (skinSource != null && skinSource.endsWith("skin_netherlands.png")) {
            return 52;
        }
        if (skinSource != null && skinSource.endsWith("skin_belgium.png")) {
            return 53;
        }
        if (skinSource != null && skinSource.endsWith("skin_luxembourg.png")) {
            return 54;
        }
        if (skinSource != null && skinSource.endsWith("skin_switzerland.png")) {
            return 55;
        }
        if (skinSource != null && skinSource.endsWith("skin_austria.png")) {
            return 56;
        }
        if (skinSource != null && skinSource.endsWith("skin_poland.png")) {
            return 57;
        }
        if (skinSource != null && skinSource.endsWith("skin_czechia.png")) {
            return 58;
        }
        if (skinSource != null && skinSource.endsWith("skin_slovakia.png")) {
            return 59;
        }
        if (skinSource != null && skinSource.endsWith("skin_hungary.png")) {
            return 60;
        }
        if (skinSource != null && skinSource.endsWith("skin_portugal.png")) {
            return 61;
        }
        if (skinSource != null && skinSource.endsWith("skin_spain.png")) {
            return 62;
        }
        if (skinSource != null && skinSource.endsWith("skin_italy.png")) {
            return 63;
        }
        if (skinSource != null && skinSource.endsWith("skin_greece.png")) {
            return 64;
        }
        if (skinSource != null && skinSource.endsWith("skin_croatia.png")) {
            return 65;
        }
        if (skinSource != null && skinSource.endsWith("skin_slovenia.png")) {
            return 66;
        }
        if (skinSource != null && skinSource.endsWith("skin_serbia.png")) {
            return 67;
        }
        if (skinSource != null && skinSource.endsWith("skin_bosnia.png")) {
            return 68;
        }
        if (skinSource != null && skinSource.endsWith("skin_montenegro.png")) {
            return 69;
        }
        if (skinSource != null && skinSource.endsWith("skin_albania.png")) {
            return 70;
        }
        if (skinSource != null && skinSource.endsWith("skin_north_macedonia.png")) {
            return 71;
        }
        if (skinSource != null && skinSource.endsWith("skin_romania.png")) {
            return 72;
        }
        if (skinSource != null && skinSource.endsWith("skin_bulgaria.png")) {
            return 73;
        }
        if (skinSource != null && skinSource.endsWith("skin_malta.png")) {
            return 74;
        }
        if (skinSource != null && skinSource.endsWith("skin_cyprus.png")) {
            return 75;
        }
        if (skinSource != null && skinSource.endsWith("skin_andorra.png")) {
            return 76;
        }
        if (skinSource != null && skinSource.endsWith("skin_san_marino.png")) {
            return 77;
        }
        if (skinSource != null && skinSource.endsWith("skin_vatican.png")) {
            return 78;
        }
        if (skinSource != null && skinSource.endsWith("skin_turkey.png")) {
            return 80;
        }
        if (skinSource != null && skinSource.endsWith("skin_monaco.png")) {
            return 81;
        }
        if (skinSource != null && skinSource.endsWith("skin_liechtenstein.png")) {
            return 82;
        }
        // These two file names share skin 2, the same number skinFromName returns.
        if (skinSource != null && skinSource.endsWith("skin_fafa.png")) {
            return 2;
        }
        if (skinSource != null && skinSource.endsWith("skin_france.png")) {
            return 2;
        }
        // Unmatched or null sources fall back to the name-based skin.
        return skinFromName(petName);
    }

    private void summon(String petName, String skinSource) { summon(petName, skinSource, true); }

    /**
     * The chosen skin and profile are saved before the permission check, so the choice persists
     * even when the overlay permission is missing and the settings screen opens instead.
     */
    private void summon(String petName, String skinSource, boolean announce) {
        int skin = skinFromSource(petName, skinSource);
        applyStoredWebProfile(summoningPetId, skin);
        PetPreferences.get(this).edit().putInt("selected_skin", skin).apply();
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "请允许桌宠显示在其他应用上层", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, OverlayPetService.class);
        intent.setAction("com.syrilix.gravitypet.action.SUMMON_PET");
        intent.putExtra("skin_id", skin);
        intent.putExtra("summon_name", petName);
        intent.putExtra("announce_summon", announce);
        // The service receives skin, name, announce flag and current backpack state in one intent.
        intent.putExtra("backpack_visible", petBackpackVisible);
        try {
            // If starting the foreground service throws, the user sees a failure toast instead of
            // a crash.
            startForegroundService(intent);
        } catch (RuntimeException ignored) {
            Toast.makeText(this, "桌宠启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skipped when the overlay service is not running, so setting the backpack state never starts
     * it.
     */
    private void updateBackpackRecallMode(boolean visible) {
        if (!OverlayPetService.isRunning()) return;
        Intent intent = new Intent(this, OverlayPetService.class)
                .setAction("com.syrilix.gravitypet.action.SET_BACKPACK_VISIBLE")
                .putExtra("backpack_visible", visible);
        startService(intent);
    }

    private void setMusicDanceEnabled(boolean enabled, String message) {
        // 50 is the enabled level and 0 disables; a running service is told to reload, and the
        // page's toggle and message are updated.
        PetPreferences.get(this).edit()
                .putInt("music_dance_percent", enabled ? 50 : 0)
                .apply();
        if (OverlayPetService.isRunning()) {
            startService(new Intent(this, OverlayPetService.class)
                    .setAction("com.syrilix.gravitypet.action.REFRESH_MUSIC"));
        }
        if (webView != null) {
            webView.evaluateJavascript(
                    "window.setMusicDanceFromNative&&window.setMusicDanceFromNative("
                            + enabled + "," + JSONObject.quote(message) + ")",
                    null);
        }
    }

    /**
     * Resolves the saved provider, defaulting to mimo; an unknown or hidden one falls back to the
     * default preset and is marked recovered. A model not offered by the preset becomes its
     * default, and the repair is written back.
     */
    private String buildAiSettingsSummary() {
        try {
            SharedPreferences preferences = PetPreferences.get(this);
            String savedProviderId = preferences.getString(
                    "ai_provider", "mimo");
            ProviderPreset selected = CustomAiProvider.resolve(this, savedProviderId);
            boolean recovered =
                    selected == null || !selected.visibleInWebSettings;
            if (recovered) selected = ProviderPreset.defaultPreset();

            String storedSelectedModel = preferences.getString(
                    PetPreferences.aiModelKey(selected.id), selected.model);
            String selectedModel = selected.hasModel(storedSelectedModel)
                    ? storedSelectedModel.trim() : selected.model;
            // Rewrites preferences when recovered or when the stored model differs after trimming,
            // e.g. " m " saved back as "m".
            if (recovered || !selectedModel.equals(storedSelectedModel)) {
                SharedPreferences.Editor repair = preferences.edit()
                        .putString("ai_provider", selected.id)
                        .putString(PetPreferences.aiModelKey(selected.id), selectedModel);
                if (recovered) {
                    // After recovery free mode is enabled exactly when no key is stored for the
                    // fallback provider.
                    repair.putBoolean("ai_free_mode",
                            !ApiKeyStore.isConfigured(this, selected.id));
                }
                repair.apply();
            }

            // Lists built-in presets plus any saved custom one, skipping hidden presets, each with
            // its models, chosen model and whether a key is stored.
            JSONArray providers = new JSONArray();
            List<ProviderPreset> available =
                    new ArrayList<>(Arrays.asList(ProviderPreset.ALL));
            ProviderPreset custom = CustomAiProvider.load(this);
            if (custom != null) available.add(custom);
            for (ProviderPreset preset : available) {
                if (!preset.visibleInWebSettings) continue;
                JSONArray models = new JSONArray();
                for (String model : preset.models) models.put(model);
                String storedModel = preferences.getString(
                        PetPreferences.aiModelKey(preset.id), preset.model);
                String providerModel = preset.hasModel(storedModel)
                        ? storedModel.trim() : preset.model;
                providers.put(new JSONObject()
                        .put("id", preset.id)
                        .put("name", preset.name)
                        .put("endpoint", preset.baseUrl)
                        .put("keyHint", preset.keyHint)
                        .put("modelHint", preset.modelHint)
                        .put("models", models)
                        .put("selectedModel", providerModel)
                        .put("configured", ApiKeyStore.isConfigured(this, preset.id)));
            }
            return new JSONObject()
                    .put("nativeAvailable", true)
                    .put("selectedProvider", selected.id)
                    .put("selectedModel", selectedModel.trim())
                    .put("freeMode", preferences.getBoolean(
                            "ai_free_mode", !ApiKeyStore.isConfigured(this, selected.id)))
                    .put("configurationRecovered", recovered)
                    .put("voiceProvider", "mimo")
                    .put("providers", providers)
                    .toString();
        } catch (Exception ignored) {
            // Any failure returns a fixed error object that still reports the native side as
            // available.
            return "{\"nativeAvailable\":true,\"error\":\"无法读取 AI 设置\"}";
        }
    }

    /**
     * Null becomes empty; CR and LF become spaces, the text is trimmed, then truncated, e.g.
     * "ab\ncd" with limit 3 gives "ab ".
     */
    private static String safeBridgeValue(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value.replace('\r', ' ').replace('\n', ' ').trim();
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    /**
     * Accepts 1 to 2048 characters after trimming with no ISO control characters, so tabs,
     * newlines and other control codes fail.
     */
    private static boolean isValidApiKey(String apiKey) {
        if (apiKey == null) return false;
        String value = apiKey.trim();
        if (value.isEmpty() || value.length() > 2048) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The payload is serialized, quoted as a JavaScript string and parsed with JSON.parse in the
     * page, so it enters as data rather than script text.
     */
    private void dispatchAiResult(JSONObject result) {
        String encoded = JSONObject.quote(result.toString());
        runOnUiThread(() -> {
            // Runs on the UI thread and drops the result once the activity is finishing or the
            // WebView is gone.
            if (webView == null || isFinishing() || isDestroyed()) return;
            webView.evaluateJavascript(
                    "window.onNativeAiResult&&window.onNativeAiResult(JSON.parse("
                            + encoded + "))",
                    null);
        });
    }

    private void dispatchAiFailure(String action, String requestId, String message) {
        try {
            // The request id is sanitized again because failures may be sent before queueAiTest
            // cleans it.
            dispatchAiResult(new JSONObject()
                    .put("action", action)
                    .put("requestId", safeBridgeValue(requestId, 80))
                    .put("ok", false)
                    .put("message", message));
        } catch (Exception ignored) {
            // Avoid surfacing secondary UI failures from serializing a small test result.
        }
    }

    /**
     * Callers must hold aiSettingsStateLock; the request id is cleared, the tester is signalled,
     * the task is interrupted and a queued, unstarted task is removed from the executor.
     */
    private void cancelActiveAiSettingsRequestLocked() {
        activeAiSettingsRequestId = "";
        if (activeAiSettingsCancellation != null) {
            activeAiSettingsCancellation.cancel();
        }
        if (activeAiSettingsTask != null) {
            activeAiSettingsTask.cancel(true);
            aiSettingsExecutor.remove(activeAiSettingsTask);
        }
        activeAiSettingsCancellation = null;
        activeAiSettingsTask = null;
    }

    private boolean isActiveAiSettingsRequest(
            String requestId, AiConnectionTester.CancellationSignal cancellation) {
        synchronized (aiSettingsStateLock) {
            // A run is current only while settings are visible, its id and cancellation object are
            // the active ones, and it has not been cancelled.
            return aiSettingsVisible
                    && requestId.equals(activeAiSettingsRequestId)
                    && cancellation == activeAiSettingsCancellation
                    && !cancellation.isCancelled();
        }
    }

    private void sendCutoutResult(String requestId, String image, String error) {
        runOnUiThread(() -> {
            if (webView == null || isDestroyed()) return;
            // All three arguments are quoted as JavaScript strings; an empty image means failure
            // and an empty error means success.
            webView.evaluateJavascript(
                    "window.onSmartCutoutResult && window.onSmartCutoutResult(" +
                            JSONObject.quote(requestId) + "," +
                            JSONObject.quote(image) + "," +
                            JSONObject.quote(error) + ")",
                    null);
        });
    }

    /**
     * Claimed by compare-and-set in smartCutout and released by the worker's finally block.
     */
    private final AtomicBoolean cutoutBusy = new AtomicBoolean(false);
    /**
     * Volatile because the worker clears them while bridge calls read them in cancelSmartCutout.
     */
    private volatile OfflineCutout.Cancellation cutoutCancellation;
    private volatile String cutoutRequestId;
    /**
     * One worker thread and a one-slot queue; anything beyond that, or after shutdownNow, is
     * rejected.
     */
    private final ThreadPoolExecutor aiSettingsExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    /**
     * Guards aiSettingsVisible changes and the active request id, cancellation and task.
     */
    private final Object aiSettingsStateLock = new Object();
    /**
     * Empty when no test is active; compared with each run's id to detect superseded requests.
     */
    private volatile String activeAiSettingsRequestId = "";
    private AiConnectionTester.CancellationSignal activeAiSettingsCancellation;
    private FutureTask<Void> activeAiSettingsTask;
    /**
     * Volatile because bridge and UI-thread checks read it outside the lock.
     */
    private volatile boolean aiSettingsVisible;
    /**
     * Created in onCreate and exposed to page scripts; closed in onDestroy.
     */
    private AccountBridge accountBridge;
}
