// Replaces the product's certificate manager for simulated agents: one instance with a store of its own.
package com.vmware.vdi.messagesecurity.swiftmq;

public final class FileBasedCertificateManager extends SwiftMQCertificateManager {

	private static FileBasedCertificateManager instance;

	private FileBasedCertificateManager() {
		super("Agent", "PendingAgent", "simulated-certificates.p12");
	}

	public static synchronized FileBasedCertificateManager getInstance() {
		if (instance == null)
			instance = new FileBasedCertificateManager();
		return instance;
	}
}
