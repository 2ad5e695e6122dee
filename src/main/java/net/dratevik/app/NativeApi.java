/*
 * Sends requests for /api/ paths to one fixed HTTPS host on a pool of three worker threads and
 * posts each outcome to a Callback on the main thread. Before a request is queued it pins a
 * session epoch from the static SESSION_EPOCH, which is shared by every instance. The worker sends
 * cookies from SessionVault for that epoch and hands Set-Cookie headers back through
 * SESSION_EPOCH.complete. A successful result whose epoch is no longer current is replaced by an
 * error. Voice uploads stream a multipart body, while emotion uploads read the audio into memory,
 * ask the server for a signed URL and PUT the bytes there.
 */
package net.dratevik.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Native HTTP client for the app's /api/ endpoints. */
public final class NativeApi {
    /**
     * Static, so a session change made through one NativeApi instance affects the epoch checks of
     * every other instance.
     */
    private static final SessionEpoch SESSION_EPOCH = new SessionEpoch();

    /**
     * Always invoked on the main looper thread. On failure, result is null unless the error came
     * from ApiEnvelope.Failure; then it holds httpStatus and definitelyRejected.
     */
    public interface Callback { void done(JSONObject result, String error); }
    /**
     * Up to three requests run at once, so callbacks can arrive in a different order from the
     * calls.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context; private final SessionVault vault;

    public NativeApi(Context context) {
        // The application context is kept rather than the caller's context, though the vault is
        // built from the context as passed.
        this.context = context.getApplicationContext();
        this.vault = new SessionVault(context);
    }

    void get(String path, Callback callback) { execute("GET", path, null, null, null, callback); }
    void delete(String path, Callback callback) { execute("DELETE", path, null, null, null, callback); }

    /**
     * The body is serialized by the lambda on the worker thread, so changes made to body after
     * this call can still reach the wire.
     */
    public void post(String path, JSONObject body, String idempotencyKey, Callback callback) {
        execute("POST", path, "application/json", out -> out.write(body.toString().getBytes(StandardCharsets.UTF_8)), idempotencyKey, callback);
    }
    /** Posts against the session epoch recorded in {@code sessionRead}. */
    void postForSession(String path, JSONObject body, String idempotencyKey, JSONObject sessionRead, Callback callback) {
        // A sessionRead without _nativeSessionEpoch passes -1 as an explicit epoch rather than
        // null. Because the epoch is never null here, a phone-number verify sent this way is not
        // treated as an auth mutation.
        execute("POST", path, "application/json", out -> out.write(body.toString().getBytes(StandardCharsets.UTF_8)), idempotencyKey, callback, sessionRead.optLong("_nativeSessionEpoch", -1L));
    }

    void uploadVoice(String name, Uri uri, JSONObject sessionRead, Callback callback) {
        // A random UUID with hyphens removed gives 32 hex characters, so the boundary is unlikely
        // to occur inside the audio bytes.
        String boundary = "FormBoundary" + UUID.randomUUID().toString().replace("-", "");
        // The lambda runs later on the worker thread, so MIME detection and file reading happen
        // there, not on the caller's thread.
        execute("POST", "/api/ai/voice/save", "multipart/form-data; boundary=" + boundary, out -> {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n");
            String detectedType = context.getContentResolver().getType(uri);
            if (detectedType == null) {
                // If the resolver reports no type, the type is guessed from the extension in the
                // URI string.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                detectedType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            }
            String type = detectedType != null && detectedType.matches("audio/[a-zA-Z0-9.+-]+") ? detectedType : "audio/mp4";
            // The first matching substring wins. For example, audio/x-wav gives wav, audio/mpeg
            // gives mp3, and audio/mp4 matches nothing and gives m4a.
            String ext = type.contains("wav") ? "wav" : type.contains("mpeg") ? "mp3" : type.contains("ogg") ? "ogg" : type.contains("webm") ? "webm" : type.contains("flac") ? "flac" : type.contains("aac") ? "aac" : type.contains("amr") ? "amr" : "m4a";
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"sample." + ext + "\"\r\nContent-Type: " + type + "\r\n\r\n");
            try (InputStream audio = context.getContentResolver().openInputStream(uri)) {
                if (audio == null) throw new IOException("无法读取音频文件");
                byte[] buffer = new byte[16 * 1024]; int length; long total = 0;
                // The limit is checked before each chunk is written. Once total passes 20,971,520
                // bytes, the exception aborts a body that is already partly streamed, and the
                // callback gets the message.
                while ((length = audio.read(buffer)) != -1) { total += length; if (total > 20L * 1024 * 1024) throw new IOException("参考音频不能超过 20 MB"); out.write(buffer, 0, length); }
                // An empty file is detected only after the part headers have been written, and it
                // fails the whole request.
                if (total == 0) throw new IOException("音频文件为空");
            }
            write(out, "\r\n--" + boundary + "--\r\n");
        }, null, callback, sessionRead.optLong("_nativeSessionEpoch", -1L));
    }

    /**
     * Runs in three hops: the file is read on a worker, the sign request is issued from the main
     * thread, and the PUT runs back on a worker. The whole file is buffered because the PUT uses a
     * fixed length.
     */
    void uploadEmotion(Uri uri, Callback callback) {
        worker.execute(() -> {
            final String type;
            final byte[] bytes;
            try {
                String detectedType = context.getContentResolver().getType(uri);
                // A missing or non-audio type falls back to audio/wav, and the fileName sent below
                // is always a .wav name whatever the type.
                type = detectedType == null || !detectedType.matches("audio/[a-zA-Z0-9.+-]+") ? "audio/wav" : detectedType;
                try (InputStream input = context.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (input == null) throw new java.io.IOException();
                    byte[] buffer = new byte[8192]; int length;
                    // The check is made before writing: a chunk that would take out.size() past
                    // 10,485,760 bytes fails the read.
                    while ((length = input.read(buffer)) != -1) { if (out.size() + length > 10L * 1024 * 1024) throw new java.io.IOException("情绪参考音频最大为 10 MB"); out.write(buffer, 0, length); }
                    bytes = out.toByteArray();
                    if (bytes.length == 0) throw new java.io.IOException("音频文件为空");
                }
            } catch (Exception error) {
                String message = error.getMessage() == null ? "无法读取音频" : error.getMessage();
                main.post(() -> callback.done(null, message)); return;
            }
            // The JSONException is ignored because both keys are non-null literals.
            main.post(() -> { JSONObject body = new JSONObject(); try { body.put("fileName", "emotion-reference.wav").put("contentType", type); } catch (JSONException ignored) {}
                // This sign request goes through execute with the current epoch, so a session
                // change while it runs turns it into an error before the PUT starts.
                post("/api/storage/oss-sign-url", body, null, (grant, error) -> {
                    if (error != null) { callback.done(null, error); return; }
                    // Like a request, the upload is dropped once the client has been closed.
                    if (worker.isShutdown()) return;
                    worker.execute(() -> {
                        JSONObject result = null; String message = null;
                        try {
                            URI signedUrl = URI.create(grant.getString("signedUrl"));
                            // The signed URL must use https, and both it and publicUrl must pass
                            // MediaOrigin.domestic. Otherwise nothing is sent.
                            if (!"https".equals(signedUrl.getScheme()) || !MediaOrigin.domestic(signedUrl.toString()) || !MediaOrigin.domestic(grant.optString("publicUrl"))) throw new java.io.IOException("上传地址暂不可用");
                            HttpURLConnection connection = (HttpURLConnection) signedUrl.toURL().openConnection();
                            // Redirects are not followed, so a 3xx answer counts as a failure. The
                            // fixed length equals bytes.length, and the object is requested with a
                            // public-read ACL header.
                            try { connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000); connection.setRequestMethod("PUT"); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length); connection.setRequestProperty("Content-Type", type); connection.setRequestProperty("x-oss-object-acl", "public-read"); try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                                if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) throw new java.io.IOException("音频上传失败，请重试");
                            } finally { connection.disconnect(); } result = new JSONObject().put("url", grant.getString("publicUrl"));
                        } catch (Exception failure) { message = failure.getMessage() == null ? "音频上传失败" : failure.getMessage(); }
                        // The result carries the grant's publicUrl, not anything from the PUT
                        // response, and this hop does no epoch check.
                        final JSONObject finalResult = result; final String finalMessage = message; main.post(() -> callback.done(finalResult, finalMessage));
                    });
                });
            });
        });
    }

    private static void write(OutputStream output, String value) throws java.io.IOException { output.write(value.getBytes(StandardCharsets.UTF_8)); }
    private void execute(String method, String path, String contentType, Body body, String idempotencyKey, Callback callback) {
        // A null observed epoch means the request either begins a fresh mutation or uses whatever
        // epoch is current.
        execute(method, path, contentType, body, idempotencyKey, callback, null);
    }

    private void execute(String method, String path, String contentType, Body body, String idempotencyKey, Callback callback, Long observedEpoch) {
        // Requests are ignored once the client has been closed.
        if (worker.isShutdown()) return;
        // && binds tighter than ||, so the observedEpoch == null condition applies only to
        // phone-number verify. The other four auth POST paths are always mutations.
        boolean authMutation = "POST".equals(method) && (path.equals("/api/auth/sign-in/email") || path.equals("/api/auth/sign-up/email") || path.equals("/api/auth/sign-out") || path.equals("/api/auth/phone-number/verify") && observedEpoch == null || path.equals("/api/auth/wechat-mobile/exchange"));
        long pinnedEpoch;
        // There are four cases: a mutation with no epoch, a mutation with an observed epoch, a
        // plain request on the current epoch, or a plain request on the observed one. An
        // IllegalStateException is reported through the callback and nothing is queued.
        try { pinnedEpoch = authMutation ? observedEpoch == null ? SESSION_EPOCH.beginMutation() : SESSION_EPOCH.beginMutation(observedEpoch) : observedEpoch == null ? SESSION_EPOCH.current() : observedEpoch; }
        catch (IllegalStateException error) { main.post(() -> callback.done(null, error.getMessage())); return; }
        // The epoch is pinned at call time, not when a worker picks the task up.
        final long requestEpoch = pinnedEpoch; worker.execute(() -> {
            JSONObject result = null; String error = null; HttpURLConnection connection = null; long currentEpoch = requestEpoch;
            try {
                // The path is appended to a fixed host, so only /api/ paths can be requested.
                if (!path.startsWith("/api/")) throw new IOException("无效接口地址");
                URI uri = URI.create("https://app.example" + path);
                if (!"https".equals(uri.getScheme())) throw new IOException("仅允许安全连接");
                connection = (HttpURLConnection) uri.toURL().openConnection();
                // Redirects are not followed, so a 3xx status goes to ApiEnvelope.decode as is.
                connection.setConnectTimeout(15_000); connection.setReadTimeout(90_000); connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Language", "zh-CN"); connection.setRequestProperty("Origin", "https://app.example"); connection.setRequestProperty("Referer", "https://app.example/zh");
                // The cookie comes through SESSION_EPOCH for the pinned epoch, and an empty string
                // means no Cookie header is sent.
                String cookie = SESSION_EPOCH.cookie(requestEpoch, vault::header); if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie); if (idempotencyKey != null) connection.setRequestProperty("x-idempotency-key", idempotencyKey);
                // Chunked streaming lets multipart bodies be sent without knowing their length,
                // and exceptions from Body.write land in the catch below.
                if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", contentType); connection.setChunkedStreamingMode(16 * 1024); try (OutputStream output = connection.getOutputStream()) { body.write(output); } }
                int status = connection.getResponseCode();
                Map<String, List<String>> headers = connection.getHeaderFields();
                // A status of 400 or more reads the error stream, which may be null and leaves raw
                // as an empty string.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String raw = "";
                // The response is capped at 8,388,608 bytes.
                if (stream != null) { try (ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int length; while ((length = stream.read(buffer)) != -1) { if (output.size() + length > 8 * 1024 * 1024) throw new IOException("服务响应过大"); output.write(buffer, 0, length); } raw = output.toString(StandardCharsets.UTF_8.name()); } finally { stream.close(); } }
                result = ApiEnvelope.decode(status, raw);
                // Set-Cookie headers are matched case-insensitively, and the status line's null
                // key never matches. They are applied inside complete, which returns the epoch the
                // result belongs to.
                currentEpoch = SESSION_EPOCH.complete(requestEpoch, authMutation, () -> { for (Map.Entry<String, List<String>> header : headers.entrySet()) if ("set-cookie".equalsIgnoreCase(header.getKey())) for (String value : header.getValue()) vault.accept(value); });
                // Only get-session results are stamped with their epoch, which postForSession and
                // uploadVoice later read back.
                if (path.equals("/api/auth/get-session") || path.startsWith("/api/auth/get-session?")) result.put("_nativeSessionEpoch", currentEpoch);
            } catch (Exception failure) {
                error = failure.getMessage() == null ? "网络连接未完成，请稍后重试" : failure.getMessage();
                // These fields let callers see the HTTP status even though result would otherwise
                // stay null.
                if (failure instanceof ApiEnvelope.Failure) {
                    try { result = new JSONObject().put("httpStatus", ((ApiEnvelope.Failure) failure).status).put("definitelyRejected", ((ApiEnvelope.Failure) failure).definitelyRejected()); } catch (JSONException ignored) {}
                }
            } finally { SESSION_EPOCH.abort(requestEpoch, authMutation); if (connection != null) connection.disconnect(); }
            final String finalError = error; final long finalEpoch = currentEpoch; final JSONObject finalResult = result;
            main.post(() -> {
                // A successful result is dropped if the session changed while the request ran.
                if (finalError == null && !SESSION_EPOCH.isCurrent(finalEpoch)) { callback.done(null, "登录状态已变化，请重新确认当前操作"); return; }
                // The error goes through UiError.message even when it is null.
                callback.done(finalResult, UiError.message(finalError));
            });
        });
    }

    /**
     * Tasks already queued still run and post their callbacks, but later execute calls return
     * without calling back.
     */
    public void close() { worker.shutdown(); }

    /** Clears the stored session. */
    void clearSession() { SESSION_EPOCH.clear(vault::clear); }

    /**
     * Runs on the worker thread, and any exception it throws becomes the request's error.
     */
    private interface Body { void write(OutputStream output) throws Exception; }
}
