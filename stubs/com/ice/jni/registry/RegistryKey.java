package com.ice.jni.registry;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stand-in for a key of the Windows registry library: its values are the entries of one
 * preference node, written to the backing store at once.
 */
public class RegistryKey {

	Preferences node;

	RegistryKey(Preferences node) {
		this.node = node;
	}

	public void setValue(RegStringValue value) throws RegistryException {
		node.put(value.name, value.data);
		flush();
	}

	public void deleteValue(String valueName) throws NoSuchValueException, RegistryException {
		if (node.get(valueName, null) == null) {
			throw new NoSuchValueException(valueName);
		}
		node.remove(valueName);
		flush();
	}

	public void closeKey() throws RegistryException {
		flush();
	}

	private void flush() throws RegistryException {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new RegistryException(e.getMessage());
		}
	}

}
