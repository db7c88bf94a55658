// Replaces the product's logging library's nested diagnostic context: reload4j's NDC.
package com.vmware.vdi.logger;

public final class NDC {

	private NDC() {
	}

	public static void push(final String context) {
		org.apache.log4j.NDC.push(context);
	}

	public static String pop() {
		return org.apache.log4j.NDC.pop();
	}

	public static void remove() {
		org.apache.log4j.NDC.remove();
	}
}
