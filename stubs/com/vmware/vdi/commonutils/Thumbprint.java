// Replaces the product's common utilities: the SHA-256 thumbprint of a certificate or key.
package com.vmware.vdi.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Thumbprint {

	private final String hex;

	/**
	 * @param encoded the DER encoding of the certificate (or key) to take the thumbprint of.
	 */
	public Thumbprint(final byte[] encoded) {
		try {
			hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encoded));
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof Thumbprint && hex.equals(((Thumbprint)other).hex);
	}

	@Override
	public int hashCode() {
		return hex.hashCode();
	}

	@Override
	public String toString() {
		return hex;
	}
}
