/*
 * Keeps a disk cache of downloaded audio so that supported sources play from a local file. Callers
 * use prepare (asynchronous, with the result posted to the main thread) or blocking. Both resolve
 * the source through MediaRoute and download it once into the app cache under a hash-derived name.
 * A download is validated by HTTP status, length and file signature before it is renamed into
 * place. A least-recently-used pass then trims the directory.
 */
package net.dratevik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AudioPlaybackCache {
    /**
     * Every download runs on these two worker threads, so at most two run at once; results return
     * to the main looper through MAIN.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    /**
     * Holds the sources with a prefetch in flight. An entry is added before work starts and
     * removed in the completion callback on both success and failure, so a failed prefetch can be
     * tried again later.
     */
    private static final Set<String> WARMING = ConcurrentHashMap.newKeySet();
    /**
     * These are striped locks: each source maps to one of 16 by its hash, so the same source is
     * never fetched twice at once. Unrelated sources that share a stripe just wait their turn.
     */
    private static final Object[] LOCKS = new Object[16];
    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    interface Ready {
        void done(File file, String error);
    }

    /**
     * Any source approved by MediaOrigin.extractProxy is accepted. Otherwise the URI path must end
     * in ".wav" in any case, and the source must pass domestic or mirrorSource. A null source, a
     * malformed URI or a URI without a path throws here and yields false.
     */
    static boolean supports(String source) {
        try {
            URI uri = URI.create(source);
            if (MediaOrigin.extractProxy(source)) return true;
            if (!uri.getPath().toLowerCase(Locale.ROOT).endsWith(".wav")) return false;
            return MediaOrigin.domestic(source) || MediaOrigin.mirrorSource(source);
        } catch (Exception e) {
            return false;
        }
    }

    static void prepare(Context context, String source, Ready ready) {
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            File file = null;
            String error = null;
            try {
                file = blocking(app, source);
            } catch (Exception e) {
                // A failure always reaches the callback with a non-null message, using a fixed
                // text when the exception has none. On success, error stays null and the file is
                // set.
                error = e.getMessage() == null ? "音频准备失败，请重试" : e.getMessage();
            }
            File result = file;
            String failure = error;
            MAIN.post(() -> ready.done(result, failure));
        });
    }

    static void prefetch(Context context, String source) {
        // Skips unsupported sources and any source already warming, since add returns false for a
        // duplicate.
        if (!supports(source) || !WARMING.add(source)) return;
        prepare(context, source, (file, error) -> WARMING.remove(source));
    }

    static File blocking(Context context, String source) throws Exception {
        if (!supports(source)) throw new IOException("不支持的音频缓存来源");
        // floorMod keeps negative hash codes in 0..15; for example, a hash of -3 maps to stripe
        // 13.
        synchronized (LOCKS[Math.floorMod(source.hashCode(), LOCKS.length)]) {
            File directory = new File(context.getCacheDir(), "wave-playback");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法准备播放缓存");
            // The file name is the lowercase hex SHA-256 of the source text: 64 characters plus
            // ".wav". The & 0xff mask writes a byte of -1 as "ff".
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            File target = new File(directory, name + ".wav");
            // A cached file counts only if it is longer than 44 bytes. Touching its modification
            // time marks it as recently used for the eviction pass below.
            if (target.isFile() && target.length() > 44) {
                target.setLastModified(System.currentTimeMillis());
                return target;
            }
            // The resolved address, not the original source, is what gets downloaded, so it is
            // checked separately.
            String download = MediaRoute.blocking(source);
            if (!MediaOrigin.domestic(download) && !MediaOrigin.extractProxy(download))
                throw new IOException("音频缓存地址无效");
            // The download goes to a temporary ".part" file in the same directory and only takes
            // the target name by rename. A partly written file therefore never counts as a cache
            // hit.
            File part = File.createTempFile("wave-", ".part", directory);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(download).openConnection();
                // Redirects are not followed, so any 3xx reply fails the 200 check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                if (connection.getResponseCode() != 200) throw new IOException("音频下载失败，请重试");
                // The 20 MiB (20,971,520 byte) limit is checked against the declared length up
                // front. It is checked again against the bytes actually read, because the declared
                // length is -1 when unknown.
                long declared = connection.getContentLengthLong();
                if (declared > 20 * 1024 * 1024) throw new IOException("音频超过缓存上限");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        if (total > 20 * 1024 * 1024) throw new IOException("音频超过缓存上限");
                        output.write(buffer, 0, count);
                    }
                }
                // This reads as total < 44, or (length known and different from what arrived).
                // With an unknown length of -1, only the minimum size applies.
                if (total < 44 || declared >= 0 && total != declared)
                    throw new IOException("音频下载未完成，请重试");
                // The first 12 bytes must match a known signature: RIFF with WAVE, "ftyp" at
                // offset 4 for MP4, an ID3 tag or MPEG frame sync for MP3, or the Ogg or FLAC
                // magic. The file keeps its ".wav" name whatever it holds.
                try (InputStream input = new FileInputStream(part)) {
                    byte[] header = new byte[12];
                    if (input.read(header) != header.length) throw new IOException("音频文件不完整");
                    String riff = new String(header, 0, 4, StandardCharsets.US_ASCII);
                    boolean wave = riff.equals("RIFF")
                            && new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
                    boolean mp4 = new String(header, 4, 4, StandardCharsets.US_ASCII).equals("ftyp");
                    boolean mp3 = header[0] == 'I' && header[1] == 'D' && header[2] == '3'
                            || (header[0] & 0xff) == 255 && (header[1] & 0xe0) == 224;
                    if (!wave && !mp4 && !mp3 && !riff.equals("OggS") && !riff.equals("fLaC"))
                        throw new IOException("音频文件格式不正确");
                }
                if (!part.renameTo(target)) throw new IOException("无法保存播放缓存");
                // Files are deleted oldest-modified first until all ".wav" files total at most 64
                // MiB, and the file just written is always kept. For example, with 70 MiB stored
                // and the oldest file at 8 MiB, deleting it leaves 62 MiB and nothing else goes.
                File[] files = directory.listFiles((folder, fileName) -> fileName.endsWith(".wav"));
                if (files != null) {
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                    long size = 0;
                    for (File file : files) size += file.length();
                    for (File file : files) {
                        if (size <= 64L * 1024 * 1024 || file.equals(target)) continue;
                        long length = file.length();
                        if (file.delete()) size -= length;
                    }
                }
                return target;
            } finally {
                if (connection != null) connection.disconnect();
                // After a successful rename the part path no longer exists, so this delete only
                // removes leftovers from a failed attempt.
                part.delete();
            }
        }
    }
}
