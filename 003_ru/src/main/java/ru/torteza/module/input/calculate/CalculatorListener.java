package ru.torteza.module.input.calculate;

/**
 * Интерфейс обратного вызова для калькулятора
 *
 */
public interface CalculatorListener {

	/**
	 * Переход к оплате.
	 *
	 */
	void onPay();

	/**
	 * Выход из калькулятора.
	 *
	 */
	void onExit();

	/**
	 * Возврат к предыдущему экрану.
	 *
	 */
	void onPrevious();
}
