// Replaces the product's logging library: a thin wrapper over a reload4j Logger.
package com.vmware.vdi.logger;

public final class Logger {

	private final org.apache.log4j.Logger log;

	private Logger(final org.apache.log4j.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(final Class type) {
		return new Logger(org.apache.log4j.Logger.getLogger(type));
	}

	/**
	 * Fills each "{}" of the pattern with the next argument, in order.
	 */
	private static String format(final String pattern, final Object[] args) {
		final StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int i = 0; i < args.length; i++) {
			final int at = pattern.indexOf("{}", from);
			if (at < 0)
				break;
			sb.append(pattern, from, at).append(args[i]);
			from = at + 2;
		}
		return sb.append(pattern.substring(from)).toString();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void trace(final String message) {
		log.trace(message);
	}

	public void trace(final String message, final Throwable t) {
		log.trace(message, t);
	}

	public void trace(final String pattern, final Object[] args) {
		if (log.isTraceEnabled())
			log.trace(format(pattern, args));
	}

	public void debug(final String message) {
		log.debug(message);
	}

	public void debug(final String message, final Throwable t) {
		log.debug(message, t);
	}

	public void debug(final String pattern, final Object[] args) {
		if (log.isDebugEnabled())
			log.debug(format(pattern, args));
	}

	public void info(final String message) {
		log.info(message);
	}

	public void info(final String message, final Throwable t) {
		log.info(message, t);
	}

	public void warn(final String message) {
		log.warn(message);
	}

	public void warn(final String message, final Throwable t) {
		log.warn(message, t);
	}

	public void warn(final String pattern, final Object[] args) {
		if (log.isEnabledFor(org.apache.log4j.Level.WARN))
			log.warn(format(pattern, args));
	}

	public void error(final String message) {
		log.error(message);
	}

	public void error(final String message, final Throwable t) {
		log.error(message, t);
	}

	public void fatal(final String message) {
		log.fatal(message);
	}

	public void fatal(final String message, final Throwable t) {
		log.fatal(message, t);
	}
}
