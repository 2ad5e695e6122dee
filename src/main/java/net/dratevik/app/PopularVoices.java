/*
 * Filters a JSON array of voice objects and returns the most used ones, up to a limit. The shorter
 * overloads pass an empty language and preset, which switch those filters off.
 */
package net.dratevik.app;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class PopularVoices {
    static JSONArray select(JSONArray voices, int limit) {
        return select(voices, limit, "");
    }

    static JSONArray select(JSONArray voices, int limit, String language) {
        return select(voices, limit, language, "");
    }

    static JSONArray select(JSONArray voices, int limit, String language, String preset) {
        ArrayList<JSONObject> items = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (voices != null) {
            for (int i = 0; i < voices.length(); i++) {
                JSONObject voice = voices.optJSONObject(i);
                // Null entries and entries flagged sampleDead are skipped before any other check.
                if (voice == null || voice.optBoolean("sampleDead")) continue;
                if (!language.isEmpty() && !language.equalsIgnoreCase(voice.optString("language", ""))) continue;
                // The id falls back from voiceId to id. An entry with neither is dropped at the
                // add below.
                String id = voice.optString("voiceId", voice.optString("id", ""));
                if (!preset.isEmpty()) {
                    JSONArray tags = voice.optJSONArray("tags");
                    boolean matched = false;
                    // Tags are trimmed and compared exactly and case-sensitively. A missing tags
                    // array counts as no match.
                    if (tags != null) for (int j = 0; j < tags.length(); j++) matched = matched || preset.equals(tags.optString(j).trim());
                    if (!matched) continue;
                }
                // seen.add returns false for a repeated id, so the first entry with that id wins,
                // even if a later one has a higher usageCount.
                if (!id.isEmpty() && seen.add(id)) items.add(voice);
            }
        }
        // Most used first, then by name.
        items.sort((left, right) -> {
            int usage = Long.compare(right.optLong("usageCount", 0), left.optLong("usageCount", 0));
            if (usage != 0) return usage;
            return left.optString("name", "").compareTo(right.optString("name", ""));
        });
        JSONArray result = new JSONArray();
        // A zero or negative limit yields an empty array.
        for (int i = 0; i < Math.min(limit, items.size()); i++) result.put(items.get(i));
        return result;
    }
}
