/*
 * Holds advanced speech-synthesis options as a loose JSON map and turns them into a checked
 * request object for a chosen model. The getters read stored values with fallbacks, and set writes
 * them. request checks value ranges, writes the ratio fields shared by every model, then adds one
 * model-specific block: emotion settings, free-text instructions, a serialized local-options
 * string, or pronunciation rules. Invalid options abort with an IllegalArgumentException that
 * carries a user-facing message. pronunciation parses one term=pinyin rule per line.
 */
package net.dratevik.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdvancedVoiceOptions {
    /**
     * Backing map shared by every getter, so values written through set are seen by later request
     * calls on the same instance.
     */
    final JSONObject values;

    AdvancedVoiceOptions() {
        values = new JSONObject();
    }

    /**
     * Any parse failure yields an empty map, so every option then falls back to its default
     * instead of failing construction.
     */
    AdvancedVoiceOptions(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (Exception ignored) {
            parsed = new JSONObject();
        }
        values = parsed;
    }

    /**
     * Round-trips through the JSON text, so the copy gets fresh nested objects and edits to it
     * leave this instance unchanged.
     */
    AdvancedVoiceOptions copy() {
        return new AdvancedVoiceOptions(values.toString());
    }

    double number(String key, double fallback) {
        return values.optDouble(key, fallback);
    }

    String text(String key) {
        return values.optString(key, "");
    }

    boolean flag(String key, boolean fallback) {
        return values.optBoolean(key, fallback);
    }

    /**
     * JSONObject.put rejects non-finite numbers with a checked JSONException; it is rethrown
     * unchecked so callers need not declare it.
     */
    void set(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing key uses the fallback, and each caller passes a fallback inside the range; a
     * stored out-of-range or non-finite value aborts the whole request, e.g. volume 2.5 against
     * the range 0.1 to 2 throws.
     */
    private double range(String key, double fallback, double minimum, double maximum) {
        double value = number(key, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException("参数超出范围：" + key);
        }
        return value;
    }

    /**
     * Speed comes from the caller rather than the map; pitch is forced to 0 for the sonara model,
     * and the pitch range is read only for other models.
     */
    JSONObject request(String model, double speed) throws JSONException {
        if (!Double.isFinite(speed) || speed < .5 || speed > 2) {
            throw new IllegalArgumentException("语速应在 0.5–2.0 倍之间");
        }
        JSONObject request = new JSONObject()
                .put("speedRatio", speed)
                .put("pitchRatio", "sonara".equals(model) ? 0 : range("pitch", 0, -12, 12))
                .put("volumeRatio", range("volume", 1, .1, 2))
                .put("generateSubtitle", flag("subtitle", false))
                .put("compactMode", flag("compact", false));
        // The silence limit is written only when compact mode is on; the int cast truncates, so
        // 199.9 is sent as 199.
        if (flag("compact", false))
            request.put("compactMaxSilenceMs", (int) range("compactMs", 200, 50, 2000));
        if ("v2-emotion".equals(model)) {
            String mode = text("emotionMode");
            // The mode stays same_as_reference for an empty or unrecognised emotionMode, and also
            // when vector mode has no positive entry.
            JSONObject emotion = new JSONObject().put("mode", "same_as_reference");
            if (mode.equals("text")) {
                if (text("emotionText").trim().isEmpty()) {
                    throw new IllegalArgumentException("请填写情绪描述");
                }
                emotion.put("mode", "text").put("text", text("emotionText").trim());
            } else if (mode.equals("reference_audio")) {
                String url = text("emotionUrl");
                // Only audio already uploaded to the app's storage hosts is accepted.
                if (!url.startsWith("https://uploads.example/")
                        && !url.startsWith("https://media-bucket.example/")) {
                    throw new IllegalArgumentException("请先上传情绪参考音频");
                }
                emotion.put("mode", mode).put("referenceAudioUrl", url);
            } else if (mode.equals("vector")) {
                // Eight entries, emotion0 to emotion7, each limited to 0 to 1; with every entry at
                // the default 0 the vector is dropped.
                JSONArray vector = new JSONArray();
                boolean valid = false;
                for (int index = 0; index < 8; index++) {
                    double value = range("emotion" + index, 0, 0, 1);
                    vector.put(value);
                    valid = valid || value > 0;
                }
                if (valid) emotion.put("mode", mode).put("vector", vector);
            }
            request.put("emotion", emotion);
        } else if ("v3-qwen".equals(model)) {
            if (!text("instructions").trim().isEmpty()) {
                request.put("instructions", text("instructions").trim());
            }
        } else if ("omni".equals(model) || "voxcpm".equals(model)) {
            String prefix = model.equals("omni") ? "omni" : "vox";
            String dialect = text(prefix + "Dialect").trim();
            String instruct = text(prefix + "Instruct").trim();
            // Joins the non-empty parts, e.g. dialect a and instruct b give a, b; if either part
            // is empty the result is just the other one.
            String instruction = dialect + ((dialect.isEmpty() || instruct.isEmpty()) ? "" : ", ") + instruct;
            JSONObject local = new JSONObject();
            if (!instruction.isEmpty()) local.put("instruct", instruction);
            // The default step count is 32 for omni and 16 for voxcpm, and the int cast truncates
            // stored fractions before the 16-or-32 check.
            int steps = (int) number(prefix + "Steps", model.equals("omni") ? 32 : 16);
            if (steps != 16 && steps != 32) {
                throw new IllegalArgumentException("推理步数应为 16 或 32");
            }
            // The guidance range is 1 to 5 for omni and 1 to 3 for voxcpm.
            double cfg = range(prefix + "Cfg", 2, 1, model.equals("omni") ? 5 : 3);
            if (model.equals("omni")) {
                // Only values that differ from the defaults are written, so an omni request with
                // default settings and no instruction adds no options block.
                if (steps != 32) local.put("num_step", steps);
                if (cfg != 2) local.put("guidance_scale", cfg);
                if (!flag("omniPre", true)) local.put("preprocess_prompt", false);
                if (!flag("omniPost", true)) local.put("postprocess_output", false);
                String rawDuration = text("omniDuration").trim();
                if (!rawDuration.isEmpty()) {
                    double duration;
                    try {
                        duration = Double.parseDouble(rawDuration);
                    } catch (Exception ignored) {
                        throw new IllegalArgumentException("请填写有效的固定时长");
                    }
                    if (!Double.isFinite(duration) || duration <= 0) {
                        throw new IllegalArgumentException("固定时长应大于 0，留空为自动");
                    }
                    local.put("duration", duration);
                }
            } else if (!instruction.isEmpty() || cfg != 2 || steps != 16) {
                local.put("cfg_value", cfg).put("num_step", steps);
            }
            // The local options travel as a JSON string, not as a nested object.
            if (local.length() > 0) request.put("omniOptions", local.toString());
        }
        // Only these two models get pronunciation rules, and an empty rule list is left out.
        if (model.equals("v1-real") || model.equals("v2-emotion")) {
            JSONArray rules = pronunciation(text("pronunciation"));
            if (rules.length() > 0) request.put("pronunciationRules", rules);
        }
        return request;
    }

    /**
     * Example: 重庆=Chong2 Qing4 gives term 重庆 with syllables chong2 and qing4. The term must be 1
     * to 24 characters in U+3400 to U+9FFF, every syllable is lowercased, u: and ü become v, and
     * each syllable needs a tone digit from 1 to 5.
     */
    static JSONArray pronunciation(String value) throws JSONException {
        JSONArray rules = new JSONArray();
        // Blank lines are skipped, and trim removes a trailing carriage return from Windows line
        // endings.
        for (String line : value.split("\\n")) {
            if (line.trim().isEmpty()) continue;
            String[] parts = line.trim().split("=", 2);
            if (parts.length != 2 || !parts[0].trim().matches("[\\u3400-\\u9fff]{1,24}")) {
                throw new IllegalArgumentException("读音格式：重庆=chong2 qing4");
            }
            String term = parts[0].trim();
            String[] syllables = parts[1].trim()
                    .toLowerCase(Locale.ROOT)
                    .replace("u:", "v")
                    .replace("ü", "v")
                    .split("\\s+");
            // Exactly one syllable per character; two characters with three syllables fail here.
            if (syllables.length != term.codePointCount(0, term.length())) {
                throw new IllegalArgumentException("每个汉字需要一个带声调数字的拼音");
            }
            JSONArray encoded = new JSONArray();
            for (String syllable : syllables) {
                if (!syllable.matches("[a-zv]+[1-5]")) {
                    throw new IllegalArgumentException("拼音请使用 1–5 标注声调");
                }
                encoded.put(syllable);
            }
            rules.put(new JSONObject().put("term", term).put("syllables", encoded)
                    .put("verified", true));
        }
        return rules;
    }
}
