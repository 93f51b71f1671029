package ru.torteza.hdw.dev.epp.init;

import java.io.IOException;

import ru.torteza.hdw.InitException;

/**
 * Представляет интерфейс устройства для работы с инициализацией.
 */
public interface InitDevice {

	/**
	 * Each flag uses its own bit, so flags can be combined with OR; for example, FLAG_ONE |
	 * FLAG_FOUR is 0x05.
	 */
	int FLAG_ONE = 0x01;

	int FLAG_TWO = 0x02;

	int FLAG_FOUR = 0x04;

	/**
	 * Получение серийного номера устройства.
	 *
	 * @return серийный номер устройства в строковом представлении.
	 */
	String getSerial() throws IOException;

	/** Процедура инициализации устройства. */
	void initialize() throws IOException, InitException;

	/** Процедура сброса мастер-ключа в устройстве. */
	void reset() throws IOException, InitException;

	/**
	 * Получение "проверочного значения" (key check value) мастер-ключа.
	 * Данное значение можно использовать для проверки правильности ввода мастер-ключа или передачи его.
	 */
	byte[] getKeyCheck() throws IOException, InitException;

	/**
	 * Получение "пин-блока" из устройства.
	 */
	byte[] getPinBlock() throws IOException, InitException;

	byte[] getKeyDigest() throws IOException, InitException;

	/**
	 * Предоставляет доступ к настройкам устройства.
	 */
	InitOptions getDeviceOptions();

}
