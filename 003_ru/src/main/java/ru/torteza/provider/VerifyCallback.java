package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Получает результат верификации {@link VerifyResult} либо ошибку.
 */
public interface VerifyCallback {
	/**
     * Результат верификации
     *
	 * @param result - результат верификации
	 */
	public void onResult(VerifyResult result);
	
	/**
	 * Ошибка во время операции
	 *
	 * @param exception - {@link Exception}
	 */
	public void onError(Exception exception);
}
