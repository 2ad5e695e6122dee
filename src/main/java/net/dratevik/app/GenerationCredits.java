/*
 * Looks up credit costs in a JSON table from the app's assets. The table is parsed once into a
 * static field and reused. Each estimate walks category, then model, then a seconds or image-count
 * key. Any missing step gives 0.
 */
package net.dratevik.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class GenerationCredits
{
	private static JSONObject catalog;

	static long estimate(Context context, String category, String model, int seconds, int imageCount)
	{
		try
		{
			// Parsing runs only while catalog is unset. If opening or parsing fails, the catch
			// returns 0, and the next call tries again.
			if(catalog == null)
			{
				InputStream stream = context.getAssets().open("generation-costs.json");
				try
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] data = new byte[4096];
					int count;
					while((count = stream.read(data)) != -1)
						buffer.write(data, 0, count);
					catalog = new JSONObject(buffer.toString("UTF-8"));
				}
				finally
				{
					stream.close();
				}
			}
			return value(catalog, category, model, seconds, imageCount);
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	static long videoEstimate(Context context, String model, int seconds, String resolution)
	{
		// This call is made only to load the catalog; its result is discarded.
		estimate(context, "video", model, seconds, 0);
		JSONObject resolutions = catalog == null ? null
			: catalog.optJSONObject("videoResolution");
		JSONObject resolutionCosts = resolutions == null ? null
			: resolutions.optJSONObject(model);
		JSONObject costs = resolutionCosts == null ? null
			: resolutionCosts.optJSONObject(resolution);
		return costs == null ? 0
			: costs.optLong(String.valueOf(seconds), 0);
	}

	static long value(JSONObject catalog, String category, String model,
					  int seconds, int imageCount)
	{
		JSONObject models = catalog.optJSONObject(category);
		JSONObject costs = models == null ? null : models.optJSONObject(model);
		if(costs == null)
			return 0;
		// Image costs are keyed only by "0" or "1". For example, an imageCount of 3 clamps to "1"
		// and -2 clamps to "0".
		String key = category.equals("image")
			? String.valueOf(Math.min(1, Math.max(0, imageCount)))
			: String.valueOf(seconds);
		return costs.optLong(key, 0);
	}
}
