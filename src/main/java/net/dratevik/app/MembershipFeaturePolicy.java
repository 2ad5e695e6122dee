/*
 * Builds the feature lines shown for a membership offer from the catalog's features array,
 * adjusting wording to the offer's videoBoost, monthlyCreation and validMonths fields.
 */
package net.dratevik.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MembershipFeaturePolicy {
    static JSONArray list(JSONObject catalog, JSONObject offer) {
        JSONArray result = new JSONArray();
        boolean priorityVideo = offer.optBoolean("videoBoost");
        // The credit line goes first, with monthlyCreation grouped by thousands, e.g. 12000 prints
        // as "12,000".
        if (priorityVideo) {
            result.put("每月 " + String.format(Locale.CHINA, "%,d", offer.optLong("monthlyCreation")) + " 创作积分（图片 / 视频 / 音乐）· 不含音频积分");
        }
        JSONArray features = catalog.optJSONArray("features");
        // Without a features array the result holds only the credit line, if any.
        if (features == null) return result;
        for (int i = 0; i < features.length(); i++) {
            String feature = features.optString(i)
                    .replaceAll("\\s*/\\s*AI 音乐基础版", "")
                    .trim();
            if (feature.isEmpty()) continue;
            // 创作积分行已经表达每月额度，这里不再重复。
            if (priorityVideo && feature.startsWith("每月")) continue;
            // Any validity term is rewritten to validMonths, defaulting to 1, e.g. "3 个月有效期"
            // becomes "1个月有效期" when the field is absent.
            feature = feature.replaceAll("[0-9]+\\s*个月有效期", offer.optInt("validMonths", 1) + "个月有效期");
            result.put(feature);
        }
        return result;
    }
}
