/*
 * Decides whether one catalog voice passes the gallery's language, gender and text filters; an
 * empty filter value always passes.
 */
package net.dratevik.app;

import java.util.Locale;

import org.json.JSONObject;

final class VoiceQuery {
    static boolean matches(
            JSONObject item,
            String search,
            String requestedLanguage,
            String requestedGender
    ) {
        // Both sides are normalized, so a request for "zh" matches an item language of "Chinese"
        // or "zh-CN".
        if (!requestedLanguage.isEmpty()
                && !VoiceLocale.language(requestedLanguage).equals(
                        VoiceLocale.language(item.optString("language", ""))))
            return false;

        if (!requestedGender.isEmpty()
                && !VoiceLocale.gender(requestedGender).equals(
                        VoiceLocale.gender(item.optString("gender", ""))))
            return false;

        if (search.isEmpty()) return true;
        // Search is a substring match, ignoring case, over name, category, language terms, the raw
        // language and the tags array's JSON text.
        String text = item.optString("name", "") + " "
                + item.optString("category", "") + " "
                + VoiceLocale.terms(item.optString("language", "")) + " "
                + item.optString("language", "") + " "
                + item.optJSONArray("tags");
        return text.toLowerCase(Locale.ROOT)
                .contains(search.toLowerCase(Locale.ROOT));
    }

    private VoiceQuery() {}
}
