// Replaces the product's message security library: a handler seen under another mode.
package com.vmware.vdi.messagesecurity;

import java.security.PrivateKey;
import java.security.PublicKey;

public class WrappedMessageSecurityHandler implements MessageSecurityHandler {

	private final MessageSecurityHandler handler;
	private final MSSecMode mode;

	public WrappedMessageSecurityHandler(final MessageSecurityHandler handler, final MSSecMode mode) {
		this.handler = handler;
		this.mode = mode;
	}

	@Override
	public void configure(final MSSecMode mode, final Identity identity, final PrivateKey privateKey, final PublicKey brokerPublicKey,
			final String brokerPublicKeyString) throws MessageSecurityException {
		handler.configure(mode, identity, privateKey, brokerPublicKey, brokerPublicKeyString);
	}

	@Override
	public MessageSecurityKeyStore getKeyStore() {
		return handler.getKeyStore();
	}

	@Override
	public boolean checkIdentity(final String messageIdentity, final String messageHash) {
		return handler.checkIdentity(messageIdentity, messageHash);
	}

	@Override
	public MSSecLevel getLevel() {
		return handler.getLevel();
	}

	@Override
	public MSSecMode getMode() {
		return mode;
	}

	@Override
	public PublicKey getBrokerPublicKey() {
		return handler.getBrokerPublicKey();
	}

	@Override
	public String getBrokerPublicKeyString() {
		return handler.getBrokerPublicKeyString();
	}
}
