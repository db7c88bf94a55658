// Replaces the agent's registry access: a registry key kept as a properties file under agent.data.
package net.propero.workspace.windowsagent.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public class WSProperties {

	private final File file;

	/**
	 * @param keyPath  the registry key, relative to the agent's root, with \ between its parts.
	 * @param flag     kept for the callers' signature; every key is read and written the same way.
	 */
	public WSProperties(final String keyPath, final boolean flag) {
		file = new File(System.getProperty("agent.data", "agent-data"), keyPath.replace('\\', '/') + ".properties");
	}

	/**
	 * Read on every call, so changes made by another process are seen at once.
	 */
	private Properties load() {
		final Properties values = new Properties();
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			}
			catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		return values;
	}

	public String getProperty(final String name) {
		return load().getProperty(name);
	}

	public String getProperty(final String name, final String defaultValue) {
		return load().getProperty(name, defaultValue);
	}

	public int getProperty(final String name, final int defaultValue) {
		try {
			return Integer.parseInt(getProperty(name).trim());
		}
		catch (final RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Takes true or 1, false or 0; anything else gives the default.
	 */
	public boolean getProperty(final String name, final boolean defaultValue) {
		final String value = getProperty(name, "").trim();
		if (value.equalsIgnoreCase("true") || value.equals("1"))
			return true;
		if (value.equalsIgnoreCase("false") || value.equals("0"))
			return false;
		return defaultValue;
	}

	/**
	 * Writes the value through to the file; null removes it. The file is written beside it and then
	 * moved over it in one step, so no reader sees it empty or half-written.
	 */
	public void setProperty(final String name, final String value) {
		synchronized (WSProperties.class) {
			final Properties values = load();
			if (value == null)
				values.remove(name);
			else
				values.setProperty(name, value);
			file.getParentFile().mkdirs();
			try {
				final Path next = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
				try (OutputStream out = Files.newOutputStream(next)) {
					values.store(out, null);
				}
				Files.move(next, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Forces what has been written to the disk.
	 */
	public void flushToDisk() {
		synchronized (WSProperties.class) {
			if (file.exists())
				try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
					channel.force(true);
				}
				catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
		}
	}
}
