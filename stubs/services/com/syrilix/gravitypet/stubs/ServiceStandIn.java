/*
 * Serves HTTPS requests that follow the JVM's https proxy properties once constructed: a loopback
 * listener answers CONNECT, ends TLS with a certificate keytool makes once per JVM, reads one
 * request and writes one reply before closing. Account routes use in-memory maps guarded by the
 * object's lock; other routes need the bearer key given to the constructor. close clears the proxy
 * properties but leaves the default socket factory and hostname verifier in place.
 */
package com.syrilix.gravitypet.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the outside HTTPS services the app calls: the AI providers' OpenAI-compatible
 * {@code /chat/completions} (chat; MiMo's ASR, TTS, voice-design and voice-clone models on it),
 * OpenAI's {@code /audio/transcriptions} and {@code /audio/speech}, and the account service under
 * AccountBridge's AUTH_BASE ({@code /v1/auth/...}, {@code /v1/me}, {@code /v1/comics}).
 * It listens on 127.0.0.1 and is reached through the JVM's https proxy settings, which it sets:
 * it answers CONNECT and then serves TLS itself with a self-signed key pair made by the JDK's
 * keytool in target/, which it makes HttpsURLConnection's default trust. The AI services accept
 * only the key it is given; the account service keeps users, sessions and comics in memory.
 */
public final class ServiceStandIn implements AutoCloseable {
    private static final String PASSWORD = "stand-in";
    private static final int SAMPLE_RATE = 16_000;
    private static KeyStore keys;

    private final String apiKey;
    private final ServerSocket server;
    private final SSLContext tls;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final JSONArray comics = new JSONArray();

    public ServiceStandIn(String apiKey) throws Exception {
        this.apiKey = apiKey;
        KeyStore store = keyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        Certificate own = store.getCertificate("stand-in");
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return own.equals(session.getPeerCertificates()[0]);
            } catch (Exception e) {
                return false;
            }
        });
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket), "service-stand-in");
                    connection.setDaemon(true);
                    connection.start();
                } catch (Exception closed) {
                    return;
                }
            }
        }, "service-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The code the account service "texted" to a phone. */
    public synchronized String sms(String phone) {
        return codes.get(phone);
    }

    @Override
    public void close() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.close();
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keys != null) return keys;
        File file = new File("target", "service-stand-in.p12");
        file.getParentFile().mkdirs();
        file.delete();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=service stand-in", "-validity", "2", "-storetype", "PKCS12",
                "-ext", "SAN=dns:api.xiaomimimo.com,dns:api.openai.com,dns:api.petaccount.example",
                "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException(new String(output));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return keys = store;
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            String[] connect = readHead(socket.getInputStream()).get(0).split(" ");
            if (!"CONNECT".equals(connect[0])) return;
            socket.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true)) {
                secure.setUseClientMode(false);
                InputStream in = new BufferedInputStream(secure.getInputStream());
                List<String> head = readHead(in);
                Map<String, String> headers = new HashMap<>();
                for (String line : head.subList(1, head.size())) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
                // A body sent with chunked transfer encoding is read as empty here, unlike a real
                // HTTP server.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] request = head.get(0).split(" ");
                byte[] reply;
                try {
                    reply = handle(request[0], request[1].split("\\?")[0], headers, body);
                } catch (Exception e) {
                    reply = error(400, e.getMessage() == null ? e.toString() : e.getMessage());
                }
                OutputStream out = secure.getOutputStream();
                out.write(reply);
                out.flush();
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static List<String> readHead(InputStream in) throws Exception {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b != '\n') {
                if (b != '\r') line.write(b);
                continue;
            }
            if (line.size() == 0) return lines;
            lines.add(line.toString(StandardCharsets.UTF_8));
            line.reset();
        }
        throw new IllegalStateException("connection closed");
    }

    private byte[] handle(String method, String path, Map<String, String> headers, byte[] body)
            throws Exception {
        String auth = headers.getOrDefault("authorization", "");
        if (path.startsWith("/v1/auth/") || path.startsWith("/v1/me") || path.startsWith("/v1/comics")) {
            return account(method, path, auth.replaceFirst("^Bearer ", ""),
                    body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
        }
        if (!auth.equals("Bearer " + apiKey)) {
            return error(401, "Incorrect API key provided. You can find your API key in your account settings.");
        }
        if (path.endsWith("/audio/speech")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (request.optString("voice").isEmpty()) return error(400, "voice is required");
            // Always answers with WAV whatever format is asked for, and the audio is a tone rather
            // than speech; OpenAI's speech endpoint returns MP3 unless another format is
            // requested.
            return response(200, "audio/wav", wav(request.getString("input")));
        }
        if (path.endsWith("/audio/transcriptions")) {
            // Only a PCM WAV is accepted and the text reports its length, not words; OpenAI's
            // transcription endpoint also takes formats such as MP3 and M4A and returns the spoken
            // text.
            return json(200, new JSONObject().put("text", heard(multipartFile(headers, body))));
        }
        if (!path.endsWith("/chat/completions")) return error(404, "Not found: " + path);
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String model = request.getString("model");
        JSONArray messages = request.getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        if (model.endsWith("-asr")) {
            String audio = last.getJSONArray("content").getJSONObject(0)
                    .getJSONObject("input_audio").getString("data");
            return completion(new JSONObject().put("role", "assistant").put("content", heard(dataUrl(audio))));
        }
        if (model.contains("-tts")) {
            String voice = request.getJSONObject("audio").optString("voice");
            boolean valid = model.endsWith("-voicedesign")
                    ? messages.length() > 1 && !messages.getJSONObject(0).optString("content").trim().isEmpty()
                    : model.endsWith("-voiceclone")
                    ? voice.startsWith("data:audio/mpeg") || seconds(dataUrl(voice)) > 0
                    : !voice.isEmpty();
            if (!valid) return error(400, "Invalid voice for " + model);
            String data = Base64.getEncoder().encodeToString(wav(last.getString("content")));
            return completion(new JSONObject().put("role", "assistant").put("content", "")
                    .put("audio", new JSONObject().put("id", "audio-1").put("data", data)));
        }
        int turns = 0;
        for (int i = 0; i < messages.length(); i++) {
            if ("user".equals(messages.getJSONObject(i).optString("role"))) turns++;
        }
        // The reply is a fixed echo of the last message with a count of user turns, and the
        // completion lacks fields such as model, created and usage that OpenAI returns.
        String reply = "收到：" + last.getString("content") + "。这是你跟我说的第" + turns + "句话！";
        if (!request.optBoolean("stream")) {
            return completion(new JSONObject().put("role", "assistant").put("content", reply));
        }
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < reply.length(); i += 4) {
            // Chunks carry only choices with four characters each, with no id or object and no
            // closing chunk that sets finish_reason, as OpenAI's stream has.
            JSONObject delta = new JSONObject().put("content", reply.substring(i, Math.min(reply.length(), i + 4)));
            events.append("data: ").append(new JSONObject().put("choices", new JSONArray()
                    .put(new JSONObject().put("index", 0).put("delta", delta)))).append("\n\n");
        }
        events.append("data: [DONE]\n\n");
        return response(200, "text/event-stream", events.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized byte[] account(String method, String path, String token, JSONObject in)
            throws Exception {
        String phone = in.optString("phone").trim();
        String route = method + " " + path;
        switch (route) {
            case "POST /v1/auth/sms":
                if (phone.isEmpty()) return error(400, "请填写手机号");
                codes.put(phone, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)));
                return json(200, new JSONObject().put("sent", true));
            case "POST /v1/auth/nickname-check":
                return json(200, new JSONObject().put("available", nicknameFree(in.optString("nickname"))));
            case "POST /v1/auth/register":
                if (phone.isEmpty() || in.optString("password").length() < 6
                        || in.optString("nickname").trim().isEmpty()) {
                    return error(400, "请填写手机号、昵称和至少 6 位密码");
                }
                if (users.containsKey(phone)) return error(409, "该手机号已注册");
                if (!nicknameFree(in.getString("nickname"))) return error(409, "昵称已被使用");
                users.put(phone, new JSONObject().put("id", "u" + (users.size() + 1))
                        .put("nickname", in.getString("nickname").trim()).put("avatar", ""));
                passwords.put(phone, in.getString("password"));
                return session(phone);
            case "POST /v1/auth/login":
                if (!users.containsKey(phone) || !passwords.get(phone).equals(in.optString("password"))) {
                    return error(400, "手机号或密码错误");
                }
                return session(phone);
            case "POST /v1/auth/code-login":
            case "POST /v1/auth/password-reset":
                if (!users.containsKey(phone) || !in.optString("code").equals(codes.get(phone))) {
                    return error(400, "验证码错误或已过期");
                }
                codes.remove(phone);
                if (route.endsWith("code-login")) return session(phone);
                passwords.put(phone, in.getString("password"));
                return json(200, new JSONObject().put("reset", true));
            default:
                break;
        }
        String self = sessions.get(token);
        if (self == null) return error(401, "登录已失效，请重新登录");
        JSONObject user = users.get(self);
        switch (route) {
            case "GET /v1/me":
                return json(200, new JSONObject().put("user", user));
            case "POST /v1/me":
                String nickname = in.optString("nickname", user.getString("nickname")).trim();
                if (!nickname.equals(user.getString("nickname")) && !nicknameFree(nickname)) {
                    return error(409, "昵称已被使用");
                }
                user.put("nickname", nickname).put("bio", in.optString("bio", user.optString("bio")));
                return json(200, new JSONObject().put("user", user));
            case "POST /v1/me/avatar":
                if (!in.optString("avatar").startsWith("data:image/")) return error(400, "请选择图片");
                user.put("avatar", "https://api.petaccount.example/avatars/" + user.getString("id")
                        + "-" + Integer.toHexString(in.getString("avatar").hashCode()));
                return json(200, new JSONObject().put("user", user));
            case "POST /v1/auth/password":
                if (!passwords.get(self).equals(in.optString("old_password"))
                        || in.optString("password").length() < 6) {
                    return error(400, "原密码错误或新密码少于 6 位");
                }
                passwords.put(self, in.getString("password"));
                return json(200, new JSONObject().put("changed", true));
            case "POST /v1/auth/logout":
                sessions.remove(token);
                return json(200, new JSONObject().put("logged_out", true));
            case "DELETE /v1/me":
                users.remove(self);
                passwords.remove(self);
                sessions.values().removeIf(self::equals);
                return json(200, new JSONObject().put("deleted", true));
            case "POST /v1/comics":
                if (in.optString("title").trim().isEmpty() || !in.optString("image").startsWith("data:image/")) {
                    return error(400, "请填写标题并选择漫画图片");
                }
                JSONObject comic = new JSONObject().put("id", "c" + (comics.length() + 1))
                        .put("title", in.getString("title").trim()).put("author", user.getString("nickname"))
                        .put("created_at", System.currentTimeMillis() / 1000);
                comics.put(comic);
                return json(200, new JSONObject().put("comic", comic));
            case "GET /v1/comics":
                return json(200, new JSONObject().put("comics", comics));
            default:
                return error(404, "接口不存在");
        }
    }

    private boolean nicknameFree(String nickname) {
        for (JSONObject user : users.values()) {
            if (user.optString("nickname").equals(nickname.trim())) return false;
        }
        return true;
    }

    private byte[] session(String phone) throws Exception {
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        sessions.put(token, phone);
        return json(200, new JSONObject().put("token", token).put("user", users.get(phone))
                .put("expires_at", System.currentTimeMillis() / 1000 + 30 * 24 * 3600));
    }

    /** What a recognizer "hears" in a WAV: its length; anything else is refused. */
    private static String heard(byte[] audio) {
        double seconds = seconds(audio);
        if (seconds < 0) throw new IllegalArgumentException("Audio must be a WAV file");
        return String.format(Locale.ROOT, "听到一段 %.1f 秒的录音", seconds);
    }

    /** A WAV's duration in seconds, or -1 when the bytes are not a PCM WAV. */
    private static double seconds(byte[] audio) {
        if (audio.length < 12 || !new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(audio, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return -1;
        ByteBuffer buffer = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int at = 12; at + 8 <= audio.length; ) {
            String id = new String(audio, at, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(at + 4);
            if (id.equals("fmt ")) byteRate = buffer.getInt(at + 16);
            if (id.equals("data") && byteRate > 0) return Math.min(size, audio.length - at - 8) / (double) byteRate;
            at += 8 + size + (size & 1);
        }
        return -1;
    }

    /** A 16 kHz mono tone lasting 120 ms for each character of the text. */
    private static byte[] wav(String text) {
        int samples = text.codePointCount(0, text.length()) * SAMPLE_RATE * 12 / 100;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            out.putShort((short) (3000 * Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE)));
        }
        return out.array();
    }

    private static byte[] dataUrl(String value) {
        return Base64.getMimeDecoder().decode(value.substring(value.indexOf(',') + 1));
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(Map<String, String> headers, byte[] body) {
        String type = headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("filename=");
        if (part < 0) throw new IllegalArgumentException("file is required");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] completion(JSONObject message) throws Exception {
        return json(200, new JSONObject().put("id", "chatcmpl-stand-in").put("object", "chat.completion")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", message).put("finish_reason", "stop"))));
    }

    private static byte[] error(int status, String message) {
        try {
            // Error bodies carry only a message, whereas OpenAI's error object also has type,
            // param and code.
            return json(status, new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] json(int status, JSONObject body) {
        return response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] response(int status, String type, byte[] body) {
        // Every reply closes the connection, so a client cannot reuse one for further requests as
        // it can with the real hosts.
        byte[] head = ("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + "x-request-id: stand-in-" + Integer.toHexString(body.length) + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }
}
