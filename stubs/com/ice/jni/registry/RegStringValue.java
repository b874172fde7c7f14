package com.ice.jni.registry;

/**
 * Stand-in for a string value of the Windows registry library: a name and its text.
 */
public class RegStringValue {

	String name;

	String data;

	public RegStringValue(RegistryKey key, String name, String data) {
		this.name = name;
		this.data = data;
	}

}
