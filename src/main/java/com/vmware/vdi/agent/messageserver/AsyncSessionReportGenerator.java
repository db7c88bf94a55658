package com.vmware.vdi.agent.messageserver;

/**
 * Produces an asynchronous session report each time {@link AsyncSessionReporter} triggers one.
 */
public interface AsyncSessionReportGenerator {
	/**
	 * Declares no checked exceptions.
	 */
	void generateReport();
}
