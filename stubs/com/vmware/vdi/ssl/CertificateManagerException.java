// Replaces the product's SSL library: the checked exception of its certificate managers.
package com.vmware.vdi.ssl;

public class CertificateManagerException extends Exception {
	public CertificateManagerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
