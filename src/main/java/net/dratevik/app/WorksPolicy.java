/*
 * Normalizes work entries stored as JSON. kind maps a raw type to image, video, music, tool or
 * audio. state folds many status words into completed, failed, unknown or processing. merge folds
 * duplicate entries together and sorts them newest first, and filter picks entries by kind and by
 * normalized status. Both merge and filter compare statuses through state.
 */
package net.dratevik.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorksPolicy {
  /**
   * Any value not listed maps to "audio". The value must be non-null because equals is called on
   * it.
   */
  static String kind(String value) {
    if (value.equals("image")) return "image";
    if (value.equals("video") || value.equals("avatar") ||
        value.equals("motion") || value.equals("replica")) return "video";
    if (value.equals("music")) return "music";
    return value.equals("prompt") ? "tool" : "audio";
  }

  /**
   * Lowercasing with Locale.ROOT makes the match case-insensitive in the same way on every device
   * locale. Any word not listed counts as processing.
   */
  static String state(String value) {
    switch (value.toLowerCase(Locale.ROOT)) {
    case "completed":
    case "succeeded":
    case "ready":
    case "success":
      return "completed";
    case "failed":
    case "error":
    case "cancelled":
    case "rejected":
    case "timeouted":
      return "failed";
    case "unknown":
    case "submitting":
      return "unknown";
    default:
      return "processing";
    }
  }

  /**
   * An entry matches an earlier one by "kind:id" or, failing that, by "url:" plus its URL. The
   * first occurrence keeps its place and is changed in place, and the later duplicate is dropped
   * from the result.
   */
  static JSONArray merge(JSONArray all) {
    ArrayList<JSONObject> result = new ArrayList<>();
    Map<String, JSONObject> index = new HashMap<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject object = all.optJSONObject(i);
      if (object == null) continue;
      String id = object.optString("taskId", object.optString("id"));
      String url = object.optString("url");
      String key = object.optString("kind") + ":" + id;
      // Entries with no id can still match through their URL.
      JSONObject previous = id.isEmpty() ? null : index.get(key);
      if (previous == null && !url.isEmpty()) previous = index.get("url:" + url);
      if (previous == null) result.add(object);
      else {
        try {
          // Status and URL are overwritten unless the new status would replace a completed one.
          // For example, earlier "succeeded" with new "processing" is kept, while earlier
          // "processing" with new "error" becomes "error".
          if (state(object.optString("status")).equals("completed") ||
              !state(previous.optString("status")).equals("completed")) {
            previous.put("status", object.optString("status"));
            if (!url.isEmpty()) previous.put("url", url);
          }
          for (String field : new String[] { "poster", "error", "analysis" })
            if (!object.optString(field).isEmpty())
              previous.put(field, object.optString(field));
          if (object.optDouble("durationSeconds", 0) > 0)
            previous.put("durationSeconds", object.optDouble("durationSeconds"));
          // record and store are copied together, and only when the earlier entry has no record
          // yet.
          if (previous.optJSONObject("record") == null &&
              object.optJSONObject("record") != null)
            previous.put("record", object.getJSONObject("record"))
                .put("store", object.optString("store"));
          object = previous;
        } catch (JSONException ignored) {
          object = previous;
        }
      }
      // Both keys point to the merged entry, so a later duplicate that matches either its id or
      // its URL folds into the same object.
      if (!id.isEmpty()) index.put(key, object);
      if (!url.isEmpty()) index.put("url:" + url, object);
    }
    // Missing times count as 0 and sort last. The list sort is stable, so entries with equal times
    // keep their input order.
    result.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
    JSONArray array = new JSONArray();
    for (JSONObject object : result) array.put(object);
    return array;
  }

  /**
   * "all" turns off that test. Asking for "failed" also returns entries whose status normalizes to
   * "unknown". kind is compared to the stored kind field exactly.
   */
  static JSONArray filter(JSONArray all, String kind, String status) {
    JSONArray result = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject object = all.optJSONObject(i);
      if (object == null ||
          (!kind.equals("all") && !kind.equals(object.optString("kind"))) ||
          (!status.equals("all") && !status.equals(state(object.optString("status"))) &&
              !(status.equals("failed") && state(object.optString("status")).equals("unknown"))))
        continue;
      result.put(object);
    }
    return result;
  }
}
