/*
 * Saves a subtitle from a URL into a document the user picks, in two steps. request stores the URL
 * on the activity's pendingSubtitle and opens the system create-document picker with request code
 * PICK. save takes the picked Uri and downloads and writes on its own thread, then shows the
 * outcome as a toast on the main thread.
 */
package net.dratevik.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SubtitleSave {
    static final int PICK = 6602;

    /**
     * The URL is kept on the activity across the picker round trip; if the picker cannot start, it
     * is cleared again so no stale URL remains.
     */
    static void request(MainActivity activity, String url) {
        activity.pendingSubtitle = url;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/x-subrip")
                    .putExtra(Intent.EXTRA_TITLE, "dratevik-" + System.currentTimeMillis() + ".srt"), PICK);
        } catch (Exception e) {
            activity.pendingSubtitle = null;
            Toast.makeText(activity, "无法打开系统保存", Toast.LENGTH_SHORT).show();
        }
    }

    static void save(MainActivity activity, String url, Uri uri) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            String message = "字幕保存失败";
            // A one-slot array lets safeUrl hand the connection back even if it throws after
            // opening, so the finally block can still disconnect it.
            HttpURLConnection[] connection = new HttpURLConnection[1];
            // Mode "wt" truncates any existing content of the target before writing.
            try (InputStream input = safeUrl(url, connection);
                 OutputStream output = app.getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("无法写入所选位置");
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before each write, so a chunk that crosses 5
                    // MiB (5,242,880 bytes) is not written, though earlier chunks already are.
                    if (total > 5 * 1024 * 1024) throw new IOException("字幕文件过大");
                    output.write(buffer, 0, read);
                }
                if (total == 0) throw new IOException("字幕文件为空");
                message = "字幕已保存";
            } catch (Exception e) {
                // The exception's own message becomes the toast text; a null message falls back to
                // the generic failure text.
                message = e.getMessage() == null ? "字幕保存失败" : e.getMessage();
            } finally {
                if (connection[0] != null) connection[0].disconnect();
            }
            String result = message;
            // The toast is posted to the main looper and uses the application context, so the
            // thread never touches the activity.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(app, result, Toast.LENGTH_LONG).show());
        }, "dratevik-subtitle-save").start();
    }

    // Opens the routed subtitle URL; the connection is handed back through holder so it can be closed later.
    private static InputStream safeUrl(String raw, HttpURLConnection[] holder) throws Exception {
        String safe = MediaRoute.blocking(raw);
        if (!MediaOrigin.domestic(safe)) throw new IOException("字幕地址暂不可用");
        HttpURLConnection connection = (HttpURLConnection) new URL(safe).openConnection();
        holder[0] = connection;
        // With redirects off, a 3xx answer is not HTTP_OK and fails, so only the URL that passed
        // the MediaOrigin.domestic check is contacted.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("字幕下载失败");
        return connection.getInputStream();
    }
}
