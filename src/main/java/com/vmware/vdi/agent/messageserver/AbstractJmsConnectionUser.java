package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.TopicSession;

/**
 * Abstract base class to be used by users of the {@link com.vmware.vdi.agent.messageserver.JmsConnectionManager} 
 * whose execution model requires them to be run in separate threads.
 */
public abstract class AbstractJmsConnectionUser implements JmsConnectionUser {

	/**
	 * Shared by all subclasses, so log lines carry the user's name rather than relying on the
	 * logger's category.
	 */
	private final static Logger logger = Logger.getLogger(AbstractJmsConnectionUser.class);

	private final JmsConnectionManager manager;
	private final ThreadPoolManager threadPoolManager;
	private final String name;

	/**
	 * Both flags are volatile because isReady and isFinished are read from pool threads without
	 * holding the owner's lock.
	 */
	private volatile boolean ready;
	private volatile boolean finished;

	private TopicSession session;

	/**
	 * Protected constructor. 
	 * 
	 * @param manager         the JMS Connection Manager instance (must be non-{@code null}).
	 */
	protected AbstractJmsConnectionUser(final JmsConnectionManager manager) {
		this.manager = manager;
		this.threadPoolManager = manager.getThreadPoolManager();
		// Example: a subclass AgentCertificateGeneration with manager id 3 gets the name
		// "AgentCertificateGeneration-3"; it is used as the NDC context and log prefix.
		this.name = getClass().getSimpleName() + "-" + manager.getId();
		this.ready = false;
		this.session = null;
		this.finished = false;
	}

	/**
	 * Checks that this JMS connection user has not been marked as {@code finished}.  
	 * 
	 * @param state         the expected {@code finished} state.
	 * @throws IllegalStateException if the current {@code finished} state 
	 *                               does not match the expected state.
	 */
	private void checkNotFinished(final boolean state) throws IllegalStateException {
		// Callers pass false, so this throws once finished() has run; the exception text shows the
		// expected value, not the current one.
		if (this.finished != state)
			throw new IllegalStateException(name + " finished is " + state);
	}

	/**
	 * Checks that this JMS connection user is set to the expected {@code ready} state.  
	 * 
	 * @param state         the expected {@code ready} state.
	 * @throws IllegalStateException if the current {@code ready} state 
	 *                               does not match the expected state.
	 */
	protected final void checkReady(final boolean state) throws IllegalStateException {
		// The exception text shows the expected state, so "ready is false" means the user was
		// ready when it should not have been.
		if (this.ready != state)
			throw new IllegalStateException(name + " ready is " + state);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finished() throws JMSException, IllegalStateException {
		// finished() is only legal while not ready and not already finished; a second call throws.
		checkReady(false);
		checkNotFinished(false);
		finished = true;
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JmsConnectionManager getManager() {
		return manager;
	}

	/**
	 * Returns the name of this JMS connection user, which is the simple name of the class
	 * that implements this interface, followed by the connection manager's id.
	 * 
	 * @return string: name
	 */
	protected final String getName() {
		return name;
	}

	/**
	 * Returns the topic session established for this JMS connection user.
	 */
	protected final TopicSession getSession() {
		return session;
	}

	/**
	 * Requests the JMS connection manager to initiate a clean reconnect.
	 * 
	 * @param throwable the unexpected exception that triggered the JMS reset (for logging).
	 */
	protected final void handleException(final Throwable throwable) {
		logger.error("Hit an unexpected exception, requesting clean reconnect");
		logger.debug("Unexpected exception: " + throwable, throwable);
		// Only requests the reconnect; the session is not closed here, so teardown still has to
		// run through the manager.
		manager.needReconnect();
	}

	/**
	 * Returns whether this JMS connection user has been marked as finished.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReady() {
		return ready;
	}

	/**
	 * Logs a failure when attempting to schedule a JMS connection user task for execution.
	 */
	private void logFailure(final String message, final Throwable throwable) {
		// Only the message is logged at error level; the full stack trace goes to debug, so
		// routine failures don't flood the log.
		logger.error(name + " " + message + ": " + throwable.getMessage());
		if (logger.isDebugEnabled())
			logger.debug(name + " " + message + ": " + throwable.getMessage(), throwable);
	}

	/**
	 * Actual execution of the JMS Connection user task. 
	 * If this method throws an exception, it will be reported and a clean reconnect
	 * will be requested; the task is not rescheduled.
	 * 
	 * @return the number of (non-negative) milliseconds that we wish to wait until executing 
	 *         this task again, or -1 if the task shouldn't be executed again.
	 * 
	 * @throws IllegalStateException may be thrown if the JMS connection user is not ready.
	 * @throws JMSException may be thrown if an error occurs with JMS.
	 * @throws MessageSecurityException may be thrown if an error occurs with message security.
	 */
	protected abstract long executeTask() 
			throws Exception;

	/**
	 * Schedules a task for immediate execution (scheduling delay of 0).
	 */
	protected final void scheduleNow() {
		scheduleTask(0L);
	}

	/**
	 * Schedules a task for execution.
	 * 
	 * @param delay		delay in milliseconds before task is to be executed.
	 */
	protected final void scheduleTask(final long delay) {
		// A delay of 0 goes through submit so it is not queued behind the scheduler's timing; any
		// other delay, including a negative one, goes to schedule.
		try {
			if (0 == delay)
				threadPoolManager.submit(this, new ScheduledTask(this, delay));
			else
				threadPoolManager.schedule(this, new ScheduledTask(this, delay), delay, TimeUnit.MILLISECONDS);
		}
		catch (final RejectedExecutionException e) {
			// Rejection after the pool has shut down is expected during stop and is logged only at
			// debug; any other rejection is a real failure.
			if (this.threadPoolManager.isShutdown(this)) {
				if (logger.isDebugEnabled())
					logger.debug(name + " failed to submit task because the executor has shutdown");
			}
			else
				logFailure("failed to submit task for execution", e);
		}
		catch (final Exception e) {
			logFailure("failed to submit task for execution", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReady(final boolean state) throws IllegalStateException {
		// Each call must flip the state: setReady(true) throws if already ready, and
		// setReady(false) throws if already not ready.
		checkReady(!state);
		checkNotFinished(false);
		ready = state;
		if (logger.isDebugEnabled())
			logger.debug(name + " setReady called: " + state);
		// Becoming ready starts the task loop; ScheduledTask keeps it going while ready stays true
		// and executeTask returns a value of 0 or more.
		if (state)
			scheduleTask(0L);
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setup() throws JMSException, IllegalStateException {
		// Setup and teardown are only allowed while not ready, so the session is never replaced
		// under a running task.
		checkReady(false);
		checkNotFinished(false);
		if (logger.isDebugEnabled())
			logger.debug(name + " setup called");

		// by default create a non-transactional session for receiving messages
		session = manager.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void teardown() throws JMSException, IllegalStateException {
		checkReady(false);
		checkNotFinished(false);
		if (logger.isDebugEnabled())
			logger.debug(name + " teardown called");
		if (session != null) {
			session.close();
			session = null;
		}
	}
	
	/**
	 * Class representing a task that has been scheduled to execute in a thread pool. 
	 */
	static final class ScheduledTask implements Runnable {

		/**
		 * Shared across all owners; IDs only tag log lines. The first ID issued is 2, because
		 * incrementAndGet runs before the value is read.
		 */
		private static AtomicLong taskCounter = new AtomicLong(1L);

		private final AbstractJmsConnectionUser owner;
		private final long delay;
		private final long startTime;
		private final long taskId;

		/**
		 * Constructor.
		 * 
		 * @param owner       the {@code AbstractJmsConnectionUser} that needs its task scheduled.
		 * @param delay       the amount of time (in ms) to delay execution of the task after its execution 
		 *                    is scheduled.
		 */
		ScheduledTask(final AbstractJmsConnectionUser owner, final long delay) {
			this.owner = owner;
			this.delay = delay;
			this.taskId = taskCounter.incrementAndGet();
			// Taken when the task is scheduled, so run can measure how late the task started
			// compared with its requested delay.
			this.startTime = TimeUtil.getElapsedTimeMillis();
			if (logger.isTraceEnabled())
				logger.trace(owner.getName() + " submitting task " + taskId + ", with execution delay: " + delay);
		}
		
		/**
		 * This class runs the scheduled task and reschedules it if necessary.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {
			// catch any Throwable for our logging, because we may have been invoked by our 
			// executor and we will most likely be swallowing and discarding any exceptions 
			// anyway.
			synchronized (this.owner) {
				long taskDelay = -1L;
				try {
					NDC.push(owner.getName());
					if (logger.isTraceEnabled())
						logger.trace(owner.getName() + " starting task " + taskId);
					// Lateness beyond the requested delay. Example: scheduled at 10000 with delay
					// 500 and started at 13000 gives waitTime 2500, which logs a warning.
					final long waitTime = TimeUtil.getElapsedTimeMillis() - (startTime + delay); 
					if (waitTime > 2000L)
						logger.warn("Task " + taskId + " was waiting longer than " + 2000 + " to start");
					// A task already queued when the user turned not ready is skipped, and it is
					// not rescheduled.
					if (owner.isReady())
						taskDelay = owner.executeTask();
				}
				catch (final Throwable e) {
					this.owner.handleException(e);
				}
				finally {
					if (logger.isTraceEnabled())
						logger.trace(owner.getName() + " task finished " + taskId);
					// An exception leaves taskDelay at -1, so a failing task stops its loop until
					// setReady(true) starts it again.
					if (taskDelay >= 0 && owner.isReady())
						owner.scheduleTask(taskDelay);
					NDC.pop();
					// remove clears the thread-local NDC stack so pooled threads don't keep this
					// owner's context.
					NDC.remove();
				}
			}
		}
	}
}
