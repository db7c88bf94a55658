// Replaces the product's message security library: the identity that signs a message.
package com.vmware.vdi.messagesecurity;

public final class Identity {

	public enum IdentityType { CSMS, BROKER }

	private final String name;

	public Identity(final String name) throws MessageSecurityException {
		if (name == null || name.isBlank())
			throw new MessageSecurityException("Identity is blank");
		this.name = name;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof Identity && name.equals(((Identity)other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
