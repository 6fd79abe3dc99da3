/*
 * Manages up to 12 saved custom voices. Each voice's audio is stored in the app files directory as
 * <id>.audio, and the list of ids and names is a JSON array in preferences under "custom_voices".
 * mime sniffs WAV and MP3 headers and validates every import, save and export. decode and encode
 * convert between data URLs and bytes. The methods that read or write the list are synchronized on
 * the class.
 */
package com.syrilix.gravitypet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomVoices {
    static final int MAX_BYTES = 7 * 1024 * 1024;
    /**
     * An id is "custom_voice_" plus 36 lowercase hex or dash characters, which is the form of a
     * UUID string. This keeps file names inside the files directory.
     */
    static boolean isId(String id) { return id != null && id.matches("custom_voice_[a-f0-9-]{36}"); }

    static File file(Context context, String id) {
        if  (!isId(id)) throw new IllegalArgumentException("音色不存在");
        return new File(context.getFilesDir(), id + ".audio");
    }

    static boolean exists(Context context, String id) {
        return isId(id) && file(context, id).isFile();
    }

    /**
     * WAV needs "RIFF" at offset 0 and "WAVE" at offset 8. MP3 is accepted with an ID3 tag or an
     * MPEG frame sync, meaning a first byte of 0xFF and the top three bits of the second byte set.
     * Anything else throws.
     */
    static String mime(byte[] data) {
        if  (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F'
                && data[3] == 'F' && data[8] == 'W' && data[9] == 'A'
                && data[10] == 'V' && data[11] == 'E') return "audio/wav";
        if (data.length >= 3 && ((data[0] == 'I' && data[1] == 'D' && data[2] == '3')
                || ((data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)))
            return "audio/mpeg";
        throw new IllegalArgumentException("请选择有效的 MP3 或 WAV 录音");
    }

    /**
     * Input is capped at 10M characters before decoding, and base64 inflates by 4/3, so 7 MB of
     * audio needs about 9.3M characters. The declared subtype is not checked; sniffing the decoded
     * bytes decides.
     */
    static byte[] decode(String value) {
        if  (value == null || value.length() > 10 * 1024 * 1024
                || !value.startsWith("data:audio/"))
            throw new IllegalArgumentException("录音过大或格式不支持，请选择 7 MB 以内的 MP3 / WAV");
        int marker = value.indexOf(";base64,");
        if  (marker < 0) throw new IllegalArgumentException("录音格式不支持");
        byte[] data = Base64.decode(value.substring(marker + 8), Base64.DEFAULT);
        if  (data.length == 0 || data.length > MAX_BYTES)
            throw new IllegalArgumentException("录音请控制在 7 MB 以内");
        mime(data);
        return data;
    }
    static String encode(byte[] data) {
        // The MIME type in the URL comes from sniffing the bytes, not from any stored value.
        return "data:" + mime(data) + ";base64,"
                + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static String dataUrl(Context context, String id) throws Exception {
        File source = file(context, id);
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if  (source.length() > MAX_BYTES) throw new IllegalArgumentException("音色文件过大");
        return encode(Files.readAllBytes(source.toPath()));
    }

    static synchronized JSONArray list(Context context) {
        JSONArray result = new JSONArray();
        try {
            JSONArray stored = new JSONArray(PetPreferences.get(context)
                    .getString("custom_voices", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject item = stored.getJSONObject(i);
                if  (exists(context, item.optString("id"))) result.put(item);
            }
        } catch (Exception ignored) {}
        return result;
    }

    static synchronized String save(Context context, String name, byte[] data) throws Exception {
        name = name == null ? "" : name.trim();
        if  (name.isEmpty() || name.length() > 30)
            throw new IllegalArgumentException("请填写 1–30 字的音色名称");
        if  (data == null || data.length == 0 || data.length > MAX_BYTES)
            throw new IllegalArgumentException("请先生成或导入音色");
        mime(data);
        // The cap of 12 counts only voices whose files exist, and writing this filtered list back
        // also prunes stale entries.
        JSONArray items = list(context);
        if  (items.length() >= 12)
            throw new IllegalArgumentException("最多保存 12 个音色，请先删除不用的音色");
        String id = "custom_voice_" + UUID.randomUUID();
        File audioFile = file(context, id);
        // The audio is written before the list. If the commit fails the new file is removed, so no
        // unlisted file is left behind.
        Files.write(audioFile.toPath(), data);
        items.put(new JSONObject().put("id", id).put("name", name).put("custom", true));
        if  (!PetPreferences.get(context).edit()
                .putString("custom_voices", items.toString()).commit()) {
            audioFile.delete();
            throw new IllegalStateException("保存失败，请重试");
        }
        return id;
    }

    static synchronized void delete(Context context, String id) {
        if  (!isId(id)) return;
        JSONArray old = list(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if  (item != null && !id.equals(item.optString("id"))) next.put(item);
        }
        SharedPreferences preferences = PetPreferences.get(context);
        SharedPreferences.Editor editor = preferences.edit()
                .putString("custom_voices", next.toString());
        // Drop the selected voice setting if it points at the deleted voice.
        if  (id.equals(preferences.getString("speech_voice_mimo", "")))
            editor.remove("speech_voice_mimo");
        // The file is deleted only after the list commit succeeds; a failed commit keeps both the
        // list entry and the file.
        if (editor.commit()) file(context, id).delete();
    }
}
