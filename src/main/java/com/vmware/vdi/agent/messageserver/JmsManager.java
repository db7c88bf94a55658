package com.vmware.vdi.agent.messageserver;

import java.util.List;

import javax.jms.TopicConnection;

/**
 * The agent's JMS connection manager: certificate upkeep, requests, replies and session reports,
 * over a connection on which the agent is paired first.
 */
public class JmsManager extends JmsConnectionManager {

	private final Main main;

	public JmsManager(final Main main, final AgentJmsConfig config) {
		super(config);
		this.main = main;
		// Users are set up in this order on each connection, and stopped in this order too.
		addJmsConnectionUser(new AgentCertificateGeneration(this));
		addJmsConnectionUser(new TopicMessageManager(this));
		addJmsConnectionUser(new TopicMessageResponder(this));
		addJmsConnectionUser(new AsyncSessionReporter(this));
	}

	/**
	 * Pairs the agent with the brokers, sending the thumbprints of its certificates.
	 */
	@Override
	protected void connected(final TopicConnection connection, final String brokerUri) throws Exception {
		// Runs on each connect, before the users' setup. A throw here makes connect try the next
		// broker.
		final AgentJmsConfig config = getConfig();
		final List thumbprints = config.getCertificateManager().freshenCertificates(config.getIdentity().toString());
		config.pairOverJms(main, connection, thumbprints, false, brokerUri);
	}
}
