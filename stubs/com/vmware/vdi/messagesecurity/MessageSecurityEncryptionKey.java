// Replaces the product's message security library: a key that encrypts or decrypts a message.
package com.vmware.vdi.messagesecurity;

import java.security.Key;

public final class MessageSecurityEncryptionKey {

	final Key key;

	MessageSecurityEncryptionKey(final Key key) {
		this.key = key;
	}
}
