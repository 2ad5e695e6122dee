package net.dratevik.app;

/** Pure checks for replaying stored submissions. */
final class SubmissionPolicy {
  /** Longest age of a stored request that may still be replayed (23 hours). */
  static final long REPLAY_WINDOW_MS = 23L * 60L * 60L * 1000L;

  /**
   * Returns why a stored request may not be replayed, or null when it may.
   * A job is never moved to another account or resubmitted once a task exists,
   * and a missing timestamp is non-replayable.
   */
  static String replayProblem(String currentUserId, String jobUserId, long requestAt,
                              long now, String taskId) {
    // The checks run in order: owner, then existing task, then age. The first failing rule decides
    // the message.
    if (currentUserId == null || currentUserId.isEmpty())
      return "\u8bf7\u5148\u767b\u5f55\u539f\u4efb\u52a1\u6240\u5c5e\u8d26\u6237";
    if (!currentUserId.equals(jobUserId))
      return "\u8fd9\u4e2a\u4efb\u52a1\u5c5e\u4e8e\u5176\u4ed6\u8d26\u6237\uff0c\u8bf7\u5207\u6362\u5230\u539f\u8d26\u6237";
    if (taskId != null && !taskId.isEmpty())
      return "\u4efb\u52a1\u5df2\u521b\u5efa\uff0c\u8bf7\u67e5\u8be2\u8fdb\u5ea6\uff0c\u4e0d\u8981\u91cd\u65b0\u63d0\u4ea4";
    // Replay is allowed only when the timestamp is positive, is not after now, and is strictly
    // younger than the window. A request exactly 23 hours old is refused, and so is one whose
    // clock moved backwards.
    if (requestAt > 0L && now >= requestAt && now - requestAt < REPLAY_WINDOW_MS) return null;
    return "\u539f\u8bf7\u6c42\u5df2\u8d85\u8fc7\u5b89\u5168\u6062\u590d\u7a97\u53e3\uff0c\u8bf7\u5148\u6838\u5bf9\u7f51\u7ad9\u751f\u6210\u8bb0\u5f55\u548c\u8d26\u5355";
  }

  static boolean terminal(String status) {
    // Any other status, including null, is treated as not terminal.
    return "completed".equals(status) || "failed".equals(status) || "cancelled".equals(status);
  }

  private SubmissionPolicy() {}
}
