/*
 * Emulates a card dispenser by replaying configured test cases instead of talking to hardware. The
 * constructor copies the test cases and starting card count from the configuration. dispenseLoop
 * then takes queued dispense operations one at a time, runs the next test case against each and
 * advances a cyclic index. Each operation uses up one card, and the reported device state is
 * recomputed from the remaining count after every operation.
 */
package ru.torteza.hardware.cvd.emulator;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hardware.cvd.impl.BaseDriver;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
import ru.torteza.hdw.dev.cvd.DispenseOperation;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.hdw.dev.cvd.machine.EmulatorConfig;

public class EmulatorDevice extends BaseDriver {

	private final EmulatorConfig emulatorConfig;
	private final EmulatorConfig.TestCase[] testCases;
	/**
	 * Starts at the configured card count and drops by one per handled operation; updateStatus
	 * maps it to a state code.
	 */
	private int remainingCards;
	private int currentIndex = 0;

	public EmulatorDevice(DispenserConfiguration config) {
		super(config);
		// Both checks repeat those in Factory.create, so building the device directly fails with
		// IllegalArgumentException rather than CreatingException.
		if(config.getEmulatorConfig()==null) {
			throw new IllegalArgumentException("EmulatorConfig is null");
		}
		if(config.getEmulatorConfig().getTestCases()==null || config.getEmulatorConfig().getTestCases().length==0) {
			throw new IllegalArgumentException("TestCases is empty");
		}
		emulatorConfig = config.getEmulatorConfig();
		testCases = config.getEmulatorConfig().getTestCases();
		remainingCards = emulatorConfig.getCardCount();
	}

	@Override
	protected void dispenseLoop() throws InterruptedException {
		// log test profile
		logger.info("-------------------------------------");
		logger.info("Test profile");
		logger.info("    Init card count: {}", remainingCards);
		logger.info("Test cases: ");
		for(EmulatorConfig.TestCase tc: testCases) {
			logger.info("    {}", tc);
		}
		logger.info("\n");

		reportDeviceInfo();
		updateStatus();

		// Runs until interrupted; an interrupt during take or a sleep raises InterruptedException,
		// which leaves the method.
		while(!Thread.currentThread().isInterrupted()) {
			DispenseOperation dispenseOperation = operations.take();
			EmulatorConfig.TestCase tc = testCases[currentIndex];

			logger.info("Current test case:");
			logger.info("  Device Id: {}", getDeviceId());
			logger.info("         Id: {}", currentIndex);
			logger.info("       Case: {}", tc);
			runTestCase(dispenseOperation, tc);
			logger.info("Finished\n\n");

			// cycle through test cases, one card is used per operation
			currentIndex = (currentIndex+1)%testCases.length;
			remainingCards--;
			updateStatus();
		}
	}

	/**
	 * Drives one operation through a scripted sequence: a prepare notification and a pause, then
	 * either the issued path or Failure. The issued path gives an optional barcode, then
	 * CardIssued, then CardTaken, CardCapture or Failure. Every path except CardTaken ends with a
	 * capture notification.
	 */
	private void runTestCase(DispenseOperation op, EmulatorConfig.TestCase tc) throws InterruptedException {
		logger.info("Begin");

		// pick start
		notifyCardPrepare(prepareCard(op, 0, 2));
		sleepSeconds(tc.getPauseSec());

		// check card is issued
		if(tc.contains(DispenseOperation.State.CardIssued)) {
			// notify barcode
			if(tc.getBarcode()!=null && !tc.getBarcode().isBlank()) {
				logger.info("Notify barcode: {}", tc.getBarcode());
				op.onBarcode(tc.getBarcode());
			}

			// notify issue after pause
			sleepSeconds(1);
			notifyState(op, DispenseOperation.State.CardIssued);
			sleepSeconds(tc.getPauseSec());

			// taken ?
			if(tc.contains(DispenseOperation.State.CardTaken)) {
				notifyState(op, DispenseOperation.State.CardTaken);
				notifyCardDispense(prepareCard(op, 2, null));
			} else if(tc.contains(DispenseOperation.State.CardCapture)) {
				notifyState(op, DispenseOperation.State.CardCapture);
				notifyCardCapture(prepareCard(op, 2, 1));
			} else {
				// neither taken nor captured
				notifyState(op, DispenseOperation.State.Failure);
				notifyCardCapture(prepareCard(op, 2, 1));
			}
		} else {
			// not issued
			notifyState(op, DispenseOperation.State.Failure);
			notifyCardCapture(prepareCard(op, 2, 1));
		}
	}

	private void sleepSeconds(int sec) throws InterruptedException {
		logger.info("Sleep: {}s", sec);
		// Multiplying by a long keeps large second counts from overflowing int arithmetic.
		Thread.sleep(1000L*sec);
	}

	private void notifyState(DispenseOperation op, DispenseOperation.State s) {
		logger.info("Notify '{}'", s);
		op.onState(s);
	}

	private void reportDeviceInfo() {
		DeviceId did = getDeviceId();
		// The box specifications are read from the dispenser itself (getBoxSpecifications).
		DeviceInfo deviceInfo = new DeviceInfo(did.getDeviceClass(), did.getType(), did.getNumber());
		deviceInfo.setPort(config.getPort());
		deviceInfo.setDriver("1.0.0");
		updateInfo(deviceInfo);
	}

	/**
	 * Example: 5 cards left gives code 0, 1 card gives code 0 with flag 1, and 0 or fewer gives
	 * code -3.
	 */
	private void updateStatus() {
		if(remainingCards <= 0) {
			setStateCode(-3);
		} else if(remainingCards < 2) {
			setStateWithFlags(0, 1);
		} else {
			setStateCode(0);
		}
	}

	@Override
	public CvdDescriptor getDescriptor() {
		return Factory.DESCRIPTOR;
	}
}
