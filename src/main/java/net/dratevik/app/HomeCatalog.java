/*
 * Exposes the home recommendation snapshot through one shared CatalogSnapshot store. The store is
 * configured with the remote URL, two names, the policy's byte limit and HomeCatalogPolicy.checked
 * as its validator.
 */
package net.dratevik.app;

import android.content.Context;

import org.json.JSONObject;

final class HomeCatalog
{
	static final String URL =
		"https://storage.app.example/app/catalog/home-voices/v1.json";

	interface Callback
	{
		void ready(JSONObject snapshot);
	}

	private static final CatalogSnapshot STORE = new CatalogSnapshot(
		URL, "home-voices.json", "home-voices-v1",
		HomeCatalogPolicy.MAX_BYTES, HomeCatalogPolicy::checked);

	static JSONObject current(Context context)
	{
		return STORE.current(context);
	}

	static void refresh(Context context, Callback callback)
	{
		STORE.refresh(context, callback::ready);
	}

	private HomeCatalog()
	{
	}
}
