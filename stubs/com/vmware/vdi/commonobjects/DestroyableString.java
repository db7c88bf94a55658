// Replaces the product's common objects: a byte holder that is zeroed when closed.
package com.vmware.vdi.commonobjects;

import java.util.Arrays;

public final class DestroyableString implements AutoCloseable {

	private final byte[] bytes;

	private DestroyableString(final byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return a holder of a copy of the bytes.
	 */
	public static DestroyableString from(final byte[] bytes) {
		return new DestroyableString(bytes.clone());
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public boolean isEmpty() {
		return bytes.length == 0;
	}

	@Override
	public void close() {
		Arrays.fill(bytes, (byte)0);
	}
}
