/*
 * Merges task records into a JSON list keyed by task key, refusing changes that would rewrite a
 * task's identity and keeping a finished status from slipping back. upsert checks the incoming
 * record against any stored entry with the same key. It then returns a new array with the merged
 * record first and the other entries after it in their old order. canonical builds an
 * order-independent text form so requests can be compared by content, which sameRequest also
 * exposes. recoverCloudAudio and resultAudio pick https audio links out of server responses.
 */
package net.dratevik.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TaskJournal {
    static JSONArray upsert(JSONArray current, JSONObject incoming) throws JSONException {
        // A missing key or owner reads as empty through optString and is rejected.
        String key = incoming.optString("key"), owner = incoming.optString("owner");
        if (key.isEmpty() || owner.isEmpty()) throw new IllegalArgumentException("任务缺少标识或所属账户");
        // Round-tripping through text gives a copy, so the changes below never alter the caller's
        // object.
        JSONObject next = new JSONObject(incoming.toString()); JSONArray rest = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject old = current.getJSONObject(i);
            // Entries with other keys are kept untouched; the matching entry is left out of rest
            // and replaced by next.
            if (!key.equals(old.optString("key"))) { rest.put(old); continue; }
            if (!owner.equals(old.optString("owner"))) throw new IllegalArgumentException("不能更改任务所属账户");
            JSONObject oldRequest = old.optJSONObject("request"), newRequest = next.optJSONObject("request");
            // A stored request is locked: dropping it or changing any value fails, while key order
            // and number forms such as 1.50 versus 1.5 do not count as a change.
            if (oldRequest != null && (newRequest == null || !canonical(oldRequest).equals(canonical(newRequest))))
                throw new IllegalArgumentException("原生成请求已锁定，恢复时不能更改内容");
            String oldTask = old.optString("taskId"), newTask = next.optString("taskId");
            if (!oldTask.isEmpty() && !newTask.isEmpty() && !oldTask.equals(newTask))
                throw new IllegalArgumentException("同一请求不能关联两个任务");
            // An incoming record without a taskId inherits the stored one, so a later update keeps
            // the link to the server task.
            if (!oldTask.isEmpty() && newTask.isEmpty()) next.put("taskId", oldTask);
            // If the old entry was completed, or terminal by SubmissionPolicy, and the new one is
            // not, the old status and any stored audioUrl are carried over; for example, old
            // completed with a link plus incoming running yields completed with that link.
            if ("completed".equals(old.optString("status")) && !"completed".equals(next.optString("status"))
                    || SubmissionPolicy.terminal(old.optString("status")) && !SubmissionPolicy.terminal(next.optString("status"))) {
                next.put("status", old.optString("status")); if (old.has("audioUrl")) next.put("audioUrl", old.opt("audioUrl"));
            }
        }
        JSONArray result = new JSONArray(); result.put(next);
        for (int i = 0; i < rest.length(); i++) result.put(rest.get(i));
        return result;
    }

    /**
     * Keys are sorted and every member or element ends with a comma, so {"b":1,"a":2} and
     * {"a":2,"b":1} both give {"a":2,"b":1,}.
     */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; List<String> names = new ArrayList<>(); Iterator<String> it = object.keys();
            while (it.hasNext()) names.add(it.next()); Collections.sort(names); StringBuilder out = new StringBuilder("{");
            for (String name : names) out.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))).append(',');
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(canonical(array.get(i))).append(',');
            return out.append(']').toString();
        }
        // BigDecimal with trailing zeros stripped makes 2, 2.0 and 2.00 all give 2; strings stay
        // quoted, so "2" never equals the number 2.
        if (value instanceof Number) return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        return String.valueOf(value instanceof String ? JSONObject.quote((String) value) : value);
    }
    static boolean sameRequest(JSONObject left, JSONObject right) throws JSONException {
        return left != null && right != null && canonical(left).equals(canonical(right));
    }
    static JSONObject recoverCloudAudio(JSONObject current, JSONObject observed) throws JSONException {
        // Recovery applies only when the observed record has the same non-empty taskId and the
        // current one has no https audioUrl yet; null means nothing to change.
        String taskId = current.optString("taskId"); if (taskId.isEmpty() || !taskId.equals(observed.optString("taskId")) || !current.isNull("audioUrl") && current.optString("audioUrl").startsWith("https://")) return null;
        String status = observed.optString("status"), audio = observed.isNull("url") ? "" : observed.optString("url");
        // Either completed or success, together with an https url, returns a copy marked completed
        // with that link.
        return ("completed".equals(status) || "success".equals(status)) && audio.startsWith("https://") ? new JSONObject(current.toString()).put("status", "completed").put("audioUrl", audio) : null;
    }
    static String resultAudio(JSONObject result) {
        if (result == null) return "";
        // Keys are tried in this order and the first https value wins; a JSON null is skipped by
        // isNull, and a non-https value falls through to the next key.
        for (String key : new String[]{"audioUrl", "audio_url", "url"})
            if (!result.isNull(key)) {
                String value = result.optString(key, ""); if (value.startsWith("https://")) return value;
            }
        return "";
    }
    private TaskJournal() {}
}
