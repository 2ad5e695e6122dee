/*
 * Picks a fixed, ordered set of voices out of a voice list and renames them for display, with IDS
 * and NAMES as parallel arrays matched by index.
 */
package net.dratevik.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CuratedVoices {
    static final String[] IDS = {
        "wulaoshi", "dd78a4c1-3bb3-41f4-9a4d-6e86a2766ffe",
        "635061fa-7c82-4c7a-a8ac-0fc16963a909", "preset-dy-mix-09",
        "preset-dy-qinggan-05", "preset-dy-qinggan-03", "preset-7bebce8a13ba",
        "preset-dy-daihuo-03", "clone-1783779055730-cd8df9b7", "preset-4859b27e6044"
    };
    static final String[] NAMES = {
        "吴老师", "雪琪", "国华", "财经喵", "知夏", "小满",
        "我叫夯大力", "燕子", "舌尖上的中国", "宇辉"
    };
    static JSONArray select(JSONArray voices) {
        Map<String, JSONObject> map = new HashMap<>();
        if (voices != null) for (int i = 0; i < voices.length(); i++) {
            JSONObject voice = voices.optJSONObject(i);
            if (voice != null && !voice.optBoolean("sampleDead"))
                map.putIfAbsent(voice.optString("voiceId", ""), voice);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            JSONObject voice = map.get(IDS[i]);
            if (voice != null) try {
                // Copying through toString leaves the caller's object unchanged when name is
                // replaced; ids missing from the input are skipped, so the output keeps the IDS
                // order but may be shorter.
                out.put(new JSONObject(voice.toString()).put("name", NAMES[i]));
            } catch (JSONException ignored) {}
        }
        return out;
    }
}
