/*
 * Relays account actions from a WebView page to a remote HTTPS JSON service and keeps the returned
 * session in ApiKeyStore under one key. The page calls request with an id, and each request runs
 * on a single worker thread. The worker maps the action to a path and method, adds the stored
 * bearer token when the action needs one, and updates or removes the saved session from the
 * response. It reports back through Callback with the same id and a fresh snapshot from state().
 * close() stops delivery, drops queued work and disconnects any open connection.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Forwards account requests from the web UI to the HTTPS account service. */
public final class AccountBridge implements AutoCloseable {
    private static final String AUTH_BASE = "https://api.petaccount.example";
    private static final String SESSION_KEY = "xiaobiga_account_session";
    private final Context context;
    private final Callback callback;
    /**
     * One worker plus a queue of four allows at most five requests outstanding; a sixth is
     * rejected in request with a busy message.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
    /**
     * Holds the in-flight connection so close() can disconnect it from another thread.
     */
    private volatile HttpsURLConnection connection;
    private volatile boolean closed;

    public AccountBridge(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @JavascriptInterface
    public String state() {
        JSONObject result = new JSONObject();
        try {
            result.put("configured", !AUTH_BASE.isEmpty());
            result.put("auth_base", AUTH_BASE);
            JSONObject session = savedSession();
            // expires_at is in epoch seconds; a session without it reads as 0 and is deleted as
            // expired.
            if (session != null && session.optLong("expires_at") <= System.currentTimeMillis() / 1000) {
                ApiKeyStore.delete(context, SESSION_KEY);
                session = null;
            }
            if (session != null) result.put("user", session.optJSONObject("user"));
        } catch (Exception e) {
            // An unreadable session leaves the state without a user.
        }
        return result.toString();
    }

    private JSONObject savedSession() throws Exception {
        String raw = ApiKeyStore.load(context, SESSION_KEY);
        // An empty stored value counts as no session; otherwise the JSON holds token, user and
        // expires_at.
        return raw.isEmpty() ? null : new JSONObject(raw);
    }

    @JavascriptInterface
    public void request(String id, String action, String payloadJson) {
        // A missing or malformed id gets no result at all, because the reply could not be matched
        // on the page.
        if (closed || id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) return;
        // Payload limits are in characters: 900,000 for avatar, 7,000,000 for publish_comic and
        // 4096 otherwise, so a 5000-character login payload is refused.
        int limit = "avatar".equals(action) ? 900_000
                : "publish_comic".equals(action) ? 7_000_000 : 4096;
        if (payloadJson == null || payloadJson.length() > limit) {
            deliver(id, false, "请求内容过大", null);
            return;
        }
        try {
            executor.execute(() -> execute(id, action, payloadJson));
        } catch (RejectedExecutionException e) {
            deliver(id, false, "操作进行中，请稍后重试", null);
        }
    }

    private void execute(String id, String action, String payloadJson) {
        // A null action returns without reporting, unlike an unknown one.
        if (action == null) return;
        String path;
        String method = "POST";
        // Only the auth endpoints before me are sent without the stored token.
        boolean authenticated = true;
        switch (action) {
            case "sms": path = "/v1/auth/sms"; authenticated = false; break;
            case "nickname_check": path = "/v1/auth/nickname-check"; authenticated = false; break;
            case "register": path = "/v1/auth/register"; authenticated = false; break;
            case "reset_password": path = "/v1/auth/password-reset"; authenticated = false; break;
            case "login": path = "/v1/auth/login"; authenticated = false; break;
            case "code_login": path = "/v1/auth/code-login"; authenticated = false; break;
            case "me": path = "/v1/me"; method = "GET"; break;
            case "profile": path = "/v1/me"; break;
            case "publish_comic": path = "/v1/comics"; break;
            case "list_comics": path = "/v1/comics"; method = "GET"; break;
            case "avatar": path = "/v1/me/avatar"; break;
            case "password": path = "/v1/auth/password"; break;
            case "logout": path = "/v1/auth/logout"; break;
            case "delete": path = "/v1/me"; method = "DELETE"; break;
            default: deliver(id, false, "不支持的操作", null); return;
        }
        HttpsURLConnection current = null;
        try {
            if (AUTH_BASE.isEmpty()) {
                deliver(id, false, "账号服务还未开通，暂时可以继续使用桌宠", null);
                return;
            }
            JSONObject payload = new JSONObject(payloadJson);
            JSONObject session = savedSession();
            if (authenticated && (session == null || session.optString("token").isEmpty())) {
                deliver(id, false, "请先登录", null);
                return;
            }
            // Publishing to the field lets close() abort this request.
            current = (HttpsURLConnection) new URL(AUTH_BASE + path).openConnection();
            connection = current;
            // A redirect is not followed; a non-2xx status is handled as a failure below.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(10_000);
            current.setReadTimeout(15_000);
            current.setRequestMethod(method);
            current.setRequestProperty("Accept", "application/json");
            current.setRequestProperty("User-Agent", "XiaoBiGa-Android/5.9.44");
            if (authenticated) {
                current.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
            }
            if (!"GET".equals(method)) {
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                current.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII
                // payloads are sized correctly.
                current.setFixedLengthStreamingMode(bytes.length);
                current.setDoOutput(true);
                try (OutputStream out = current.getOutputStream()) { out.write(bytes); }
            }
            int status = current.getResponseCode();
            InputStream input = status < 400 ? current.getInputStream() : current.getErrorStream();
            JSONObject body;
            try (InputStream in = input) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int count;
                // A null error stream leaves an empty body, which fails JSON parsing and falls to
                // the catch.
                while (in != null && (count = in.read(buffer)) != -1) {
                    // Bodies over 32,768 bytes abort the request and are reported as a connection
                    // failure.
                    if (out.size() + count > 32_768) throw new IOException("Response too large");
                    out.write(buffer, 0, count);
                }
                body = new JSONObject(out.toString("UTF-8"));
            }
            if (status < 200 || status >= 300) {
                // A 401 on a token request drops the local session so the page shows the user as
                // logged out.
                if (status == 401 && authenticated) ApiKeyStore.delete(context, SESSION_KEY);
                JSONObject error = body.optJSONObject("error");
                String text = error == null ? "服务暂不可用，请稍后重试"
                        : error.optString("message", "请求失败");
                // Server messages longer than 160 characters are replaced by a generic one.
                deliver(id, false, text.length() <= 160 ? text : "请求失败", null);
                return;
            }
            if (body.has("token")) {
                String token = body.getString("token");
                // The token must be exactly 43 URL-safe characters and come with a user object.
                // Otherwise the IOException leaves the old session and reports failure.
                if (token.matches("[A-Za-z0-9_-]{43}") && body.has("user")) {
                    ApiKeyStore.save(context, SESSION_KEY, body.toString());
                } else throw new IOException("Invalid session");
            } else if ("logout".equals(action) || "delete".equals(action)) {
                ApiKeyStore.delete(context, SESSION_KEY);
            } else if (body.has("user") && session != null) {
                session.put("user", body.getJSONObject("user"));
                ApiKeyStore.save(context, SESSION_KEY, session.toString());
            }
            // The token stays out of the data handed back to the page.
            body.remove("token");
            deliver(id, true, "操作成功", body);
        } catch (Exception e) {
            // A failed logout still clears the local session and reports success, since the remote
            // session expires by itself.
            if ("logout".equals(action)) {
                ApiKeyStore.delete(context, SESSION_KEY);
                deliver(id, true, "已在本机退出；远程会话将在到期后失效", null);
            } else deliver(id, false, "连接失败，请检查网络后重试", null);
        } finally {
            if (current != null) current.disconnect();
            // Cleared even on failure so close() does not touch a finished connection.
            connection = null;
        }
    }

    private void deliver(String id, boolean ok, String message, JSONObject data) {
        // After close() no result is delivered, including results from a request already running.
        if (closed) return;
        try {
            JSONObject result = new JSONObject().put("id", id).put("ok", ok)
                    .put("message", message).put("state", new JSONObject(state()));
            if (data != null) result.put("data", data);
            callback.result(result);
        } catch (Exception e) {
            // The result is dropped if it cannot be built or delivered.
        }
    }

    @Override
    public void close() {
        // Setting closed first stops any in-flight deliver before the worker is interrupted and
        // queued tasks are dropped.
        closed = true;
        executor.shutdownNow();
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    public interface Callback { void result(JSONObject payload); }
}
