package net.dratevik.app;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Tells whether a stored AI-creation record was refused by the service for its content, either
 * when it was submitted (a definite rejection) or while it ran (a failed task).
 */
final class ModerationRejection {
    /** Words that the service's refusals for content carry, in English or Chinese. */
    private static final String[] MARKERS = {"moderation", "sensitive", "content policy", "inappropriate", "审核", "违规", "敏感"};

    private ModerationRejection() {
    }

    static boolean isRejectedRecord(JSONObject record) {
        if (record == null) return false;
        String status = record.optString("status");
        int http = record.optInt("httpStatus");
        // Refusals for credits (402) or sign-in (401) are never about the prompt.
        if (http == 401 || http == 402) return false;
        String error = record.optString("error").toLowerCase(Locale.ROOT);
        boolean content = false;
        for (String marker : MARKERS) content |= error.contains(marker);
        if ("rejected".equals(status)) return content && (http == 400 || http == 403 || http == 422);
        return "failed".equals(status) && content;
    }
}
