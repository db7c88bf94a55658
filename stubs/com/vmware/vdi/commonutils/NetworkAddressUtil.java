// Replaces the product's common utilities: this machine's network interfaces and MAC addresses.
package com.vmware.vdi.commonutils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;

public final class NetworkAddressUtil {

	public static class VDINetworkException extends Exception {
		public VDINetworkException(final String message) {
			super(message);
		}
	}

	private NetworkAddressUtil() {
	}

	/**
	 * @return the first interface that is up, not loopback, and has an address starting with the
	 *         prefix (any such interface when the prefix is null).
	 */
	public static NetworkInterface getNetworkInterface(final String ipPrefix) throws VDINetworkException {
		try {
			for (final Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();) {
				final NetworkInterface nic = (NetworkInterface)it.next();
				if (nic.isUp() && !nic.isLoopback() && hasPrefix(nic, ipPrefix))
					return nic;
			}
		}
		catch (final SocketException e) {
			throw new VDINetworkException("Unable to list network interfaces: " + e.getMessage());
		}
		throw new VDINetworkException("No network interface with IP prefix " + ipPrefix);
	}

	/**
	 * @return the interface's MAC address as AA-BB-CC-DD-EE-FF, or null when it has none.
	 */
	public static String getMacAddressStringFromNetworkInterface(final NetworkInterface nic) throws VDINetworkException {
		final byte[] mac;
		try {
			mac = nic.getHardwareAddress();
		}
		catch (final SocketException e) {
			throw new VDINetworkException("Unable to read MAC address: " + e.getMessage());
		}
		if (mac == null)
			return null;
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++)
			sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
		return sb.toString();
	}

	/**
	 * @return the local interface with the MAC address (case ignored) among those with the prefix.
	 */
	public static NetworkInterface getNetworkInterfaceFromMacAddress(final String mac, final String ipPrefix) throws VDINetworkException {
		try {
			for (final Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); it.hasNext();) {
				final NetworkInterface nic = (NetworkInterface)it.next();
				if (mac.equalsIgnoreCase(getMacAddressStringFromNetworkInterface(nic)) && hasPrefix(nic, ipPrefix))
					return nic;
			}
		}
		catch (final SocketException e) {
			throw new VDINetworkException("Unable to list network interfaces: " + e.getMessage());
		}
		throw new VDINetworkException("No network interface with MAC address " + mac);
	}

	private static boolean hasPrefix(final NetworkInterface nic, final String ipPrefix) {
		if (ipPrefix == null)
			return true;
		for (final Iterator it = Collections.list(nic.getInetAddresses()).iterator(); it.hasNext();)
			if (((InetAddress)it.next()).getHostAddress().startsWith(ipPrefix))
				return true;
		return false;
	}
}
