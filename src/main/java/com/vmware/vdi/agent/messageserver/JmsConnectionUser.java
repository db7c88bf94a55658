package com.vmware.vdi.agent.messageserver;

import javax.jms.JMSException;

/**
 * A user of the JMS connection kept by a {@link JmsConnectionManager}: set up on each new
 * connection, made ready, and torn down before the connection goes.
 */
public interface JmsConnectionUser {

	/**
	 * Creates what this user needs on the manager's current connection.
	 */
	void setup() throws JMSException, IllegalStateException;

	/**
	 * Set true after each setup and false before teardown.
	 */
	void setReady(boolean state) throws IllegalStateException;

	boolean isReady();

	/**
	 * Releases what setup created, before the connection is closed.
	 */
	void teardown() throws JMSException, IllegalStateException;

	/**
	 * Marks this user as done for good, when the manager stops.
	 */
	void finished() throws JMSException, IllegalStateException;

	/**
	 * The manager that registered this user.
	 */
	JmsConnectionManager getManager();
}
