package com.vmware.vdi.agent.messageserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of the JMS connection users on one scheduled thread pool.
 */
public class ThreadPoolManager {

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

	public void submit(final JmsConnectionUser user, final Runnable task) {
		executor.submit(task);
	}

	public void schedule(final JmsConnectionUser user, final Runnable task, final long delay, final TimeUnit unit) {
		executor.schedule(task, delay, unit);
	}

	public boolean isShutdown(final JmsConnectionUser user) {
		return executor.isShutdown();
	}

	/**
	 * Drops the tasks that wait for their time and interrupts those running.
	 */
	public void shutdown() {
		executor.shutdownNow();
	}
}
