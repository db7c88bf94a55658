// Replaces the product's message security library: the keys of this party and of those it trusts.
package com.vmware.vdi.messagesecurity;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageSecurityKeyStore {

	public static final Identity BrokerIdentity;

	static {
		try {
			BrokerIdentity = new Identity(Identity.IdentityType.BROKER.name());
		}
		catch (final MessageSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected Identity myIdentity;
	protected PrivateKey myPrivateKey;

	private final Map publicKeys = new ConcurrentHashMap();
	private KeyPair encryptionKeys;

	/**
	 * @param sign kept for the callers' signature: every store signs with myPrivateKey.
	 */
	public MessageSecurityKeyStore(final boolean sign) {
	}

	/**
	 * Trusts the key for messages signed by the identity; a null key trusts none.
	 */
	public void addPublicKey(final Identity identity, final PublicKey key) {
		if (key == null)
			publicKeys.remove(identity);
		else
			publicKeys.put(identity, key);
	}

	PublicKey getPublicKey(final Identity identity) {
		return (PublicKey)publicKeys.get(identity);
	}

	/**
	 * Forgets the trusted public keys.
	 */
	public void refresh() {
		publicKeys.clear();
	}

	/**
	 * @return this store's encryption key pair, made on first use.
	 */
	synchronized KeyPair getEncryptionKeys() throws MessageSecurityException {
		if (encryptionKeys == null)
			encryptionKeys = JMSMessageSecurity.makeKeyPair();
		return encryptionKeys;
	}

	public MessageSecurityEncryptionKey getMyPrivateEncryptionKey() throws MessageSecurityException {
		return new MessageSecurityEncryptionKey(getEncryptionKeys().getPrivate());
	}
}
