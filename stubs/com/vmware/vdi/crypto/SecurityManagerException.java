// Replaces the product's key vault library: its checked exception.
package com.vmware.vdi.crypto;

public class SecurityManagerException extends Exception {
	public SecurityManagerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
