// Replaces the product's key vault: secrets kept by reference in the store agent.data/vault.properties.
package com.vmware.vdi.crypto;

import com.vmware.vdi.commonobjects.DestroyableString;

import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.UUID;

import net.propero.workspace.windowsagent.properties.WSProperties;

public final class SecurityManager {

	public enum KeyType { LSEK }

	private final WSProperties vault = new WSProperties("vault", true);

	private SecurityManager() {
	}

	public static SecurityManager manager() {
		return new SecurityManager();
	}

	/**
	 * @return the new reference under which the value is kept.
	 */
	public String putData(final DestroyableString value, final KeyType type) throws SecurityManagerException {
		final String ref = type + "-" + UUID.randomUUID();
		try {
			vault.setProperty(ref, Base64.getEncoder().encodeToString(value.getBytes()));
		}
		catch (final UncheckedIOException e) {
			throw new SecurityManagerException("Unable to write the key vault", e);
		}
		return ref;
	}

	public DestroyableString getData(final String ref) throws SecurityManagerException {
		final String value = vault.getProperty(ref);
		if (value == null)
			throw new SecurityManagerException("Unknown key reference " + ref, null);
		return DestroyableString.from(Base64.getDecoder().decode(value));
	}

	public void removeData(final String ref) {
		vault.setProperty(ref, null);
	}
}
