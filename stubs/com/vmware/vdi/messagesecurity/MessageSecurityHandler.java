// Replaces the product's message security library: the handler that signs and checks messages.
package com.vmware.vdi.messagesecurity;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface MessageSecurityHandler {

	enum MSSecMode { ON, ENHANCED }

	enum MSSecLevel { NOTSET }

	void configure(MSSecMode mode, Identity identity, PrivateKey privateKey, PublicKey brokerPublicKey, String brokerPublicKeyString)
			throws MessageSecurityException;

	MessageSecurityKeyStore getKeyStore();

	/**
	 * @return whether the identity that signed a message is the one that was expected.
	 */
	boolean checkIdentity(String messageIdentity, String messageHash);

	MSSecLevel getLevel();

	MSSecMode getMode();

	PublicKey getBrokerPublicKey();

	String getBrokerPublicKeyString();
}
