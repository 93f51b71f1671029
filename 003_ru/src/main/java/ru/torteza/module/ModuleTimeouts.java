/*
 * Holds one process-wide timeout lookup in a static field; getInstance returns null until
 * setInstance has been called.
 */
package ru.torteza.module;

public abstract class ModuleTimeouts {

	private static ModuleTimeouts instance;
	
	public abstract int getTimeout(int moduleType); 

	public static ModuleTimeouts getInstance() {
		return instance;
	}

	public static void setInstance(ModuleTimeouts instance) {
		ModuleTimeouts.instance = instance;
	}
}
