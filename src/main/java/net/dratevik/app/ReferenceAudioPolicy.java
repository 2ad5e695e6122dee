/*
 * Checks a chosen reference clip's size and length, and picks a file extension for it.
 */
package net.dratevik.app;

import java.util.Locale;

final class ReferenceAudioPolicy {
    static final long MAX_BYTES = 20L * 1024L * 1024L;
    static final long MAX_DURATION_MS = 30_000L;

    /**
     * Size is checked before duration. Returns the first failing message, or null when the clip
     * passes.
     */
    static String problem(long bytes, long durationMs) {
        if (bytes <= 0) return "音频文件为空，请重新选择";
        if (bytes > MAX_BYTES) return "音频不能超过 20 MB，请重新选择";
        if (durationMs <= 0) return "无法读取音频时长，请选择有效的音频文件";
        if (durationMs > MAX_DURATION_MS) return "参考音频最长 30 秒，请剪短后重新选择";
        return null;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Unlisted extensions, or names without a dot, become .audio.
        return extension.matches("wav|mp3|m4a|aac|ogg|flac|webm|mp4|amr") ? "." + extension : ".audio";
    }
}
