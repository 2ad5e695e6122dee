/*
 * Caches cover image bytes on disk under a SHA-256 hash of the URL. read returns null unless the
 * file is non-empty, within MAX_BYTES, and either under 24 hours old or from a domestic URL
 * matching the content-hashed media path. write stores the bytes through a temporary file and a
 * rename, then deletes the oldest cached files until the entry and total-size caps hold.
 */
package net.dratevik.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

// Stores downloaded cover images on disk, keyed by URL hash, with per-file, entry and total byte caps.
final class CoverCache {
    /**
     * The per-file limit is 5 MiB (5,242,880 bytes), and at most 256 entries are kept.
     */
    static final int MAX_ENTRIES = 256, MAX_BYTES = 5 << 20;
    /**
     * Only names produced by path() count during pruning; tmp- files are excluded.
     */
    private static final Pattern CACHE_NAME = Pattern.compile("[a-f0-9]{64}\\.bin");
    /**
     * Matching paths end in a 64-hex name, so read skips their 24-hour age limit.
     */
    private static final Pattern IMMUTABLE = Pattern.compile("/app/catalog/(home-voices|voices)/media/[a-f0-9]{64}\\.(webp|jpg|png)");
    private CoverCache() {}

    private static File path(File root, String url) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // 32 digest bytes become 64 hex characters; & 255 keeps negative bytes from
        // sign-extending.
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 255));
        File target = new File(root, name + ".bin");
        // Confirms that the resolved file sits directly inside root.
        if (!target.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new IOException("Invalid cache location");
        return target;
    }

    static byte[] read(File root, String url) {
        try {
            File target = path(root, url); long age = System.currentTimeMillis() - target.lastModified();
            boolean trusted = MediaOrigin.domestic(url) && IMMUTABLE.matcher(URI.create(url).getPath()).matches();
            // A future modification time (age < 0) is treated as a miss.
            if (!target.isFile() || target.length() == 0 || target.length() > MAX_BYTES || age < 0 || !trusted && age > 86_400_000L) return null;
            return Files.readAllBytes(target.toPath());
        } catch (Exception ignored) { return null; }
    }

    // Downloaders may run concurrently, so pruning is serialized and writes into a unique temporary file.
    static synchronized void write(File root, String url, byte[] bytes) {
        if (bytes.length == 0 || bytes.length > MAX_BYTES) return;
        File temporary = null;
        try {
            if (!root.isDirectory() && !root.mkdirs()) return;
            File target = path(root, url), tempTarget = temporary = new File(root, "tmp-" + UUID.randomUUID());
            try (FileOutputStream output = new FileOutputStream(tempTarget)) { output.write(bytes); }
            // If the rename fails, the temporary file is removed in finally.
            if (!tempTarget.renameTo(target)) return;
            File[] files = root.listFiles((directory, name) -> CACHE_NAME.matcher(name).matches());
            if (files == null) return;
            // Sorted by modification time, oldest first.
            java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
            long total = 0; for (File file : files) total += file.length();
            int entries = files.length;
            // Oldest entries go first until both the entry cap and the 24 MiB total cap hold.
            for (File file : files) {
                // 25,165,824 bytes is 24 MiB. Example: 258 entries under the size cap lose the two
                // oldest.
                if (entries <= MAX_ENTRIES && total <= 25_165_824L) break;
                long length = file.length();
                // If a delete fails, the counts stay unchanged and the loop moves on to the next
                // file.
                if (file.delete()) { entries--; total -= length; }
            }
        } catch (Exception ignored) {
        } finally { if (temporary != null && temporary.exists()) temporary.delete(); }
    }
}
