/*
 * Parses and validates an update manifest before any download. The constructor reads required
 * fields, which throw JSONException when absent, and the optional notes and minSdk. It then
 * rejects the whole manifest with IllegalArgumentException if any field is out of bounds or the
 * APK URL fails safeDownload. newer compares the advertised version code.
 */
package net.dratevik.app;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManifest {
    /**
     * Upper bound of 200 MiB on the advertised APK size.
     */
    static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    final JSONObject json;
    final String packageName;
    final long code;
    final String version;
    final long size;
    final String url;
    final String sha;
    final String notes;
    final int minSdk;

    UpdateManifest(JSONObject json, String installedPackage) throws JSONException {
        this.json = json;
        packageName = json.getString("packageName");
        code = json.getLong("versionCode");
        version = json.getString("versionName");
        size = json.getLong("size");
        url = json.getString("apkUrl");
        // Lowercased before the check below, so an uppercase hex digest is accepted.
        sha = json.getString("sha256").toLowerCase(Locale.ROOT);
        notes = json.optString("releaseNotes", "");
        // Defaults to 28 when absent.
        minSdk = json.optInt("minSdk", 28);
        // Requires the installed package name, positive code and size within MAX_APK_BYTES, a
        // 64-hex-digit digest, a version of 1 to 40 plain characters and notes of at most 4000
        // characters.
        if (!installedPackage.equals(packageName) || code <= 0 || size <= 0 || size > MAX_APK_BYTES
                || !sha.matches("[a-f0-9]{64}") || !version.matches("[A-Za-z0-9.+_-]{1,40}")
                || notes.length() > 4000 || minSdk < 1 || !safeDownload(url, installedPackage)) {
            throw new IllegalArgumentException("更新信息无效，请稍后重试");
        }
    }

    /**
     * Accepts only https on one fixed host with no explicit port, user info, query or fragment,
     * and a path under /app/android/<package>/ ending in .apk that has no .. and no percent
     * escape. Any parse error returns false, and the same path with ?v=2 appended is rejected.
     */
    static boolean safeDownload(String value, String packageName) {
        try {
            URI uri = URI.create(value);
            return "https".equals(uri.getScheme()) && "updates.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null
                    && uri.getPath().startsWith("/app/android/" + packageName + "/")
                    && uri.getPath().endsWith(".apk")
                    && !uri.getPath().contains("..") && !uri.getRawPath().contains("%");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Strictly greater, so an equal versionCode is not an update.
     */
    boolean newer(long installed) {
        return code > installed;
    }
}
