/*
 * Normalizes free-form language and gender values into short codes, and turns codes into Chinese
 * labels and search terms. VoiceQuery compares values only after passing both sides through these
 * methods.
 */
package net.dratevik.app;

import java.util.Locale;

final class VoiceLocale {
    /**
     * Chinese, English, Japanese and Korean also accept region suffixes through code, so "EN-us"
     * becomes "en"; Spanish and Portuguese match only exact words. Anything unknown comes back
     * trimmed with its case kept.
     */
    static String language(String value) {
        String text = value == null ? "" : value.trim();
        String key = text.toLowerCase(Locale.ROOT);
        if (code(key, "zh") || key.equals("chinese") || key.equals("中文")
                || key.equals("mandarin")) return "zh";
        if (code(key, "en") || key.equals("english") || key.equals("英文")) return "en";
        if (code(key, "ja") || key.equals("japanese") || key.equals("日语")) return "ja";
        if (code(key, "ko") || key.equals("korean") || key.equals("韩语")) return "ko";
        if (key.equals("es") || key.equals("spanish") || key.equals("西班牙语"))
            return "es";
        if (key.equals("pt") || key.equals("portuguese") || key.equals("葡萄牙语"))
            return "pt";
        return text;
    }

    // Maps Chinese and English gender words to "male" or "female".
    static String gender(String value) {
        // Unmatched values come back trimmed and lower-cased, so "Male " becomes "male".
        String key = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (key.equals("男") || key.equals("男声") || key.equals("man")) return "male";
        if (key.equals("女") || key.equals("女声") || key.equals("woman")) return "female";
        return key;
    }

    /**
     * The empty value means no language filter; unknown values are returned unchanged.
     */
    static String label(String value) {
        switch (language(value)) {
            case "zh": return "中文";
            case "en": return "英文";
            case "ja": return "日语";
            case "ko": return "韩语";
            case "es": return "西班牙语";
            case "pt": return "葡萄牙语";
            case "": return "不限语言";
            default: return value;
        }
    }

    // Search terms for a language: its code, Chinese label and English name.
    static String terms(String value) {
        String language = language(value);
        String name;
        switch (language) {
            case "zh": name = "Chinese Mandarin"; break;
            case "en": name = "English"; break;
            case "ja": name = "Japanese"; break;
            case "ko": name = "Korean"; break;
            case "es": name = "Spanish"; break;
            case "pt": name = "Portuguese"; break;
            default: name = language; break;
        }
        // For "ja" this gives "ja 日语 Japanese"; an unknown "fr" gives "fr fr fr".
        return language + " " + label(language) + " " + name;
    }

    /**
     * Matches the bare code, or the code followed by "-" or "_".
     */
    private static boolean code(String value, String code) {
        return value.equals(code) || value.startsWith(code + "-")
                || value.startsWith(code + "_");
    }

    private VoiceLocale() {}
}
