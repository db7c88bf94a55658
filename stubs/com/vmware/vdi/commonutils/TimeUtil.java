// Replaces the product's common utilities: monotonic time and sleep calculation.
package com.vmware.vdi.commonutils;

public final class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * @return milliseconds from a monotonic clock, for measuring elapsed time only.
	 */
	public static long getElapsedTimeMillis() {
		return System.nanoTime() / 1000000L;
	}

	/**
	 * @return the delay to wait for the given one, never negative.
	 */
	public static long getOptimalSleepTime(final long millis) {
		return Math.max(0L, millis);
	}
}
