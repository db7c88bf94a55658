/*
 * Runs as a periodic task through the base class's thread-pool scheduling, keeping the agent's MQ
 * SSL certificates and the brokers' copy of their thumbprints in step. Each run of executeTask
 * applies configuration overrides for key size, validity period and check interval, then calls
 * checkCertificates, which freshens certificates and pushes changed thumbprints to the brokers
 * over the user's JMS session. cycleCertificate creates a pending certificate, sends its
 * thumbprints and activates it only after the brokers confirm, then a reconnect is requested. The
 * interval returned by executeTask is the delay until the next run.
 */
package com.vmware.vdi.agent.messageserver;

import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.Identity;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.swiftmq.BrokerUpdateUtility;
import com.vmware.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.vmware.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.vmware.vdi.ssl.CertificateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

public class AgentCertificateGeneration extends AbstractJmsConnectionUser {

	private final static Logger logger = Logger.getLogger(AgentCertificateGeneration.class);

	private final CertificateManager certificateManager;

	/**
	 * Static, so an override applied by one instance changes the interval for every instance; the
	 * default is 3,600,000 ms, and a configured 300 s becomes 300,000 ms.
	 */
	private static long keyCheckIntervalMillis = 60 * 60 * 1000; // hourly by default
	private final Object lock = new Object();

	/**
	 * Holds the thumbprints the brokers last confirmed; it starts empty, so the first check sends
	 * an update whenever freshening yields any thumbprint.
	 */
	private List thumbprints = new ArrayList();

	/**
	 * Lets the settings be logged on the first run even when no override changed anything.
	 */
	private boolean loggedSettings = false;

	/**
	 * Constructor.
	 * 
	 * @param manager         the JMS Connection Manager instance (must be non-{@code null}).
	 */
	AgentCertificateGeneration(final JmsManager manager) {
		super(manager);
		// Simulated mode uses the shared file-based manager; otherwise a new SwiftMQ manager is
		// built with the two fixed names.
		if (Main.isSimulated()) {
			this.certificateManager = FileBasedCertificateManager.getInstance();
		}
		else {
			this.certificateManager = new SwiftMQCertificateManager("Agent", "PendingAgent");
		}
	}

	/**
	 * Synchronized on this instance, as ScheduledTask.run and cycleCertificate are, so a scheduled
	 * check never overlaps a certificate cycle.
	 */
	private synchronized void checkCertificates() {
		final AgentJmsConfig config = getManager().getConfig();
		if (MessageSecurityHandler.MSSecMode.ENHANCED != config.getMsMode()) {
			logger.debug("MS mode is not ENHANCED, skipping certificate check.");
			return;
		}
		try {
			logger.debug("MQ certificate check starting...");
			final Identity id = config.getIdentity();
			final List latestThumbprints = certificateManager.freshenCertificates(id.toString());
			// Size plus containsAll ignores order, so [A, B] against a cache of [B, A] counts as a
			// match and sends nothing.
			if (thumbprints.size() != latestThumbprints.size() || !thumbprints.containsAll(latestThumbprints)) {
				if (logger.isDebugEnabled())
					logger.debug("Current certificate thumbprints: " + latestThumbprints + 
							    " do not match thumbprints in cache: " + thumbprints);
				// The cache is updated only when the brokers confirmed, so a failed send is retried
				// at the next check.
				if (sendThumbprintUpdate(latestThumbprints, false))
					thumbprints = latestThumbprints;
			}
			else {
				logger.debug("Thumbprints in cache match current certificate thumbprints");
			}
			logger.debug("MQ certificate check completed");
		}
		catch (final Exception e) {
			logger.error("MQ Certificate check failed: " + e.getMessage());
			logger.debug("Stack", e);
		}
	}

	public synchronized void cycleCertificate() {
		logger.debug("Cycling certificate");

		final AgentJmsConfig config = getManager().getConfig();
		final String identity = config.getIdentity().toString();

		try {
		    // The order matters: brokers learn the pending certificate's thumbprints, it is activated
		    // only once they confirm, and the JMS connection is then reset.
		    certificateManager.createPendingCertificate(identity);
			// If any step throws or no OK reply arrives, the pending certificate is not activated;
			// errors are logged here and not rethrown.
			if (sendThumbprintUpdate(certificateManager.getCertificateThumbprints(identity, false), true))
				certificateManager.activatePendingCertificate(identity);
		} catch (Exception e) {
			logger.error("MQ Certificate check failed: " + e.getMessage());
			if (logger.isDebugEnabled())
				logger.debug("MQ Certificate check failed: " + e.getMessage(), e);
		}		
	}

	@Override
	protected long executeTask() throws Exception {
		// The interval is returned even when not ready or when a step fails, so the task keeps its
		// schedule.
		if (isReady()) {
			AgentJmsConfig config = null;
			try {
				// lets engage any linkages to the configuration so that we can get any override
				// values that have been set
				config = getManager().getConfig();
				
				// flag to track if any configuration change has occurred
				boolean changed = false;
				
				if (null != config) {
					try {
						final int overrideKeysize = config.getSSLCertificateKeysize();
						// Each override sits in its own try block, so a rejected value keeps the
						// current setting without blocking the other overrides.
						if (overrideKeysize < 1024)
							throw new Exception("Override keysize too small: " + overrideKeysize);
						if (certificateManager.getKeySize() != overrideKeysize) {
							changed = true;
							certificateManager.setKeySize(overrideKeysize);
						}
					}
					catch (final Exception e) {
						logger.warn("Failed to override MQ SSL keysize: " + e.getMessage());
						logger.debug("Stack", e);
					}
					try {
						final int overridePeriod = config.getSSLCertificateValidityPeriod();
						// Zero or negative periods are rejected; the period and its units are
						// compared together, so a change to either is applied.
						if (overridePeriod <= 0)
							throw new Exception("Override validity too small: " + overridePeriod);
						final TimeUnit overridePeriodUnits = config.getSSLCertificateValidityPeriodUnits();
						if (certificateManager.getCertValidityPeriod() != overridePeriod || 
								certificateManager.getCertificateValidityPeriodUnits() != overridePeriodUnits) {
							changed = true;
							certificateManager.setCertValidityPeriod(overridePeriod, overridePeriodUnits);
						}
					}
					catch (final Exception e) {
						logger.warn("Failed to override MQ SSL certificate validity period: " + e.getMessage());
						logger.debug("Stack", e);
					}
					try {
						final int overrideInterval = config.getSSLCertificateKeyCheckInterval();
						// The interval is configured in seconds with a floor of 60; a value of 30
						// is rejected and the current interval stays.
						if (overrideInterval < 60)
							throw new Exception("Override check interval too small: " + overrideInterval);
						final long overrideIntervalMillis = overrideInterval*1000L;
						if (overrideIntervalMillis != keyCheckIntervalMillis) {
							changed = true;
							keyCheckIntervalMillis = overrideIntervalMillis;
						}
					}
					catch (final Exception e) {
						logger.warn("Failed to override MQ SSL check interval: " + e.getMessage());
						logger.debug("Stack", e);
					}
				}
				
				if (changed || !loggedSettings) {
					logger.info("MQ SSL keysize: " + certificateManager.getKeySize());					
					logger.info("MQ SSL validity period: " + certificateManager.getCertValidityPeriod() + " " + certificateManager.getCertificateValidityPeriodUnits());
					logger.info("MQ SSL check interval: " + (keyCheckIntervalMillis/1000) + "s");
					loggedSettings = true;
				}
				
				checkCertificates();
			} 
			catch (final Exception e) {
				logger.warn("Unexpected failure in the MQ certificate management: " + e.getMessage());
				if (logger.isDebugEnabled())
					logger.debug("Unexpected failure in the MQ certificate management: ", e);
			}
		}
		return keyCheckIntervalMillis;
	}

	private boolean sendThumbprintUpdate(final List thumbprintList, final boolean resetJmsConnection) {
		// The update expects a reply from each configured broker and waits at most 60,000 ms.
		final BrokerUpdateUtility brokerUpdate = new BrokerUpdateUtility(
				getSession(),
				"JmsSecurity",
				"ThumbprintUpdate",
				"ThumbprintUpdateReply",
				getManager().getAgentMessageSecurityHandler(),
				getManager().getConfig().getBrokers().size(),
				60000L);
		final StringBuilder sb = new StringBuilder();
		// Thumbprints are joined with ';', e.g. t1 and t2 become "t1;t2".
		for (final Iterator it = thumbprintList.iterator(); it.hasNext();) {
			final Thumbprint thumbprint = (Thumbprint)it.next();
			if (sb.length() > 1)
				sb.append(';');
			sb.append(thumbprint);
		}
		brokerUpdate.addParameterToSend("SSLTHUMBPRINTS", sb.toString());
		brokerUpdate.addParameterToSend("IDENTITY", getManager().getConfig().getIdentity().toString());
		// Waiting for replies ends early once this user is no longer ready.
		brokerUpdate.safeUpdateOverJms(new BrokerUpdateUtility.LoopChecker() {
			@Override
			public final boolean isRunning() {
				return AgentCertificateGeneration.this.isReady();
			}
		});
		if (brokerUpdate.okResponseReceived()) {
			// Only cycleCertificate asks for a reset, so routine checks keep the existing
			// connection.
			if (resetJmsConnection) {
				logger.info("Thumbprints updated in connection brokers, resetting JMS connection");
				getManager().needReconnect();
			}
			else
				logger.info("Thumbprints updated in connection brokers, keeping existing JMS connection");
		}
		else
			logger.warn("Failed to update thumbprints in connection brokers");
		return brokerUpdate.okResponseReceived();
	}

	/**
	 * Override of standard teardown() that only wakes up any thread waiting on the lock.
	 * 
	 * @exception  JMSException      declared by the overridden method.
	 * @exception  IllegalStateException declared by the overridden method.
	 */
	@Override
	public void teardown() throws JMSException, IllegalStateException {
		// Does not call the base teardown, so the session is not closed and the ready and finished
		// checks are not made here.
		synchronized (lock) {
			lock.notify();
		}
	}
}
