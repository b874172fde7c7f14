package com.ice.jni.registry;

/**
 * Stand-in for the Windows registry library's error for a value that the key does not hold.
 */
public class NoSuchValueException extends RegistryException {

	public NoSuchValueException(String valueName) {
		super("No such value: " + valueName);
	}

}
