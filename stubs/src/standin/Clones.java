// The backend's stand-in: voice cloning (a multipart sample saved as the user's voice) and voice design
// (a description computed from the idea, a preview WAV computed from the description and text, and
// the designed voice saved). Not real voice generation.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Clones implements StandIn.Module {
    static final String HOST = "storage.app.example";
    static final int MAX_SAMPLE = 20 * 1024 * 1024;

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("POST", "/api/ai/voice/save")) { save(call); return true; }
        if (call.api("POST", "/api/ai/voice/design/instruct")) { instruct(call); return true; }
        if (call.api("POST", "/api/ai/voice/design")) { design(call); return true; }
        String id = call.method.equals("GET") ? call.after("/api/ai/voice/task/") : null;
        if (id != null && id.startsWith("design-") && Store.TASKS.containsKey(id)) { task(call, Store.TASKS.get(id)); return true; }
        return false;
    }

    private static void save(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        String type = String.valueOf(call.header("Content-Type"));
        JSONObject voice;
        if (type.startsWith("multipart/form-data")) {
            Map<String, Part> parts = parts(type, call.body());
            Part name = parts.get("name"), audio = parts.get("audio");
            String label = name == null ? "" : new String(name.data, StandardCharsets.UTF_8).trim();
            if (label.isEmpty() || label.length() > 40) { call.error(400, "Name must be 1-40 characters"); return; }
            if (audio == null || audio.data.length == 0) { call.error(400, "Audio sample is required"); return; }
            if (audio.data.length > MAX_SAMPLE) { call.error(413, "Audio sample is too large"); return; }
            if (!audio.type.startsWith("audio/")) { call.error(400, "Audio sample must be audio"); return; }
            String id = Store.id("clone");
            String url = Store.putFile(HOST, "/voices/" + id + "." + Storage.extension(audio.type, audio.file), audio.type, audio.data);
            voice = voice(id, label, "zh", "", "clone", new JSONArray().put("声音克隆"), url);
        } else {
            JSONObject body = call.json();
            String label = body.optString("name").trim(), url = body.optString("audioUrl");
            if (label.isEmpty() || label.length() > 40) { call.error(400, "Name must be 1-40 characters"); return; }
            JSONObject task = designOf(user, url);
            if (task == null) { call.error(400, "audioUrl is not a finished design preview of this account"); return; }
            JSONArray tags = body.optJSONArray("tags");
            voice = voice(Store.id("voice"), label, body.optString("language", "zh"), gender(task.optString("instruct")), "design",
                    tags == null ? new JSONArray() : tags, url);
        }
        synchronized (user) { user.voices.add(0, voice); }
        call.ok(voice);
    }

    private static JSONObject voice(String id, String name, String language, String gender, String category, JSONArray tags, String url) throws Exception {
        return new JSONObject().put("id", id).put("voiceId", id).put("name", name).put("language", language).put("gender", gender)
                .put("category", category).put("tags", tags).put("status", "private").put("audioUrl", url)
                .put("createdAt", java.time.Instant.now().toString());
    }

    /** The user's completed design task whose preview is {@code url}, or null. */
    private static JSONObject designOf(Store.User user, String url) {
        for (JSONObject task : Store.TASKS.values())
            if (task.optString("id").startsWith("design-") && user.id.equals(task.optString("owner")) && url.equals(task.optString("audioUrl"))) return task;
        return null;
    }

    private static String gender(String text) {
        return text.contains("男") ? "male" : text.contains("女") ? "female" : "";
    }

    private static void instruct(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        String idea = call.json().optString("idea").trim();
        if (idea.isEmpty() || idea.length() > 200) { call.error(400, "Idea must be 1-200 characters"); return; }
        String gender = gender(idea), text = idea.replaceAll("[。.!！]+$", "") + "。"
                + (gender.equals("male") ? "男性嗓音，中低音区，声音饱满" : gender.equals("female") ? "女性嗓音，中高音区，音色清亮" : "嗓音自然，中音区")
                + "，吐字清晰，语速" + (idea.contains("慢") ? "舒缓" : idea.contains("快") ? "轻快" : "适中") + "，情绪真诚自然。";
        call.ok(new JSONObject().put("instruct", text.substring(0, Math.min(500, text.length()))));
    }

    private static void design(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        String instruct = body.optString("instruct").trim(), text = body.optString("text").trim();
        if (instruct.isEmpty() || instruct.length() > 500) { call.error(400, "instruct must be 1-500 characters"); return; }
        if (text.isEmpty() || text.length() > 100) { call.error(400, "text must be 1-100 characters"); return; }
        JSONObject task;
        synchronized (user) {
            if (user.voice < text.length()) { call.error(402, "Insufficient credits"); return; }
            user.voice -= text.length();
            Store.ledger(user, -text.length(), "consume", "声音设计试听", text);
            task = Store.newTask("design", user, "voices", "audio");
        }
        task.put("model", body.optString("model")).put("instruct", instruct).put("text", text);
        call.ok(new JSONObject().put("taskId", task.getString("id")).put("status", "processing"));
    }

    /** Processing on the first poll; from the second on, completed with a WAV that follows the description and the text. */
    private static void task(Call call, JSONObject task) throws Exception {
        if (call.requireOwner(task) == null) return;
        synchronized (task) {
            int polls = task.optInt("polls") + 1;
            task.put("polls", polls);
            if (polls >= 2 && !task.has("audioUrl")) {
                String instruct = task.getString("instruct"), text = task.getString("text"), gender = gender(instruct);
                double seconds = Math.max(1, Math.min(30, text.length() * 0.25));
                double pitch = (gender.equals("male") ? 120 : gender.equals("female") ? 240 : 180) + Math.floorMod(instruct.hashCode(), 40);
                String url = Store.putFile(HOST, "/voice-design/" + task.getString("id") + ".wav", "audio/wav", Media.wav(seconds, pitch, 0.6));
                task.put("status", "completed").put("audioUrl", url).put("durationSeconds", seconds);
            }
            JSONObject answer = new JSONObject().put("taskId", task.getString("id")).put("status", task.getString("status"));
            if (task.has("audioUrl")) answer.put("result", new JSONObject().put("audioUrl", task.getString("audioUrl")));
            call.ok(answer);
        }
    }

    private static final class Part {
        String type = "text/plain", file = "";
        byte[] data;
    }

    /** The parts of a multipart/form-data body by name; the boundary comes from the Content-Type. */
    private static Map<String, Part> parts(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) return parts;
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary.group(1);
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start), next = text.indexOf("\r\n" + delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            Part part = new Part();
            String name = null;
            for (String line : text.substring(start, headersEnd).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) part.type = line.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.file = attribute(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name != null) parts.put(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), part);
            at = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        java.util.regex.Matcher value = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return value.find() ? value.group(1) : key.equals("name") ? null : "";
    }
}
