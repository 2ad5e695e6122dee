/*
 * Checks user input and builds the JSON bodies for a voice-design feature, then reads its task
 * responses. request and polish build request bodies, path builds a task URL, status and pending
 * classify task states, audio picks a playback URL, and save builds the body that stores a
 * confirmed result. Each validation failure throws IllegalArgumentException with a Chinese message
 * meant for the user.
 */
package net.dratevik.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VoiceDesignPolicy {
    private VoiceDesignPolicy() {}

    static final String MODEL = "v3-qwen";

    static JSONObject request(String instruction, String text) throws JSONException {
        // Both limits apply after trimming and count UTF-16 chars, so surrounding spaces never
        // count toward 500 or 100.
        String design = instruction.trim(), sample = text.trim();
        if (design.isEmpty() || design.length() > 500) throw new IllegalArgumentException("请填写 1–500 字的声音描述");
        if (sample.isEmpty() || sample.length() > 100) throw new IllegalArgumentException("试听文案需为 1–100 字");
        return new JSONObject().put("model", MODEL).put("instruct", design).put("text", sample);
    }

    static JSONObject polish(String source) throws JSONException {
        String idea = source.trim();
        if (idea.isEmpty()) throw new IllegalArgumentException("先写一点声音想法，或选择灵感标签");
        // An idea longer than 200 chars is cut to its first 200 rather than rejected.
        return new JSONObject().put("idea", idea.substring(0, Math.min(idea.length(), 200))).put("language", "zh");
    }

    /**
     * Null, "completed", "failed" and any unlisted status all return false; only the four
     * in-flight states keep a task pending.
     */
    static boolean pending(JSONObject task) {
        if (task == null) return false;
        String state = task.optString("status");
        return state.equals("submitting") || state.equals("unknown")
                || state.equals("processing") || state.equals("pending");
    }

    /** Builds the task path after checking that the identifier uses only safe characters. */
    static String path(String id) {
        if (!id.matches("[A-Za-z0-9_-]{1,200}"))
            throw new IllegalArgumentException("任务编号无效，请先核对网站任务");
        return "/api/ai/voice/task/" + id;
    }

    /**
     * Prefers the URL nested in "result", then "audioUrl" if it is secure, else "audio_url". The
     * final check returns "" unless the chosen value is secure.
     */
    static String audio(JSONObject outer) {
        String audio = TaskJournal.resultAudio(outer.optJSONObject("result"));
        if (audio.isEmpty())
            audio = AiCreationPolicy.secure(outer.optString("audioUrl", "")) ? outer.optString("audioUrl", "")
                    : outer.optString("audio_url", "");
        return AiCreationPolicy.secure(audio) ? audio : "";
    }

    /**
     * Collapses the server status into three values; a missing or unlisted status, such as
     * "queued", becomes "processing".
     */
    static String status(JSONObject outer) {
        String status = outer.optString("status", "processing");
        if (status.equals("failed") || status.equals("needs_attention") || status.equals("cancelled"))
            return "failed";
        if (status.equals("completed")) return "completed";
        return "processing";
    }

    static JSONObject save(String name, JSONObject generated, String account) throws JSONException {
        // The name is trimmed before the 1–40 char check, and the trimmed form is what is sent.
        String clean = name.trim();
        if (clean.isEmpty() || clean.length() > 40) throw new IllegalArgumentException("请给音色起一个 1–40 字的名字");
        // Only a completed result owned by the current account may be saved.
        if (!account.equals(generated.optString("owner"))
                || !generated.optString("status").equals("completed")
                || !AiCreationPolicy.secure(generated.optString("audioUrl")))
            throw new IllegalArgumentException("请先生成并确认当前账号的试听结果");
        return new JSONObject().put("name", clean).put("audioUrl", generated.getString("audioUrl"))
                .put("language", "zh").put("tags", new JSONArray().put("声音设计"));
    }

}
