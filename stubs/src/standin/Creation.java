// The backend's stand-in: AI creation (image, video, music and talking avatar). Each generation
// spends creation credits (402 when short), a prompt naming a word of the setting
// standin.blockedWords is refused for its content (400), and models named by the setting
// standin.unavailableModels answer 503. Tasks finish over polls with media computed from the
// request (a PNG whose colour follows the prompt and whose size follows ratio and resolution, a
// small MP4 or WAV). Also the oss-mirror for music on a source host, and the avatar preset
// portraits. Not real generation.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Creation implements StandIn.Module {
    static final String STORAGE = "storage.app.example";
    /** Polls a task takes to finish; each poll before that moves its progress on. */
    static final int POLLS = 3;
    private static final List<String> IMAGE_MODELS = List.of("gpt-image-2", "gemini-3.1-flash-image-preview");
    private static final List<String> VIDEO_MODELS = List.of("doubao-seedance-2.0", "doubao-seedance-2.5", "MiniMax-H3");
    /** Credits per model (image: without a reference image, at 1k; music: per song). */
    private static final Map<String, Integer> COSTS = Map.of("gpt-image-2", 4, "gemini-3.1-flash-image-preview", 3,
            "chirp-v6", 10, "chirp-v6-wild", 12, "chirp-v6-mini", 6, "music-2.6-free", 4, "music-3.0-free", 5, "music-2.6", 8, "music-3.0", 10);
    /** Video credits per second by resolution. */
    private static final Map<String, Integer> VIDEO_RATES = Map.of("480p", 1, "720p", 2, "768p", 2, "native1080p", 3, "1080p", 3, "2k", 4, "4k", 6);

    @Override public boolean handle(Call call) throws Exception {
        if (call.api("POST", "/api/ai/image/generate")) { generate(call, "media", "image"); return true; }
        if (call.api("POST", "/api/ai/video/generate")) { generate(call, "media", "video"); return true; }
        if (call.api("POST", "/api/ai/suno/generate")) { generate(call, "suno", "music"); return true; }
        if (call.api("POST", "/api/ai/music/generate")) { generate(call, "music", "music"); return true; }
        if (call.api("POST", "/api/ai/avatar/digital-human")) { generate(call, "avatar", "infinitetalk"); return true; }
        if (call.api("POST", "/api/ai/avatar/pro")) { generate(call, "avatar", "pro"); return true; }
        if (call.method.equals("GET")) for (String route : new String[]{"media", "suno", "music", "avatar"}) {
            String id = call.after("/api/ai/" + route + "/task/");
            JSONObject task = id == null ? null : Store.TASKS.get(id);
            if (task != null && route.equals(task.optString("route"))) { poll(call, task); return true; }
        }
        if (call.api("GET", "/api/storage/oss-mirror")) { mirror(call); return true; }
        if ((call.method.equals("GET") || call.method.equals("HEAD")) && call.host.equals(STORAGE) && call.path.matches("/presets/avatar/[a-z-]+\\.png")) {
            // A portrait placeholder whose colour follows the preset's name.
            Storage.serve(call, new Store.Blob("image/png", Media.png(96, 128, Media.colour(call.path)))); return true;
        }
        return false;
    }

    /** Validates the request of {@code route} ({@code kind}: image, video, music, or the avatar engine), spends its credits and starts its task. */
    private static void generate(Call call, String route, String kind) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        JSONObject body = call.json();
        String model = kind.equals("infinitetalk") ? kind : kind.equals("pro") ? body.optString("engine", "pro") : body.optString(route.equals("suno") ? "mv" : "model");
        String prompt = kind.equals("infinitetalk") ? body.optString("positivePrompt") : kind.equals("pro") ? body.optString("motionPrompt") : body.optString("prompt").trim();
        String problem = problem(kind, route, model, prompt, body);
        if (problem != null) { call.error(400, problem); return; }
        if (blocked(prompt + "\n" + body.optString("lyrics"))) { call.error(400, "Prompt rejected by content moderation"); return; }
        if (Arrays.asList(System.getProperty("standin.unavailableModels", "").split("\\s*,\\s*")).contains(model)) {
            call.error(503, "Generation service is temporarily unavailable"); return;
        }
        int cost = cost(kind, model, body);
        synchronized (user) {
            if (user.video < cost) { call.error(402, "Insufficient creation credits"); return; }
            user.video -= cost;
        }
        String list = kind.equals("image") ? "images" : kind.equals("music") ? "music" : "videos";
        JSONObject task = Store.newTask(route.equals("media") ? kind : route, user, list, kind.equals("image") || kind.equals("video") || kind.equals("music") ? kind : "avatar");
        task.put("route", route).put("model", model).put("prompt", prompt.isEmpty() ? "数字人口播" : prompt).put("progress", 0).put("credits", cost).put("request", body);
        call.ok(new JSONObject().put("task_id", task.getString("id")).put("status", "processing"));
    }

    /** What is wrong with a request, or null. */
    private static String problem(String kind, String route, String model, String prompt, JSONObject body) {
        switch (kind) {
            case "image":
                if (!IMAGE_MODELS.contains(model)) return "Unsupported model";
                if (!List.of("1:1", "16:9", "9:16").contains(body.optString("size"))) return "Unsupported size";
                if (!List.of("1k", "2k", "4k").contains(resolution(body))) return "Unsupported resolution";
                break;
            case "video":
                if (!VIDEO_MODELS.contains(model)) return "Unsupported model";
                if (!List.of(5, 10, 15).contains(body.optInt("duration"))) return "Unsupported duration";
                if (!List.of("16:9", "9:16").contains(body.optString("aspectRatio"))) return "Unsupported aspect ratio";
                if (!VIDEO_RATES.containsKey(body.optString("resolution"))) return "Unsupported resolution";
                break;
            case "music":
                if (!COSTS.containsKey(model) || model.startsWith("chirp-") != route.equals("suno")) return "Unsupported model";
                if (body.has("lyrics") && (body.optString("lyrics").isBlank() || body.optString("lyrics").length() > 3500)) return "Lyrics must be 1-3500 characters";
                break;
            default:
                if (!model.equals("infinitetalk") && !model.equals("pro") && !model.equals("minimax")) return "Unsupported engine";
                if (!body.optString("imageUrl").startsWith("https://") || !body.optString("audioUrl").startsWith("https://")) return "imageUrl and audioUrl are required";
                double seconds = body.optDouble("audioDurationSeconds", 0);
                if (!(seconds > 0) || seconds > (model.equals("infinitetalk") ? 270 : model.equals("pro") && !body.optBoolean("staticMode") ? 300 : 60)
                        || model.equals("infinitetalk") && seconds < 20) return "Unsupported audio duration";
                return null;
        }
        return prompt.isEmpty() || prompt.length() > 2000 ? "Prompt must be 1-2000 characters" : null;
    }

    private static String resolution(JSONObject body) {
        JSONObject options = body.optJSONObject("options");
        return options == null ? "" : options.optString("resolution").toLowerCase(Locale.ROOT);
    }

    /** Words of the setting standin.blockedWords (comma-separated), read per request. */
    private static boolean blocked(String text) {
        for (String word : System.getProperty("standin.blockedWords", "").split("\\s*,\\s*"))
            if (!word.isEmpty() && text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** The credits a request spends: the same prices as the app's generation-costs.json, and per second of output for avatars. */
    static int cost(String kind, String model, JSONObject body) {
        switch (kind) {
            case "image": {
                String resolution = resolution(body);
                return (COSTS.get(model) + (body.has("imageUrls") ? 1 : 0)) * (resolution.equals("4k") ? 4 : resolution.equals("2k") ? 2 : 1);
            }
            case "video": return VIDEO_RATES.get(body.optString("resolution")) * body.optInt("duration");
            case "music": return COSTS.get(model);
            default: {
                int duration = body.optInt("duration", 0);
                double seconds = duration > 0 && !body.optBoolean("staticMode") ? duration : Math.ceil(body.optDouble("audioDurationSeconds"));
                int resolution = body.optInt("resolution", 720);
                double rate = model.equals("minimax") ? 25 : model.equals("pro") ? (resolution >= 1536 ? 2.5 : resolution >= 1280 ? 2 : 1.5)
                        : body.optString("qualityTier").equals("hd") ? 1.5 : 1;
                return (int) Math.ceil(seconds * rate);
            }
        }
    }

    /** Moves the owner's task on by one poll; the last one makes its output. */
    private static void poll(Call call, JSONObject task) throws Exception {
        if (call.requireOwner(task) == null) return;
        synchronized (task) {
            if (task.optString("status").equals("processing")) {
                int polls = task.optInt("polls") + 1;
                task.put("polls", polls).put("progress", Math.min(99, polls * 100 / POLLS));
                if (polls >= POLLS) finish(task);
            }
            JSONObject answer = new JSONObject(task, new String[]{"id", "status", "progress", "model", "prompt", "createdAt",
                    "image_url", "video_url", "audio_url", "audioUrl", "poster", "durationSeconds"});
            call.ok(answer.put("task_id", task.getString("id")));
        }
    }

    /** Makes the task's output from its request and stores it on the storage host. */
    private static void finish(JSONObject task) throws Exception {
        JSONObject request = task.getJSONObject("request");
        String id = task.getString("id"), prompt = task.getString("prompt"), kind = task.getString("kind");
        int rgb = Media.colour(prompt);
        if (kind.equals("image")) {
            String resolution = resolution(request), size = request.optString("size");
            int side = resolution.equals("4k") ? 512 : resolution.equals("2k") ? 256 : 128, other = side * 9 / 16;
            byte[] png = Media.png(size.equals("9:16") ? other : side, size.equals("16:9") ? other : side, rgb);
            task.put("image_url", Store.putFile(STORAGE, "/creation/" + id + ".png", "image/png", png));
        } else if (kind.equals("music")) {
            String text = request.optString("lyrics", prompt);
            double seconds = Math.min(30, 6 + text.length() / 10);
            byte[] wav = Media.wav(seconds, 220 + (rgb & 0xff), request.optBoolean("instrumental") || request.optBoolean("is_instrumental") ? 0.4 : 0.7);
            String url = Store.putFile(STORAGE, (task.optString("route").equals("suno") ? "/mirror/" : "/creation/") + id + ".wav", "audio/wav", wav);
            // Suno's songs live on its own host; the app plays and saves them through the oss-mirror.
            if (task.optString("route").equals("suno")) task.put("audioUrl", "https://cdn1.suno.ai/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)) + ".mp3").put("mirrorUrl", url);
            else task.put("audio_url", url);
            task.put("durationSeconds", seconds);
        } else {
            int seconds = kind.equals("video") ? request.optInt("duration") : (int) Math.ceil(request.optDouble("audioDurationSeconds"));
            boolean wide = "16:9".equals(request.optString("aspectRatio"));
            task.put("video_url", Store.putFile(STORAGE, "/creation/" + id + ".mp4", "video/mp4", Media.mp4(prompt + "\n" + request.optString("imageUrl"), seconds)))
                    .put("poster", Store.putFile(STORAGE, "/creation/" + id + ".png", "image/png", Media.png(wide ? 128 : 72, wide ? 72 : 128, rgb)))
                    .put("durationSeconds", seconds);
        }
        task.put("url", task.has("mirrorUrl") ? task.getString("audioUrl") : task.optString("image_url", task.optString("video_url", task.optString("audio_url"))))
                .put("status", "completed").put("progress", 100);
    }

    /** The domestic copy of a finished song on a source host (only its owner's). */
    private static void mirror(Call call) throws Exception {
        Store.User user = call.requireUser();
        if (user == null) return;
        String source = call.query.getOrDefault("url", "");
        for (JSONObject task : Store.TASKS.values())
            if (source.equals(task.optString("audioUrl")) && task.has("mirrorUrl") && user.id.equals(task.optString("owner"))) {
                call.ok(new JSONObject().put("url", task.getString("mirrorUrl"))); return;
            }
        call.error(404, "Music is not ready");
    }
}
