package ru.torteza.hdw.dev.epp.init;

/**
 * Представляет базовый слушатель результата получения данными от устройства (пользователя).
 * Применяется при получении двух ключей.
 */
public interface ResultListener {

	void onSuccess();

	void onFailure();

}
