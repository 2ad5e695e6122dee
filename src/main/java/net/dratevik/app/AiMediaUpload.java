/*
 * Copies a user-picked content URI into an app cache file on a background pool and checks its MIME
 * type, byte size and image dimensions or media duration against limits chosen by the kind string.
 * If those checks pass, it switches to the UI thread to ask the backend, through
 * activity.api.postForSession with the given session, for a signed upload URL. It then goes back
 * to the pool to PUT the cached file there. The callback is invoked on the UI thread with either
 * the metadata object (name, mime, bytes, dimensions or duration, url, owner) or an error message,
 * and the temp file is deleted on the error, signing-failure and upload paths.
 */
package net.dratevik.app;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AiMediaUpload {
    /**
     * A two-thread pool shared by every upload; both the copy-and-probe step and the PUT step
     * queue here, so at most two such steps run at once across all callers.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private AiMediaUpload() {}

    /**
     * The kind "image" or "image-avatar" means image and "video" means video; any other value is
     * handled as audio, with "audio", "audio-avatar" and "audio-denoise" given their own limits.
     * The session must hold user.id, which is read after a successful upload.
     */
    static void start(MainActivity activity, Uri uri, String kind, JSONObject session, NativeApi.Callback callback) {
        WORK.execute(() -> {
            File tmp = null; JSONObject meta = null; String error = null;
            try {
                // Only content URIs are accepted, so other schemes fail before any I/O.
                if (!"content".equals(uri.getScheme())) throw new IOException("请从系统文件选择器选择素材");
                String mime = activity.getContentResolver().getType(uri);
                String name = "参考素材";
                // The display name keeps its default when the provider returns no cursor or no
                // row.
                try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                if (mime == null) throw new IOException("无法识别文件类型，请使用常见图片或音频格式");
                boolean image = kind.equals("image") || kind.equals("image-avatar"), video = kind.equals("video");
                // Images must be exactly JPEG, PNG or WebP, while video and audio only need the
                // matching MIME prefix.
                if ((image && !List.of("image/jpeg","image/png","image/webp").contains(mime)) || (video && !mime.startsWith("video/")) || (!image && !video && !mime.startsWith("audio/"))) {
                    throw new IOException(image ? "支持 JPG、PNG、WebP 图片" : (video ? "请选择视频文件" : "请选择音频文件"));
                }
                // For example, "image-avatar" allows 10 × 1048576 = 10485760 bytes; other images
                // allow 20 MiB, video 100 MiB, "audio-denoise" 30 MiB and other audio 50 MiB.
                long maxBytes = image ? (kind.equals("image-avatar") ? 10L : 20L) * 1048576L : (video ? 100L * 1048576L : (kind.equals("audio-denoise") ? 30L * 1048576L : 50L * 1048576L));
                File dir = new File(activity.getCacheDir(), "ai-uploads");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法准备素材缓存");
                tmp = File.createTempFile("media-", ".tmp", dir);
                long total = 0;
                try (InputStream input = activity.getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(tmp)) {
                    if (input == null) throw new IOException("无法读取素材");
                    byte[] buffer = new byte[32768]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The limit is checked before each write, so an oversized stream is
                        // abandoned mid-copy instead of read to the end, and the error branch
                        // deletes the partial file.
                        total += count; if (total > maxBytes) throw new IOException(image ? (kind.equals("image-avatar") ? "人物图片最大 10 MB" : "图片最大 20 MB") : (video ? "视频最大 100 MB" : (kind.equals("audio-denoise") ? "音频最大 30 MB" : "音频最大 50 MB")));
                        output.write(buffer, 0, count);
                    }
                }
                // The size comes from the bytes actually read, not from anything the provider
                // reports.
                if (total == 0) throw new IOException("素材文件为空");
                meta = new JSONObject().put("name", name).put("mime", mime).put("bytes", total);
                if (image) {
                    // Bounds-only decoding reads the header without allocating pixels. The product
                    // is taken in long, so 10000 × 10000 = 100000000 exceeds 64000000 without int
                    // overflow.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tmp.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0 || (long) options.outWidth * options.outHeight > 64_000_000L) throw new IOException("无法读取图片，或图片尺寸过大");
                    meta.put("width", options.outWidth).put("height", options.outHeight);
                } else {
                    try (MediaMetadataRetriever probe = new MediaMetadataRetriever()) {
                        probe.setDataSource(tmp.getAbsolutePath());
                        // Duration metadata is in milliseconds; a missing value makes parseDouble
                        // throw, which ends in the catch below.
                        double seconds = Double.parseDouble(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
                        // Upper bounds are 600 s for video, 300 s for "audio-avatar", 270 s for
                        // "audio" and 600 s otherwise, and "audio" also needs at least 20 s. For
                        // example, a 15 s clip fails for "audio" but passes for "audio-denoise".
                        if (!Double.isFinite(seconds) || seconds <= 0 || seconds > (video ? 600 : kind.equals("audio-avatar") ? 300 : kind.equals("audio") ? 270 : 600) || (kind.equals("audio") && seconds < 20)) throw new IOException(kind.equals("audio") ? "数字人口播音频需为 20 秒至 4 分 30 秒" : "素材时长需在 10 分钟以内");
                        meta.put("duration", seconds);
                        if (video) meta.put("width", Integer.parseInt(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))).put("height", Integer.parseInt(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    }
                }
            } catch (Exception exception) { error = exception.getMessage() == null ? "素材读取失败" : exception.getMessage(); }
            // Any failure before signing deletes the temp file and reports only the message, using
            // a generic text when the exception had none.
            if (error != null) { if (tmp != null) tmp.delete(); final String message = error; activity.runOnUiThread(() -> callback.done(null, message)); return; }
            final JSONObject result = meta; final File tempFile = tmp;
            activity.runOnUiThread(() -> {
                JSONObject payload = new JSONObject(); try { payload.put("fileName", result.optString("name")).put("contentType", result.optString("mime")).put("prefix", "ai-video"); } catch (JSONException ignored) {}
                // The upload is handed back to the pool because network I/O is not allowed on the
                // Android UI thread.
                activity.api.postForSession("/api/storage/oss-sign-url", payload, null, session, (signed, signError) -> {
                    if (signError != null) { tempFile.delete(); callback.done(null, signError); return; }
                    WORK.execute(() -> {
                        String uploadError = null; HttpURLConnection connection = null;
                        try {
                            String signedUrl = signed.getString("signedUrl"), publicUrl = signed.getString("publicUrl");
                            // Both URLs must pass MediaOrigin.domestic before any connection is
                            // opened.
                            if (!MediaOrigin.domestic(signedUrl) || !MediaOrigin.domestic(publicUrl)) throw new IOException("素材上传地址暂不可用");
                            // With redirects disabled, the body goes only to the signed host.
                            // Fixed-length streaming sends the file size as Content-Length instead
                            // of buffering the whole body in memory.
                            connection = (HttpURLConnection) URI.create(signedUrl).toURL().openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(60000); connection.setRequestMethod("PUT"); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(tempFile.length()); connection.setRequestProperty("Content-Type", result.getString("mime")); connection.setRequestProperty("x-oss-object-acl", "public-read");
                            try (FileInputStream source = new FileInputStream(tempFile); OutputStream server = connection.getOutputStream()) { byte[] buffer = new byte[32768]; int count; while ((count = source.read(buffer)) != -1) server.write(buffer, 0, count); }
                            // Any status outside 200–299 fails with the status shown in the
                            // message.
                            int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("素材上传失败（" + status + "），请重试");
                            // The url and owner are added only after a 2xx response, and the
                            // result is handed to the callback only when no error occurred.
                            result.put("url", publicUrl).put("owner", session.getJSONObject("user").getString("id"));
                        } catch (Exception exception) { uploadError = exception.getMessage() == null ? "素材上传失败" : exception.getMessage(); } finally { if (connection != null) connection.disconnect(); tempFile.delete(); }
                        final String message = uploadError; activity.runOnUiThread(() -> callback.done(message == null ? result : null, message));
                    });
                });
            });
        });
    }
}
