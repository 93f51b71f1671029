/*
 * Drives a card reader through a customer session: waitCard enables the reader and polls until a
 * card is inside, returnCard ejects it and waits for it to be taken, and captureCard retracts it.
 * Reader states arrive asynchronously through the inner CardStateWaitListener, which the session
 * methods poll or block on with wait/notify. When ejection or retraction fails, an event is sent
 * to the emergency listener with cardPan. Once past the readiness check, returnCard and
 * captureCard release the reader and set cardPan to null on exit.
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
import ru.torteza.hdw.dev.crd.PowerControl;

public class Equipment {
    private final CardStateWaitListener stateListener;
	private final Logger log;
	private final EventHelper eventHelper;
	private final CardReader cardReader;
	private final EmergencyEventListener emergencyEventListener;
	// For emergency event logging purpose
	private String cardPan = "";

	public Equipment(UserInterfaceEventListener interfaceEventListener, EmergencyEventListener emergencyEventListener,
                     CardReader cardReader) {
		this.emergencyEventListener = emergencyEventListener;

		this.cardReader = cardReader;

		this.log = Logger.getLogger("equip");

		// The listener is only attached to the reader inside waitCard.
		stateListener = new CardStateWaitListener(interfaceEventListener);
		eventHelper = new EventHelper(interfaceEventListener, log);
	}

	public void setCardPan(String cardPan) {
		this.cardPan = cardPan;
	}

	/**
	 * Asks the reader directly, not the listener's last reported state.
	 */
	public int getCardState() {
		return cardReader.getStatus();
	}



    /**
     * Receives state codes from the reader and lets session methods either poll them (waitCard) or
     * block until a given code arrives (waitState).
     */
    class CardStateWaitListener implements CardStateListener {
        /**
         * -1 means no waitState call is waiting.
         */
        private int waitForState = -1;
        private int state = 0;

        public CardStateWaitListener(UserInterfaceEventListener eventListener) {
        }

        @Override
        public void onCardState(int currState) {
            synchronized (this) {
                state = currState;
                log.debug("onCardState:" + state);

                // On a match the callback notifies the waiter and then parks inside the monitor
                // until waitState has read the state and called notifyAll, so the state cannot
                // change before the waiter reads it.
                if (state == waitForState) {
                    log.debug("wait done! notify");
                    waitForState = -1;
                    this.notifyAll();
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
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
         * Polls every 100 ms, so sec*10 rounds: 30 seconds gives 300 polls. A change to a non-zero
         * state other than 2 restarts the full countdown and sends CARD_INSERT_TRY. Interruption
         * returns false with the flag restored.
         */
        public boolean waitCard(int sec) {
            int savedState = -1;
            int counter = sec * 10;
            log.info("Start waiting card for " + sec + " seconds");
            while (counter > 0) {
                synchronized (this) {
                    counter--;
                    if (state == 2) {
                        log.info("Card inside!");
                        return true;
                    }
                    // Because savedState starts at -1, and state 0 sets it back to 0, the first
                    // non-zero state always counts as a change.
                    if (state == 0) { // uninitialized (no data yet)
                        savedState = state; // saved state does not matter!
                    } else if (state != savedState) {
                        savedState = state;
                        log.info("reset timer");
                        counter = sec * 10;
                        eventHelper.eventWait(UserInterfaceEvent.CARD_INSERT_TRY);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    log.warn("Interrupted on waitCard");
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }

        /**
         * Returns at once if already in st; otherwise registers st and waits at most sec*1000 ms.
         * Wakeups can come from onCardState or the timeout, so the state is checked again
         * afterwards.
         */
        public boolean waitState(int sec, int st) {
            log.info("Start waiting state " + st + " for " + sec + " seconds");
            boolean res;
            synchronized (this) {
                res = state == st;
                if (!res) {
                    waitForState = st;
                    try {
                        // Clearing the flag keeps wait() from throwing at once, so the full
                        // timeout still applies.
                        if(Thread.interrupted()) {
                            // Interrupt status cleared.
                            log.debug("Thread is interrupted, but we still wait...");
                        }
                        this.wait(sec * 1000L);
                        log.debug("wait done");
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    res = state == st;
                    // Resetting waitForState and notifying releases onCardState if it is parked
                    // after a match.
                    waitForState = -1;
                    this.notifyAll();
                }
            }
            log.info("wait result:" + res);
            return res;
        }
    }

	/**
	 * When the reader is not ready, attaches the listener and sends CARD_REQUIRE. On timeout or
	 * interruption it calls initialize and then release on the reader.
	 */
	public boolean waitCard(int sec) {
		boolean ret = false;
		if (!cardReader.isReady()) {
			log.debug("Card reader enabled!");
			cardReader.setCardStateListener(stateListener);
			eventHelper.eventWait(UserInterfaceEvent.CARD_REQUIRE);
		} else {
			log.debug("Card reader allready enabled!");
		}
		if (stateListener.waitCard(sec)) {
			ret = true;
		} else {
			log.debug("--- disable cardreader");
			cardReader.initialize();
			log.debug("--- release cardreader");
			cardReader.release();
			log.debug("--- cardreader disabled");
		}
		return ret;
	}

	public boolean returnCard(int timeout) throws CardReaderException {
        boolean interrupted = false;
        // A sleep of 1 ms consumes a pending interrupt so the blocking waits below are not cut
        // short; the flag is restored in finally.
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
            interrupted = true;
        }
		// Returning here skips the finally block, so cardPan is kept and release is not called.
		if (!cardReader.isReady()) {
			return true;
		}
		try {
			log.debug("--- disable cardreader");
			cardReader.initialize();
			// Only states 1 and 2 lead to an eject; any other state counts as success.
			switch (stateListener.getState()) {
			case 1:
			case 2:
				eventHelper.eventWait(UserInterfaceEvent.TAKE_CARD);
				cardReader.beginSession();
				// Waits timeout seconds for state 5 after TAKE_CARD and beginSession.
				if (stateListener.waitState(timeout, 5)) {
					eventHelper.eventWait(UserInterfaceEvent.CARD_RETURNED);
					return true;
				}

				PowerControl motor = cardReader.getPowerControl();

				// Without power control there is no way to retract, so CARD_LOST is reported.
				if (motor == null) {
					// card will be lost!!!
					emergencyEventListener.onProblem(EmergencyEvent.CARD_LOST, cardPan);

					return false;
				}
				try {
					motor.reset();
					// After reset, state 0 within 5 seconds is taken as the card having been
					// captured.
					if (stateListener.waitState(5, 0)) {
						eventHelper.eventWait(
								UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT);
						emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURED, cardPan);
						return false;
					} else {
						// This is a problem
						eventHelper.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);
						emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURE_FAILED, cardPan);
					}
				} catch (CardReaderException ex) {
					eventHelper.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);
					emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURE_FAILED, cardPan);
				}
				// Every path that ends in capture or failed capture returns false, so the caller
				// needs the emergency events to tell them apart.
				return false;
			default:
				return true;
			}
		} finally {
			// Runs for every path past the readiness check.
			log.debug("--- finally!!!");
			log.debug("--- release cardreader");
			cardReader.release();
			log.debug("--- cardreader disabled");
			cardPan = null;
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

		}
	}

	/**
	 * Follows the same pattern as returnCard but retracts without ejecting. With no power control
	 * it reports CARD_CAPTURE_IMPOSSIBLE. The outcome is reported only through events, since
	 * nothing is returned.
	 */
	public void captureCard() throws CardReaderException {
        boolean interrupted = false;
        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
            interrupted = true;
        }
		if (!cardReader.isReady()) {
			return;
		}
		try {
			cardReader.initialize();
			switch (stateListener.getState()) {
			case 1:
			case 2:
				PowerControl motor = cardReader.getPowerControl();

				if (motor == null) {
					// card wil be lost!!!
					emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURE_IMPOSSIBLE, cardPan);
					return;
				}
				try {
				    motor.reset();
					if (stateListener.waitState(5, 0)) {

						eventHelper.eventWait(UserInterfaceEvent.CARD_CAPTURED_BY_HOST);
						emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURED, cardPan);
						return;
					} else {
						// This is a problem
						emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURE_FAILED, cardPan);
					}
				} catch (CardReaderException ex) {
					emergencyEventListener.onProblem(EmergencyEvent.CARD_CAPTURE_FAILED, cardPan);
				}
			default:
			}
		} finally {
			// Release, clearing cardPan and restoring the interrupt happen on every path past the
			// readiness check.
			cardReader.release();
			cardPan = null;
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
