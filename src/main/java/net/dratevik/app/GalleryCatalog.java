/*
 * Holds one CatalogSnapshot for the public voice catalog, configured with its remote address,
 * local file name, an identifier string, a byte limit and GalleryCatalogPolicy.checked as its
 * validator; current and refresh delegate to it.
 */
package net.dratevik.app;

import android.content.Context;

import org.json.JSONObject;

final class GalleryCatalog {
    private static final CatalogSnapshot STORE = new CatalogSnapshot(
        "https://storage.app.example/app/catalog/voices/v1.json",
        "voice-gallery.json",
        "public-voices-v1", GalleryCatalogPolicy.MAX_BYTES,
        GalleryCatalogPolicy::checked);

    static JSONObject current(Context context) { return STORE.current(context); }
    static void refresh(Context context) { STORE.refresh(context, null); }

    private GalleryCatalog() {}
}
