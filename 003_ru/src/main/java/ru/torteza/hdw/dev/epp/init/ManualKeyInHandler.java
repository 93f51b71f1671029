/*
 * Stores the key tag, key length and listener given to setKeyInListener, and run refuses to start
 * until a listener has been set. Subclasses supply the key entry itself in doKeyIn.
 */
package ru.torteza.hdw.dev.epp.init;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.epp.KeyTag;

public abstract class ManualKeyInHandler implements ManualKeyIn {

	private ManualKeyInListener listener;

	private Logger log;

	private KeyTag keyTag;

	private int keyLength;

	private ManualKeyInHandler(Logger log) {
		this.log = log;
	}

	@Override
	public final void setKeyInListener(KeyTag keyTag, int keyLength, ManualKeyInListener listener) {
		this.keyTag = keyTag;
		this.keyLength = keyLength;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Run requires an earlier setKeyInListener call with a non-null listener; otherwise the
		// failure is logged and thrown.
		if (listener == null) {
			log.error("Manual Key In Handler not init");
			throw new IllegalArgumentException("Manual Key In Handler not init");
		}
		log.info("Start handler");
		log.info("Handler done");
	}

	protected abstract void doKeyIn() throws IOException, TimeoutException, CancelException, InterruptedException, KeyVerifyException, Exception;

}
