/*
 * Gathers the rules for the AI creation tools. It maps each tool and model to a submit path and a
 * poll path, lists the offered models with display labels, turns user input into a request body,
 * and reads polled task JSON. endpoint and poll pick their paths with the same tool and model
 * tests, so a task must be polled with the model it was submitted with. models and modelLabels
 * return arrays in matching order. label, endpoint and request throw for unknown tools, while
 * models and modelLabels fall back to the avatar lists.
 */
package net.dratevik.app;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiCreationPolicy {
    /**
     * Each entry matches a case in label, endpoint(tool) and the switch in request.
     */
    static final String[] TOOLS = { "image", "video", "avatar", "music" };

    private AiCreationPolicy() { }

    static String label(String tool) {
        switch (tool) {
            case "image": return "AI 生图";
            case "video": return "AI 生视频";
            case "avatar": return "AI 数字人";
            case "music": return "AI 音乐";
            default: throw new IllegalArgumentException("未知创作工具");
        }
    }

    static String endpoint(String tool) {
        switch (tool) {
            case "image": return "/api/ai/image/generate";
            case "video": return "/api/ai/video/generate";
            case "avatar": return "/api/ai/avatar/digital-human";
            case "music": return "/api/ai/music/generate";
            default: throw new IllegalArgumentException("未知创作工具");
        }
    }

    /**
     * Avatar models other than infinitetalk use the pro path, and music models with the chirp-
     * prefix use a separate generator; every other pair falls back to the tool's base path.
     */
    static String endpoint(String tool, String model) {
        if (tool.equals("avatar") && !model.equals("infinitetalk")) {
            return "/api/ai/avatar/pro";
        }
        if (tool.equals("music") && model.startsWith("chirp-")) {
            return "/api/ai/suno/generate";
        }
        return endpoint(tool);
    }

    /**
     * Each id must be 1 to 200 letters, digits, underscores or hyphens before it is joined into
     * the path, so it cannot add path segments or query text. Pro avatar tasks are polled with
     * scene avatar_pro, and basic ones with ai_avatar.
     */
    static String poll(String tool, String id, String model) {
        if (tool.equals("avatar") && !model.equals("infinitetalk")) {
            if (!id.matches("[A-Za-z0-9_-]{1,200}"))
                throw new IllegalArgumentException("任务编号无法识别");
            return "/api/ai/avatar/task/" + id + "?scene=avatar_pro";
        }
        if (tool.equals("music") && model.startsWith("chirp-")) {
            if (!id.matches("[A-Za-z0-9_-]{1,200}"))
                throw new IllegalArgumentException("任务编号无法识别");
            return "/api/ai/suno/task/" + id;
        }
        return poll(tool, id);
    }

    static String poll(String tool, String id) {
        if (!id.matches("[A-Za-z0-9_-]{1,200}"))
            throw new IllegalArgumentException("任务编号无法识别");
        if (tool.equals("avatar")) return "/api/ai/avatar/task/" + id + "?scene=ai_avatar";
        if (tool.equals("music")) return "/api/ai/music/task/" + id;
        return "/api/ai/media/task/" + id;
    }

    /**
     * The default branch serves avatar and any unknown tool.
     */
    static String[] models(String tool) {
        switch (tool) {
            case "image":
                return new String[] { "gpt-image-2", "gemini-3.1-flash-image-preview" };
            case "video":
                return new String[] { "doubao-seedance-2.0", "doubao-seedance-2.5",
                        "MiniMax-H3" };
            case "music":
                return new String[] { "chirp-v6", "chirp-v6-wild", "chirp-v6-mini",
                        "music-2.6-free", "music-3.0-free", "music-2.6", "music-3.0" };
            default:
                return new String[] { "infinitetalk", "pro", "minimax" };
        }
    }

    /**
     * Entry i labels models(tool)[i], so the two lists must stay the same length and order.
     */
    static String[] modelLabels(String tool) {
        switch (tool) {
            case "image":
                return new String[] { "GPT-Image-2", "Nano Banana 2" };
            case "video":
                return new String[] { "Seedance 2.0", "Seedance 2.5", "MiniMax-H3" };
            case "music":
                return new String[] { "Suno v6", "Suno v6 Wild", "Suno v6 Mini",
                        "Music 2.6 · 标准", "Music 3.0 · 标准",
                        "Music 2.6 · API", "Music 3.0 · API" };
            default:
                return new String[] { "数字人基础版", "数字人高阶版", "MiniMax 版" };
        }
    }

    /**
     * Models without their own list offer only 720p.
     */
    static String[] videoResolutions(String model) {
        if (model.equals("MiniMax-H3")) return new String[] { "768p", "2k" };
        if (model.equals("doubao-seedance-2.0")) {
            return new String[] { "480p", "720p", "native1080p", "1080p", "2k", "4k" };
        }
        return new String[] { "720p" };
    }

    /**
     * request sends this default rather than a choice from videoResolutions.
     */
    static String resolution(String model) {
        return model.equals("MiniMax-H3") ? "768p" : "720p";
    }

    static int[] durations(String model) {
        boolean sora = model.startsWith("sora");
        return sora ? new int[] { 4, 8, 12 } : new int[] { 5, 10, 15 };
    }

    // Accepts only plain https URLs on the default port without user info.
    static boolean secure(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Needs the options object that request creates for images, because getJSONObject throws
     * JSONException without it. Input is case-insensitive: 2k becomes 2K, and gpt-image-2 is sent
     * the lowercase form.
     */
    static void setImageResolution(JSONObject request, String model,
                                   String value) throws JSONException {
        String normalized = value == null ? "" : value.toUpperCase(Locale.ROOT);
        if (!normalized.equals("1K") && !normalized.equals("2K")
                && !normalized.equals("4K")) {
            throw new IllegalArgumentException("请选择 1K、2K 或 4K 分辨率");
        }
        request.getJSONObject("options").put("resolution",
                model.equals("gpt-image-2") ? normalized.toLowerCase(Locale.ROOT)
                        : normalized);
    }

    static JSONObject request(String tool, String model, String prompt, String ratio,
                              int duration, JSONObject image, JSONObject audio,
                              boolean instrumental, boolean customLyrics,
                              String lyrics) throws JSONException {
        // An unknown tool passes this check when the model is an avatar model, and the switch
        // default below then rejects it.
        boolean supported = false;
        for (String candidate : models(tool)) {
            if (candidate.equals(model)) supported = true;
        }
        if (!supported)
            throw new IllegalArgumentException("当前模型暂不支持");
        String trimmed = prompt.trim();
        // The prompt is optional only for avatar; the length counts UTF-16 units of the trimmed
        // text.
        if (!tool.equals("avatar") && (trimmed.isEmpty() || trimmed.length() > 2_000)) {
            throw new IllegalArgumentException("请填写 1–2000 字的创作描述");
        }
        // Every tool, music included, needs one of these three ratios.
        if (!ratio.equals("1:1") && !ratio.equals("16:9") && !ratio.equals("9:16"))
            throw new IllegalArgumentException("不支持该画幅");
        String imageUrl = image == null ? "" : image.optString("url");
        String audioUrl = audio == null ? "" : audio.optString("url");
        // A reference without a url key reads as empty and is not checked; any non-empty URL must
        // pass secure.
        if ((!imageUrl.isEmpty() && !secure(imageUrl))
                || (!audioUrl.isEmpty() && !secure(audioUrl)))
            throw new IllegalArgumentException("参考素材地址无效，请重新选择");
        JSONObject request = new JSONObject();
        switch (tool) {
            case "image":
                request.put("model", model).put("prompt", trimmed).put("size", ratio)
                        .put("options", new JSONObject().put("resolution",
                                model.equals("gpt-image-2") ? "1k" : "1K"));
                if (!imageUrl.isEmpty())
                    request.put("imageUrls", new JSONArray().put(imageUrl));
                break;
            case "video": {
                // The duration must be one of the model's listed values, e.g. 10 passes for the 5,
                // 10 and 15 list.
                int[] durations = durations(model);
                boolean valid = false;
                for (int value : durations) {
                    if (value == duration) { valid = true; break; }
                }
                if (!valid) {
                    throw new IllegalArgumentException(model.startsWith("sora")
                            ? "Sora 时长为 4、8 或 12 秒"
                            : "当前模型时长为 5、10 或 15 秒");
                }
                // A 1:1 ratio is rejected for every video model.
                if (ratio.equals("1:1"))
                    throw new IllegalArgumentException("Sora 支持横屏或竖屏");
                request.put("model", model).put("prompt", trimmed).put("duration", duration)
                        .put("aspectRatio", ratio).put("resolution", resolution(model));
                if (!imageUrl.isEmpty())
                    request.put("imageUrls", new JSONArray().put(imageUrl));
                break;
            }
            case "avatar": {
                if (imageUrl.isEmpty() || audioUrl.isEmpty())
                    throw new IllegalArgumentException("请先添加人物图片和口播音频");
                // A missing duration reads as 0 and fails the 20 to 270 second range.
                double seconds = audio.optDouble("duration", 0);
                if (!Double.isFinite(seconds) || seconds < 20 || seconds > 270) {
                    throw new IllegalArgumentException("口播音频需为 20 秒至 4 分 30 秒");
                }
                request.put("imageUrl", imageUrl).put("audioUrl", audioUrl)
                        .put("audioDurationSeconds", seconds).put("aspectRatio", ratio)
                        .put("qualityTier", "standard").put("positivePrompt",
                                trimmed.isEmpty() ? "自然讲述，轻微点头，镜头稳定" : trimmed);
                break;
            }
            case "music":
                // The check runs only for custom lyrics with vocals; the length limit uses the
                // untrimmed text, while the emptiness test uses the trimmed text.
                if (customLyrics && !instrumental
                        && (lyrics.trim().isEmpty() || lyrics.length() > 3_500)) {
                    throw new IllegalArgumentException("请填写 1–3500 字歌词");
                }
                if (model.startsWith("chirp-")) {
                    // The trimmed prompt is sent both as prompt and as tags, and the mode is
                    // custom when the caller supplies lyrics.
                    request.put("mv", model).put("mode", customLyrics ? "custom" : "inspire")
                            .put("prompt", trimmed).put("tags", trimmed)
                            .put("instrumental", instrumental);
                    if (customLyrics && !instrumental) {
                        request.put("lyrics", lyrics.trim());
                    }
                    break;
                }
                // The lyrics optimizer is on only when there are neither custom lyrics nor an
                // instrumental track.
                request.put("model", model).put("prompt", trimmed)
                        .put("is_instrumental", instrumental)
                        .put("lyrics_optimizer", !customLyrics && !instrumental);
                if (customLyrics && !instrumental) {
                    request.put("lyrics", lyrics.trim());
                }
                break;
            default:
                throw new IllegalArgumentException("未知创作工具");
        }
        return request;
    }

    /**
     * The boolean flags win over the status text: failed and done both true gives failed. Status
     * matching ignores case, so SUCCESS gives completed, and a missing or unknown status means
     * processing.
     */
    static String state(JSONObject task) {
        if (task.optBoolean("failed")) return "failed";
        if (task.optBoolean("done")) return "completed";
        String state = task.optString("status", "processing").toLowerCase(Locale.ROOT);
        if (state.equals("completed") || state.equals("success") || state.equals("succeeded")) return "completed";
        if (state.equals("failed") || state.equals("error") || state.equals("cancelled")) return "failed";
        return "processing";
    }

    /**
     * Tries the snake_case and camelCase keys for the tool and returns the first value that passes
     * secure; if none passes, it defers to NativeToolPolicy.result.
     */
    static String result(JSONObject task, String tool) {
        String[] keys = tool.equals("image") ? new String[] { "image_url", "imageUrl" }
                : tool.equals("music") ? new String[] { "audioUrl", "audio_url" }
                : new String[] { "video_url", "videoUrl" };
        for (String key : keys) {
            String value = task.optString(key, "");
            if (secure(value)) return value;
        }
        return NativeToolPolicy.result(task);
    }
}
