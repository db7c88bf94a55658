/*
 * Checks how AgentRegistryConfig keeps the agent's settings in the "Node Manager" properties: it
 * makes a key pair once and reads it back on later starts, it falls back to a default for an
 * unknown security mode, and it clears a pairing recorded for another MAC address. Each test
 * points agent.data at its own temporary folder before opening the properties.
 */
package com.vmware.vdi.agent.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;

import net.propero.workspace.windowsagent.properties.WSProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentRegistryConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WSProperties nodeManager;

	@Before
	public void useFolder() {
		System.setProperty("agent.data", folder.getRoot().getPath());
		nodeManager = new WSProperties("Node Manager", true);
		nodeManager.setProperty("Agent Identity", "agent1");
	}

	@Test
	public void makesAKeyPairAndReadsItBackOnTheNextStart() {
		final AgentRegistryConfig first = new AgentRegistryConfig();
		first.init();
		// The first init records a key reference and the public key. The second init must return
		// that same pair rather than make a new one.
		assertNotNull(nodeManager.getProperty("Generated Key Reference"));
		assertEquals(JMSMessageSecurity.keyToString(first.getPublicKey()), nodeManager.getProperty("Agent Public Key"));
		final AgentRegistryConfig next = new AgentRegistryConfig();
		next.init();
		assertEquals(first.getPublicKey(), next.getPublicKey());
		assertEquals(first.getPrivateKey(), next.getPrivateKey());
		// Only a generated key exists and no agent key reference is set, so the agent does not
		// count as paired yet.
		assertFalse(next.isPaired());
	}

	@Test
	public void fallsBackToOnForAnInvalidMode() {
		nodeManager.setProperty("MS Mode", "STRICT");
		// getMsMode is read without init. "STRICT" is no known mode, so it gives ON.
		assertEquals(MessageSecurityHandler.MSSecMode.ON, new AgentRegistryConfig().getMsMode());
	}

	@Test
	public void clearsThePairingWhenTheMacAddressChanged() throws Exception {
		nodeManager.setProperty("InVM", "true");
		// Inside a VM, a recorded MAC address that differs from this machine's makes init drop the
		// pairing and the broker thumbprint. It then records the MAC of the first up, non-loopback
		// interface.
		nodeManager.setProperty("Paired MAC Address", "00-00-5E-00-53-01");
		nodeManager.setProperty("Agent Key Reference", "LSEK-old");
		nodeManager.setProperty("Broker SSL Certificate Thumbprint", "aa11");
		final AgentRegistryConfig config = new AgentRegistryConfig();
		config.init();
		assertFalse(config.isPaired());
		assertNull(config.getBrokerSSLCertificateThumbprint());
		assertEquals(NetworkAddressUtil.getMacAddressStringFromNetworkInterface(NetworkAddressUtil.getNetworkInterface(null)),
				nodeManager.getProperty("Paired MAC Address"));
	}
}
