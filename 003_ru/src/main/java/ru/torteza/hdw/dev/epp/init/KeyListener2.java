package ru.torteza.hdw.dev.epp.init;

/**
 * Представляет слушатель, получающий данные из назначенного источника.
 * Предназначен для получения двух ключей при инициализации.
 */
public interface KeyListener2 {

	void onKeyPressed();

	void onKeyCancelled();

	/** Entry of a key has begun. */
	void onBegin();

	/** The key being entered now has length characters. */
	void onAppend(int length);

}
