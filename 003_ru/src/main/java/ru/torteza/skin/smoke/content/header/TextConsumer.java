package ru.torteza.skin.smoke.content.header;

/**
 * Получатель текста, выбранного на экране (например, кода языка "en_US").
 */
public interface TextConsumer {

	void accept(String text);
}
