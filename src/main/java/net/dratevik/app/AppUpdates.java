/*
 * Checks a JSON update manifest from the service, offers a newer build in a dialog, downloads and
 * verifies the APK, then opens the system installer. The activity holds one instance at a time in
 * activity.appUpdates, and that instance owns the dialog; start closes any earlier check before it
 * registers a new one. Network and hashing run on one shared background thread, and each result is
 * posted back to the UI thread. There, gone() drops results that belong to a closed or replaced
 * check. Manual checks report every outcome in a status dialog, while automatic ones close
 * silently unless they find something to offer. When the install permission is missing, the file
 * path and manifest JSON are parked on the activity so resumeInstall can check the file again
 * after the settings screen returns.
 */
package net.dratevik.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks the service's update manifest, downloads the APK it names, verifies its size and SHA-256
 * and hands it to the system installer. Automatic checks keep to UpdatePromptPolicy.
 */
final class AppUpdates {
    /**
     * Fixed at class load from build constants, so each application id reads its own manifest path
     * under the service origin.
     */
    static final String MANIFEST_URL = BuildConfig.SERVICE_ORIGIN + "/app/android/" + BuildConfig.APPLICATION_ID + "/update.json";
    /**
     * Request code for the unknown-sources settings screen that install opens.
     */
    static final int INSTALL_PERMISSION = 6902;
    /**
     * The manifest body may be at most 65,536 bytes; read throws as soon as more arrive.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * One thread shared by every instance, so the manifest fetch, the download and the
     * re-verification never overlap and run in the order they were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private final MainActivity activity;
    /**
     * True for the menu check: errors and up-to-date results are shown rather than closed
     * silently, and the prompt policy is skipped.
     */
    private final boolean manual;
    /**
     * The only dialog this check shows; status and dismiss replace it, so at most one is open at a
     * time.
     */
    private AlertDialog dialog;
    /**
     * Set by close; once true, gone() makes every pending callback return early.
     */
    private volatile boolean closed;

    private AppUpdates(MainActivity activity, boolean manual) {
        this.activity = activity;
        this.manual = manual;
    }

    /** The menu item 检查更新: always checks and always answers. */
    static void show(MainActivity activity) { start(activity, true); }

    /** Runs on every resume once the splash is gone; checks at most every 5 minutes. */
    static void onForeground(MainActivity activity) {
        // A check that still holds the activity's slot (fetching, prompting or downloading) is
        // never restarted by a resume.
        if (activity.startupSplashShowing || activity.appUpdates != null) return;
        SharedPreferences prefs = prefs(activity);
        long now = System.currentTimeMillis();
        // A missing stamp reads as 0. The stamp is written before the fetch, so a failed check
        // still counts toward the interval.
        if (!UpdatePromptPolicy.shouldCheck(now, prefs.getLong("lastCheckAt", 0))) return;
        prefs.edit().putLong("lastCheckAt", now).apply();
        start(activity, false);
    }

    /** Back from the system's install-permission screen (request 6902). */
    static void resumeInstall(MainActivity activity) {
        String path = activity.pendingInstallFile, manifest = activity.pendingInstallManifest;
        // Both fields are cleared first so a second resume cannot install the same file again; if
        // either one is missing, no install was waiting.
        activity.pendingInstallFile = null; activity.pendingInstallManifest = null;
        if (path == null || manifest == null) return;
        // The user may come back without granting the permission; the cached file stays, but
        // nothing refers to it any more.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "未获得安装权限，更新暂未安装", Toast.LENGTH_LONG).show();
            return;
        }
        // The file is read and hashed again off the UI thread, so the file that gets installed
        // still matches the manifest's size and SHA-256.
        WORK.execute(() -> {
            try {
                // Rebuilt from the JSON saved in pendingInstallManifest, with the same package
                // name argument that start passes.
                UpdateManifest checked = new UpdateManifest(new JSONObject(manifest), activity.getPackageName());
                File file = new File(path);
                verify(file, checked);
                // The activity may be destroyed by the time the hash is done; nothing is installed
                // then.
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) install(activity, file, checked); });
            } catch (Exception error) {
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) Toast.makeText(activity, "安装包校验失败，请重新检查更新", Toast.LENGTH_LONG).show(); });
            }
        });
    }

    /**
     * Marks the check closed so late background results are ignored, and removes its dialog. It
     * frees the activity's slot only if the slot still holds this instance, so closing a replaced
     * check never clears its successor.
     */
    void close() {
        closed = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        if (activity.appUpdates == this) activity.appUpdates = null;
    }

    /**
     * Holds lastCheckAt, lastPromptCode and lastPromptAt.
     */
    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("app-updates", MainActivity.MODE_PRIVATE);
    }

    private static void start(MainActivity activity, boolean manual) {
        // The earlier check is closed, so its late results fail gone() and its dialog goes away.
        if (activity.appUpdates != null) activity.appUpdates.close();
        AppUpdates check = new AppUpdates(activity, manual);
        activity.appUpdates = check;
        // Only a manual check shows progress; an automatic one stays invisible until it has
        // something to offer.
        if (manual) check.status("检查更新", "正在检查更新…");
        WORK.execute(() -> {
            UpdateManifest manifest = null; String error = null;
            try {
                // The body is capped at MAX_MANIFEST_BYTES and decoded as UTF-8 before parsing.
                manifest = new UpdateManifest(new JSONObject(new String(fetch(MANIFEST_URL, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8)), activity.getPackageName());
            } catch (IllegalArgumentException invalid) {
                // The message of an IllegalArgumentException is shown to the user as is. Network,
                // HTTP-status and JSON failures get the generic text below.
                error = invalid.getMessage();
            } catch (Exception failed) {
                error = "暂时无法检查更新，请稍后重试";
            }
            // Effectively final copies for the UI-thread lambda.
            UpdateManifest found = manifest; String problem = error;
            activity.runOnUiThread(() -> check.checked(found, problem));
        });
    }

    /**
     * True once this check is closed, once the activity is destroyed, or once another check has
     * taken the slot. Each UI-thread callback here tests it first.
     */
    private boolean gone() { return closed || activity.isDestroyed() || activity.appUpdates != this; }

    private void checked(UpdateManifest manifest, String error) {
        if (gone()) return;
        if (error != null) {
            if (manual) status("检查更新", error); else close();
            return;
        }
        // An equal or older version code ends the check.
        if (!manifest.newer(BuildConfig.VERSION_CODE)) {
            if (manual) status("检查更新", "当前已是最新版本 v" + BuildConfig.VERSION_NAME); else close();
            return;
        }
        // The policy weighs the two version codes, the device SDK against minSdk, and the last
        // prompted code and time; a refusal closes the check silently.
        if (!manual) {
            SharedPreferences prefs = prefs(activity);
            long now = System.currentTimeMillis();
            if (!UpdatePromptPolicy.shouldPrompt(BuildConfig.VERSION_CODE, manifest.code, Build.VERSION.SDK_INT,
                    manifest.minSdk, prefs.getLong("lastPromptCode", 0), prefs.getLong("lastPromptAt", 0), now)) { close(); return; }
            // Recorded only when an offer is actually shown, so the next automatic check passes
            // this code and time to the policy.
            prefs.edit().putLong("lastPromptCode", manifest.code).putLong("lastPromptAt", now).apply();
        } else if (Build.VERSION.SDK_INT < manifest.minSdk) {
            // A manual check reports the SDK gap instead of offering the download.
            status("检查更新", "新版本 v" + manifest.version + " 需要更高的系统版本");
            return;
        }
        // Removes the progress dialog before the offer replaces it.
        dismiss();
        String notes = manifest.notes.isEmpty() ? "" : manifest.notes + "\n\n";
        // size is in bytes, for example 15,728,640 / 1,048,576 = 15.0 MB. 稍后 and cancel close the
        // check; 立即更新 downloads with this same instance.
        dialog = new AlertDialog.Builder(activity).setTitle("发现新版本 v" + manifest.version)
                .setMessage(notes + String.format(Locale.ROOT, "安装包 %.1f MB", manifest.size / 1048576.0))
                .setNegativeButton("稍后", (d, w) -> close())
                .setPositiveButton("立即更新", (d, w) -> download(manifest))
                .setOnCancelListener(d -> close()).show();
    }

    private void download(UpdateManifest manifest) {
        // This status dialog keeps the check registered. Closing it sets closed, so a finished
        // download is not installed.
        status("正在更新", "正在下载 v" + manifest.version + "…");
        WORK.execute(() -> {
            // Named by version code under cache/updates, so downloading the same version again
            // overwrites the same file.
            File file = new File(new File(activity.getCacheDir(), "updates"), "update-" + manifest.code + ".apk");
            String error = null;
            try {
                // manifest.size is also the read limit, so a longer body fails while it streams.
                byte[] bytes = fetch(manifest.url, manifest.size);
                // A shorter body fails here. Together with the limit, the length must equal size
                // exactly.
                if (bytes.length != manifest.size) throw new IOException("安装包大小不符");
                // The digest is lowercase hex compared case-sensitively, so manifest.sha must be
                // lowercase too.
                if (!sha256(bytes).equals(manifest.sha)) throw new IOException("安装包校验失败");
                File folder = file.getParentFile();
                if (!folder.exists() && !folder.mkdirs()) throw new IOException("无法保存安装包");
                // The file is written only after both checks pass.
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            } catch (Exception failed) {
                // Only IOExceptions whose message starts with 安装包 (size, hash or save) are shown
                // with a retry hint. Anything else, including the "HTTP" status failures from
                // fetch, gets the generic download message.
                error = failed instanceof IOException && failed.getMessage() != null && failed.getMessage().startsWith("安装包")
                        ? failed.getMessage() + "，请稍后重试" : "更新下载失败，请稍后重试";
            }
            String problem = error;
            activity.runOnUiThread(() -> {
                // The dialog may have been closed, or another check started, while the download
                // ran.
                if (gone()) return;
                if (problem != null) { status("正在更新", problem); return; }
                // Closing first frees the activity's slot, so onForeground can start later checks.
                close();
                install(activity, file, manifest);
            });
        });
    }

    /** Hands the verified APK to the installer, asking for the install permission first when needed. */
    private static void install(MainActivity activity, File file, UpdateManifest manifest) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Parked on the activity so resumeInstall can verify the file again and install it
            // once the user returns from settings.
            activity.pendingInstallFile = file.getAbsolutePath();
            activity.pendingInstallManifest = manifest.json.toString();
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
            } catch (ActivityNotFoundException error) {
                // Cleared so resumeInstall finds nothing pending when no settings screen was
                // opened.
                activity.pendingInstallFile = null; activity.pendingInstallManifest = null;
                Toast.makeText(activity, "无法打开安装权限设置", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // getUriForFile throws unless this authority's FileProvider has a root that covers
        // cache/updates.
        Uri uri = FileProvider.getUriForFile(activity, "net.dratevik.app.files", file);
        try {
            // The read grant lets the installer open the content URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, "未找到系统安装程序", Toast.LENGTH_LONG).show();
        }
    }

    private static void verify(File file, UpdateManifest manifest) throws Exception {
        // A missing file fails as a size mismatch. Length is checked before reading, then at most
        // size bytes are read and hashed.
        if (!file.isFile() || file.length() != manifest.size) throw new IOException("安装包大小不符");
        try (InputStream in = new FileInputStream(file)) {
            if (!sha256(read(in, manifest.size)).equals(manifest.sha)) throw new IOException("安装包校验失败");
        }
    }

    /** GETs an https URL without following redirects; more than {@code limit} bytes fail. */
    private static byte[] fetch(String url, long limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so any 3xx answer fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            // 15 s to connect, then up to 60 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            // A declared length above the limit fails before any body is read. An unknown length
            // is -1 and passes on to the streamed check in read.
            long declared = connection.getContentLengthLong();
            if (declared > limit) throw new IOException("安装包大小不符");
            try (InputStream in = connection.getInputStream()) { return read(in, limit); }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in, long limit) throws IOException {
        // Fails as soon as the running total would exceed limit; exactly limit bytes pass. For
        // example, with limit 20,000 and two 16,384-byte reads, the second read brings the total
        // to 32,768 and throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int count; (count = in.read(buffer)) != -1; ) {
            if (out.size() + count > limit) throw new IOException("安装包大小不符");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %x prints a negative byte as unsigned, so each byte gives two digits and the result is
        // always 64 lowercase characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private void status(String title, String message) {
        // Replaces any open dialog; 关闭 or cancelling ends the whole check, not just this dialog.
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("关闭", (d, w) -> close()).setOnCancelListener(d -> close()).show();
    }

    /**
     * Unlike close, this only removes the dialog; the check stays registered and its callbacks
     * still run.
     */
    private void dismiss() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
