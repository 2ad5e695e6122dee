/*
 * Persists the task list as one JSON string in private SharedPreferences, with every write merged
 * through TaskJournal.upsert.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TaskStore {
    private final SharedPreferences prefs;

    TaskStore(Context context) {
        prefs = context.getSharedPreferences("voice_tasks_v1", Context.MODE_PRIVATE);
    }

    /**
     * Unreadable stored text throws instead of yielding an empty list, so damaged records are not
     * taken as having no tasks.
     */
    synchronized JSONArray all() {
        try { return new JSONArray(prefs.getString("tasks", "[]")); }
        catch (JSONException error) { throw new IllegalStateException("任务记录无法读取，请勿重新提交", error); }
    }

    /**
     * Synchronized with all, so read, merge and write run as one step per instance; commit writes
     * synchronously, and its false result becomes an exception, while upsert's rule errors pass
     * through unchanged.
     */
    synchronized void save(JSONObject task) {
        try {
            JSONArray next = TaskJournal.upsert(all(), task);
            if (!prefs.edit().putString("tasks", next.toString()).commit())
                throw new IllegalStateException("任务记录保存失败，请检查设备存储");
        } catch (JSONException error) {
            throw new IllegalStateException("任务记录无法更新，请勿重新提交", error);
        }
    }

}
