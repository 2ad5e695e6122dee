/*
 * Validates a raw home recommendation snapshot and rebuilds it from allowed parts. Any breach
 * throws JSONException, which rejects the whole snapshot. Checks cover size, schema version 1,
 * item count, and allowed, unique voice ids. Dead samples are skipped. Media URLs must match
 * hashed catalog paths. Only listed fields are copied, Chinese language labels become "zh", and
 * covers must match their image. Survivors then pass through CuratedVoices.select.
 */
package net.dratevik.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeCatalogPolicy
{
	static final int MAX_BYTES = 128 * 1024;

	private static final Set<String> ALLOWED = new HashSet<>(
		Arrays.asList(CuratedVoices.IDS));

	static boolean asset(String value)
	{
		return value != null && value.matches(
			"home-voices/[a-f0-9]{64}\\.(webp|jpg|png)");
	}

	/**
	 * Returns false instead of throwing for missing, malformed or mismatched values. The path
	 * needs a 64-hex-digit name with an extension fitting the media kind, and no query or
	 * fragment.
	 */
	private static boolean media(String value, boolean image)
	{
		try
		{
			URI uri = URI.create(value);
			String extensions = image ? "(webp|jpg|png)"
				: "(wav|mp3|m4a|ogg|flac|aac)";
			if(MediaOrigin.domestic(value) && uri.getRawQuery() == null &&
			   uri.getRawFragment() == null && uri.getPath().matches(
					"/app/catalog/(home-voices|voices)/media/[a-f0-9]{64}\\." +
					extensions))
				return true;
		}
		catch(Exception ignored)
		{
		}
		return false;
	}

	static JSONObject checked(String raw) throws JSONException
	{
		// The limit counts UTF-8 bytes. For example, 50,000 three-byte CJK characters make 150,000
		// bytes, which exceeds 131,072.
		if(raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
			throw new JSONException("Recommendation snapshot too large");
		JSONObject source = new JSONObject(raw);
		if(source.optInt("schemaVersion") != 1)
			throw new JSONException("Unsupported recommendation snapshot");
		JSONArray input = source.getJSONArray("items");
		if(input.length() > CuratedVoices.IDS.length)
			throw new JSONException("Too many recommendations");
		Set<String> seen = new HashSet<>();
		JSONArray output = new JSONArray();
		String[] fields = {
			"id", "voiceId", "language", "gender", "category", "tags",
			"badge", "premium", "sampleDead", "usageCount", "image", "audioUrl"
		};
		for(int i = 0; i < input.length(); i++)
		{
			JSONObject item = input.getJSONObject(i);
			String voiceId = item.getString("voiceId");
			// seen.add returns false on a repeat. Because this check comes before the dead-sample
			// skip, a duplicate voiceId rejects the snapshot even when the entries are dead
			// samples.
			if(!ALLOWED.contains(voiceId) || !seen.add(voiceId))
				throw new JSONException("Unexpected recommendation identity");
			if(item.optBoolean("sampleDead"))
				continue;
			if(!media(item.optString("image"), true) ||
			   !media(item.optString("audioUrl"), false))
				throw new JSONException("Recommendation media must use permanent Aliyun objects");
			JSONObject clean = new JSONObject();
			for(String field : fields)
			{
				if(item.has(field))
					clean.put(field, item.get(field));
			}
			String language = clean.optString("language", "")
				.trim().toLowerCase(Locale.ROOT);
			if(language.startsWith("zh") ||
			   language.equals("chinese") || language.equals("中文") ||
			   language.equals("mandarin"))
				clean.put("language", "zh");
			String cover = item.optString("coverAsset", "");
			if(!cover.isEmpty())
			{
				// The cover's file name must equal the image path's ending. For example,
				// home-voices/<hash>.webp needs an image path ending in /<hash>.webp.
				if(!asset(cover) ||
				   !URI.create(item.getString("image")).getPath().endsWith(
					"/" + cover.substring("home-voices/".length())))
					throw new JSONException("Invalid bundled cover");
				clean.put("coverAsset", cover);
			}
			output.put(clean);
		}
		return new JSONObject()
				.put("schemaVersion", 1)
				.put("updatedAt", source.optString("updatedAt", ""))
				.put("items", CuratedVoices.select(output));
	}

	private HomeCatalogPolicy()
	{
	}
}
