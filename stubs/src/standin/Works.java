// The backend's stand-in: the five works lists (voices, images, videos, music, replica projects).
// Each holds the signed-in account's tasks of that list from the shared task registry, newest
// first, in the state their tools left them: a task still processing is listed so until its own
// task route moves it on, and a finished one carries its result URL.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Works implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        if (call.api("GET", "/api/ai/my/voices")) { list(call, "voices"); return true; }
        if (call.api("GET", "/api/ai/my/images")) { list(call, "images"); return true; }
        if (call.api("GET", "/api/ai/my/videos")) { list(call, "videos"); return true; }
        if (call.api("GET", "/api/ai/music/my-tasks")) { list(call, "music"); return true; }
        if (call.api("GET", "/api/ai-video-replica/projects/list")) { list(call, "replica"); return true; }
        return false;
    }

    private static void list(Call call, String list) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject task : Store.TASKS.values())
            if (user.id.equals(task.optString("owner")) && task.optString("list").equals(list)) own.add(task);
        own.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")));
        int limit = call.query.getOrDefault("limit", "").matches("\\d{1,4}") ? Integer.parseInt(call.query.get("limit")) : own.size();
        JSONArray items = new JSONArray();
        for (JSONObject task : own.subList(0, Math.min(limit, own.size()))) items.put(item(task));
        call.ok(new JSONObject().put("items", items));
    }

    /** A task as the lists show it: id, kind, status, createdAt, its title, and once completed its result URL. */
    private static JSONObject item(JSONObject task) throws Exception {
        synchronized (task) {
            String status = task.optString("status");
            JSONObject item = new JSONObject().put("id", task.getString("id")).put("kind", task.optString("kind"))
                    .put("status", status).put("createdAt", task.optString("createdAt"));
            for (String key : new String[]{"text", "prompt", "productName", "poster", "durationSeconds", "errorMessage", "error"})
                if (!task.optString(key).isEmpty()) item.put(key, task.get(key));
            String url = status.equals("completed") ? result(task) : "";
            return url.isEmpty() ? item : item.put("url", url);
        }
    }

    /** The task's output: an extract's file (or its audio), a separation's vocals, else the first of the tools' URL fields. */
    private static String result(JSONObject task) {
        if (task.optString("tool").equals("extract")) return task.optString(task.optBoolean("extract_audio") ? "audio_url" : "file_url");
        JSONObject stems = task.optJSONObject("separationResults");
        if (stems != null) return stems.optString("vocals");
        for (String key : new String[]{"output_audio_url", "url", "audioUrl", "audio_url"})
            if (!task.optString(key).isEmpty()) return task.optString(key);
        return "";
    }
}
