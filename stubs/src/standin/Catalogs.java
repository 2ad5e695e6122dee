// The backend's stand-in: the public voice catalogs (home recommendations and the gallery) and the
// voice models' samples on the storage host, with their covers and samples computed from each voice
// (file names are the SHA-256 of the content). `java standin.Catalogs <assets dir>` writes the app's
// bundled copies.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogs implements StandIn.Module {
    static final String HOST = "storage.app.example";
    static final String HOME_PATH = "/app/catalog/home-voices/v1.json", GALLERY_PATH = "/app/catalog/voices/v1.json";
    static final String[] HOME_IDS = {
        "wulaoshi", "dd78a4c1-3bb3-41f4-9a4d-6e86a2766ffe", "635061fa-7c82-4c7a-a8ac-0fc16963a909", "preset-dy-mix-09",
        "preset-dy-qinggan-05", "preset-dy-qinggan-03", "preset-7bebce8a13ba", "preset-dy-daihuo-03",
        "clone-1783779055730-cd8df9b7", "preset-4859b27e6044"
    };
    static final String[] SCENES = {"有声书", "广告配音", "新闻播报", "短视频", "游戏角色", "客服助手"};
    static final String[] QUALITIES = {"温柔", "沉稳", "活泼", "磁性", "甜美", "清亮"};
    static final String[] SCENES_EN = {"Audiobook", "Advert", "News", "Short video", "Game", "Assistant"};
    static final String[] QUALITIES_EN = {"Warm", "Calm", "Lively", "Deep", "Sweet", "Bright"};
    private static final String[] SURNAMES = {"林", "陈", "周", "沈", "苏", "顾", "许", "陆", "江", "叶", "宋", "唐"};
    private static final String[] GIVEN = {"清", "远", "然", "宁", "安", "川"};
    private static final String[][] FOREIGN = {
        {"en", "Emma"}, {"en", "Oliver"}, {"en", "Ava"}, {"en", "Noah"}, {"en", "Mia"}, {"en", "Liam"},
        {"ja", "さくら"}, {"ja", "はると"}, {"es", "Lucía"}, {"es", "Mateo"}, {"pt", "Sofia"}, {"pt", "Davi"}
    };
    /** Gallery voices in Chinese: 36, so the gallery shows 20 and pages in the rest. */
    static final int CHINESE = 36;
    /** The voice models the app names: id, label, title, description, badge, sample language, icon, recommended. */
    static final String[][] MODELS = {
        {"v1-real", "V1 真实", "真实自然", "贴近真人的日常表达，适合口播、讲解与有声书", "默认", "中文", "mic", "true"},
        {"v2-emotion", "V2 情绪", "情绪表达", "跟随参考音频、文字描述或八维情绪调整语气", "参考音频", "中文", "sparkle", "true"},
        {"v3-qwen", "V3 指令", "指令风格", "用一句话描述语气与风格，声音随指令变化", "一句话指令", "中文", "globe", "true"},
        {"sonara", "Sonara", "英文朗读", "英文内容的稳定朗读，适合课程与旁白", "英文", "英文", "waves", "false"},
        {"omni", "Omni", "全能表达", "口音、方言与笑声、叹气等表现", "口音方言", "中文", "sliders", "false"},
        {"voxcpm", "VoxCPM", "方言演绎", "粤语、吴语等方言与精细的推理控制", "方言", "中文", "mic", "false"}
    };

    private static JSONObject home, gallery, models;

    @Override public boolean handle(Call call) throws Exception {
        if (!call.method.equals("GET") || !call.host.equals(HOST)) return false;
        // The media files are stored as the catalogs are built, so build them before any file is asked for.
        home(); gallery(); models();
        if (call.path.equals(HOME_PATH)) { call.ok(home()); return true; }
        if (call.path.equals(GALLERY_PATH)) {
            if (Boolean.getBoolean("standin.galleryDown")) { call.error(503, "Catalog unavailable"); return true; }
            call.ok(gallery()); return true;
        }
        return false;
    }

    /** Stores a cover and a sample for {@code voiceId} under {@code folder} and puts their URLs on {@code item}. */
    private static void media(JSONObject item, String folder, String voiceId, int index, boolean audio) throws Exception {
        byte[] cover = Media.png(48, 48, Media.colour(voiceId));
        String coverName = Store.sha256(cover) + ".png";
        item.put("image", Store.putFile(HOST, "/app/catalog/" + folder + "/media/" + coverName, "image/png", cover));
        if (folder.equals("home-voices")) item.put("coverAsset", "home-voices/" + coverName);
        if (!audio) return;
        byte[] sample = Media.wav(1.0, 180 + 20 * index, 0.8);
        item.put("audioUrl", Store.putFile(HOST, "/app/catalog/" + folder + "/media/" + Store.sha256(sample) + ".wav", "audio/wav", sample));
    }

    static synchronized JSONObject home() throws Exception {
        if (home != null) return home;
        JSONArray items = new JSONArray();
        for (int i = 0; i < HOME_IDS.length; i++) {
            JSONObject item = new JSONObject().put("id", HOME_IDS[i]).put("voiceId", HOME_IDS[i]).put("language", "zh")
                    .put("gender", i % 2 == 0 ? "male" : "female").put("category", SCENES[i % SCENES.length])
                    .put("tags", new JSONArray().put(SCENES[i % SCENES.length]).put(QUALITIES[i % QUALITIES.length]))
                    .put("usageCount", 1000 * (HOME_IDS.length - i));
            media(item, "home-voices", HOME_IDS[i], i, true);
            items.put(item);
        }
        return home = new JSONObject().put("schemaVersion", 1).put("updatedAt", "2026-12-01T00:00:00Z").put("items", items);
    }

    static synchronized JSONObject gallery() throws Exception {
        if (gallery != null) return gallery;
        JSONArray items = new JSONArray();
        for (int i = 0; i < CHINESE + FOREIGN.length; i++) {
            boolean chinese = i < CHINESE;
            String voiceId = "public-voice-" + (i + 1), language = chinese ? "zh" : FOREIGN[i - CHINESE][0];
            String name = chinese ? SURNAMES[i % SURNAMES.length] + GIVEN[i / SURNAMES.length % GIVEN.length] : FOREIGN[i - CHINESE][1];
            String[] scenes = chinese ? SCENES : SCENES_EN, qualities = chinese ? QUALITIES : QUALITIES_EN;
            JSONObject item = new JSONObject().put("id", voiceId).put("voiceId", voiceId).put("isPublic", true).put("name", name)
                    .put("language", language).put("gender", i % 2 == 0 ? "female" : "male").put("category", scenes[i % scenes.length])
                    .put("tags", new JSONArray().put(scenes[i % scenes.length]).put(qualities[i / 2 % qualities.length]))
                    .put("usageCount", 100 * (i + 1)).put("premium", i % 9 == 4);
            // Every eleventh voice has no sample, and says so.
            boolean sample = i % 11 != 10;
            if (!sample) item.put("previewUnavailable", true);
            media(item, "voices", voiceId, i, sample);
            items.put(item);
        }
        return gallery = new JSONObject().put("schemaVersion", 1).put("visibility", "public").put("updatedAt", "2026-12-01T00:00:00Z").put("items", items);
    }

    /** model-cards.json: every model with a sample on the storage host. */
    static synchronized JSONObject models() throws Exception {
        if (models != null) return models;
        JSONArray items = new JSONArray();
        for (int i = 0; i < MODELS.length; i++) {
            String[] m = MODELS[i];
            byte[] sample = Media.wav(1.5, 260 + 40 * i, 0.8);
            items.put(new JSONObject().put("id", m[0]).put("label", m[1]).put("title", m[2]).put("description", m[3]).put("badge", m[4])
                    .put("sampleLanguage", m[5]).put("icon", m[6]).put("recommended", Boolean.parseBoolean(m[7]))
                    .put("sampleUrl", Store.putFile(HOST, "/app/catalog/models/media/" + Store.sha256(sample) + ".wav", "audio/wav", sample)));
        }
        return models = new JSONObject().put("models", items);
    }

    /** Whether {@code voiceId} is a public voice (home or gallery). */
    static boolean publicVoice(String voiceId) throws Exception {
        for (JSONObject catalog : new JSONObject[]{home(), gallery()}) {
            JSONArray items = catalog.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) if (voiceId.equals(items.getJSONObject(i).optString("voiceId"))) return true;
        }
        return false;
    }

    /** Writes the app's bundled copies: home-voices.json (and its covers), voice-gallery.json, voice-filters.json and model-cards.json. */
    public static void main(String[] args) throws Exception {
        File assets = new File(args[0]);
        new File(assets, "home-voices").mkdirs();
        Files.write(new File(assets, "home-voices.json").toPath(), home().toString(2).getBytes(StandardCharsets.UTF_8));
        JSONArray items = home().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            String cover = items.getJSONObject(i).getString("coverAsset");
            Files.write(new File(assets, cover).toPath(), Media.png(48, 48, Media.colour(items.getJSONObject(i).getString("voiceId"))));
        }
        Files.write(new File(assets, "voice-gallery.json").toPath(), gallery().toString(2).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(assets, "voice-filters.json").toPath(), new JSONObject().put("scene", new JSONArray(SCENES)).put("quality", new JSONArray(QUALITIES))
                .put("sceneEn", new JSONArray(SCENES_EN)).put("qualityEn", new JSONArray(QUALITIES_EN)).toString(2).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(assets, "model-cards.json").toPath(), models().toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
