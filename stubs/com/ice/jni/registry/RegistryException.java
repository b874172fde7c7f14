package com.ice.jni.registry;

/**
 * Stand-in for the Windows registry library's failure: the preference store could not be written.
 */
public class RegistryException extends Exception {

	public RegistryException(String message) {
		super(message);
	}

}
