/*
 * Validates a downloaded public voice catalog and rebuilds it from an allow-list of fields.
 * checked rejects the whole body by throwing JSONException on the first rule broken, rather than
 * dropping single entries. media and asset check the URLs and local cover names it finds along the
 * way. The returned object holds only schemaVersion, visibility, updatedAt and the filtered items.
 */
package net.dratevik.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GalleryCatalogPolicy {
    static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final Pattern ASSET = Pattern.compile(
        "(home-voices|voice-gallery)/[a-f0-9]{64}\\.(webp|jpg|png)");
    private static final Pattern IMAGE = Pattern.compile(
        "/app/catalog/(home-voices|voices)/media/[a-f0-9]{64}\\.(webp|jpg|png)");
    private static final Pattern AUDIO = Pattern.compile(
        "/app/catalog/(home-voices|voices)/media/[a-f0-9]{64}\\.(wav|mp3|m4a|ogg|flac|aac)");

    static boolean asset(String value) {
        return value != null && ASSET.matcher(value).matches();
    }

    /**
     * Accepts a URL only if MediaOrigin.domestic passes it, it has no query or fragment, and its
     * path matches the image or audio pattern. A string that URI.create cannot parse returns
     * false.
     */
    private static boolean media(String value, boolean image) {
        try {
            URI uri = URI.create(value);
            return MediaOrigin.domestic(value) && uri.getRawQuery() == null &&
                uri.getRawFragment() == null &&
                (image ? IMAGE : AUDIO).matcher(uri.getPath()).matches();
        } catch (Exception ignored) {
            return false;
        }
    }

    static JSONObject checked(String body) throws JSONException {
        // Size is measured in UTF-8 bytes before parsing, so a body over 2 MiB is never parsed.
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new JSONException("Public catalog too large");
        JSONObject catalog = new JSONObject(body);
        if (catalog.optInt("schemaVersion") != 1 ||
            !"public".equals(catalog.optString("visibility")))
            throw new JSONException("Only a public catalog is accepted");
        JSONArray items = catalog.getJSONArray("items");
        if (items.length() > 3000)
            throw new JSONException("Too many public voices");
        JSONArray publicItems = new JSONArray();
        Set<String> voiceIds = new HashSet<>();
        // Only these fields are copied from each catalog entry.
        String[] publicFields = {
            "id", "voiceId", "name", "language", "gender", "category", "tags",
            "badge", "premium", "sampleDead", "usageCount", "image",
            "audioUrl", "previewUnavailable"
        };
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String voiceId = item.getString("voiceId");
            // voiceIds.add returns false on a repeated id, so a duplicate fails the same way as a
            // missing isPublic flag or an empty or over-200-character id.
            if (!item.optBoolean("isPublic") || voiceId.isEmpty() ||
                voiceId.length() > 200 || !voiceIds.add(voiceId))
                throw new JSONException("Unexpected public voice identity");
            String image = item.optString("image", "");
            String audioUrl = item.optString("audioUrl", "");
            if (!image.isEmpty() && !media(image, true))
                throw new JSONException("Cover must use Aliyun");
            if (!audioUrl.isEmpty() && !media(audioUrl, false))
                throw new JSONException("Preview must use Aliyun");
            // An item without audioUrl must state why, through previewUnavailable or sampleDead.
            if (audioUrl.isEmpty() && !item.optBoolean("previewUnavailable") &&
                !item.optBoolean("sampleDead"))
                throw new JSONException("Missing public preview state");
            // isPublic is written as true because every item reaching this line passed that check.
            // Language and gender are then overwritten with the values from VoiceLocale.
            JSONObject publicItem = new JSONObject().put("isPublic", true);
            for (String field : publicFields) if (item.has(field))
                publicItem.put(field, item.get(field));
            publicItem.put("language",
                VoiceLocale.language(item.optString("language", "")));
            publicItem.put("gender", VoiceLocale.gender(item.optString("gender", "")));
            String asset = item.optString("coverAsset", "");
            if (!asset.isEmpty()) {
                // Only the file name is compared: for voice-gallery/<64 hex>.webp, the part after
                // the first slash must end the image path, so the folder names need not match.
                // image has already passed media, so URI.create parses it here.
                if (!asset(asset) || image.isEmpty() || !URI.create(image).getPath()
                    .endsWith("/" + asset.substring(asset.indexOf('/') + 1)))
                    throw new JSONException("Invalid local cover reference");
                publicItem.put("coverAsset", asset);
            }
            publicItems.put(publicItem);
        }
        return new JSONObject().put("schemaVersion", 1).put("visibility", "public")
            .put("updatedAt", catalog.optString("updatedAt", "")).put("items", publicItems);
    }

    private GalleryCatalogPolicy() {}
}
