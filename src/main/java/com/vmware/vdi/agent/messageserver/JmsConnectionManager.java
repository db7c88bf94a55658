package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

/**
 * Keeps the agent's JMS connection to the first broker of the configuration that answers, and
 * sets its {@link JmsConnectionUser}s up on each new connection. The connection is made, and made
 * again after {@link #needReconnect()}, on a thread of its own.
 */
public class JmsConnectionManager implements Runnable {

	private final static Logger logger = Logger.getLogger(JmsConnectionManager.class);

	/**
	 * Pause before trying the brokers again when none answers.
	 */
	private final static long RETRY_MILLIS = 5000L;

	/**
	 * Shared by every manager in the process, so ids start at 1 and no two manager threads share a
	 * name.
	 */
	private final static AtomicInteger managerCount = new AtomicInteger();

	private final int id = managerCount.incrementAndGet();
	private final AgentJmsConfig config;
	private final ThreadPoolManager threadPoolManager = new ThreadPoolManager();
	private final AgentMessageSecurityHandler agentMessageSecurityHandler = new AgentMessageSecurityHandler(true);
	/**
	 * ConcurrentHashMap refuses null keys and values, so an entry needs both a message id and a
	 * value.
	 */
	private final Map destinationMap = new ConcurrentHashMap();
	private final Map encryptionMap = new ConcurrentHashMap();
	/**
	 * Not synchronized: add users before start(), since the manager thread and the connection's
	 * exception thread iterate it without a lock.
	 */
	private final List users = new ArrayList();
	/**
	 * A Thread starts once only, so start() may be called once per manager.
	 */
	private final Thread thread = new Thread(this, "JmsConnectionManager-" + id);
	private final Object lock = new Object();
	/**
	 * Volatile because users' threads read it in createTopicSession and the exception listener
	 * compares against it.
	 */
	private volatile TopicConnection connection;
	/**
	 * Read and written only under lock.
	 */
	private boolean reconnect;
	private boolean stopping;

	public JmsConnectionManager(final AgentJmsConfig config) {
		this.config = config;
	}

	/**
	 * Registers a user, to be set up in the order registered.
	 */
	protected final void addJmsConnectionUser(final JmsConnectionUser user) {
		users.add(user);
	}

	/**
	 * @return the registered user of the class, or null.
	 */
	public JmsConnectionUser getJmsConnectionUser(final Class type) {
		for (final Iterator it = users.iterator(); it.hasNext();) {
			final JmsConnectionUser user = (JmsConnectionUser)it.next();
			// Exact class match: a subclass of the type is not found, and the first registered
			// match wins.
			if (user.getClass() == type)
				return user;
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public AgentJmsConfig getConfig() {
		return config;
	}

	public ThreadPoolManager getThreadPoolManager() {
		return threadPoolManager;
	}

	public AgentMessageSecurityHandler getAgentMessageSecurityHandler() {
		return agentMessageSecurityHandler;
	}

	/**
	 * @return the reply-to destinations of the received requests, by JMS message id.
	 */
	public Map getDestinationMap() {
		return destinationMap;
	}

	/**
	 * @return the public encryption keys attached to the received requests, by JMS message id.
	 */
	public Map getEncryptionMap() {
		return encryptionMap;
	}

	public TopicSession createTopicSession(final boolean transacted, final int ackMode) throws JMSException {
		// Throws NullPointerException while no connection is open, between a close and the next
		// connect.
		return connection.createTopicSession(transacted, ackMode);
	}

	/**
	 * Tells the brokers which server, pool and zone a message comes from.
	 */
	public void addHeadersToOutgoingMessage(final Message message) throws JMSException {
		final String[][] headers = {
				{ "ServerDn", config.getServerDn() },
				{ "ServerPoolDn", config.getServerPoolDn() },
				{ "InfrastructureZone", config.getInfrastructureZone() } };
		// A null config value leaves its property off the message.
		for (int i = 0; i < headers.length; i++)
			if (headers[i][1] != null)
				message.setStringProperty(headers[i][0], headers[i][1]);
	}

	/**
	 * Asks for the users to be torn down and set up again on a new connection.
	 */
	public void needReconnect() {
		synchronized (lock) {
			// connect() clears the flag when it begins, so a request made during connect or setup
			// still brings one more cycle.
			reconnect = true;
			lock.notifyAll();
		}
	}

	public void start() {
		thread.start();
	}

	/**
	 * Ends the users, closes the connection and shuts the thread pool down; returns when done.
	 */
	public void stop() {
		synchronized (lock) {
			stopping = true;
			lock.notifyAll();
		}
		try {
			thread.join();
		}
		catch (final InterruptedException e) {
			// Keeps the interrupt for the caller; stop then returns without waiting for the thread
			// to end.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs after each connect, before the users are set up.
	 */
	protected void connected(final TopicConnection connection, final String brokerUri) throws Exception {
	}

	@Override
	public void run() {
		try {
			boolean stopped;
			do {
				final boolean going = connect() && setUsersGoing();
				synchronized (lock) {
					// Once going, waits without limit; otherwise waits RETRY_MILLIS and tries the
					// brokers again. A stop ends either wait.
					if (going)
						while (!reconnect && !stopping)
							lock.wait();
					else if (!stopping)
						lock.wait(RETRY_MILLIS);
					stopped = stopping;
				}
				// Also runs after a failed connect or setup, so teardown must cope with a user
				// that was never set up. Users go before the connection.
				stopUsers(stopped);
				closeConnection();
			} while (!stopped);
		}
		catch (final InterruptedException e) {
			logger.warn("JMS connection manager interrupted");
			stopUsers(true);
			closeConnection();
		}
		finally {
			// However the loop ends, later submits to the pool are rejected.
			threadPoolManager.shutdown();
			logger.info("JMS connection manager stopped");
		}
	}

	/**
	 * Connects to the first broker that answers, and runs {@link #connected}.
	 *
	 * @return false when no broker answered.
	 */
	private boolean connect() {
		synchronized (lock) {
			reconnect = false;
		}
		for (final Iterator it = config.getBrokers().iterator(); it.hasNext();) {
			final String brokerUri = (String)it.next();
			try {
				final TopicConnection current = new ActiveMQConnectionFactory(brokerUri).createTopicConnection();
				// Set before start() so the listener's check matches; exceptions from a connection
				// already replaced are ignored.
				connection = current;
				current.setExceptionListener(new ExceptionListener() {
					@Override
					public void onException(final JMSException exception) {
						if (current == connection)
							notifyUsers(exception);
					}
				});
				current.start();
				// A throw here or in connected() closes this connection and moves on to the next
				// broker.
				config.configureMessageSecurity(agentMessageSecurityHandler);
				connected(current, brokerUri);
				logger.info("Connected to broker " + brokerUri);
				return true;
			}
			catch (final Exception e) {
				logger.warn("Unable to connect to broker " + brokerUri + ": " + e.getMessage());
				logger.debug("Connection failure", e);
				closeConnection();
			}
		}
		// Also reached when the broker list is empty.
		logger.warn("No broker answered, trying again in " + RETRY_MILLIS + " ms");
		return false;
	}

	/**
	 * Runs on the JMS client's thread. Only users that are ExceptionListeners are told.
	 */
	private void notifyUsers(final JMSException exception) {
		logger.warn("JMS connection failed: " + exception.getMessage());
		for (final Iterator it = users.iterator(); it.hasNext();) {
			final Object user = it.next();
			if (user instanceof ExceptionListener)
				((ExceptionListener)user).onException(exception);
		}
	}

	/**
	 * @return false when a user could not be set up.
	 */
	private boolean setUsersGoing() {
		// The first failing user ends the loop. Those set up before it stay ready until stopUsers.
		try {
			for (final Iterator it = users.iterator(); it.hasNext();) {
				final JmsConnectionUser user = (JmsConnectionUser)it.next();
				user.setup();
				user.setReady(true);
			}
			return true;
		}
		catch (final Exception e) {
			logger.error("Unable to set up the JMS connection users: " + e.getMessage());
			logger.debug("Setup failure", e);
			return false;
		}
	}

	private void stopUsers(final boolean finish) {
		for (final Iterator it = users.iterator(); it.hasNext();) {
			final JmsConnectionUser user = (JmsConnectionUser)it.next();
			// Caught per user, so one failure does not keep the rest from stopping.
			try {
				if (user.isReady())
					user.setReady(false);
				// A running task holds the user's monitor: its send ends before the session closes.
				synchronized (user) {
					user.teardown();
				}
				// True only on the last pass, when the manager stops.
				if (finish)
					user.finished();
			}
			catch (final Exception e) {
				logger.warn("Unable to stop JMS connection user: " + e.getMessage());
				logger.debug("Stop failure", e);
			}
		}
	}

	private void closeConnection() {
		final TopicConnection current = connection;
		// Cleared before close, so the listener no longer matches and errors from closing are not
		// passed on. A second call finds null and does nothing.
		connection = null;
		if (current != null)
			try {
				current.close();
			}
			catch (final JMSException e) {
				logger.debug("Unable to close JMS connection", e);
			}
	}
}
