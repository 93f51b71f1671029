/*
 * Drives a cash validator through Gpt22Api on a polling thread and reports its changes to the
 * inherited listeners. run loops until interrupted. On the first pass, or after an I/O failure, it
 * opens the port and runs init. It then pushes the bill-enable mask chosen by isEnabled, polls the
 * status and acts only on flags that were not set in the previous status. A bill in escrow is
 * stacked when the bill table maps its type and cash storage permits it, otherwise it is returned.
 * disable waits, for a bounded time, on safeState, which notifySafeState updates as bills enter
 * and leave escrow.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Driver extends Validator {
	private final Gpt22Api api;
	private final DeviceInfo info;
	/**
	 * False while a bill is held in escrow; disable waits on sSync until notifySafeState sets it
	 * true.
	 */
	private boolean safeState;
	private final Object eSync = new Object();
	private final Object sSync = new Object();
	private Map<Integer, CashUnit> billTable;

	public Driver(SerialPort port, String currency) {		

		super("cashin");

		api = new Gpt22Api(port, log);
		billTableLoad(currency);
		info = new DeviceInfo(DeviceType.GPT22);
		info.setPort(port.getName());

	}

	/**
	 * Instantiates the class named BillTableResource_ plus the currency in this package, so "RUB"
	 * loads BillTableResource_RUB. Any failure, such as a missing class or a wrong type, becomes
	 * IllegalArgumentException, which makes the constructor fail.
	 */
	protected final void billTableLoad(String currency) {

		try {
			BillTableResource resource = (BillTableResource) Class.forName(
					"ru.torteza.hardware.device.cashin.validator.gpt22.BillTableResource_" + currency).newInstance();

			billTable = resource.getBillTable();

		} catch (Exception ex) {

			throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency,
					ex);

		}
	}

	@Override
	public void run() {

		// Null means the port is closed or not yet initialized, and it also makes every flag in
		// the next status count as newly set.
		GptStatus lastStatus = null;

		// Set only when escrow chose to stack, so that the later stacked status credits the bill
		// exactly once.
		boolean canStake = false;

		notifyStatus(ValidatorStatus.Init);

		notifyStatus(ValidatorStatus.Ok);
		try {
			while (!Thread.currentThread().isInterrupted())
				try {
					sleep(250);
					try {
						if (lastStatus == null) {
							log.info("Try to open port");
							api.open();
							init();
						}

						if (isEnabled()) {
							// 65535 sets all 16 bits of the two-byte mask, enabling every bill
							// position; 0 disables them all.
							api.setBillEnables(65535);
						} else {
							api.setBillEnables(0);
						}

						GptStatus status = api.requestStatus();
						// The status dump is logged only when equals reports a change from the
						// previous poll.
						if (!status.equals(lastStatus))
							api.debugData(status);

						if (status.isPowerOn() && (lastStatus == null || !lastStatus.isPowerOn()))
								log.info("Power Up");


						if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
							log.info("Idling");
							notifyStatus(ValidatorStatus.Ok);
						}

						if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
							log.info("Accepting");
							notifyEvent(Event.Insert);
						}

						if (status.isEscrow() && (lastStatus == null || !lastStatus.isEscrow())) {
							// Marks the unsafe state before deciding, so a concurrent disable
							// waits until the bill is stacked or returned.
							notifySafeState(false);
							log.info("Escrow position");

							CashUnit bill = billTable.get(status.getBillType());
							// An unmapped bill type, or a bill the storage refuses, is sent back,
							// and the safe state is restored at once.
							if (bill != null && cashStorage.cashPermit(bill)) {
								log.info("Stack bill...");
								canStake = true;
								api.acceptBill();
							} else {
								api.returnBill();
								notifySafeState(true);
							}
						}

						if(status.isStacking() && (lastStatus == null || !lastStatus.isStacking()))
								log.info("Stacking");

						if(status.isBillStacked() && (lastStatus == null || !lastStatus.isBillStacked())){
							log.info("Stacked");
							notifyStatus(ValidatorStatus.Ok);
							if(canStake){
								// The bill is looked up again from the stacked status's own bill
								// type.
								CashUnit bill = billTable.get(status.getBillType());
								cashStorage.addCash(bill);
								notifyCash(bill);
								canStake = false;
							} else {
								// A stacked report without a prior accept is logged and not
								// credited.
								log.error("Flag CanStack is not set, Can't add bill");
							}
							notifySafeState(true);
						}

						if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
							log.info("Idling");
							notifyStatus(ValidatorStatus.Ok);
						}
						if(status.isReturning() && (lastStatus == null || !lastStatus.isReturning()))
								log.info("Returning");

						if (status.isBillReturned() && (lastStatus == null || !lastStatus.isBillReturned()))
								log.info("Returned");

						if (status.isCheat() && (lastStatus == null || !lastStatus.isCheat()))
								log.info("Cheated");

						if (status.isRejecting() && (lastStatus == null || !lastStatus.isRejecting())) {
								log.info("Rejected, code: "+ByteUtils.intToHexByte(status.getRejectingCode().intValue())+", cause: "
                                         +api.getRejectMessage(status.getRejectingCode().intValue()) );
							// A new reject is reported as a transport error event, after its code
							// is logged with the bundle's reject text.
							notifyEvent(Event.TransportErrorReject);
						}

						if (status.isStackerJamm() && (lastStatus == null || !lastStatus.isStackerJamm())) {
							log.info("Jammed");
							notifyStatus(ValidatorStatus.JammInHead);
						}

						if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
							log.info("StackerFull");
							notifyStatus(ValidatorStatus.StackOverflow);
						}

						if (status.isStackerOff() && (lastStatus == null || !lastStatus.isStackerOff())) {
							log.info("Stack out");
							notifyStatus(ValidatorStatus.StackOut);
						}

						if (status.isPowerOn() && (lastStatus == null || !lastStatus.isPowerOn()))
								log.info("Power on");
						if (status.isUpWithBill() && (lastStatus == null || !lastStatus.isUpWithBill()))
								log.info("Power on with bill");
						lastStatus = status;
					} catch (IOException ex) {
						log.error(ex, ex);
						api.close();
                        sleep(500);
						lastStatus = null;
					}
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}

		} finally {
			api.close();
		}
	}

	@Override
	public DeviceInfo getInfo() {

		return info;

	}


	/**
	 * Resets the device and waits 4000 ms before configuring it. It sets mode 3, stacker not
	 * required, inhibit off and all bills disabled until the run loop sends its mask. It then
	 * records the program revision and serial in info.
	 */
	private void init() throws IOException, InterruptedException {

		log.info("------------------------------------------------------------------------");
		log.info("Reset");

		api.reset();

		Thread.sleep(4000);
		log.info("Success");

		api.setMode(3);

		api.setStackerRequire(false);

		api.setInhibit(false);

		api.setBillEnables(0);
		
		log.info("--------------------------");

		log.info("Bill validator info:");

		info.setVendor("GPT");

		info.setModel("Protocol v2.2");

		info.setFirmware(api.requestProgramRevision());

		info.setSerial(api.requestSerial());

		log.info("Serial: "+info.getSerial());

		log.info("Programm revision: "+info.getFirmware());

		log.info("---");

	}


	@Override
	public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {

		try {

			log.info("-------------------------------------------------------------------");

			log.info("Enable cash acceptor");

			mutex.lock();

		} catch (InterruptedException ex) {

			Thread.currentThread().interrupt();

		}

		// Enabling twice is refused: the mutex is released before IllegalStateException is thrown.
		if (!enable) {

			enable = true;				
			enable = true;
			
			this.cashUnits = cashUnits;
			this.coinUnits = coinUnits;

			mutex.unlock();

			log.info("Cash acceptor is enabled");

		} else {

			mutex.unlock();

			throw new IllegalStateException("Device already enabled");

		}

	}

	@Override
	public void disable() {

		try {

			log.info("Disable cash acceptor");

			mutex.lock();

		} catch (InterruptedException ex) {

			Thread.currentThread().interrupt();

		}

		// Waits at most 4000 ms when a bill is in escrow, then clears enable whether or not
		// safeState became true.
		synchronized (sSync) {

			if (!safeState)
				try {

					sSync.wait(4000);

				} catch (InterruptedException ex) {

					Thread.currentThread().interrupt();

				}

			enable = false;

		}

		mutex.unlock();

		// Wakes threads waiting on the inherited sync monitor once enable is cleared.
		synchronized (sync) {

			sync.notifyAll();

		}

		log.info("Cash acceptor is disabled");

	}

	/**
	 * Acts only on an actual change and notifies sSync so that a waiting disable can continue.
	 */
	protected void notifySafeState(boolean safe) {

		if (safeState != safe) {

			log.info("Safe changed: " + safe);

			safeState = safe;

			synchronized (sSync) {

				sSync.notifyAll();

			}

		}

	}

}
