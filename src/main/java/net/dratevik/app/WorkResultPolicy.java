/*
 * Static rules for reading work JSON objects: whether a result is playable, its duration and
 * poster url, whether a list still needs polling, a display label for each kind, and a short
 * user-facing failure message.
 */
package net.dratevik.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkResultPolicy {
    private WorkResultPolicy() {}

    static boolean ready(JSONObject work) {
        return WorksPolicy.state(work.optString("status")).equals("completed")
                && AiCreationPolicy.secure(work.optString("url"));
    }

    /**
     * Takes the first key whose value is finite and in the range (0, 86400] seconds. A missing key
     * falls back to 0, so the next key is tried, and 0 is returned if none qualify.
     */
    static double duration(JSONObject work) {
        for (String key : new String[]{"durationSeconds", "duration_seconds", "duration"}) {
            double value = work.optDouble(key, 0);
            if (Double.isFinite(value) && value > 0 && value <= 24 * 60 * 60) return value;
        }
        return 0;
    }

    /**
     * Returns the first candidate url that passes AiCreationPolicy.secure, or an empty string.
     */
    static String poster(JSONObject work) {
        for (String key : new String[]{"poster", "posterUrl", "poster_url",
                "thumbnailUrl", "thumbnail_url", "coverUrl", "cover_url"}) {
            String value = work.optString(key, "");
            if (AiCreationPolicy.secure(value)) return value;
        }
        return "";
    }

    static boolean needsRefresh(JSONArray works) {
        for (int index = 0; index < works.length(); index++) {
            JSONObject work = works.optJSONObject(index);
            if (work == null) continue;
            String status = WorksPolicy.state(work.optString("status"));
            // && binds tighter than ||, so this is true for any processing work, or for a
            // completed non-tool work whose url does not pass the secure check yet.
            if (status.equals("processing") || status.equals("completed")
                    && !work.optString("kind").equals("tool")
                    && !AiCreationPolicy.secure(work.optString("url"))) return true;
        }
        return false;
    }

    static String type(String kind) {
        return switch (kind) {
            case "video" -> "视频";
            case "image" -> "图片";
            case "music" -> "音乐";
            case "tool" -> "分析方案";
            default -> "音频";
        };
    }

    static String failure(String raw) {
        String text = raw.trim();
        if (text.isEmpty()) return "本次创作未完成，请查看任务详情";
        // Text that looks like technical output is replaced with a generic message instead of
        // being shown.
        if (text.matches("(?is).*(HTTP|temperature|Traceback|Exception|SQL|stack trace).*"))
            return "本次创作暂未完成，可在任务详情中查看原因。";
        if (text.toLowerCase(Locale.ROOT).contains("insufficient"))
            return "积分不足，本次创作未完成。";
        // Anything else is shown as is, capped at 100 characters plus an ellipsis.
        return text.length() > 100 ? text.substring(0, 100) + "…" : text;
    }
}
