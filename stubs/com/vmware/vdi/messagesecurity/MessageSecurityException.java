// Replaces the product's message security library: its checked exception.
package com.vmware.vdi.messagesecurity;

public class MessageSecurityException extends Exception {
	public MessageSecurityException(final String message) {
		super(message);
	}

	public MessageSecurityException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
