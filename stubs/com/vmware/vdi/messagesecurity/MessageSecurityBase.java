// Replaces the product's message security library: key decoding shared by its classes.
package com.vmware.vdi.messagesecurity;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class MessageSecurityBase {

	/**
	 * @return the private key of the PKCS#8 encoding.
	 */
	public static PrivateKey bytesToPrivateKey(final byte[] encoded, final String algorithm) throws MessageSecurityException {
		try {
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
		catch (final Exception e) {
			throw new MessageSecurityException("Invalid private key: " + e.getMessage(), e);
		}
	}
}
