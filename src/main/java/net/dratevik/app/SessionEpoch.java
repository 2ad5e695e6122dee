package net.dratevik.app;

import java.util.function.Supplier;

/**
 * A counter that every login-state change advances. Work that captured an older value throws or is
 * dropped instead of acting on a replaced session.
 */
final class SessionEpoch {
    private long version;

    synchronized long current() {
        return version;
    }
    synchronized long beginMutation() {
        return ++version;
    }
    // Advances the epoch only while the caller's captured epoch is still current.
    synchronized long beginMutation(long epoch) {
        if (epoch != version) throw new IllegalStateException("登录状态已变化，请重新确认当前操作");
        return ++version;
    }
    synchronized boolean isCurrent(long epoch) {
        return epoch == version;
    }
    // Builds credentials under the same lock that clear() uses.
    synchronized String cookie(long epoch, Supplier<String> factory) {
        if (epoch != version) throw new IllegalStateException("登录状态已变化，请重新确认当前操作");
        return factory.get();
    }
    // The update runs and the epoch optionally advances in one critical section.
    synchronized long complete(long epoch, boolean accepted, Runnable update) {
        if (epoch != version) throw new IllegalStateException("登录状态已变化，请重新确认当前操作");
        update.run();
        if (accepted) ++version;
        return version;
    }
    // Advances the epoch only when asked to and nothing newer has happened since.
    synchronized void abort(long epoch, boolean advance) {
        if (advance && epoch == version) ++version;
    }
    synchronized void clear(Runnable update) {
        // The epoch advances before update runs, so every value captured earlier is already stale.
        ++version;
        update.run();
    }
}
