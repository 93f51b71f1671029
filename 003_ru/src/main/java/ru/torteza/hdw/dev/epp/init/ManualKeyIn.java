package ru.torteza.hdw.dev.epp.init;

import ru.torteza.hdw.dev.epp.KeyTag;

/**
 * Представляет собой обработчик, позволяющий внести мастер-ключ в установку в ручную.
 */
public interface ManualKeyIn extends Runnable {

	/**
	 * Must be called before run. The handler in this package throws from run if no listener is
	 * set.
	 */
	void setKeyInListener(KeyTag keyTag, int keyLength, ManualKeyInListener listener);

	void cancel();

	void stop();

	int getStatus();

	void dispose();

}
