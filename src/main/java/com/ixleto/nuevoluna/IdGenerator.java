package com.ixleto.nuevoluna;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique across process restarts (seeded from the clock). */
final class IdGenerator {

	/**
	 * Seconds, because milliseconds since the epoch no longer fit in an int.
	 */
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

	static int nextId() {
		return next.getAndIncrement();
	}
}
