// The backend's stand-in: the works lists (for now /api/ai/my/voices: the owner's finished
// voice-overs, which the avatar form offers as 已有配音).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Works implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        if (call.api("GET", "/api/ai/my/voices")) { voices(call); return true; }
        return false;
    }

    private static void voices(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject task : Store.TASKS.values())
            if (user.id.equals(task.optString("owner")) && task.optString("list").equals("voices") && task.optString("status").equals("completed")) own.add(task);
        own.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")));
        JSONArray items = new JSONArray();
        for (JSONObject task : own)
            items.put(new JSONObject().put("id", task.getString("id")).put("kind", task.optString("kind")).put("status", "completed")
                    .put("text", task.optString("text")).put("url", task.optString("url", task.optString("audioUrl"))).put("createdAt", task.optString("createdAt")));
        call.ok(new JSONObject().put("items", items));
    }
}
