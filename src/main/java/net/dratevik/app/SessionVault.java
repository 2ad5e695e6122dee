/*
 * Keeps the HTTP cookies of one fixed site in memory as a JSON map of name to value and expiry.
 * The whole map is persisted encrypted with an AES-GCM key held in the Android Keystore. header
 * and accept both call reload first, under the instance lock, so text written to the same
 * preferences by another instance is picked up. accept merges Set-Cookie headers and rewrites the
 * stored text, header builds a Cookie header, and clear drops everything.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private final SharedPreferences preferences;
    private JSONObject cookies = new JSONObject();
    // Stored ciphertext the in-memory cookies were last decoded from.
    private String loadedCiphertext;
    /**
     * Appends the unpadded URL-safe Base64 of the fixed site origin to name, so the preferences
     * file name is tied to that origin.
     */
    static String scopedName(String name) {
        String suffix = Base64.encodeToString(
                "https://studio.example".getBytes(StandardCharsets.UTF_8),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE
        );
        return name + "_" + suffix;
    }
    private void reload() {
        String encrypted = preferences.getString("cookies", "");
        // Skips decryption when the stored text matches what was last decoded. Because
        // loadedCiphertext starts out null, the first call always proceeds, even when the store is
        // empty.
        if (encrypted.equals(loadedCiphertext)) return;
        cookies = new JSONObject();
        try {
            if (!encrypted.isEmpty()) {
                // The stored format is the Base64 IV, a colon, then the Base64 ciphertext carrying
                // its 128-bit GCM tag. A value with no colon fails on parts[1] and falls into the
                // catch.
                String[] parts = encrypted.split(":", 2);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        key(),
                        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
                );
                cookies = new JSONObject(new String(
                        cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                        StandardCharsets.UTF_8
                ));
            }
            loadedCiphertext = encrypted;
        } catch (Exception e) {
            // Any decode, key or tag failure wipes the stored cookies and leaves the map empty.
            preferences.edit().clear().apply();
            loadedCiphertext = "";
        }
    }
    SessionVault(Context context) {
        preferences = context.getSharedPreferences(
                scopedName("native_session_v2"),
                Context.MODE_PRIVATE
        );
        reload();
    }
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // On first use the key is generated inside the keystore, restricted to GCM with no padding
        // to match the cipher used here. Later calls fetch it by alias.
        if (!store.containsAlias("dratevik.native.session.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    "dratevik.native.session.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("dratevik.native.session.v1", null);
    }
    synchronized void clear() {
        cookies = new JSONObject();
        preferences.edit().clear().apply();
        loadedCiphertext = "";
    }
    synchronized String header() {
        reload();
        StringBuilder out = new StringBuilder();
        Iterator<String> names = cookies.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject item = cookies.optJSONObject(name);
            // Expired entries are skipped but not removed. An entry with no until value counts as
            // never expiring.
            if (item == null || item.optLong("until", Long.MAX_VALUE) < System.currentTimeMillis()) continue;
            if (out.length() > 0) out.append("; ");
            out.append(name).append('=').append(item.optString("value"));
        }
        return out.toString();
    }
    synchronized void accept(String setCookieHeader) {
        reload();
        try {
            for (HttpCookie parsed : HttpCookie.parse(setCookieHeader)) {
                // A cookie is kept only if its name uses letters, digits, underscore, dot or
                // hyphen. A Domain attribute, ignoring a leading dot, must also equal the site
                // host or be a parent of it.
                if (!parsed.getName().matches("[A-Za-z0-9_.-]+")) continue;
                String hostname = URI.create("https://studio.example").getHost();
                String domain = parsed.getDomain();
                if (domain != null && !hostname.equals(domain.replaceFirst("^\\.", ""))
                        && !hostname.endsWith("." + domain.replaceFirst("^\\.", ""))) continue;
                // Max-Age 0 deletes the cookie. The negative value HttpCookie reports when no
                // lifetime was given never expires. Any other lifetime is capped at one year, so
                // Max-Age 3600 gives until = now + 3,600,000 ms.
                if (parsed.getMaxAge() == 0) {
                    cookies.remove(parsed.getName());
                    continue;
                }
                long until = parsed.getMaxAge() < 0
                        ? Long.MAX_VALUE
                        : System.currentTimeMillis() + Math.min(parsed.getMaxAge(), 31_536_000L) * 1000;
                cookies.put(parsed.getName(), new JSONObject()
                        .put("value", parsed.getValue())
                        .put("until", until));
            }
            // The cipher picks its own IV for each encryption, and that IV is stored beside the
            // ciphertext so reload can rebuild the GCMParameterSpec.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(
                            cipher.doFinal(cookies.toString().getBytes(StandardCharsets.UTF_8)),
                            Base64.NO_WRAP
                    );
            preferences.edit().putString("cookies", encoded).apply();
            // Recording the new text lets the next reload skip decrypting it. If anything above
            // throws, nothing is written, and changes made before the throw exist only in memory.
            loadedCiphertext = encoded;
        } catch (Exception ignored) {
        }
    }
}
