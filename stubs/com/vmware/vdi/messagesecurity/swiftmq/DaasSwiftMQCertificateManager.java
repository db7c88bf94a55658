// Replaces the product's certificate manager for hosted (DaaS) agents: the same store, aliases of its own.
package com.vmware.vdi.messagesecurity.swiftmq;

public class DaasSwiftMQCertificateManager extends SwiftMQCertificateManager {

	public DaasSwiftMQCertificateManager() {
		super("DaasAgent", "PendingDaasAgent");
	}
}
