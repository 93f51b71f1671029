package ru.torteza.cards.v2.module.sbshell;

import org.apache.log4j.Logger;

/** @class PinpadManager
 *
 * Класс-менеджер состояния ПИНпада 
 */
public class PinpadManager extends Thread {


	/** @var api
	 *
	 * Api взаимодействия с sb_shell
	 */
	private final Api api;

	/** @var state
	 *
	 * Состояние работы ПНД
	 */
	private PinpadState state = PinpadState.Busy;

	/** @var SHORT_TIMEOUT 
	 *
	 * Интервал = 500 мс
	 * 
	 * Краткий интервал ожидания получения информации
	 */
	private static final long SHORT_TIMEOUT = 500L;

	/** @var CHECKING_TIMEOUT
	 *
	 * Интервал проверки состояния модуля
	 */
	private static final long CHECKING_TIMEOUT = 10000L;

	/** @var LONG_TIMEOUT
	 *
	 * Полный таймаут получения ответа. 15сек
	 */
	private static final long LONG_TIMEOUT = 15000L;

    /** @var log
     *
     * Логгер текущего класса */
	private final Logger log = Logger.getLogger("epp");


	/** 
	 * Конструктор класса
	 *
	 * Сохраняет api в переменную api
	 *
	 * @param api - yказатель на объкт Api 
	 */
	PinpadManager(Api api) {
		this.api = api;
	}

	/** 
	 * Исполняемый код работы потока
	 *
	 * Проверяет в случае возможности работу модуля
	 */
	@Override
	public void run() {
		log.info("PinpadManager thread started");
		// Without an executable script the thread ends and the state stays Busy for good, so the
		// manager keeps reporting NotReady.
		if (!api.isCorrectConfig()){
			log.error("Sb script can't execute. Finish thread.");
			return;
		}
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The 10 s pause comes before each check, so the first check runs 10 s after
				// start.
				Thread.sleep(CHECKING_TIMEOUT);
			} catch (InterruptedException e) {
				// Restoring the flag lets the current cycle finish and then ends the loop.
				Thread.currentThread().interrupt();
			}
			// Only Busy is probed; Ready stays Ready until a purchase calls lock.
			if (PinpadState.Busy.equals(getPinpadState())) {
				// Checking also reports NotReady while the probe runs.
				changeState(PinpadState.Checking);
				try {
					checkAvailability();
				} catch (Api.ApplicationException ex) {
					log.error("Fail at running application", ex);
					changeState(PinpadState.Busy);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		log.info("PinpadManager thread finished");
	}

	/** 
	 * Блокировка на время платежа
	 *
	 * Занимает pinpadstate и блокируем как минимум до следующей
	 * итерации проверки
	 */
	public synchronized void lock() {
		log.info("Locked by payment. Set Busy.");
		changeState(PinpadState.Busy);
	}

	/**
	 * 
	 * Получение состояния ПНД
	 *
	 * @return state
	 */
	public synchronized PinpadState getPinpadState() {
		return state;
	}

    /**
     * Проверка доступности
     *
     * @throws Api.ApplicationException 
     *
     * @throws InterruptedException 
     */
    private void checkAvailability() throws Api.ApplicationException, InterruptedException {
		// If the pilot is already running, stay Busy and probe again next cycle.
		if (api.isRunning(SHORT_TIMEOUT)){
			changeState(PinpadState.Busy);
			return;
		}
		OpResult rediness;
		// A non-zero code means the pinpad answered but is not ready. null means the 15 s
		// readiness run did not finish or did not parse.
		if ((rediness = api.checkReadiness(LONG_TIMEOUT)) != null){
			if (rediness.getErrorcode() == 0) {
				log.info("**********************************************");
				log.info("Pinpad is ready. Set Ready.");
				synchronized (this) {
					if (state == PinpadState.Checking) {
						changeState(PinpadState.Ready);
					}
				}
				return;
			} else {
				changeState(PinpadState.Busy);
				return;
			}
		} 
		
		OpResult zeroPurchase = null;

		// Retries a zero-amount purchase every 500 ms while the pilot is idle, each run waiting up
		// to 15 s. The loop ends only on a non-null result or an interrupt during the sleep.
		do {
			if (!api.isRunning(SHORT_TIMEOUT)){
				zeroPurchase = api.purchase(0, LONG_TIMEOUT);
				if (zeroPurchase != null){
					log.info("Reverting after cancel finished. Set Busy.");
					// The zero purchase's result is not inspected; Busy makes the next cycle run
					// the readiness check again.
					changeState(PinpadState.Busy);
					return;
				}
			} 
			Thread.sleep(SHORT_TIMEOUT);
		} while (zeroPurchase == null);
	}

	/** 
	 * Меняет состояние ПНД
	 *
	 * Блокирует ресурс во время выполнения
	 *
	 * @param state - сотояние, на которое будет заменв
	 */
	private synchronized void changeState(PinpadState state){
		this.state = state;
	}
}
