// Replaces the agent's native registry access: a key by its absolute path, in the same store as WSProperties.
package net.propero.workspace.windowsagent.properties;

public final class WSPropertiesNative {

	private WSPropertiesNative() {
	}

	public static String getPropertyEx(final String keyPath, final String name, final String defaultValue, final boolean flag) {
		return new WSProperties(keyPath, flag).getProperty(name, defaultValue);
	}
}
