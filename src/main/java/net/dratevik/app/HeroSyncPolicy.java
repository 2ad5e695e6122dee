package net.dratevik.app;

final class HeroSyncPolicy
{
	/**
	 * Seek only while paused, at most every 2500 ms, and only when drift exceeds 500 ms.
	 */
	static boolean shouldSeek(long nowMs, long lastSeekMs, int targetMs, int currentMs, boolean playing)
	{
		return !playing
			&& nowMs - lastSeekMs >= 2500
			&& Math.abs((long)targetMs - currentMs) > 500;
	}

	private HeroSyncPolicy()
	{
	}
}
