// Stands in for the native agent's message framework: a posted message is logged, not delivered.
package com.vmware.vdi.mfwj;

import com.vmware.vdi.logger.Logger;

public final class MessageHandler {

	private static final Logger logger = Logger.getLogger(MessageHandler.class);

	private MessageHandler() {
	}

	public static void PostMsg(final String queue, final String command, final PropertyBag bag) {
		logger.info("PostMsg " + command + " to " + queue + " " + bag);
	}
}
