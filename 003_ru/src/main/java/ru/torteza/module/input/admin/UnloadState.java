/*
 * Process-wide holder for the registered Unloader and for the result of the last unload. Callers
 * synchronize on the instance so they can check and claim the unloader slot together.
 */
package ru.torteza.module.input.admin;

public final class UnloadState {

	private static UnloadState	instance;

	private Unloader			unloader;

	private Object				result;

	private UnloadState() {
	}

	public static synchronized UnloadState getInstance() {
		if (instance == null) {
			instance = new UnloadState();
		}
		return instance;
	}

	public final Unloader getUnloader() {
		return unloader;
	}

	public final void setUnloader(final Unloader unloader) {
		this.unloader = unloader;
	}

	public final Object getResult() {
		return result;
	}

	public final void setResult(final Object result) {
		this.result = result;
	}

}
