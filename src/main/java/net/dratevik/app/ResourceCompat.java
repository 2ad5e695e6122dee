/*
 * Helpers for releasing resources and building a three-element set. close chooses by type,
 * checking AutoCloseable first, and rethrows any failure unchanged, checked exceptions included.
 */
package net.dratevik.app;

import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

// Lifecycle and collection helpers.
public final class ResourceCompat {
    private ResourceCompat() {}

    public static Set<Object> setOf(Object first, Object second, Object third) {
        // Set.of throws on null or duplicate elements.
        return Set.of(first, second, third);
    }

    // Closes, shuts down, recycles or releases the resource; any other type is rejected.
    public static void close(Object resource) {
        try {
            // An object that is both AutoCloseable and another listed type is released through
            // close().
            if (resource instanceof AutoCloseable) ((AutoCloseable) resource).close();
            else if (resource instanceof ExecutorService) shutdown((ExecutorService) resource);
            else if (resource instanceof TypedArray) ((TypedArray) resource).recycle();
            else if (resource instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) resource).release();
            else reject(resource);
        } catch (Throwable error) {
            // rethrow throws the original error itself; the return type only lets this line
            // compile as a throw.
            throw rethrow(error);
        }
    }

    public static void shutdown(ExecutorService executor) {
        // The common pool is never shut down.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated()) return;
        executor.shutdown();
        boolean interrupted = false;
        while (true) {
            try {
                // Waits in day-long slices until termination. The first interrupt triggers
                // shutdownNow, and waiting continues afterwards.
                if (executor.awaitTermination(1, TimeUnit.DAYS)) break;
            } catch (InterruptedException interruptedException) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt flag that was swallowed while waiting.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void reject(Object resource) {
        throw new IllegalArgumentException();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        // The cast is unchecked and erased, so checked exceptions pass through without being
        // declared.
        throw (T) error;
    }
}
