/*
 * Sends one small, non-streaming chat-completion request to a provider preset's endpoint to check
 * that the chosen model and API key work. Every outcome becomes a Result holding a user-facing
 * message, a cleaned request id and the elapsed time. test checks its inputs, builds the POST,
 * writes the JSON body and reads a size-capped response. It then sorts a 2xx body or an HTTP error
 * into a message, and maps exceptions to failure Results instead of throwing them. An optional
 * CancellationSignal, shared with another thread, holds the open connection so that cancel() can
 * disconnect it mid-request.
 */
package com.syrilix.gravitypet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** 用最小请求确认接口、模型和鉴权可用，不向用户暴露密钥或请求内容。 */
public final class AiConnectionTester {

    /**
     * ok is true only for a 2xx reply whose first choice carries text; requestId is empty on every
     * exception path.
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final String requestId;
        public final long elapsedMs;

        private Result(boolean ok, String message, String requestId, long elapsedMs) {
            this.ok = ok;
            this.message = message;
            this.requestId = requestId;
            this.elapsedMs = elapsedMs;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Counts decoded chars, not bytes, and bounds how much of a reply readAll keeps in memory.
     */
    private static final int MAX_RESPONSE_CHARS = 64_000;

    private AiConnectionTester() {
    }

    /**
     * Same as the four-argument form with no way to cancel.
     */
    public static Result test(ProviderPreset preset, String model, String apiKey) {
        return test(preset, model, apiKey, null);
    }

    public static Result test(ProviderPreset preset, String model,
            String apiKey, CancellationSignal cancellation) {
        long startedAt = System.nanoTime();
        HttpURLConnection connection = null;
        try {
            // Checked before any work, so a signal cancelled in advance returns at once without
            // opening a connection.
            checkCancelled(cancellation);
            if (preset == null) throw new IllegalArgumentException("不支持这个模型厂商");
            // Null model or key become empty strings, so the hasModel and isEmpty checks below
            // reject them, and their messages reach the user through the IllegalArgumentException
            // catch.
            String selectedModel = model == null ? "" : model.trim();
            String key = apiKey == null ? "" : apiKey.trim();
            if (!preset.hasModel(selectedModel)) throw new IllegalArgumentException("请选择列表中的模型");
            if (key.isEmpty()) throw new IllegalArgumentException("请先填写 API Key");
            // The key is placed in an HTTP header, so control characters such as CR or LF and keys
            // over 2048 chars are refused before any request.
            if (key.length() > 2048 || containsControlCharacter(key)) {
                throw new IllegalArgumentException("API Key 格式不正确");
            }

            URL url = new URL(preset.baseUrl + "/chat/completions");
            connection = (HttpURLConnection) url.openConnection();
            // Registered before any I/O so cancel() can disconnect it; if the signal is already
            // cancelled, track disconnects and throws CancellationException.
            if (cancellation != null) cancellation.track(connection);
            // With redirects off, the Authorization header is never resent to another location; a
            // 3xx is reported by describeHttpError instead.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("User-Agent", "Xiaobiga-Android/5.8");

            JSONObject request = new JSONObject();
            request.put("model", selectedModel);
            request.put("stream", false);
            // The token field name depends on the preset, and the limit comes from the preset for
            // this model.
            request.put(preset.useMaxCompletionTokens
                    ? "max_completion_tokens" : "max_tokens",
                    preset.completionTokenLimit(selectedModel, true));
            if (preset.shouldDisableThinking(selectedModel)) {
                request.put("thinking", new JSONObject().put("type", "disabled"));
            }
            String reasoningEffort = preset.reasoningEffort(selectedModel);
            if (!reasoningEffort.isEmpty()) request.put("reasoning_effort", reasoningEffort);
            request.put("messages", new JSONArray().put(new JSONObject()
                    .put("role", "user")
                    .put("content", "只回复 OK")));
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // Cancellation is checked on both sides of the body write, the last points before a
            // blocking network step.
            checkCancelled(cancellation);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            checkCancelled(cancellation);

            // Blocks until the status line arrives or the read timeout throws
            // SocketTimeoutException.
            int code = connection.getResponseCode();
            String requestId = firstNonBlank(connection.getHeaderField("x-request-id"),
                    connection.getHeaderField("x-tt-logid"));
            // A non-2xx reply is read from the error stream, which may be null; readAll then
            // returns an empty string.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String response = readAll(stream, cancellation);
            checkCancelled(cancellation);
            long elapsedMs = elapsedSince(startedAt);

            if (code >= 200 && code < 300) {
                // A 2xx body that is not a JSON object throws here and ends in the generic
                // network-failure message.
                JSONObject object = new JSONObject(response);
                // Some services answer 2xx yet put an error object in the body, so it is checked
                // before choices.
                if (object.optJSONObject("error") != null) {
                    return new Result(false, "服务返回错误：" + extractErrorDetail(response, key),
                            safeRequestId(requestId), elapsedMs);
                }
                JSONArray choices = object.optJSONArray("choices");
                if (choices == null || choices.length() == 0) {
                    return new Result(false, "服务已连接，但返回格式不是对话响应",
                            safeRequestId(requestId), elapsedMs);
                }
                JSONObject choice = choices.optJSONObject(0);
                JSONObject message = choice == null ? null : choice.optJSONObject("message");
                // A finish_reason of length means the reply hit the token limit; this is checked
                // before content, since a cut reply may have no text.
                if (choice != null && "length".equals(choice.optString("finish_reason"))) {
                    return new Result(false, "服务已连接，但测试回复被输出上限截断",
                            safeRequestId(requestId), elapsedMs);
                }
                if (message == null || !hasTextContent(message.opt("content"))) {
                    return new Result(false, "服务已连接，但模型没有返回文字内容",
                            safeRequestId(requestId), elapsedMs);
                }
                return new Result(true, "连接成功，所选模型可以调用",
                        safeRequestId(requestId), elapsedMs);
            }
            // Non-2xx path: the status-code summary plus the masked detail from the body.
            String detail = extractErrorDetail(response, key);
            return new Result(false, describeHttpError(code, detail),
                    safeRequestId(requestId), elapsedMs);
        } catch (CancellationException e) {
            return failure("测试已取消", startedAt);
        } catch (SocketTimeoutException e) {
            return failure("连接超时，请检查网络、地区可用性或厂商服务状态", startedAt);
        } catch (UnknownHostException e) {
            return failure("无法解析服务地址，请检查网络连接", startedAt);
        } catch (SSLException e) {
            return failure("安全连接失败，请检查系统时间和网络环境", startedAt);
        } catch (IllegalArgumentException e) {
            // Carries the validation messages thrown above; the IllegalStateException from readAll
            // is not caught here and falls to the generic catch.
            return failure(e.getMessage() == null ? "配置不完整" : e.getMessage(), startedAt);
        } catch (Exception e) {
            // cancel() disconnects the socket from another thread, which shows up here as an
            // IOException, so the flag decides whether to report cancellation.
            if (cancellation != null && cancellation.isCancelled()) {
                return failure("测试已取消", startedAt);
            }
            return failure("网络连接失败，请稍后重试", startedAt);
        } finally {
            // disconnect runs on every path; clear only forgets the connection if the signal still
            // holds this same one.
            if (connection != null) {
                connection.disconnect();
                if (cancellation != null) cancellation.clear(connection);
            }
        }
    }

    private static Result failure(String message, long startedAt) {
        return new Result(false, message, "", elapsedSince(startedAt));
    }

    private static long elapsedSince(long startedAt) {
        // Nanoseconds to milliseconds, clamped at zero, so 2_500_000_000 ns gives 2500.
        return Math.max(0L, (System.nanoTime() - startedAt) / 1_000_000L);
    }

    /**
     * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
     */
    private static boolean containsControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Reads UTF-8 in 2048-char chunks and checks cancellation after each chunk. With 63_000 chars
     * kept and 2048 more read, the 65_048 total exceeds the cap and throws.
     */
    private static String readAll(InputStream stream,
            CancellationSignal cancellation) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                checkCancelled(cancellation);
                if (builder.length() + read > MAX_RESPONSE_CHARS) {
                    throw new IllegalStateException("接口响应过大");
                }
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    private static void checkCancelled(CancellationSignal cancellation) {
        if (cancellation != null) cancellation.throwIfCancelled();
    }

    /**
     * Takes the first non-blank of message_zh, message, code and type from an error object, or of
     * top-level message and code. Unparsable bodies give an empty detail, the key is masked, line
     * breaks are flattened and the text is cut to 140 chars plus an ellipsis.
     */
    private static String extractErrorDetail(String response, String apiKey) {
        String detail = "";
        try {
            JSONObject object = new JSONObject(response);
            JSONObject error = object.optJSONObject("error");
            if (error != null) {
                detail = firstNonBlank(error.optString("message_zh"),
                        error.optString("message"), error.optString("code"),
                        error.optString("type"));
            } else {
                detail = firstNonBlank(object.optString("message"), object.optString("code"));
            }
        } catch (Exception ignored) {
        }
        if (detail == null) detail = "";
        detail = detail.replace(apiKey, "••••").replace('\r', ' ').replace('\n', ' ').trim();
        if (detail.length() > 140) detail = detail.substring(0, 140) + "…";
        return detail;
    }

    /**
     * Content counts as text if it is a non-blank string, or an array holding a non-blank string
     * or an object with a non-blank text field.
     */
    private static boolean hasTextContent(Object content) {
        if (content instanceof String) return !((String) content).trim().isEmpty();
        if (!(content instanceof JSONArray)) return false;
        JSONArray parts = (JSONArray) content;
        for (int i = 0; i < parts.length(); i++) {
            Object part = parts.opt(i);
            if (part instanceof String && !((String) part).trim().isEmpty()) return true;
            if (part instanceof JSONObject
                    && !((JSONObject) part).optString("text", "").trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the summary and any detail with " · ", so 401 with detail "invalid key" yields the 401
     * summary followed by " · invalid key".
     */
    private static String describeHttpError(int code, String detail) {
        String summary;
        switch (code) {
            case 400:
                summary = "请求被拒绝（400），请检查模型 ID 或 Key 类型";
                break;
            case 401:
                summary = "API Key 无效、已过期或与当前站点不匹配（401）";
                break;
            case 403:
                summary = "没有访问权限（403），请检查地区、项目和模型权限";
                break;
            case 404:
                summary = "模型或接口不存在（404），请检查模型 ID";
                break;
            case 408:
            case 504:
                summary = "服务响应超时（" + code + "），请稍后重试";
                break;
            case 429:
                summary = "调用受限（429），请检查额度或稍后重试";
                break;
            default:
                // Redirects reach here only because automatic following is turned off on the
                // connection.
                if (code >= 300 && code < 400) {
                    summary = "服务地址发生重定向；为保护 API Key 已停止请求";
                } else if (code >= 500) {
                    summary = "厂商服务暂时异常（" + code + "），请稍后重试";
                } else {
                    summary = "接口返回 " + code;
                }
                break;
        }
        return detail.isEmpty() ? summary : summary + " · " + detail;
    }

    /**
     * The id comes from a response header, so CR and LF are replaced and the length is capped at
     * 120 before it is shown.
     */
    private static String safeRequestId(String requestId) {
        if (requestId == null) return "";
        String safe = requestId.replace('\r', ' ').replace('\n', ' ').trim();
        if (safe.length() > 120) safe = safe.substring(0, 120);
        return safe;
    }

    /**
     * Returns the trimmed first non-blank value, or an empty string if none, so callers never get
     * null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Shared between the thread running test and a thread calling cancel; its monitor guards both
     * fields.
     */
    public static final class CancellationSignal {
        private HttpURLConnection connection;
        private boolean cancelled;

        /**
         * The flag is set and the connection read under the lock, but disconnect runs outside it
         * so a slow disconnect does not block track, clear or isCancelled.
         */
        public void cancel() {
            HttpURLConnection target;
            synchronized (this) {
                cancelled = true;
                target = connection;
            }
            if (target != null) target.disconnect();
        }

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        /**
         * Refuses and disconnects a new connection if cancel() already ran, so a cancel between
         * the checks cannot leave a request running.
         */
        private synchronized void track(HttpURLConnection current) {
            if (cancelled) {
                current.disconnect();
                throw new CancellationException();
            }
            connection = current;
        }

        /**
         * Compares identity, so a connection other than the tracked one is left in place.
         */
        private synchronized void clear(HttpURLConnection current) {
            if (connection == current) connection = null;
        }

        /**
         * An interrupted thread is treated the same as an explicit cancel.
         */
        private void throwIfCancelled() {
            if (Thread.currentThread().isInterrupted() || isCancelled()) {
                throw new CancellationException();
            }
        }
    }
}
