// Replaces the product's broker update helper: a signed request on a topic, and the brokers' signed replies.
package com.vmware.vdi.messagesecurity.swiftmq;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.MessageSecurityKeyStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class BrokerUpdateUtility {

	private static final Logger logger = Logger.getLogger(BrokerUpdateUtility.class);

	/**
	 * Tells whether to go on waiting for replies.
	 */
	public interface LoopChecker {
		boolean isRunning();
	}

	private final TopicSession session;
	private final String topic;
	private final String requestType;
	private final String replyType;
	private final MessageSecurityHandler handler;
	private final int expectedReplies;
	private final long timeoutMillis;
	private final long ttlMillis;
	private final Map toSend = new LinkedHashMap();
	private final Map received = new HashMap();
	private boolean ok;

	public BrokerUpdateUtility(final TopicSession session, final String topic, final String requestType, final String replyType,
			final MessageSecurityHandler handler, final int expectedReplies, final long timeoutMillis) {
		this(session, topic, requestType, replyType, handler, expectedReplies, timeoutMillis, 0L);
	}

	public BrokerUpdateUtility(final TopicSession session, final String topic, final String requestType, final String replyType,
			final MessageSecurityHandler handler, final int expectedReplies, final long timeoutMillis, final long ttlMillis) {
		this.session = session;
		this.topic = topic;
		this.requestType = requestType;
		this.replyType = replyType;
		this.handler = handler;
		this.expectedReplies = expectedReplies;
		this.timeoutMillis = timeoutMillis;
		this.ttlMillis = ttlMillis;
	}

	public void addParameterToSend(final String name, final String value) {
		toSend.put(name, value);
	}

	/**
	 * Names a parameter to take from an OK reply.
	 */
	public void addParameterToReceive(final String name) {
		received.put(name, null);
	}

	/**
	 * Publishes the signed request and collects the brokers' replies until the expected number came,
	 * the timeout passed or the checker stops.
	 */
	public void updateOverJms(final LoopChecker checker) throws JMSException, MessageSecurityException, InterruptedException {
		final TemporaryTopic replyTopic = session.createTemporaryTopic();
		final TopicSubscriber subscriber = session.createSubscriber(replyTopic);
		final TopicPublisher publisher = session.createPublisher(session.createTopic(topic));
		try {
			final TextMessage request = session.createTextMessage();
			request.setJMSType(requestType);
			request.setJMSReplyTo(replyTopic);
			for (final Iterator it = toSend.entrySet().iterator(); it.hasNext();) {
				final Map.Entry parameter = (Map.Entry)it.next();
				request.setStringProperty((String)parameter.getKey(), (String)parameter.getValue());
			}
			JMSMessageSecurity.signWithHandler(request, handler);
			if (ttlMillis > 0)
				publisher.setTimeToLive(ttlMillis);
			publisher.publish(request);
			logger.debug("Sent " + requestType + " on " + topic);

			final long deadline = System.currentTimeMillis() + timeoutMillis;
			int replies = 0;
			long left;
			while (replies < expectedReplies && checker.isRunning() && (left = deadline - System.currentTimeMillis()) > 0) {
				if (Thread.interrupted())
					throw new InterruptedException("Interrupted waiting for " + replyType);
				final Message reply = subscriber.receive(Math.min(left, 1000L));
				if (reply == null || !replyType.equals(reply.getJMSType()))
					continue;
				if (!JMSMessageSecurity.validateAndCheckWithHandler(reply, MessageSecurityKeyStore.BrokerIdentity.toString(), handler)) {
					logger.warn("Ignoring " + replyType + " that is not signed by the broker");
					continue;
				}
				replies++;
				if ("OK".equals(reply.getStringProperty("RESULT")) && !ok) {
					ok = true;
					for (final Iterator it = received.keySet().iterator(); it.hasNext();) {
						final String name = (String)it.next();
						received.put(name, reply.getStringProperty(name));
					}
				}
			}
			logger.debug("Received " + replies + " of " + expectedReplies + " " + replyType + " replies");
		}
		finally {
			publisher.close();
			subscriber.close();
			replyTopic.delete();
		}
	}

	/**
	 * As {@link #updateOverJms(LoopChecker)}, logging a failure instead of throwing it.
	 */
	public void safeUpdateOverJms(final LoopChecker checker) {
		try {
			updateOverJms(checker);
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.warn(requestType + " interrupted");
		}
		catch (final Exception e) {
			logger.warn(requestType + " failed: " + e.getMessage());
			logger.debug(requestType + " failed", e);
		}
	}

	public boolean okResponseReceived() {
		return ok;
	}

	/**
	 * @return the parameter of the OK reply, or null.
	 */
	public String getReceivedParameter(final String name) {
		return (String)received.get(name);
	}
}
