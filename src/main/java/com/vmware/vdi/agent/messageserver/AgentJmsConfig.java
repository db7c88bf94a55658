package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.vmware.vdi.messagesecurity.swiftmq.BrokerUpdateUtility;
import com.vmware.vdi.messagesecurity.swiftmq.DaasSwiftMQCertificateManager;
import com.vmware.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.vmware.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.vmware.vdi.ssl.CertificateManager;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * AgentJmsConfig is an abstract class that provides access to Agent configuration related to 
 * JMS (Java Messaging Service) and message security.
 * This class must be implemented for use by the JmsConnectionManager infrastructure.
 */
public abstract class AgentJmsConfig {
	private final static Logger logger = Logger.getLogger(AgentJmsConfig.class);
	/**
	 * In seconds; AgentCertificateGeneration rejects values below 60.
	 */
	public final static int DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL = 300;            // 5 mins
	public final static int DEFAULT_SSL_CERTIFICATE_KEY_SIZE = 2048;
	public final static int DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD = 180;
	private int sslCertificateKeyCheckInterval = DEFAULT_SSL_CERTIFICATE_KEY_CHECK_INTERVAL;
	private int sslCertificateValidityPeriod = DEFAULT_SSL_CERTIFICATE_VALIDITY_PERIOD;
	private TimeUnit sslCertificateValidityPeriodUnits = TimeUnit.DAYS;

	public abstract void init();

	/**
	 * Configures the given message security handler with this configuration's mode, identity and keys.
	 * 
	 * @param handler the agent message security handler to configure.
	 * @throws MessageSecurityException if the handler cannot be configured.
	 */
	public void configureMessageSecurity(final AgentMessageSecurityHandler handler) throws MessageSecurityException {
		final PrivateKey privateKey = getPrivateKey();
		handler.configure(getMsMode(), getIdentity(), privateKey, getBrokerPublicKey(), null);
	}

	/**
	 * Returns the time in seconds that we are to wait for an asynchronous session.
	 * @return the time to wait for an asynchronous session or a non zero value.
	 */
	public abstract int getAsyncSessionSeconds();

	/**
	 * Get the broker's public key
	 * 
	 * @return broker public key or 'null' if a public key is not configured.
	 */
	public abstract PublicKey getBrokerPublicKey();

	/**
	 * Get the SHA-256 thumbprint of the signing key used for the current broker SSL certificate.
	 * @return the signing key thumbprint or 'null' if a key thumbprint is not configured.
	 */
	public abstract String getBrokerSSLCertificateThumbprint();

	/**
	 * Return a Collection of Broker URIs to which this Agent can connect
	 * 
	 * @return Collection of broker URIs
	 */
	public abstract Collection getBrokers();

	/**
	 * Return a newly generated message security key pair.
	 * 
	 * @return     an agent key pair for initial signing operation.
	 */
	protected KeyPair getGeneratedKeyPair() {
		// Key generation failure is fatal and is rethrown unchecked, so callers cannot go on
		// without a key pair.
		try {
			return JMSMessageSecurity.makeKeyPair();
		}
		catch (final MessageSecurityException e) {
			logger.fatal("Unable to generate required keypair: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public abstract Identity getIdentity();

	public abstract String getInfrastructureZone();

	/**
	 * Get the legacy private key.
	 * 
	 * @return legacy private key or 'null' if one is not configured.
	 */
	protected abstract PrivateKey getLegacyPrivateKey();

	/**
	 * Get the message security mode.
	 * 
	 * @return message security mode.
	 */
	public abstract MessageSecurityHandler.MSSecMode getMsMode();

	/**
	 * Get the agent's private key.
	 * 
	 * @return agent private key or 'null' if a private key is not configured.
	 */
	public abstract PrivateKey getPrivateKey();

	/**
	 * Get the agent's public key.
	 * 
	 * @return agent public key or 'null' if a public key is not configured.
	 */
	public abstract PublicKey getPublicKey();

	/**
	 * Return the stored agent SSL certificate thumbprint.
	 * 
	 * @return stored SSL certificate thumbprint.
	 */
	public abstract String getAgentSSLCertificateThumbprint();

	/**
	 * Set the agent SSL certificate thumbprint.
	 * 
	 * @param thumbprint certificate thumbprint.
	 */
	public abstract void setAgentSSLCertificateThumbprint(String thumbprint);

	/**
	 * Get the distinguished name of the connection server.
	 * 
	 * @return connection server distinguished name or null, if not specified.
	 */
	public abstract String getServerDn();

	/**
	 *
	 * @return FQDN of connection server (may return null if not supported by configuration)
	 */
	public abstract String getServerDnsName();

	/**
	 * Get the distinguished name of the server pool.
	 * 
	 * @return server pool distinguished name
	 */
	public abstract String getServerPoolDn();
	
	/**
	 * Get the check interval for SSL certificate/key compliance for the JMS connection.
	 * 
	 * @return time in seconds
	 */
	public int getSSLCertificateKeyCheckInterval() {
		return sslCertificateKeyCheckInterval;
	}

	/**
	 * Indicates the preferred keysize for the SSL certificate/key-pair.
	 * 
	 * @return keysize. 
	 */
	public int getSSLCertificateKeysize() {
		return DEFAULT_SSL_CERTIFICATE_KEY_SIZE;
	}

	/**
	 * Returns a stored identity that has not been cached for identity lookup.
	 * 
	 * @return noncached identity, or null by default
	 */
	public Identity getNonCachedIdentity() {
		return null;
	}

	/**
	 * Get the validity period for new SSL certificates for the JMS connection,
	 * in the units given by {@link #getSSLCertificateValidityPeriodUnits()}.
     * 
	 * @return validity period
	 */
	public int getSSLCertificateValidityPeriod() {
		return sslCertificateValidityPeriod;
	}

	/**
	 * Get the validity period units (e.g. hours, days, etc.) for new SSL certificates for the JMS connection.
     * 
	 * @return validity period units
	 */
	public TimeUnit getSSLCertificateValidityPeriodUnits() {
		return sslCertificateValidityPeriodUnits;
	}

	/**
	 * Indicates if this agent is registered with the connection server.
	 * 
	 * @return Indicates if this agent is registered with the connection server.
	 */
	public abstract boolean isManaged();

	/**
	 * Indicates if this agent has exchanged and stored session keys with the connection server.
	 * 
	 * @return Indicates if this agent has exchanged and stored session keys with the connection server.
	 */
	public abstract boolean isPaired();

	/**
	 * Pair the Agent side over JMS.
	 * 
	 * @param main          Main object used to determine agent running state.
	 * @param connection    topic connection used for JMS operations.
	 * @param thumbprints   SSL connection server certificate thumbprint collection.
	 * @param rePairing     Indicates if re-pairing (should always re-pair with the connection server).
	 * @param brokerUri     The URI to be broker activating
	 * 
     * @throws MessageSecurityException if signing or verifying fails.
     * @throws JMSException if a JMS error occurs (subject to reset).
	 */
	public void pairOverJms(final Main main, final TopicConnection connection, final List thumbprints, final boolean rePairing, final String brokerUri)
			throws MessageSecurityException, JMSException, InterruptedException {
		// pair over JMS if either the Agent is not paired or we're explicitly re-pairing (re-mangage operation)
		if (isPaired() && !rePairing) {
			logger.debug("Skipping pair operation: already paired");
			return;
		}
		if (isDaaSAgent()) {
			if (isDaaSLegacyPairingMode()) {
				logger.debug("Skipping pair operation: DaaS agent is using legacy pairing mechanism.");
				return;
			}
			logger.debug("Daas mode detected, proceeding with pairing");
		}

		logger.info("Attempting to securely pair agent for JMS communication");

		PrivateKey privateKey;
		// When not yet paired, the legacy key signs the request if one exists, otherwise the new
		// private key does; once paired, a missing key is an error.
		if (!isPaired()) {
			logger.trace("Configuring temporary message security key store");
			privateKey = getLegacyPrivateKey();
			if (null == privateKey) {
				logger.debug("No legacy key exists for signing, use new one");
				privateKey = getPrivateKey();
			}
		}
		else {
			logger.debug("Using paired signing key");
			privateKey = this.getPrivateKey();
			if (null == privateKey)
				throw new MessageSecurityException("Paired key does not exist");
		}

		final AgentMessageSecurityHandler handler = new AgentMessageSecurityHandler(false);
		handler.configure(
				getMsMode(),
				getIdentity(),
				privateKey,
				getBrokerPublicKey(),
				null);

		// A separate session on the given connection; it is not closed in this method.
		final TopicSession topicSession = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

		// The wrapper sets the mode to ON for this exchange, whatever mode the configuration
		// reports.
		final WrappedMessageSecurityHandler wrappedHandler = new WrappedMessageSecurityHandler(
				handler,
				MessageSecurityHandler.MSSecMode.ON);

		final BrokerUpdateUtility brokerUpdate = new BrokerUpdateUtility(
				topicSession,
				"desktopcontrol",
				"CHANGEKEY",
				"CHANGEKEYREPLY",
				wrappedHandler,
				isDaaSAgent() ? 1 : getBrokers().size(),
						getChangeKeyResponseTimeout(),
						getChangeKeyMessageTtl());

		brokerUpdate.addParameterToSend("SERVERDN", getServerDn());
		final PublicKey publicKey = getPublicKey();
		// PUBLICKEY is sent only when a public key is configured.
		if (null != publicKey)
			brokerUpdate.addParameterToSend("PUBLICKEY", JMSMessageSecurity.keyToString(publicKey));
		final StringBuilder sb = new StringBuilder();
		for (final Iterator it = thumbprints.iterator(); it.hasNext();) {
			final Thumbprint thumbprint = (Thumbprint)it.next();
			if (sb.length() > 1)
				sb.append(';');
			sb.append(thumbprint);
		}
		brokerUpdate.addParameterToSend("SSLTHUMBPRINTS", sb.toString());
		brokerUpdate.addParameterToSend("ACTIVEBROKER", brokerUri);
		// The brokers return their own thumbprints, which are stored only on an OK reply; with no
		// OK reply nothing is stored and pairOverJmsComplete is not called.
		brokerUpdate.addParameterToReceive("BROKERTHUMBPRINTS");
		brokerUpdate.updateOverJms(new BrokerUpdateUtility.LoopChecker() {
			@Override
			public boolean isRunning() {
				if (!main.areWeStopping())
					return true;
				else
					return false;
			}
		});
		if (brokerUpdate.okResponseReceived()) {
			setBrokerSSLCertificateThumbprint(brokerUpdate.getReceivedParameter("BROKERTHUMBPRINTS"));
			logger.info("Securely paired agent for JMS communication");
			pairOverJmsComplete();
		}
	}

	protected abstract void pairOverJmsComplete();

	/**
	 * Stores the certificate thumbprints for the brokers 
	 * 
	 * @param thumbprint server certificate thumbprint.
	 */
	public abstract void setBrokerSSLCertificateThumbprint(String thumbprint);

	/**
	 * Specifies the check interval for SSL certificate/key compliance for the JMS connection.
	 * 
	 * @param sslCertificateKeyCheckInterval
	 *            time in seconds
	 */
	public void setSSLCertificateKeyCheckInterval(final int sslCertificateKeyCheckInterval) {
		this.sslCertificateKeyCheckInterval = sslCertificateKeyCheckInterval;
	}

	/**
	 * Specifies the validity period for new SSL certificates for the JMS connection.
     * 
	 * @param sslCertificateValidityPeriod the new validity period.
	 */
	public void setSSLCertificateValidityPeriod(final int sslCertificateValidityPeriod) {
		this.sslCertificateValidityPeriod = sslCertificateValidityPeriod;
	}

	/**
	 * Specifies the validity period units for new SSL certificates for the JMS connection.
     * 
	 * @param sslCertificateValidityPeriodUnits the new validity period units.
	 */
	public void setSSLCertificateValidityPeriodUnits(final TimeUnit sslCertificateValidityPeriodUnits) {
		this.sslCertificateValidityPeriodUnits = sslCertificateValidityPeriodUnits;
	}

	/**
	 * Indicates if this AgentJmsConfig instance is being used by a DaaS agent.
	 * 
	 * @return Indicates if this AgentJmsConfig instance is being used by a DaaS agent.
	 */
	public boolean isDaaSAgent() {
		return false;
	}

	/**
	 * Indicates if this AgentJmsConfig instance has been configured to pair in a legacy
	 * pairing mode. This config should only be used by the DaaS Agent. 
	 * 
	 * @return Indicates if this AgentJmsConfig instance has been configured to pair in a legacy
	 * pairing mode. 
	 */
	public boolean isDaaSLegacyPairingMode() {
		return false;
	}

	
	public boolean isManagedByDaasAgent() {
		return false;
	}
	
	public void setManagedByDaasAgent(final boolean state) {
		return;
	}

	/**
	 * Returns null both for blank input and for input that cannot be parsed, so callers can't tell
	 * the two cases apart.
	 */
	protected PrivateKey stringToPrivateKey(final String base64key) {
		if (base64key == null || base64key.trim().length() <= 0)
			return null;
		try {
			return JMSMessageSecurity.stringToPrivateKey(base64key);
		}
		catch (final MessageSecurityException e) {
			logger.warn("Invalid private key - " + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug("Invalid private key - " + e.getMessage(), e);
			return null;
		}
	}

	protected PublicKey stringToPublicKey(final String base64key) {
		if (base64key == null || base64key.trim().length() <= 0)
			return null;
		try {
			return JMSMessageSecurity.stringToPublicKey(base64key);
		}
		catch (final MessageSecurityException e) {
			logger.warn("Invalid public key - " + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug("Invalid public key - " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @return the certificate manager for the current agent mode (simulated, DaaS or standard).
	 */
	public CertificateManager getCertificateManager() {
		// Simulated mode comes first, so a simulated DaaS agent still uses the file-based manager.
		// The shared instance is returned in that case; the other branches build a new manager on
		// each call.
		if (Main.isSimulated())
			return FileBasedCertificateManager.getInstance();
		else if (isDaaSAgent())
			return new DaasSwiftMQCertificateManager();
		else
			return new SwiftMQCertificateManager("Agent", "PendingAgent");
	}

	public abstract long getCmsMessageTtl();

	public abstract long getChangeKeyMessageTtl();

	public abstract long getChangeKeyResponseTimeout();
}
