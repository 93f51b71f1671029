/*
 * Runs one card session on a reader: it waits for a card to be inserted, then either hands the
 * card back or captures it, and reports user-interface and emergency events along the way. The
 * reader pushes state numbers into the inner listener. The outer methods poll that listener or
 * wait on its monitor until a given state appears. waitCard enables the reader and leaves it
 * enabled on success. returnCard and captureCard then disable and release it and clear cardPan, so
 * setCardPan has to be called again for each session.
 */
package ru.torteza.cards.v2.equipment;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EmergencyEvent;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.MotorApi;

public class Equipment {

	private final EventHelper eh;
	private final CardStateWaitListener stateListener;
	private final EmergencyEventListener emergencyEventListener;
	private final CardReader cardReader;

	/**
	 * Passed with every emergency event; set to null after each return or capture.
	 */
	private String cardPan = "";

	private final Logger log;

	public Equipment(UserInterfaceEventListener interfaceEventListener,
			EmergencyEventListener emergencyEventListener, CardReader cardReader) {
		this.emergencyEventListener = emergencyEventListener;
		this.cardReader = cardReader;
		log = Logger.getLogger("equip");
		stateListener = new CardStateWaitListener(interfaceEventListener);
		eh = new EventHelper(interfaceEventListener, log);
	}

	public void setCardPan(String cardPan) {
		this.cardPan = cardPan;
	}

	public int getCardState() {
		return cardReader.getCurrentCardState();
	}

	/**
	 * Включает устройство и ожидает вставки карты. В случае задержки вставки
	 * или ухода карты вырабатывает соответствующие сообщения.
	 * 
	 * @param seconds
	 *            время ожидания
	 * @return true если карта вставлена
	 */
	public boolean waitCard(int seconds) {
		boolean ret = false;
		// Enables the reader only when it is off, so CARD_REQUIRE is sent once per enable.
		if (!cardReader.isEnabled()) {	
			// если не включено, то включить и ожидать
			log.debug("Card reader enabled!");
			cardReader.enableDevice(stateListener);
			eh.eventWait(UserInterfaceEvent.CARD_REQUIRE);
		} else {
			log.debug("Card reader allready enabled!");
		}
		// On timeout the reader is disabled and released. On success it stays enabled for
		// returnCard or captureCard.
		if (stateListener.waitCard(seconds)) {
			ret = true;
		} else {
			
			log.debug("--- disable cardreader");
			cardReader.disableDevice();
			log.debug("--- release cardreader");
			cardReader.release();
			log.debug("--- cardreader disabled");
		}
		return ret;
	}

	/**
	 * Производит возврат карты в ридер. Оповещает клиента, что нужно взять
	 * карту. Если карта не взята во время, возвращает false, и далее будет
	 * производиться захват карты в дефолтовой ситуации.
	 * 
	 * @param secondsToCapture
	 *            Время ожидания пока карту заберут
	 * @return true в случае успеха, false, если карта не была взята за время
	 * @throws CardReaderException
	 */
	public boolean returnCard(int secondsToCapture) throws CardReaderException {
		// sleep throws at once if an interrupt is pending, which clears the flag; it is remembered
		// and restored in the finally block.
		boolean interrupted = false;
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			interrupted = true;
		}
		// A reader that is not enabled does nothing, and the method returns true.
		if (cardReader.isEnabled()) {
			try {
				log.debug("--- disable cardreader");
				cardReader.disableDevice();
				// Only states 1 and 2 lead to ejecting the card; any other state just releases the
				// reader and returns true.
				switch (stateListener.getState()) {
				case 1:
				case 2:
					eh.eventWait(UserInterfaceEvent.TAKE_CARD);
					cardReader.ejectCard();
					// If state 5 does not appear within secondsToCapture, the card is pulled in by
					// the motor, which then gets 5 seconds to reach state 0.
					if (!stateListener.waitState(secondsToCapture, 5)) {
						MotorApi motor = cardReader.getMotorApi();
						if (motor != null) {
							try {
								motor.captureCard();
								if (stateListener.waitState(5, 0)) {

									eh.eventWait(UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT);
									emergencyEventListener
											.onProblem(
													EmergencyEvent.CARD_CAPTURED,
													cardPan);
								} else {

									eh.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);
									emergencyEventListener
											.onProblem(
													EmergencyEvent.CARD_CAPTURE_FAILED,
													cardPan);

								}
							} catch (CardReaderException e) {

								eh.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);

								emergencyEventListener.onProblem(
										EmergencyEvent.CARD_CAPTURE_FAILED,
										cardPan);
							}
						} else {
							emergencyEventListener.onProblem(
									EmergencyEvent.CARD_LOST, cardPan);
						}
						// False on every path where the card was not taken, whether or not the
						// capture succeeded.
						return false;
					} else {

						eh.eventWait(UserInterfaceEvent.CARD_RETURNED);

					}
					break;
				default:

					break;
				}
			} finally {
				log.debug("--- finally!!!");
				log.debug("--- release cardreader");
				cardReader.release();
				log.debug("--- cardreader disabled");
				cardPan = null;
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	/**
	 * Follows the same steps as returnCard but captures the card at once. On failure it sends no
	 * interface event, and a reader without a motor is reported as CARD_CAPTURE_IMPOSSIBLE.
	 */
	public void captureCard() throws CardReaderException {
		boolean interrupted = false;
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			interrupted = true;
		}
		if (cardReader.isEnabled()) {
			try {
				cardReader.disableDevice();
				switch (stateListener.getState()) {
				case 1:
				case 2:
					MotorApi motor = cardReader.getMotorApi();
					if (motor != null) {
						try {
							motor.captureCard();
							if (stateListener.waitState(5, 0)) {

								eh.eventWait(UserInterfaceEvent.CARD_CAPTURED_BY_HOST);
								emergencyEventListener.onProblem(
										EmergencyEvent.CARD_CAPTURED, cardPan);
							} else {
								emergencyEventListener
										.onProblem(
												EmergencyEvent.CARD_CAPTURE_FAILED,
												cardPan);

							}
						} catch (CardReaderException e) {
							emergencyEventListener.onProblem(
									EmergencyEvent.CARD_CAPTURE_FAILED, cardPan);
						}
					} else {
						emergencyEventListener.onProblem(
								EmergencyEvent.CARD_CAPTURE_IMPOSSIBLE,
								cardPan);
					}
					break;
				}
			} finally {
				cardReader.release();
				cardPan = null;
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Stores the last state reported by the reader and lets another thread block until a chosen
	 * state arrives. waitForState holds the state being waited for, or -1 when nobody waits. On a
	 * match, onCardState wakes the waiter and then waits itself until the waiter answers with
	 * notifyAll. This holds the reader's callback until the waiting thread has read the state.
	 */
	class CardStateWaitListener implements CardStateListener {
		private int state = 0;
		private int waitForState = -1;

		public CardStateWaitListener(
				UserInterfaceEventListener interfaceEventListener) {
			
		}

		@Override
		public void onCardState(int state) {
			synchronized (this) {
				this.state = state;
				log.debug("onCardState:" + this.state);
				if (state == waitForState) {
					log.debug("wait done! notify");
					waitForState = -1;
					notifyAll();
					// wait() gives up the monitor so the woken waitState can read state and call
					// notifyAll, which releases this callback.
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}

		}

		public int getState() {
			synchronized (this) {
				return state;
			}
		}

		/**
		 * Ожидает вставки карты
		 * 
		 * @param sec
		 *            количество секунд ожидания
		 * @return true, если карта внутри
		 */
		public boolean waitCard(int sec) {
			final int SLEEP_TIME = 100;
			// Polls every 100 ms, so sec * 10 rounds last about sec seconds; for example, 30
			// seconds gives 300 rounds.
			int LOOP_COUNT = sec * 10;
			int last = -1;
			log.info("Start waiting card for " + sec + " seconds");
			while (LOOP_COUNT > 0) {
				synchronized (this) {
					--LOOP_COUNT;
					// State 2 ends the wait with true, and state 0 just counts down. Any other
					// state that differs from the last one restarts the full timeout and sends
					// CARD_INSERT_TRY once. Because 0 resets last, a sequence of 1, 0, 1 triggers
					// the event twice.
					if (state == 2) {
						log.info("Card inside!");
						return true;
					} else
					if (state == 0) {
						last = state;
					} else {
						if (state != last) {
							last = state;
							log.info("reset timer");
							LOOP_COUNT = sec * 10;
							eh.eventWait(UserInterfaceEvent.CARD_INSERT_TRY);
						}
					}
				}
				// The sleep happens outside the monitor so onCardState can update state in the
				// meantime.
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					
					log.warn("Interrupted on waitCard");
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return false;
		}

		/**
		 * Ожидает пока карта не достигнет определенного состояния
		 */
		public boolean waitState(int sec, int st) {
			 boolean res;
			log.info("Start waiting state " + st + " for " + sec + " seconds");
			synchronized (this) {
				if (state != st) {
					waitForState = st;
					try {
						// Thread.interrupted() clears the pending flag, so the wait below is not
						// cut short at once.
						if (Thread.interrupted()) {
							log.debug("Thread is interrupted, but we still wait...");
						}

						wait(sec * 1000L);
						log.debug("wait done");
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					res = (state == st);
					// Clearing the target and calling notifyAll releases a callback thread that is
					// blocked inside onCardState.
					waitForState = -1;
					notifyAll();
				}else {
					res = true;
				}
				res = (state == st);
			}
			log.info("wait result:" + res);
			return res;
		}

	}
}
