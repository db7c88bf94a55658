// Replaces the product's common utilities: the JVM's enabled SSL cipher suites and protocols.
package com.vmware.vdi.commonutils;

import java.util.EnumMap;
import java.util.Map;

public final class SslUtils {

	public enum sslRole { CLIENT, SERVER }

	private static final Map preferredProtocols = new EnumMap(sslRole.class);

	private SslUtils() {
	}

	/**
	 * Sets the JVM property for the role, or clears it (back to the JVM's defaults) for null.
	 */
	private static void setProperty(final sslRole role, final String name, final String[] values) {
		final String key = "jdk.tls." + role.name().toLowerCase() + "." + name;
		if (values == null)
			System.clearProperty(key);
		else
			System.setProperty(key, String.join(",", values));
	}

	public static void setCipherSuites(final sslRole role, final String[] cipherSuites) {
		setProperty(role, "cipherSuites", cipherSuites);
	}

	public static void setSecureProtocols(final sslRole role, final String[] protocols) {
		setProperty(role, "protocols", protocols);
	}

	public static synchronized void setPreferredProtocol(final sslRole role, final String protocol) {
		preferredProtocols.put(role, protocol);
	}
}
