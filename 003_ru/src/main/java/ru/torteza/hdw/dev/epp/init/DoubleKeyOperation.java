/*
 * Holds the two key-entry listeners and the result listener of a two-key operation in final
 * fields. The constructor rejects a null for any of them with a NullPointerException that names
 * the argument.
 */
package ru.torteza.hdw.dev.epp.init;

public final class DoubleKeyOperation {

	private final KeyListener2 key1Listener;

	private final KeyListener2 key2Listener;

	private final ResultListener resultListener;

	public DoubleKeyOperation(KeyListener2 key1Listener, KeyListener2 key2Listener, ResultListener resultListener) {
		// Arguments are checked in order, so when several are null the message names the first.
		if (key1Listener == null) {
			throw new NullPointerException("key1Listener is null");
		}
		if (key2Listener == null) {
			throw new NullPointerException("key2Listener is null");
		}
		if (resultListener == null) {
			throw new NullPointerException("resultListener is null");
		}
		this.key1Listener = key1Listener;
		this.key2Listener = key2Listener;
		this.resultListener = resultListener;
	}

	public KeyListener2 getKey1Listener() {
		return key1Listener;
	}

	public KeyListener2 getKey2Listener() {
		return key2Listener;
	}

	public ResultListener getResultListener() {
		return resultListener;
	}

	@Override
	public final String toString() {
		return "DoubleKeyOperation{" +
				"key1Listener=" + key1Listener +
				", key2Listener=" + key2Listener +
				", resultListener=" + resultListener +
				'}';
	}

}
