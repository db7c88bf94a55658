/*
 * Runs a JmsManager against a ConnectionServer on a free loopback port and checks each of its four
 * connection users from a test-side session on the same broker. The tests cover pairing,
 * thumbprint updates, certificate cycling, request filtering, signed and encrypted replies,
 * session reports and reconnects. startServer writes the registry settings and the broker keys
 * before startAgent builds the config, so init sees them. startAgent returns only once every user
 * is ready. stopAll stops the manager before it closes the test connection and the server, so the
 * users are finished while the broker is still up.
 */
package com.vmware.vdi.agent.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.MessageSecurityKeyStore;
import com.vmware.vdi.mfwj.MessageHandler;
import com.vmware.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.util.concurrent.Callable;

import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.propero.workspace.windowsagent.properties.WSProperties;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import standin.ConnectionServer;

/**
 * The agent's jobs, run by a JmsManager against the connection server stand-in on loopback;
 * requests are published as the connection server would, signed with its broker key.
 */
public class JmsManagerTest {

	private static final String SERVER_DN = "cn=desktop1,dc=example";
	private static final String POOL_DN = "cn=pool1,dc=example";
	/**
	 * The users that JmsManager registers, in its order. startAgent waits for each of them, and
	 * the stop test checks each of them.
	 */
	private static final Class[] USERS = { AgentCertificateGeneration.class, TopicMessageManager.class, TopicMessageResponder.class,
			AsyncSessionReporter.class };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(90);

	private WSProperties nodeManager;
	private KeyPair brokerKeys;
	private ConnectionServer server;
	private TopicConnection connection;
	private TopicSession session;
	/**
	 * Signs requests with the broker identity and key, as the brokers do. It is also used to check
	 * and decrypt the agent's replies.
	 */
	private AgentMessageSecurityHandler broker;
	private AgentRegistryConfig config;
	private JmsManager manager;
	/**
	 * Collects MessageHandler log lines so that the report tests can count "SendSessionReport".
	 */
	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

	@Before
	public void startServer() throws Exception {
		System.setProperty("agent.data", folder.getRoot().getPath());
		final String uri;
		// Port 0 lets the system pick a free port. The socket is closed at once so the
		// ConnectionServer can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			uri = "tcp://127.0.0.1:" + socket.getLocalPort();
		}
		// The configuration lists one broker URI, so connect() tries only this server.
		new WSProperties("Agent\\Configuration", true).setProperty("Broker", uri);
		nodeManager = new WSProperties("Node Manager", true);
		nodeManager.setProperty("Agent Identity", "agent1");
		nodeManager.setProperty("Server DN", SERVER_DN);
		nodeManager.setProperty("Server Pool DN", POOL_DN);
		nodeManager.setProperty("MS Mode", "ENHANCED");
		brokerKeys = JMSMessageSecurity.makeKeyPair();
		server = new ConnectionServer(uri, brokerKeys);
		connection = new ActiveMQConnectionFactory(uri).createTopicConnection();
		connection.start();
		session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		broker = new AgentMessageSecurityHandler(true);
		broker.configure(MessageSecurityHandler.MSSecMode.ON, MessageSecurityKeyStore.BrokerIdentity, brokerKeys.getPrivate(),
				brokerKeys.getPublic(), null);
		// Removed again in stopAll, so appenders do not pile up on the shared logger across tests.
		org.apache.log4j.Logger.getLogger(MessageHandler.class).addAppender(appender);
	}

	@After
	public void stopAll() throws Exception {
		org.apache.log4j.Logger.getLogger(MessageHandler.class).removeAppender(appender);
		// The manager is null when a test fails before startAgent.
		if (manager != null)
			manager.stop();
		connection.close();
		server.close();
	}

	private void startAgent() throws Exception {
		config = new AgentRegistryConfig();
		config.init();
		manager = new JmsManager(new Main(), config);
		manager.start();
		// Polls every 50 ms until all four users report ready after setup.
		waitFor(() -> {
			for (final Class type : USERS)
				if (!user(type).isReady())
					return false;
			return true;
		});
	}

	private static void waitFor(final Callable<Boolean> condition) throws Exception {
		while (!condition.call())
			Thread.sleep(50);
	}

	private AbstractJmsConnectionUser user(final Class type) {
		return (AbstractJmsConnectionUser)manager.getJmsConnectionUser(type);
	}

	private TopicSubscriber subscribe(final String topic) throws Exception {
		return session.createSubscriber(session.createTopic(topic));
	}

	/**
	 * Skips messages of other JMS types on the same topic. After 30 s with no match it gets null,
	 * and the assertion fails naming the type.
	 */
	private static TextMessage receive(final TopicSubscriber subscriber, final String type) throws Exception {
		Message message;
		do
			message = subscriber.receive(30000);
		while (message != null && !type.equals(message.getJMSType()));
		assertNotNull("no " + type, message);
		return (TextMessage)message;
	}

	/**
	 * @return a request of the type and text, signed by the signer (unsigned for null).
	 */
	private TextMessage request(final String type, final String text, final MessageSecurityHandler signer) throws Exception {
		final TextMessage message = session.createTextMessage(text);
		message.setJMSType(type);
		// A null signer leaves the request unsigned, which the drop tests rely on.
		if (signer != null)
			JMSMessageSecurity.signWithHandler(message, signer);
		return message;
	}

	private TopicSubscriber repliesTo(final Message request) throws Exception {
		// The subscriber is made before the request is published, because a non-durable topic
		// subscriber does not get messages sent before it existed.
		final TemporaryTopic replyTo = session.createTemporaryTopic();
		request.setJMSReplyTo(replyTo);
		return session.createSubscriber(replyTo);
	}

	private void publish(final Message message) throws Exception {
		// The agent listens on the pool DN and the server DN joined by a dot, here
		// "cn=pool1,dc=example.cn=desktop1,dc=example".
		session.createPublisher(session.createTopic(POOL_DN + "." + SERVER_DN)).publish(message);
	}

	private String retrieveText() throws Exception {
		return ((TopicMessageManager)user(TopicMessageManager.class)).retrieveMessage().getMessageText();
	}

	private void reply(final ComponentMessage request) throws Exception {
		final ComponentResponse response = new ComponentResponse();
		// The agent finds where to send the reply by this JMS message id, which keys the manager's
		// destination and encryption maps.
		response.setReplyToJMSMsgId(request.getJMSMessageId());
		response.setMessageText("<REPLY/>");
		((TopicMessageResponder)user(TopicMessageResponder.class)).putMessage(response);
	}

	private String activeThumbprints() throws Exception {
		// The thumbprints of agent1's certificates in the agent's store at this moment, as a List
		// string such as "[x, y]".
		return new SwiftMQCertificateManager("Agent", "PendingAgent").getCertificateThumbprints("agent1", true).toString();
	}

	@Test
	public void startsItsUsersAndFinishesThemOnStop() throws Exception {
		startAgent();
		// stop joins the manager thread, which ends the users with finish set, so each one is no
		// longer ready and is finished.
		manager.stop();
		for (final Class type : USERS) {
			assertFalse(user(type).isReady());
			assertTrue(user(type).isFinished());
		}
	}

	@Test
	public void pairsAnUnpairedAgent() throws Exception {
		// Subscribed before startAgent, because pairing runs in connected() before any user is set
		// up, so CHANGEKEY is sent before startAgent returns.
		final TopicSubscriber desktopControl = subscribe("desktopcontrol");
		startAgent();
		final TextMessage changeKey = receive(desktopControl, "CHANGEKEY");
		assertEquals(SERVER_DN, changeKey.getStringProperty("SERVERDN"));
		assertEquals(JMSMessageSecurity.keyToString(config.getPublicKey()), changeKey.getStringProperty("PUBLICKEY"));
		assertTrue(config.isPaired());
		// Pairing records the thumbprint of the broker's public key encoding.
		assertEquals(new Thumbprint(brokerKeys.getPublic().getEncoded()).toString(), config.getBrokerSSLCertificateThumbprint());
		assertFalse(nodeManager.getProperty("Agent Key Reference", "").isEmpty());
	}

	@Test
	public void skipsPairingWhenAlreadyPaired() throws Exception {
		new AgentRegistryConfig().init();
		// Copying the generated reference into the agent key reference makes the config count as
		// paired, so connected() sends no CHANGEKEY. The 500 ms receive must then come back empty.
		nodeManager.setProperty("Agent Key Reference", nodeManager.getProperty("Generated Key Reference"));
		final TopicSubscriber desktopControl = subscribe("desktopcontrol");
		startAgent();
		assertNull(desktopControl.receive(500));
	}

	@Test
	public void sendsTheThumbprintsOfANewCertificate() throws Exception {
		final TopicSubscriber jmsSecurity = subscribe("JmsSecurity");
		startAgent();
		final TextMessage update = receive(jmsSecurity, "ThumbprintUpdate");
		assertEquals("agent1", update.getStringProperty("IDENTITY"));
		// SSLTHUMBPRINTS holds no brackets, so the test adds them to match the List string. With
		// several thumbprints, ";" separates them (see the update check further down).
		assertEquals(activeThumbprints(), "[" + update.getStringProperty("SSLTHUMBPRINTS") + "]");
	}

	@Test
	public void rejectsOverridesBelowTheirMinimum() throws Exception {
		nodeManager.setProperty("SSL Certificate Key Size", "512");
		nodeManager.setProperty("SSL Certificate Key Check Interval", "30");
		final TopicSubscriber desktopControl = subscribe("desktopcontrol");
		final TopicSubscriber jmsSecurity = subscribe("JmsSecurity");
		startAgent();
		// a 512-bit key size taken up would replace the certificate made at pairing
		assertEquals(receive(desktopControl, "CHANGEKEY").getStringProperty("SSLTHUMBPRINTS"),
				receive(jmsSecurity, "ThumbprintUpdate").getStringProperty("SSLTHUMBPRINTS"));
		// executeTask must not return 30000, the value the 30 s check interval would give if it
		// were taken up.
		assertNotEquals(30000L, ((AgentCertificateGeneration)user(AgentCertificateGeneration.class)).executeTask());
	}

	@Test
	public void cyclesTheCertificateAndAnswersTheRequest() throws Exception {
		startAgent();
		final String before = activeThumbprints();
		final TextMessage cycle = request("CycleJmsCertificate", "<REQUEST><ID>42</ID></REQUEST>", broker);
		final TopicSubscriber replies = repliesTo(cycle);
		publish(cycle);
		final TextMessage response = (TextMessage)replies.receive(30000);
		// The reply must echo the ID 42 taken from the request body, and the active thumbprints
		// must change after the cycle.
		assertTrue(response.getText(), response.getText().contains("<TERMINALRESPONSE>   <ID>42</ID>"));
		assertNotEquals(before, activeThumbprints());
	}

	@Test
	public void retriesCertificateChangesThatTheBrokersDidNotConfirm() throws Exception {
		final TopicSubscriber jmsSecurity = subscribe("JmsSecurity");
		startAgent();
		receive(jmsSecurity, "ThumbprintUpdate");
		final AgentCertificateGeneration certificates = (AgentCertificateGeneration)user(AgentCertificateGeneration.class);
		final String before = activeThumbprints();
		// a closed session leaves the brokers out of reach
		certificates.getSession().close();
		certificates.cycleCertificate();
		// With the session closed, the cycle cannot reach the brokers, so the active thumbprints
		// stay as they were.
		assertEquals(before, activeThumbprints());
		// the pending certificate changes the thumbprints: their update fails too, and is sent after a reconnect
		certificates.executeTask();
		// The reconnect sets every user up again with a new session, and the update that failed is
		// sent over that session.
		manager.needReconnect();
		assertEquals(new SwiftMQCertificateManager("Agent", "PendingAgent").getCertificateThumbprints("agent1", false).toString(),
				"[" + receive(jmsSecurity, "ThumbprintUpdate").getStringProperty("SSLTHUMBPRINTS").replace(";", ", ") + "]");
	}

	@Test
	public void storesReconfiguredBrokerThumbprints() throws Exception {
		startAgent();
		publish(request("ReconfigureThumbprints", "aa11;bb22", broker));
		// Requests are handled on the agent's own threads, so the test polls until the body
		// "aa11;bb22" is stored unchanged.
		waitFor(() -> "aa11;bb22".equals(config.getBrokerSSLCertificateThumbprint()));
	}

	@Test
	public void queuesASignedRequest() throws Exception {
		startAgent();
		publish(request("Request", "<REQUEST/>", broker));
		assertEquals("<REQUEST/>", retrieveText());
	}

	@Test
	public void dropsARequestForAnotherServer() throws Exception {
		startAgent();
		final TextMessage other = request("Request", "other", broker);
		// This ServerDn differs from SERVER_DN. The request is published before "mine", so
		// retrieving "mine" first shows it was dropped rather than queued.
		other.setStringProperty("ServerDn", "cn=desktop2,dc=example");
		publish(other);
		publish(request("Request", "mine", broker));
		assertEquals("mine", retrieveText());
	}

	@Test
	public void dropsUnsignedAndForgedRequests() throws Exception {
		startAgent();
		final AgentMessageSecurityHandler forger = new AgentMessageSecurityHandler(true);
		forger.configure(MessageSecurityHandler.MSSecMode.ON, MessageSecurityKeyStore.BrokerIdentity,
				JMSMessageSecurity.makeKeyPair().getPrivate(), brokerKeys.getPublic(), null);
		publish(request("Request", "unsigned", null));
		publish(request("Request", "forged", forger));
		publish(request("Request", "signed", broker));
		// Only the correctly signed request may reach the queue, so it is the first one retrieved.
		assertEquals("signed", retrieveText());
	}

	@Test
	public void sendsASignedEncryptedReply() throws Exception {
		startAgent();
		final TextMessage request = request("Request", "<REQUEST/>", broker);
		final TopicSubscriber replies = repliesTo(request);
		// Attaches the broker's public encryption key, which the agent then uses to encrypt the
		// reply text.
		JMSMessageSecurity.addPublicEncryptionKey(request, broker);
		publish(request);
		reply(((TopicMessageManager)user(TopicMessageManager.class)).retrieveMessage());

		final TextMessage reply = (TextMessage)replies.receive(30000);
		// Set by addHeadersToOutgoingMessage from the configured server DN.
		assertEquals(SERVER_DN, reply.getStringProperty("ServerDn"));
		// The body is encrypted on the wire, so it must not equal the plain text.
		assertNotEquals("<REPLY/>", reply.getText());
		// The broker learns the agent's public key so it can check the signature, and then
		// decrypts with its own private encryption key.
		broker.addPublicKey(new Identity("agent1"), config.getPublicKey());
		assertTrue(JMSMessageSecurity.validateAndCheckWithHandler(reply, "agent1", broker));
		JMSMessageSecurity.decryptIfNeeded(reply, broker.getMyPrivateEncryptionKey());
		assertEquals("<REPLY/>", reply.getText());
	}

	@Test
	public void sendsAReplyAgainAfterAFailedSend() throws Exception {
		startAgent();
		final TextMessage request = request("Request", "<REQUEST/>", broker);
		final TopicSubscriber replies = repliesTo(request);
		publish(request);
		final ComponentMessage received = ((TopicMessageManager)user(TopicMessageManager.class)).retrieveMessage();
		// no key to sign with fails the send, until the reconnect that the failure asks for
		manager.getAgentMessageSecurityHandler().configure(MessageSecurityHandler.MSSecMode.ENHANCED, new Identity("agent1"), null,
				brokerKeys.getPublic(), null);
		reply(received);
		// Comes back only after the failed send has led to a reconnect and the reply has been sent
		// again.
		assertNotNull(replies.receive(30000));
	}

	@Test
	public void postsASessionReportWhenReady() throws Exception {
		startAgent();
		// No time limit applies other than the Timeout rule.
		waitFor(() -> log.toString().contains("SendSessionReport to DesktopManager"));
	}

	@Test
	public void setsItsUsersUpAgainOnReconnect() throws Exception {
		startAgent();
		final TopicMessageManager topics = (TopicMessageManager)user(TopicMessageManager.class);
		final TopicSession before = topics.getSession();
		manager.needReconnect();
		waitFor(() -> topics.isReady() && topics.getSession() != null && topics.getSession() != before
				&& user(AsyncSessionReporter.class).isReady());
		publish(request("Request", "after", broker));
		assertEquals("after", retrieveText());
	}

	@Test
	public void keepsOneReportLoopAcrossReconnects() throws Exception {
		nodeManager.setProperty("AsyncSessionSeconds", "5");
		startAgent();
		final AbstractJmsConnectionUser reporter = user(AsyncSessionReporter.class);
		// Three reconnects in a row. Each one starts a new report loop, and ThreadPoolManager
		// cancels the previous loop of the same user.
		for (int i = 0; i < 3; i++) {
			final TopicSession before = reporter.getSession();
			manager.needReconnect();
			waitFor(() -> reporter.isReady() && reporter.getSession() != before);
		}
		// Counts only the log lines written after the last reconnect.
		final int start = log.getBuffer().length();
		Thread.sleep(5000);
		// one loop reports every 3.75 to 5 s, so twice at most in 5 s
		assertTrue(log.toString().substring(start).split("SendSessionReport", -1).length <= 3);
	}
}
