package com.ice.jni.registry;

import java.util.prefs.Preferences;

/**
 * Stand-in for the Windows registry library, which needs Windows. A key is a node of the
 * java.util.prefs user preferences, so values written here can be read back after a run.
 */
public class Registry {

	public static RegistryKey HKEY_CURRENT_USER = new RegistryKey(Preferences.userRoot());

	/**
	 * The path's backslashes become preference node levels. The access mode is not checked.
	 */
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) {
		return new RegistryKey(topKey.node.node(keyName.replace('\\', '/')));
	}

}
