package net.dratevik.app;

final class HeroSyncPolicy
{
	/**
	 * Seek only while no earlier seek is in flight, at most every 2500 ms, and only when drift exceeds 500 ms.
	 */
	static boolean shouldSeek(long nowMs, long lastSeekMs, int targetMs, int currentMs, boolean seeking)
	{
		return !seeking
			&& nowMs - lastSeekMs >= 2500
			&& Math.abs((long)targetMs - currentMs) > 500;
	}

	private HeroSyncPolicy()
	{
	}
}
