package ru.torteza.cards.v2.connector;

/**
 * Registered through ServerConnector.setKeysUpdateRequireListener.
 */
public interface KeysUpdateRequireListener {

    /**
     * Вызывается, когда требуется обновление ключей
     */
    public void onKeysUpdateRequire();
}
