package ru.torteza.provider;

import ru.torteza.srv.api.verify.VerifyResult;

/**
* Слушатель результата проверки комиссионных данных
*/
public interface CommissionVerifyListener {

	/**
	* Проверка завершилась с результатом
	*
	* @param verifyResult результат, <code>!= null</code>
	*/
	void onResult(VerifyResult verifyResult);

	/**
	* Проверка провалена, ничего делать не надо, значит пользователь отказался
	*/
	void onCancel();

	/**
	* Проверка провалена, вернуться назад и сценарий повторить
	*/
	void onRetry();

    /*
    * Проверка не понадобилась
    */
    void onSkip();
}
