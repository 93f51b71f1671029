/*
 * Turns register error codes into text from the resource bundle named after this package plus
 * .messages, which is loaded once when the class initializes. It can log the text, or log it and
 * throw for non-zero codes; a code of 0 counts as success, and logResult and throwIfError do
 * nothing for it.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ErrorMessages {

	private static final ResourceBundle messages;

	static {
		messages = ResourceBundle.getBundle(ErrorMessages.class.getPackage().getName() + ".messages");
	}

	private static final Logger log = Logger.getLogger("print");

	/** Возвращает расшифровку для кода ошибки */
	public static String messageForCode(int error) {
		try {
			// Code 17 looks up the key error.17; any failure, such as a missing key, falls back to
			// the undefined text with the code appended.
			return messages.getString(String.format("error.%d", error));
		} catch (Throwable e) {
			return messages.getString("undefined") + " errorCode: " + error;
		}
	}

	/** Возвращает расшифровку для кода ошибки из объекта Result */
	public static String messageForResult(Result error) {
		return error != null ? messageForCode(error.getError()) : null;
	}

	public static void logResult(int result) {
		if (result != 0) {
			log.info("Результат: " + result + ", message=" + messageForCode(result));
		}
	}

	/** Логгирует ошибку и генерит исключение с описанием из ресурсов messages */
	public static void throwIfError(int result) throws RpSystemResultException {
		if (result != 0) {
			log.info("Результат: " + result + ", message=" + messageForCode(result));
			// The exception carries both the numeric code and the same looked-up text.
			throw new RpSystemResultException(result, messageForCode(result));
		}
	}

	private static void throwIfError(Result error) throws RpSystemResultException {
		ErrorMessages.throwIfError(error.getError());
	}
}
