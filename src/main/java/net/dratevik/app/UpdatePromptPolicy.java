/*
 * Decides when to look for updates and when to show an update prompt, from millisecond timestamps.
 */
package net.dratevik.app;

final class UpdatePromptPolicy {
    static final long CHECK_INTERVAL = 5L * 60L * 1_000L;
    static final long PROMPT_INTERVAL = 24L * 60L * 60L * 1_000L;

    private UpdatePromptPolicy() {
    }

    /**
     * Checks when never checked before, when the clock has gone backwards, or at least five
     * minutes after the last check.
     */
    static boolean shouldCheck(long now, long lastCheckAt) {
        return lastCheckAt <= 0 || now < lastCheckAt || now - lastCheckAt >= CHECK_INTERVAL;
    }

    static boolean shouldPrompt(long installedCode, long advertisedCode, int deviceSdk,
                                int minimumSdk, long lastPromptCode,
                                long lastPromptAt, long now) {
        // No prompt unless the advertised code is newer and the device meets minSdk; a new code
        // then prompts at once, while the same code waits 24 hours, so one prompted an hour ago
        // gives false.
        if (advertisedCode <= installedCode || deviceSdk < minimumSdk) return false;
        return advertisedCode != lastPromptCode || lastPromptAt <= 0 || now < lastPromptAt
                || now - lastPromptAt >= PROMPT_INTERVAL;
    }
}
