// Replaces the product's Windows authentication utilities: the local computer's name.
package com.vmware.vdi.common.winauth;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class WinAuthUtils {

	private WinAuthUtils() {
	}

	/**
	 * @return this machine's DNS name, or localhost when this machine's name cannot be resolved.
	 */
	public static String getLocalComputerName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (final UnknownHostException e) {
			return "localhost";
		}
	}
}
