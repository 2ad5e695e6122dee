/*
 * Maps a tool id to a display label, a submit endpoint, a polling path and a JSON request body,
 * and pulls a media link out of task responses. A caller builds the body with request or
 * extractRequest and posts it to endpoint. It then polls the path from poll with the returned task
 * id and reads the finished link with result or extractResult. Unknown ids and bad input throw
 * IllegalArgumentException carrying a user-facing message, so callers can show it as is.
 */
package net.dratevik.app;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeToolPolicy {
    static String label(String id) {
        switch (id) {
            case "replica": return "AI 爆款复刻";
            case "cover": return "AI 翻唱";
            case "denoise": return "音频降噪";
            case "separation": return "人声分离";
            case "motion": return "动作迁移";
            case "extract": return "视频提取";
            case "prompt": return "视频反推";
            default: throw new IllegalArgumentException("未知工具");
        }
    }
    static String endpoint(String id) {
        switch (id) {
            case "denoise": return "/api/ai/voice-media/denoise";
            case "separation": return "/api/ai/voice-media/vocal-separation";
            case "cover": return "/api/ai/voice-fx/cover";
            // Unlike the other endpoints this one ends with a slash, and poll reuses the same
            // prefix with the task id appended.
            case "replica": return "/api/ai-video-replica/projects/";
            case "motion": return "/api/ai/video/motion-transfer";
            case "extract": return "/api/ai/media-download/download";
            case "prompt": return "/api/ai/media-to-prompt";
            default: throw new IllegalArgumentException("未知工具");
        }
    }
    static String poll(String id, String task) {
        boolean download = "extract".equals(id);
        // The task id is checked before the switch, so a tool with no polling path, such as
        // prompt, still reports a malformed id first. Only letters, digits, underscore and hyphen
        // pass, which keeps the id from adding path segments or query text; extract allows up to
        // 24000 characters, every other tool 200.
        if (!task.matches(download ? "[A-Za-z0-9_-]{1,24000}" : "[A-Za-z0-9_-]{1,200}")) throw new IllegalArgumentException("任务编号无效");
        switch (id) {
            case "denoise": return "/api/ai/voice-media/task/" + task + "?action=denoise";
            case "separation": return "/api/ai/voice-media/task/" + task + "?action=vocal-separation";
            case "cover": return "/api/ai/voice-fx/task/" + task + "?scene=ai_cover";
            case "replica": return "/api/ai-video-replica/projects/" + task;
            case "motion": return "/api/ai/video/motion-transfer/task/" + task;
            case "extract": return "/api/ai/media-download/task/" + task;
            default: throw new IllegalArgumentException("当前工具没有异步任务");
        }
    }
    /**
     * material and its url are required for every tool; reference is optional here, its url
     * becoming second (empty when reference is null), which cover, replica and motion then
     * require. product and frames are only read by replica and prompt.
     */
    static JSONObject request(String id, JSONObject material, JSONObject reference, String product, JSONArray frames) throws JSONException {
        if (material == null) throw new IllegalArgumentException("请先选择参考素材");
        String url = material.optString("url");
        if (!AiCreationPolicy.secure(url)) throw new IllegalArgumentException("素材地址无效");
        String second = reference == null ? "" : reference.optString("url");
        JSONObject request = new JSONObject();
        switch (id) {
            case "denoise": {
                double duration = material.optDouble("duration");
                // optDouble yields NaN for a missing duration, which isFinite rejects; for example
                // 600.0 passes and 600.5 fails.
                if (!Double.isFinite(duration) || duration <= 0 || duration > 600) throw new IllegalArgumentException("音频需在 10 分钟以内");
                return request.put("inputAudioUrl", url).put("durationSeconds", duration).put("returnFormat", "wav");
            }
            case "separation": {
                double duration = material.optDouble("duration");
                if (!Double.isFinite(duration) || duration <= 0 || duration > 600) throw new IllegalArgumentException("音频需在 10 分钟以内");
                return request.put("audioUrl", url).put("durationSeconds", duration).put("outputFormat", "wav").put("separationMode", "simple");
            }
            case "cover": {
                if (!AiCreationPolicy.secure(second)) throw new IllegalArgumentException("请选择目标音色参考音频");
                return request.put("sourceAudioUrl", url).put("referenceAudioUrl", second).put("enableSeparation", true);
            }
            case "replica": {
                if (!AiCreationPolicy.secure(second)) throw new IllegalArgumentException("请选择目标产品图片");
                // Replica needs at least four frames and sets no upper bound, unlike prompt, which
                // takes 2 to 36.
                if (frames == null || frames.length() < 4) throw new IllegalArgumentException("请先提取参考镜头");
                return request.put("locale", "zh").put("referenceUrl", url).put("referenceName", material.optString("name")).put("productImageUrl", second).put("productImageName", reference.optString("name")).put("productName", product).put("metadata", metadata(material)).put("frames", frames);
            }
            case "motion": {
                if (!AiCreationPolicy.secure(second)) throw new IllegalArgumentException("请选择人物图片");
                // Rounded up to a multiple of 5 seconds, clamped to 5..30.
                int seconds = Math.max(5, Math.min(30, (int) Math.ceil(material.optDouble("duration") / 5.0) * 5));
                return request.put("videoUrl", url).put("imageUrl", second).put("duration", seconds).put("aspectRatio", "portrait");
            }
            case "prompt": {
                if (frames == null || frames.length() < 2 || frames.length() > 36) throw new IllegalArgumentException("请重新选择视频以提取画面");
                return request.put("mode", "video").put("language", "zh").put("focus", product).put("frames", frames).put("metadata", metadata(material));
            }
            default: throw new IllegalArgumentException("未知工具");
        }
    }
    static JSONObject extractRequest(String share, boolean audio, int clip) throws JSONException {
        // Accepts a bare link or share text surrounding one; null or more than 4000 characters is
        // rejected before any regex work.
        if (share == null || share.length() > 4000) throw new IllegalArgumentException("请粘贴有效的视频链接");
        // Takes the first http or https run, stopping at whitespace, angle brackets, a double
        // quote or a full-width comma or period, so trailing share text is cut off.
        Matcher match = Pattern.compile("https?://[^\\s<>\"，。]+", Pattern.CASE_INSENSITIVE).matcher(share);
        if (!match.find()) throw new IllegalArgumentException("请粘贴视频链接或分享文案");
        String url = match.group();
        try {
            URI parsed = URI.create(url);
            int port = parsed.getPort();
            // A link with no host, with user info, or with an explicit port other than 443 is
            // rejected; syntax errors from URI.create land in the same catch and give the same
            // message.
            if (parsed.getHost() == null || parsed.getRawUserInfo() != null || (port != -1 && port != 443)) throw new Exception();
        } catch (Exception ignored) { throw new IllegalArgumentException("视频链接格式不正确"); }
        JSONObject request = new JSONObject().put("url", url).put("quality", "best");
        // Any clip value other than 30 is sent as 0.
        if (audio) request.put("extract_audio", true).put("audio_clip_duration", clip == 30 ? 30 : 0);
        return request;
    }
    /**
     * For audio, audio_url is preferred with file_url as fallback; a relative download path gets
     * origin prefixed, and a value failing AiCreationPolicy.secure comes back as an empty string.
     */
    static String extractResult(JSONObject data, boolean audio, String origin) {
        String value = data.optString(audio ? "audio_url" : "file_url");
        if (value.isEmpty() && audio) value = data.optString("file_url");
        if (value.startsWith("/api/ai/media-download/file/")) value = origin + value;
        return AiCreationPolicy.secure(value) ? value : "";
    }
    /**
     * Missing fields take the org.json defaults: empty strings, NaN duration, and zero width,
     * height and size.
     */
    static JSONObject metadata(JSONObject material) throws JSONException {
        return new JSONObject().put("name", material.optString("name")).put("durationSeconds", material.optDouble("duration")).put("width", material.optInt("width")).put("height", material.optInt("height")).put("sizeBytes", material.optLong("bytes")).put("mimeType", material.optString("mime"));
    }
    static String result(JSONObject data) { return result(data, 0); }
    /**
     * Searches in three passes: direct URL keys, then wrapper keys as nested objects or plain
     * strings, then the first element of known arrays. It returns the first value accepted by
     * AiCreationPolicy.secure. Key order sets priority, so output_audio_url wins over url on the
     * same object. Recursion stops past depth 7, giving at most eight levels.
     */
    static String result(JSONObject data, int depth) {
        if (data == null || depth > 7) return "";
        for (String key : new String[]{"output_audio_url", "video_url", "videoUrl", "audioUrl", "audio_url", "music_url", "image_url", "imageUrl", "url", "resultUrl"}) {
            String value = data.optString(key, "");
            if (AiCreationPolicy.secure(value)) return value;
        }
        for (String key : new String[]{"result", "data", "output", "task_result", "audio"}) {
            String nested = result(data.optJSONObject(key), depth + 1); if (!nested.isEmpty()) return nested;
            String value = data.optString(key, ""); if (AiCreationPolicy.secure(value)) return value;
        }
        // Only index 0 of each array is examined; audio is retried here as an array after the
        // previous loop tried it as an object or string.
        for (String key : new String[]{"videos", "images", "audios", "audio", "choices", "clips"}) {
            JSONArray values = data.optJSONArray(key);
            if (values != null && values.length() > 0) {
                String nested = result(values.optJSONObject(0), depth + 1); if (!nested.isEmpty()) return nested;
                String value = values.optString(0); if (AiCreationPolicy.secure(value)) return value;
            }
        }
        return "";
    }
}
