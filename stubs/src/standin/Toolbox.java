// The backend's stand-in: the toolbox (video extract, denoise, AI cover, vocal separation, video to
// prompt, AI replica projects). Plain stand-ins computed from the inputs: an extracted file made from
// the link, audio derived from the uploaded files' samples, analyses built from the sent frames.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Toolbox implements StandIn.Module {
    static final String FILE_PATH = "/api/ai/media-download/file/", PROJECTS = "/api/ai-video-replica/projects/";
    /** Polls a task answers "processing" before it completes. */
    static final int POLLS = 1;

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("POST", "/api/ai/media-download/download")) { extract(call); return true; }
        if (call.api("POST", "/api/ai/voice-media/denoise")) { audio(call, "denoise", "inputAudioUrl", null); return true; }
        if (call.api("POST", "/api/ai/voice-media/vocal-separation")) { audio(call, "separation", "audioUrl", null); return true; }
        if (call.api("POST", "/api/ai/voice-fx/cover")) { audio(call, "cover", "sourceAudioUrl", "referenceAudioUrl"); return true; }
        if (call.api("POST", "/api/ai/media-to-prompt")) { prompt(call); return true; }
        if (call.api("POST", PROJECTS)) { project(call); return true; }
        String id;
        if (call.method.equals("GET") && (id = call.after("/api/ai/media-download/task/")) != null) return poll(call, id, "extract");
        if (call.method.equals("GET") && (id = call.after("/api/ai/voice-media/task/")) != null)
            return poll(call, id, "vocal-separation".equals(call.query.get("action")) ? "separation" : "denoise");
        if (call.method.equals("GET") && (id = call.after("/api/ai/voice-fx/task/")) != null) return poll(call, id, "cover");
        if ((id = call.after(PROJECTS)) != null) {
            boolean analyze = call.method.equals("POST") && id.endsWith("/analyze");
            if (analyze) id = id.substring(0, id.length() - "/analyze".length());
            JSONObject task = Store.TASKS.get(id);
            if (task == null || !task.optString("tool").equals("replica") || !(analyze || call.method.equals("GET"))) return false;
            if (call.requireOwner(task) == null) return true;
            if (analyze) analyze(task);
            call.ok(view(task));
            return true;
        }
        return false;
    }


    /** The task as the app reads it: everything but the owner and the poll count. */
    private static JSONObject view(JSONObject task) throws Exception {
        JSONObject view = new JSONObject(task.toString());
        view.remove("owner");
        view.remove("polls");
        return view.put("task_id", task.getString("id"));
    }

    private static boolean poll(Call call, String id, String tool) throws Exception {
        JSONObject task = Store.TASKS.get(id);
        if (task == null || !task.optString("tool").equals(tool)) return false;
        if (call.requireOwner(task) == null) return true;
        synchronized (task) {
            int polls = task.optInt("polls") + 1;
            task.put("polls", polls);
            if (polls > POLLS && task.optString("status").equals("processing")) complete(task);
        }
        call.ok(view(task));
        return true;
    }

    private static void complete(JSONObject task) throws Exception {
        String id = task.getString("id"), folder = "/tools/" + task.getString("tool") + "/" + id;
        switch (task.getString("tool")) {
            case "extract": {
                boolean audio = task.optBoolean("extract_audio");
                double seconds = task.getDouble("durationSeconds");
                String url = task.getString("url");
                byte[] file = audio ? Media.wav(seconds, 110 + Math.floorMod(url.hashCode(), 440), 0.6) : Media.mp4("extract " + url, (int) seconds);
                String fileUrl = Store.putFile("app.example", FILE_PATH + id, audio ? "audio/wav" : "video/mp4", file);
                task.put("file_url", fileUrl).put("fileSize", file.length);
                if (audio) task.put("audio_url", fileUrl + "?type=audio");
                break;
            }
            case "denoise": {
                short[] input = samples(task.getString("inputAudioUrl")), output = new short[input.length];
                int peak = 1;
                for (short s : input) peak = Math.max(peak, Math.abs(s));
                // A noise gate: samples quieter than a tenth of the peak are dropped.
                for (int i = 0; i < input.length; i++) output[i] = Math.abs(input[i]) * 10 < peak ? 0 : input[i];
                task.put("output_audio_url", Store.putFile(Storage.BUCKET, folder + ".wav", "audio/wav", Media.wav(output)));
                break;
            }
            case "separation": {
                // Vocals are the song's low-passed samples (a moving average), the accompaniment what is left.
                short[] song = samples(task.getString("audioUrl")), vocals = new short[song.length], rest = new short[song.length];
                long sum = 0;
                for (int i = 0; i < song.length; i++) {
                    sum += song[i] - (i >= 8 ? song[i - 8] : 0);
                    vocals[i] = (short) (sum / 8);
                    rest[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, song[i] - vocals[i]));
                }
                task.put("separationResults", new JSONObject()
                        .put("vocals", Store.putFile(Storage.BUCKET, folder + "-vocals.wav", "audio/wav", Media.wav(vocals)))
                        .put("accompaniment", Store.putFile(Storage.BUCKET, folder + "-accompaniment.wav", "audio/wav", Media.wav(rest))));
                break;
            }
            case "cover": {
                // The song's samples mixed half and half with the reference voice's, looped over the song.
                short[] song = samples(task.getString("sourceAudioUrl")), voice = samples(task.getString("referenceAudioUrl")), output = new short[song.length];
                for (int i = 0; i < song.length; i++) output[i] = (short) ((song[i] + (voice.length == 0 ? 0 : voice[i % voice.length])) / 2);
                task.put("output_audio_url", Store.putFile(Storage.BUCKET, folder + ".wav", "audio/wav", Media.wav(output)));
                break;
            }
            default: break;
        }
        task.put("status", "completed").put("completedAt", java.time.Instant.now().toString());
    }

    private static void extract(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        String url = body.optString("url");
        URI link;
        try { link = URI.create(url); } catch (Exception bad) { link = null; }
        if (link == null || link.getHost() == null || !url.matches("(?i)https?://.+")) { call.error(400, "Unsupported URL"); return; }
        boolean audio = body.optBoolean("extract_audio");
        // The clip's length follows the link: 8 to 60 seconds.
        double seconds = 8 + Math.floorMod(url.hashCode(), 53);
        if (audio && body.optInt("audio_clip_duration") > 0) seconds = Math.min(seconds, body.optInt("audio_clip_duration"));
        JSONObject task = Store.newTask("extract", user, audio ? "voices" : "videos", audio ? "audio" : "video")
                .put("tool", "extract").put("url", url).put("quality", body.optString("quality", "best")).put("extract_audio", audio)
                .put("durationSeconds", seconds).put("prompt", "视频提取 · " + link.getHost());
        call.ok(new JSONObject().put("task_id", task.getString("id")).put("status", "processing"));
    }

    /** denoise, separation and cover: the audio named by {@code source} (and {@code reference}) must be a stored file. */
    private static void audio(Call call, String tool, String source, String reference) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        for (String key : reference == null ? new String[]{source} : new String[]{source, reference})
            if (stored(body.optString(key)) == null) { call.error(400, key + " is not a readable audio file"); return; }
        if (!tool.equals("cover")) {
            double seconds = body.optDouble("durationSeconds");
            if (!(seconds > 0 && seconds <= 600)) { call.error(400, "durationSeconds must be within (0, 600]"); return; }
        }
        JSONObject task = Store.newTask(tool, user, "voices", "audio").put("tool", tool)
                .put("prompt", tool.equals("denoise") ? "音频降噪" : tool.equals("cover") ? "AI 翻唱" : "人声分离");
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) { String key = keys.next(); task.put(key, body.get(key)); }
        call.ok(new JSONObject().put("task_id", task.getString("id")).put("status", "processing"));
    }

    private static void prompt(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        JSONArray frames = body.optJSONArray("frames");
        if (frames == null || frames.length() < 2 || frames.length() > 36) { call.error(400, "frames must hold 2 to 36 images"); return; }
        JSONObject metadata = body.optJSONObject("metadata") == null ? new JSONObject() : body.optJSONObject("metadata");
        JSONArray segments = new JSONArray();
        int previous = -1;
        StringBuilder overview = new StringBuilder();
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            String data = frame.optString("dataUrl");
            byte[] image;
            try { image = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)); } catch (Exception bad) { image = new byte[0]; }
            if (!data.startsWith("data:image/") || image.length == 0) { call.error(400, "frame " + i + " is not an image"); return; }
            int rgb = colour(image);
            double end = i + 1 < frames.length() ? frames.getJSONObject(i + 1).optDouble("timeSeconds") : metadata.optDouble("durationSeconds", frame.optDouble("timeSeconds"));
            segments.put(new JSONObject().put("timeRange", seconds(frame.optDouble("timeSeconds")) + "–" + seconds(end) + " 秒")
                    .put("scene", describe(rgb)).put("camera", camera(previous, rgb)));
            overview.append(i == 0 ? "" : "，").append(describe(rgb));
            previous = rgb;
        }
        String focus = body.optString("focus").trim();
        JSONObject analysis = new JSONObject()
                .put("summary", "《" + metadata.optString("name", "参考视频") + "》时长 " + seconds(metadata.optDouble("durationSeconds", 0)) + " 秒，"
                        + metadata.optInt("width") + "×" + metadata.optInt("height") + "，共 " + frames.length() + " 个关键画面")
                .put("intent", focus.isEmpty() ? "还原参考视频的整体节奏与画面风格" : "重点关注：" + focus)
                .put("segments", segments)
                .put("overviewPrompt", "按时间顺序呈现：" + overview + (focus.isEmpty() ? "" : "；突出" + focus));
        call.ok(new JSONObject().put("mode", body.optString("mode", "video")).put("language", body.optString("language", "zh")).put("analysis", analysis));
    }

    private static void project(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        JSONArray frames = body.optJSONArray("frames");
        if (stored(body.optString("referenceUrl")) == null) { call.error(400, "referenceUrl is not a stored video"); return; }
        if (stored(body.optString("productImageUrl")) == null) { call.error(400, "productImageUrl is not a stored image"); return; }
        if (frames == null || frames.length() < 4) { call.error(400, "At least 4 frames are required"); return; }
        for (int i = 0; i < frames.length(); i++)
            if (stored(frames.getJSONObject(i).optString("url")) == null) { call.error(400, "frame " + i + " is not a stored image"); return; }
        String product = body.optString("productName").trim();
        JSONObject task = Store.newTask("replica", user, "replica", "video").put("tool", "replica")
                .put("productName", product.isEmpty() ? body.optString("productImageName", "产品") : product);
        for (String key : new String[]{"locale", "referenceUrl", "referenceName", "productImageUrl", "productImageName", "metadata", "frames"})
            if (body.has(key)) task.put(key, body.get(key));
        call.ok(view(task));
    }

    /** The plan: one segment per frame (its colour, the cut to the next) and three remakes with the product. */
    private static void analyze(JSONObject task) throws Exception {
        JSONArray frames = task.getJSONArray("frames");
        JSONObject metadata = task.optJSONObject("metadata") == null ? new JSONObject() : task.optJSONObject("metadata");
        String product = task.getString("productName"), productColour = hex(colour(stored(task.getString("productImageUrl")).bytes));
        JSONArray segments = new JSONArray();
        int previous = -1;
        String[] shots = {"全景", "中景", "近景", "特写"};
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            int rgb = colour(stored(frame.getString("url")).bytes);
            segments.put(new JSONObject().put("startSeconds", frame.optDouble("timeSeconds"))
                    .put("shotType", shots[i % shots.length]).put("scene", describe(rgb)).put("camera", camera(previous, rgb)));
            previous = rgb;
        }
        double duration = metadata.optDouble("durationSeconds", 0);
        String[][] ideas = {{"开场亮相", "产品在画面中央缓慢旋转亮相"}, {"细节特写", "镜头推近展示产品细节与质感"}, {"使用场景", "人物在生活场景中自然使用产品"}};
        JSONArray remakes = new JSONArray();
        for (String[] idea : ideas)
            remakes.put(new JSONObject().put("title", product + " · " + idea[0]).put("generatorPrompt",
                    idea[1] + "：" + product + "，产品主色 " + productColour + "，沿用参考视频的" + segments.length() + "段节奏，时长约 "
                            + seconds(duration / ideas.length) + " 秒，" + segments.getJSONObject(0).getString("scene")));
        task.put("analysis", new JSONObject()
                .put("summary", "参考视频《" + task.optString("referenceName", "参考视频") + "》时长 " + seconds(duration) + " 秒，拆为 " + segments.length() + " 个镜头")
                .put("globalLocks", "产品「" + product + "」外观与主色 " + productColour + " 全片保持一致")
                .put("segments", segments).put("remakes", remakes))
                .put("status", "completed");
    }

    /** The stored file behind an https URL on any host, or null. */
    static Store.Blob stored(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme()) && uri.getHost() != null ? Store.FILES.get(uri.getHost() + uri.getRawPath()) : null;
        } catch (Exception bad) { return null; }
    }

    /** The samples of a stored audio file: a 16-bit PCM WAV's (first channel), any other file's bytes as 8-bit samples. */
    static short[] samples(String url) {
        Store.Blob blob = stored(url);
        byte[] data = blob == null ? new byte[0] : blob.bytes;
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length > 44 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") && in.getShort(34) == 16) {
            int channels = Math.max(1, in.getShort(22)), at = 12;
            while (at + 8 <= data.length) {
                int size = in.getInt(at + 4);
                if (new String(data, at, 4, StandardCharsets.US_ASCII).equals("data")) {
                    int count = Math.max(0, Math.min(size, data.length - at - 8)) / (2 * channels);
                    short[] out = new short[count];
                    for (int i = 0; i < count; i++) out[i] = in.getShort(at + 8 + i * 2 * channels);
                    return out;
                }
                at += 8 + Math.max(0, size);
            }
        }
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (short) (((data[i] & 0xff) - 128) << 8);
        return out;
    }

    /** The average colour of an image, or a colour from its bytes' hash when it can't be decoded. */
    static int colour(byte[] image) {
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < decoded.getHeight(); y += 4) for (int x = 0; x < decoded.getWidth(); x += 4) {
                int rgb = decoded.getRGB(x, y);
                r += rgb >> 16 & 0xff; g += rgb >> 8 & 0xff; b += rgb & 0xff; n++;
            }
            return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        } catch (Exception undecodable) { return Media.colour(Store.sha256(image)); }
    }

    static String hex(int rgb) { return String.format(Locale.ROOT, "#%06x", rgb & 0xffffff); }

    private static int brightness(int rgb) { return ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000; }

    private static String describe(int rgb) {
        int light = brightness(rgb);
        return "主色 " + hex(rgb) + "，画面" + (light > 170 ? "明亮" : light > 85 ? "柔和" : "偏暗");
    }

    /** A cut when the colour moves far from the previous frame's, else a steady shot. */
    private static String camera(int previous, int rgb) {
        if (previous < 0) return "开场镜头";
        int distance = Math.abs((previous >> 16 & 0xff) - (rgb >> 16 & 0xff)) + Math.abs((previous >> 8 & 0xff) - (rgb >> 8 & 0xff)) + Math.abs((previous & 0xff) - (rgb & 0xff));
        return distance > 90 ? "切换镜头" : Math.abs(brightness(rgb) - brightness(previous)) > 20 ? "缓慢推拉" : "镜头平稳延续";
    }

    private static String seconds(double value) {
        return Double.isFinite(value) ? (value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value)) : "0";
    }
}
