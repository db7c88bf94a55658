package com.vmware.vdi.agent.messageserver;

import java.util.Arrays;

/**
 * Starts the agent's message server: reads the registry configuration and keeps the JMS
 * connection until the process is told to stop (SIGTERM, Ctrl-C).
 */
public class Main {

	/**
	 * Written once in main, before the manager starts.
	 */
	private static boolean simulated = false;

	private volatile boolean stopping = false;

	/**
	 * @return true when started with --simulated: certificates then come from a store of their own.
	 */
	public static boolean isSimulated() {
		return simulated;
	}

	public boolean areWeStopping() {
		return stopping;
	}

	public static void main(final String[] args) {
		simulated = Arrays.asList(args).contains("--simulated");
		final Main main = new Main();
		final AgentRegistryConfig config = new AgentRegistryConfig();
		config.init();
		final JmsManager manager = new JmsManager(main, config);
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			@Override
			public void run() {
				// Set before stop, so areWeStopping is true while users finish. The hook blocks
				// until the manager thread ends.
				main.stopping = true;
				manager.stop();
			}
		});
		// main returns; the manager's non-daemon thread keeps the JVM running.
		manager.start();
	}
}
