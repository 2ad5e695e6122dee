/*
 * Stores creation task records as one JSON array string in private shared preferences, matched by
 * localId. The synchronized methods serialize read-modify-write on one instance only, so two
 * instances over the same file do not share that lock. save replaces or appends a record; own
 * filters by owner, newest first; blocked finds a pending record for a tool.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiCreationStore {
    private final SharedPreferences prefs;

    AiCreationStore(Context context) {
        this(context, "ai-creation-v1");
    }

    AiCreationStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Corrupt data throws instead of returning an empty array, which would hide pending tasks from
     * blocked.
     */
    synchronized JSONArray all() {
        try {
            return new JSONArray(prefs.getString("tasks", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException("创作记录无法读取，请勿重新提交", e);
        }
    }

    // Newest first.
    synchronized JSONArray own(String owner) {
        JSONArray result = new JSONArray();
        JSONArray source = all();
        for (int i = source.length() - 1; i >= 0; i--) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && owner.equals(item.optString("owner"))) result.put(item);
        }
        return result;
    }

    /**
     * Entries that are not objects are dropped on rewrite; commit writes synchronously and returns
     * false on failure, which becomes an exception.
     */
    synchronized void save(JSONObject item) {
        JSONArray source = all();
        JSONArray next = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject existing = source.optJSONObject(i);
            if (existing == null) continue;
            if (item.optString("localId").equals(existing.optString("localId"))) {
                next.put(item);
                replaced = true;
            } else {
                next.put(existing);
            }
        }
        if (!replaced) next.put(item);
        if (!prefs.edit().putString("tasks", next.toString()).commit()) {
            throw new IllegalStateException("无法保存任务记录，请检查设备存储");
        }
    }

    /**
     * Returns the newest record for this tool whose status is submitting or unknown, or null when
     * there is none.
     */
    synchronized JSONObject blocked(String owner, String tool) {
        JSONArray own = own(owner);
        for (int i = 0; i < own.length(); i++) {
            JSONObject item = own.optJSONObject(i);
            if (tool.equals(item.optString("tool"))
                    && (item.optString("status").equals("submitting")
                    || item.optString("status").equals("unknown"))) {
                return item;
            }
        }
        return null;
    }
}
