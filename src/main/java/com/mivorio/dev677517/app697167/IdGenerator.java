/*
 * Hands out increasing ints from an atomic counter seeded with the current time in seconds when
 * the class loads.
 */
package com.mivorio.dev677517.app697167;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They outlive the process, so the count starts from the clock
 * and codes of an earlier run are not handed out again soon.
 */
public class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int nextId()
	{
		return nextId.getAndIncrement();
	}
}
