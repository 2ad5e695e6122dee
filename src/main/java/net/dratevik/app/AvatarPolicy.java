/*
 * Decides audio-length limits, credit prices and the request body for talking-avatar jobs on three
 * models. limit caps the audio seconds and request reuses it for its own duration check. cost
 * prices a job from the same model and settings. request checks every input and throws
 * IllegalArgumentException with a user-facing message on the first failure, then builds a JSON
 * body whose fields depend on the model.
 */
package net.dratevik.app;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

// Avatar limit, price, request shape and validation.
final class AvatarPolicy {
    // Maximum audio length in seconds by model and generation mode.
    static int limit(String model, boolean staticMode) {
        // Static mode or minimax caps audio at 60 s for any model; pro allows 300 s, and every
        // other model, infinitetalk included, allows 270 s.
        if (model.equals("minimax") || staticMode) return 60;
        if (model.equals("pro")) return 300;
        return 270;
    }

    // Credit cost by model and settings, charged per second of output.
    static long cost(String model, double audioSeconds, String quality, int resolution, int outputSeconds) {
        // An explicit outputSeconds value wins; otherwise the audio length is rounded up, so 12.1 s
        // bills as 13.
        double billedSeconds = outputSeconds > 0 ? outputSeconds : Math.ceil(audioSeconds);
        // Credits per billed second: minimax 25; pro by resolution (1536 and up 2.5, 1280 and up
        // 2, otherwise 1.5); any other model 1.5 for hd and 1 otherwise. Example: pro at 1280 for
        // 13 s gives 13 × 2 = 26.
        double rate = model.equals("minimax") ? 25 : model.equals("pro") ? (resolution >= 1536 ? 2.5 : resolution >= 1280 ? 2 : 1.5) : quality.equals("hd") ? 1.5 : 1;
        // The product is rounded up, so pro at 720 for 13 s gives 19.5, which bills as 20.
        return (long) Math.ceil(billedSeconds * rate);
    }

    // Builds the model-specific request body after validating every input.
    static JSONObject request(String model, JSONObject image, JSONObject audio, String ratio, String quality,
            int resolution, int fps, int duration, boolean staticMode, String motion, String negative,
            int steps, String fileName) throws JSONException {
        // Unknown model names are rejected before any other check runs.
        if (!java.util.Arrays.asList("infinitetalk", "pro", "minimax").contains(model)) throw new IllegalArgumentException("请选择数字人模型");
        // Both media objects must exist, and each url must pass AiCreationPolicy.secure; a missing
        // url reaches that check as an empty string.
        if (image == null || audio == null || !AiCreationPolicy.secure(image.optString("url")) || !AiCreationPolicy.secure(audio.optString("url")))
            throw new IllegalArgumentException("请先选择人物和配音");
        // A missing bytes field reads as 0 and passes.
        if (image.optLong("bytes") > 10 * 1024 * 1024) throw new IllegalArgumentException("人物图片最大 10 MB");
        // A missing duration defaults to 0, which the next check rejects.
        double seconds = audio.optDouble("duration", 0);
        // && binds tighter than ||, so the 20-second minimum applies only to infinitetalk; every
        // model must also stay within limit().
        if (!Double.isFinite(seconds) || seconds <= 0 || seconds > limit(model, staticMode)
                || model.equals("infinitetalk") && seconds < 20)
            throw new IllegalArgumentException(model.equals("infinitetalk") ? "基础版配音需为 20 秒至 4 分 30 秒" : "当前模式配音最长 " + limit(model, staticMode) + " 秒");
        // Every setting must come from its fixed set even when the chosen model ignores it. For
        // example, infinitetalk still needs a valid resolution and fps.
        if (!java.util.Arrays.asList("9:16", "16:9", "original").contains(ratio)
                || !java.util.Arrays.asList("standard", "hd").contains(quality)
                || !java.util.Arrays.asList(720, 1280, 1536).contains(resolution)
                || !java.util.Arrays.asList(24, 25, 30).contains(fps)
                || !java.util.Arrays.asList(0, 5, 10, 15, 20, 25, 30, 35).contains(duration)
                || steps < 1 || steps > 50)
            throw new IllegalArgumentException("生成设置不正确");
        if (motion.length() > 2000 || negative.length() > 2000 || fileName.length() > 100) throw new IllegalArgumentException("描述或文件名过长");
        // The duration is sent rounded up as a double, so 12.1 s becomes 13.0.
        JSONObject body = new JSONObject().put("imageUrl", image.getString("url")).put("audioUrl", audio.getString("url"))
                .put("audioDurationSeconds", Math.ceil(seconds));
        if (model.equals("infinitetalk")) {
            // Base portrait sizes are 360×704 for standard and 544×960 for hd; 16:9 swaps them to
            // landscape.
            int width = quality.equals("hd") ? 544 : 360;
            int height = quality.equals("hd") ? 960 : 704;
            if (ratio.equals("16:9")) {
                int swap = width;
                width = height;
                height = swap;
            }
            // Original keeps about the preset's pixel area but follows the image aspect. Example:
            // standard area 253440 with a 1920×1080 image gives sqrt(450560)≈671.2→672 and
            // sqrt(142560)≈377.6→376, so 672×376.
            if (ratio.equals("original")) {
                double imageWidth = image.optDouble("width", 0), imageHeight = image.optDouble("height", 0);
                if (imageWidth <= 0 || imageHeight <= 0) throw new IllegalArgumentException("无法读取原图比例，请选择横屏或竖屏");
                double aspect = imageWidth / imageHeight, area = width * height;
                // Each side is rounded to a multiple of 8, with a minimum of 128.
                width = Math.max(128, (int) Math.round(Math.sqrt(area * aspect) / 8) * 8);
                height = Math.max(128, (int) Math.round(Math.sqrt(area / aspect) / 8) * 8);
                // If either side reaches 1000, the longer side is scaled to 992 and both are
                // floored to multiples of 8. Example: hd at aspect 2 gives 1024×512, which scales
                // by 0.96875 to 992×496.
                if (width >= 1000 || height >= 1000) {
                    double scale = 992 / (double) Math.max(width, height);
                    width = Math.max(128, (int) (width * scale / 8) * 8);
                    height = Math.max(128, (int) (height * scale / 8) * 8);
                }
            }
            // A blank motion field falls back to a default prompt.
            body.put("width", width).put("height", height).put("aspectRatio", ratio).put("qualityTier", quality)
                    .put("positivePrompt", motion.isBlank() ? "自然讲述，轻微点头，镜头稳定" : motion).put("negativePrompt", negative).put("steps", steps);
            // The file name is trimmed and sent only when it is not blank.
            if (!fileName.isBlank()) body.put("fileName", fileName.trim());
            // The infinitetalk body never gets resolution or motionPrompt.
            return body;
        }
        // Static pro mode replaces the motion description with a fixed-camera prompt.
        body.put("resolution", resolution).put("motionPrompt", staticMode && model.equals("pro")
                ? "Fixed camera, static framing, natural lip movements, no camera motion" : motion);
        // The minimax body carries the engine tag and no duration, framerate or staticMode.
        if (model.equals("minimax")) return body.put("engine", "minimax");
        // Only pro reaches this line; static mode forces duration 0 and 25 fps whatever the user
        // chose.
        return body.put("duration", staticMode ? 0 : duration).put("framerate", staticMode ? 25 : fps).put("staticMode", staticMode);
    }
}
