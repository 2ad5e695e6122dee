// The backend's stand-in: AI dubbing (generate and its task polls) and the signed-in user's own voices.
// Speech is a plain stand-in: a WAV whose length, pitch and volume follow the text and options, with
// SRT subtitles, stored on the storage host.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Voices implements StandIn.Module {
    static final int CHAR_LIMIT = 5000;
    /** Polls that still answer "processing" before a dubbing task is done. */
    static final int PROCESSING_POLLS = 1;
    static final Set<String> MODELS = Set.of("v1-real", "v2-emotion", "v3-qwen", "sonara", "omni", "voxcpm");
    /** Ids of the dubbing tasks this module made (voice design shares the task path). */
    private static final Set<String> OWN = ConcurrentHashMap.newKeySet();
    /** user id + " " + x-idempotency-key -> task id. */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("GET", "/api/ai/voice/my-voices")) { myVoices(call); return true; }
        if (call.api("POST", "/api/ai/voice/generate")) { generate(call); return true; }
        String voice = call.method.equals("DELETE") ? call.after("/api/user/voice-models/") : null;
        if (voice != null) { delete(call, Call.decode(voice)); return true; }
        String task = call.method.equals("GET") ? call.after("/api/ai/voice/task/") : null;
        if (task != null && OWN.contains(task)) { poll(call, Store.TASKS.get(task)); return true; }
        return false;
    }

    private static void myVoices(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        synchronized (user.voices) { call.ok(new JSONObject().put("items", new JSONArray(user.voices))); }
    }

    private static void delete(Call call, String id) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        synchronized (user.voices) {
            for (JSONObject voice : user.voices) if (id.equals(voice.optString("id"))) {
                user.voices.remove(voice);
                call.ok(new JSONObject().put("success", true));
                return;
            }
        }
        call.error(404, "Voice not found");
    }

    /** Billing units of a text: a CJK character counts two, any other one. */
    static int cost(String text) {
        int units = 0;
        for (int i = 0; i < text.length(); i++) units += text.charAt(i) >= 0x4E00 && text.charAt(i) <= 0x9FFF ? 2 : 1;
        return units;
    }

    private static boolean ownVoice(Store.User user, String voiceId) {
        synchronized (user.voices) {
            for (JSONObject voice : user.voices) if (voiceId.equals(voice.optString("voiceId", voice.optString("id")))) return true;
        }
        return false;
    }

    private static void generate(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        String key = call.header("x-idempotency-key");
        JSONObject body = call.json();
        String text = body.optString("text"), voiceId = body.optString("voiceId"), model = body.optString("model");
        String known = key == null ? null : KEYS.get(user.id + " " + key);
        if (known != null) { call.ok(new JSONObject().put("taskId", known)); return; }
        if (text.trim().isEmpty()) { call.error(400, "Text is required"); return; }
        if (cost(text) > CHAR_LIMIT) { call.error(413, "Text exceeds the limit of " + CHAR_LIMIT + " characters"); return; }
        if (!MODELS.contains(model)) { call.error(400, "Unknown model: " + model); return; }
        if (!Catalogs.publicVoice(voiceId) && !ownVoice(user, voiceId)) { call.error(400, "Unknown voice: " + voiceId); return; }
        JSONObject emotion = body.optJSONObject("emotion");
        if (emotion != null && "reference_audio".equals(emotion.optString("mode"))) {
            String reference = emotion.optString("referenceAudioUrl").replaceFirst("^https://", "");
            if (!Store.FILES.containsKey(reference)) { call.error(400, "Reference audio not found"); return; }
        }
        int cost = cost(text);
        JSONObject task;
        synchronized (user) {
            if (user.voice < cost) { call.error(402, "Insufficient credits"); return; }
            user.voice -= cost;
            task = Store.newTask("tts", user, "voices", "audio").put("text", text).put("voiceId", voiceId).put("model", model)
                    .put("request", body).put("credits", cost);
            Store.ledger(user, -cost, "consume", "AI 配音", text);
            OWN.add(task.getString("id"));
            if (key != null) KEYS.put(user.id + " " + key, task.getString("id"));
        }
        // Setting standin.dubbing.lostReply: the task is made, but its answer is lost on the way.
        if (Boolean.getBoolean("standin.dubbing.lostReply")) { call.error(504, "Gateway timeout"); return; }
        call.ok(new JSONObject().put("taskId", task.getString("id")));
    }

    private static void poll(Call call, JSONObject task) throws Exception {
        Store.User user = call.requireOwner(task);
        if (user == null) return;
        synchronized (task) {
            int polls = task.getInt("polls") + 1;
            task.put("polls", polls);
            if (task.getString("status").equals("processing") && polls > PROCESSING_POLLS) speak(user, task);
        }
        JSONObject answer = new JSONObject().put("taskId", task.getString("id")).put("status", task.getString("status"));
        if (task.getString("status").equals("completed"))
            answer.put("result", new JSONObject().put("audioUrl", task.getString("audioUrl")).put("srt_url", task.getString("srtUrl"))
                    .put("durationSeconds", task.getDouble("durationSeconds")));
        if (task.getString("status").equals("failed")) answer.put("errorMessage", task.getString("errorMessage"));
        call.ok(answer);
    }

    /** Finishes a task: its WAV and SRT, or a failure (refunded) when the text holds nothing to speak. */
    private static void speak(Store.User user, JSONObject task) throws Exception {
        JSONObject request = task.getJSONObject("request");
        String text = task.getString("text");
        double pauses = 0;
        java.util.regex.Matcher pause = java.util.regex.Pattern.compile("#(\\d+(?:\\.\\d+)?)s#").matcher(text);
        while (pause.find()) pauses += Double.parseDouble(pause.group(1));
        String spoken = text.replaceAll("#\\d+(?:\\.\\d+)?s#|\\[[a-z-]+\\]", "");
        int letters = spoken.replaceAll("[\\s\\p{P}]", "").length();
        if (letters == 0) {
            task.put("status", "failed").put("errorMessage", "Nothing to speak: the text holds only pauses, tags or punctuation");
            synchronized (user) { user.voice += task.getInt("credits"); }
            Store.ledger(user, task.getInt("credits"), "refund", "AI 配音退回", text);
            return;
        }
        double seconds = Math.round((letters * 0.12 / request.optDouble("speedRatio", 1) + pauses) * 100) / 100.0;
        byte[] wav = Media.wav(seconds, 220 * Math.pow(2, request.optDouble("pitchRatio", 0) / 12), 0.5 * request.optDouble("volumeRatio", 1));
        byte[] srt = Media.srt(spoken, seconds).getBytes(StandardCharsets.UTF_8);
        String base = "/voices/tts/" + task.getString("id");
        String audio = Store.putFile(Catalogs.HOST, base + ".wav", "audio/wav", wav);
        task.put("audioUrl", audio).put("url", audio).put("srtUrl", Store.putFile(Catalogs.HOST, base + ".srt", "application/x-subrip", srt))
                .put("durationSeconds", seconds).put("status", "completed");
    }
}
