// Stands in for the connection server: its JMS broker, and its answers to pairing and thumbprint updates.
package standin;

import com.vmware.vdi.agent.messageserver.AgentMessageSecurityHandler;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.MessageSecurityKeyStore;

import java.io.File;
import java.security.KeyPair;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import net.propero.workspace.windowsagent.properties.WSProperties;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

/**
 * An embedded broker on a loopback URI that answers each CHANGEKEY on topic desktopcontrol with
 * CHANGEKEYREPLY, and each ThumbprintUpdate on topic JmsSecurity with ThumbprintUpdateReply: RESULT
 * OK, signed as BROKER. At start it writes its broker public key into the Node Manager hive under
 * agent.data, as the real server hands it to the agent at install.
 */
public final class ConnectionServer implements MessageListener, AutoCloseable {

	private final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
	private final AgentMessageSecurityHandler signer = new AgentMessageSecurityHandler(true);
	private final String brokerThumbprint;
	private final TopicConnection connection;
	private final TopicSession session;
	private final TopicPublisher publisher;

	public ConnectionServer(final String uri, final KeyPair brokerKeys) throws Exception {
		final ConfigurationImpl configuration = new ConfigurationImpl();
		configuration.setBrokerInstance(new File(System.getProperty("agent.data", "agent-data"), "broker"));
		broker.setConfiguration(configuration.setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("tcp", uri));
		broker.start();
		if (!broker.getActiveMQServer().isActive()) {
			broker.stop();
			throw new IllegalStateException("The broker could not start on " + uri);
		}
		signer.configure(MessageSecurityHandler.MSSecMode.ENHANCED, MessageSecurityKeyStore.BrokerIdentity, brokerKeys.getPrivate(),
				brokerKeys.getPublic(), null);
		brokerThumbprint = new Thumbprint(brokerKeys.getPublic().getEncoded()).toString();
		new WSProperties("Node Manager", true).setProperty("Broker Public Key", JMSMessageSecurity.keyToString(brokerKeys.getPublic()));

		connection = new ActiveMQConnectionFactory(uri).createTopicConnection();
		session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		publisher = session.createPublisher(null);
		session.createSubscriber(session.createTopic("desktopcontrol")).setMessageListener(this);
		session.createSubscriber(session.createTopic("JmsSecurity")).setMessageListener(this);
		connection.start();
	}

	@Override
	public void onMessage(final Message request) {
		try {
			final String type = request.getJMSType();
			final String replyType = "CHANGEKEY".equals(type) ? "CHANGEKEYREPLY" : "ThumbprintUpdate".equals(type) ? "ThumbprintUpdateReply" : null;
			if (replyType == null || request.getJMSReplyTo() == null)
				return;
			System.out.println("Answering " + type + " from " + request.getStringProperty("MsSigner") + ", SSL thumbprints "
					+ request.getStringProperty("SSLTHUMBPRINTS"));
			final TextMessage reply = session.createTextMessage();
			reply.setJMSType(replyType);
			reply.setStringProperty("RESULT", "OK");
			if ("CHANGEKEYREPLY".equals(replyType))
				reply.setStringProperty("BROKERTHUMBPRINTS", brokerThumbprint);
			JMSMessageSecurity.signWithHandler(reply, signer);
			publisher.publish((Topic)request.getJMSReplyTo(), reply);
		}
		catch (final Exception e) {
			System.out.println("Unable to answer request: " + e);
		}
	}

	@Override
	public void close() throws Exception {
		connection.close();
		broker.stop();
	}

	/**
	 * Runs until Ctrl-C; the argument is the broker URI, tcp://127.0.0.1:61616 by default.
	 */
	public static void main(final String[] args) throws Exception {
		final ConnectionServer server = new ConnectionServer(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616",
				JMSMessageSecurity.makeKeyPair());
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					server.close();
				}
				catch (final Exception e) {
					System.out.println("Unable to stop: " + e);
				}
			}
		});
		System.out.println("Connection server stand-in running; Ctrl-C stops it");
	}
}
