/*
 * Downloads a remote audio file into the app cache on a background thread and passes the file and
 * a MIME type to a callback; share builds an Android send chooser on top of that. share calls
 * prepare, which shows a toast, calls fetch, and posts fetch's success or failure back to the UI
 * thread, dropping it if the activity has been destroyed by then. fetch resolves the URL through
 * MediaRoute, follows up to five redirects itself, and writes the body to a temp file capped at
 * 100 MB.
 */
package net.dratevik.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

final class AudioShare {
    /**
     * fetch calls this on its worker thread; prepare re-posts it to the UI thread.
     */
    interface Prepared { void ready(java.io.File file, String mimeType); }
    interface Failed { void error(String message); }

    static void share(MainActivity activity, String audioUrl) {
        prepare(activity, audioUrl, (file, mimeType) -> {
            Uri uri = FileProvider.getUriForFile(
                    activity, "net.dratevik.app.files", file);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The clip data carries the URI so the read grant reaches whichever app is picked in
            // the chooser, not only the inner intent.
            intent.setClipData(ClipData.newRawUri("Dratevik audio", uri));
            activity.startActivity(Intent.createChooser(intent, "分享音频文件"));
        });
    }

    static void prepare(MainActivity activity, String audioUrl, Prepared prepared) {
        // Callers that need no cleanup on failure get a no-op, so only the toast is shown.
        prepare(activity, audioUrl, prepared, () -> {});
    }

    static void prepare(
            MainActivity activity,
            String audioUrl,
            Prepared prepared,
            Runnable failurePresentationCallback) {
        Toast.makeText(activity, "正在准备音频文件…", Toast.LENGTH_SHORT).show();
        fetch(activity.getApplicationContext(), audioUrl,
                (file, mimeType) -> activity.runOnUiThread(() -> {
                    // The download can outlive the activity, so results arriving after it is
                    // destroyed are discarded.
                    if (!activity.isDestroyed()) prepared.ready(file, mimeType);
                }),
                message -> activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed()) {
                        // The caller's failure hook runs before the error toast is shown.
                        failurePresentationCallback.run();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * Downloads the audio into the shared-audio cache directory before handing
     * the file on; cached files older than a day are cleared along the way.
     */
    static void fetch(Context context, String audioUrl, Prepared prepared, Failed failed) {
        new Thread(() -> {
            java.io.File output = null;
            HttpURLConnection connection = null;
            try {
                URI uri = URI.create(MediaRoute.blocking(audioUrl));
                // Each pass opens one hop; a 200 response breaks out with the connection still
                // open, and a redirect clears the connection and continues.
                for (int redirects = 0; redirects < 5; redirects++) {
                    if (!MediaOrigin.domestic(uri.toString())) {
                        throw new IOException("音频地址暂不可用，请重试");
                    }
                    connection = (HttpURLConnection) uri.toURL().openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Redirects are followed by hand so every hop's URI is checked by
                    // MediaOrigin.domestic above before it is opened.
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        connection = null;
                        if (location == null) throw new IOException("音频跳转地址无效");
                        uri = uri.resolve(location);
                        continue;
                    }
                    if (status != 200) throw new IOException("音频下载未完成，请稍后重试");
                    break;
                }
                // Five redirects in a row exhaust the loop with connection set to null, which ends
                // up here.
                if (connection == null) throw new IOException("音频跳转次数过多");

                String contentType = connection.getContentType();
                if (contentType == null) contentType = "audio/wav";
                // The first matching substring wins: "audio/mpeg" gives mp3, "audio/mp4" gives
                // m4a, and an unmatched type such as "audio/flac" falls through to wav.
                String extension = contentType.contains("mpeg") ? "mp3"
                        : contentType.contains("mp4") ? "m4a"
                        : contentType.contains("ogg") ? "ogg"
                        : contentType.contains("webm") ? "webm" : "wav";
                java.io.File cache = new java.io.File(context.getCacheDir(), "shared-audio");
                if (!cache.exists() && !cache.mkdirs()) throw new IOException("无法创建音频缓存");
                java.io.File[] cached = cache.listFiles();
                if (cached != null) {
                    long now = System.currentTimeMillis();
                    for (java.io.File old : cached) {
                        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so any cached file last modified
                        // more than a day ago is removed before the new one is written.
                        if (old.lastModified() < now - 24L * 60L * 60L * 1000L) old.delete();
                    }
                }
                output = java.io.File.createTempFile("dratevik-", "." + extension, cache);
                try (java.io.InputStream input = connection.getInputStream();
                     OutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16 * 1024]; int length; long total = 0;
                    while ((length = input.read(buffer)) != -1) {
                        total += length;
                        // The running total is checked before writing, so the chunk that crosses
                        // 104,857,600 bytes is never written to the file.
                        if (total > 100L * 1024L * 1024L) {
                            throw new IOException("音频超过 100 MB，请使用下载功能");
                        }
                        out.write(buffer, 0, length);
                    }
                    if (total == 0) throw new IOException("音频文件为空");
                }
                // This maps the extension back to a MIME type, e.g. m4a to audio/mp4 and mp3 to
                // audio/mpeg, so a missing or unmatched type is reported as audio/wav.
                prepared.ready(output, "audio/" + (extension.equals("m4a") ? "mp4"
                        : extension.equals("mp3") ? "mpeg" : extension));
            } catch (Exception e) {
                // Partial or empty files are removed so failed downloads don't stay in the cache.
                if (output != null) output.delete();
                failed.error(e.getMessage() == null ? "音频下载失败，请检查网络" : e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "dratevik-audio-share").start();
    }
}
