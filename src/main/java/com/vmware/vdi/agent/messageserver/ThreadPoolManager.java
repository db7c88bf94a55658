package com.vmware.vdi.agent.messageserver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of the JMS connection users on one scheduled thread pool. A user's next task
 * cancels its last one, so each user has one task loop at most.
 */
public class ThreadPoolManager {

	/**
	 * Four threads shared by all the users of one manager.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	/**
	 * Each user's last task, guarded by replace's monitor.
	 */
	private final Map tasks = new HashMap();

	public void submit(final JmsConnectionUser user, final Runnable task) {
		replace(user, executor.submit(task));
	}

	public void schedule(final JmsConnectionUser user, final Runnable task, final long delay, final TimeUnit unit) {
		replace(user, executor.schedule(task, delay, unit));
	}

	/**
	 * Cancels the user's last task without interrupting it, and keeps the new one in its place.
	 */
	private synchronized void replace(final JmsConnectionUser user, final Future task) {
		// cancel(false): a task already running finishes, while one still waiting never runs.
		final Future last = (Future)tasks.put(user, task);
		if (last != null)
			last.cancel(false);
	}

	public boolean isShutdown(final JmsConnectionUser user) {
		// The user is not consulted. True once the whole pool is shut down.
		return executor.isShutdown();
	}

	/**
	 * Drops the tasks that wait for their time and interrupts those running.
	 */
	public void shutdown() {
		// After this, submit and schedule throw RejectedExecutionException.
		executor.shutdownNow();
	}
}
