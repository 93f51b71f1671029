/*
 * Drives a bill validator over a serial port by polling its status every quarter second and
 * reacting to each status flag only on the poll where that flag first turns on. Whenever no
 * previous status is held, _run opens the port and calls init before polling, so the first poll
 * and any poll after an I/O error start from a reset device. At escrow, canStack decides whether
 * the bill is stacked or returned, and the canStake flag set there lets the later stacked flag
 * credit the bill through stack.
 */
package ru.torteza.hardware.bvr.gpt22.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.gpt22.Api;
import ru.torteza.hardware.bvr.gpt22.GptStatus;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends BaseCashAcceptorDriver {

    public Driver(String sInterface, SerialPort port, BvrOptions bvrOptions, String currency, Logger log) {
        super(new DeviceId((short) 3, sInterface, (short) 0), port, currency, log);
        this.api = new Api(port, log);
        this.currency = currency;
        this.log = log;
    }

	private final Api api;
	/**
	 * Maps the bill type reported in a status to a denomination; it stays empty until _run
	 * replaces it with loadTable.
	 */
	private Map<Integer, Denomination> bills = new HashMap<Integer, Denomination>();
	private final String currency;
	private final Logger log;

	@Override
	@SuppressWarnings("UnusedAssignment")
	protected void _run() throws InterruptedException {
		// Null means no status has been seen since startup or since the last I/O error; it
		// triggers reopen and init, and it makes every edge check below fire for flags that are
		// already set.
		GptStatus lastStatus = null;
		boolean canStake = false;

		bills = loadTable(currency);

		while (!Thread.currentThread().isInterrupted()) {
			sleep(250);
			try {
				if (lastStatus == null) {
					log.info("Try to open port");
					api.open();
                    init();
				}

				GptStatus status = api.requestStatus();

				// Bill enables are written only when the idle flag disagrees with the requested
				// state, so steady polls send nothing. For example, enabled and not idle writes
				// 0xFFFF, and disabled and idle writes 0.
				if(isEnabled()) {
					if(!status.isIdle()) {
						log.info("Enable hardware");
						api.setBillEnables(0xFFFF);
					}
				} else {
					if(status.isIdle()) {
						log.info("Disable hardware");
						api.setBillEnables(0);
					}
				}

				if (!status.equals(lastStatus)) {
                    api.debugData(status);
                }

				// Each block below tests a rising edge: the flag is set now, and either there is
				// no last status or the flag was clear in it.
				if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
					log.info("Idling");
					updateState(0);
				}

				if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
					log.info("Accepting");
					notifyEvent(1);
                    // Blocks the loop for two seconds after the accepting edge, delaying the next
                    // status request by at least that long.
                    Thread.sleep(2000);
				}

				if (status.isEscrow() && (lastStatus == null || !lastStatus.isEscrow())) {
                    notifySafeState(false);
					log.info("Escrow position");

					// A bill type absent from the table yields null, and canStack receives that
					// null.
					Denomination d = getDenomination(status);
					if (canStack(d)) {
						log.info("Stack bill...");
						// Remembered so that the stacked edge, seen on a later poll, knows the
						// driver accepted this bill.
						canStake = true;
						api.acceptBill();
					} else {
						api.returnBill();
                        notifySafeState(true);
					}

				}

				if (status.isStacking() && (lastStatus == null || !lastStatus.isStacking())) {
					log.info("Stacking");
				}

				if (status.isBillStacked() && (lastStatus == null || !lastStatus.isBillStacked())) {
					log.info("Stacked");
					updateState(new BvrState(0));
					if (canStake) {
						// The denomination is looked up again from the current status rather than
						// kept from escrow.
						stack(getDenomination(status));
						notifyEvent(7);
						canStake = false;
					} else {
						log.error("Flag CanStack is not set, Can't add bill");
					}
					notifySafeState(true);
				}

				if (status.isReturning() && (lastStatus == null || !lastStatus.isReturning())) {
					log.info("Returning");
				}

				if (status.isBillReturned() && (lastStatus == null || !lastStatus.isBillReturned())) {
					log.info("Returned");
				}

				if (status.isCheat() && (lastStatus == null || !lastStatus.isCheat())) {
					log.info("Cheated");
					notifyFraud(0);
				}

				if (status.isRejecting() && (lastStatus == null || !lastStatus.isRejecting())) {
					int rc = status.getRejectingCode();
					log.info("Rejected, code: " + BU.toHex(rc) + ", cause: " + api.getRejectMessage(rc));
					notifyEvent(2);
                    // Reject codes 7, 8, 12 and 18 are reported with fraud value 2; every other
                    // code is reported with 3.
                    if((rc == 7) || (rc == 8) || (rc == 12) || (rc == 18)) {
                        notifyFraud(2);
                    } else {
                        notifyFraud(3);
                    }
				}

				if (status.isStackerJamm() && (lastStatus == null || !lastStatus.isStackerJamm())) {
					log.info("Jammed");
					updateState(3);
				}

				if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
					log.info("StackerFull");
					updateState(1);
				}

				if (status.isStackerOff() && (lastStatus == null || !lastStatus.isStackerOff())) {
					log.info("Stack out");
					updateState(2);
				}

				if (status.isPowerOn() && (lastStatus == null || !lastStatus.isPowerOn())) {
					log.info("Power on");
				}

				if (status.isUpWithBill() && (lastStatus == null || !lastStatus.isUpWithBill())) {
					log.info("Power on with bill");
				}

				if (status.isInhibit() && (lastStatus == null || !lastStatus.isInhibit())) {
					log.info("Inhibit");
					// Inhibit is cleared again each time the device newly reports it.
					api.setInhibit(false);
				}

				// Stored only after a full pass without an exception; the catch below sets it back
				// to null instead.
				lastStatus = status;
                onConnSuccess();
			} catch (IOException ex) {
                // After an I/O error the driver waits a random time, forgets the last status and
                // closes the port, so the next pass reopens it and runs init again.
                onConnError(ex);
                randomSleep(500, 500);
				lastStatus = null;
				api.close();
			}
		}
	}

	private Denomination getDenomination(GptStatus status) throws IOException {
		return bills.get(status.getBillType());
	}

	/**
	 * Resets the device and waits 3.5 s for it. It then sets mode, stacker and inhibit options and
	 * leaves bill enables at zero, so the main loop turns them on only when the driver is enabled.
	 * The published info lists the loaded denominations along with the firmware revision and
	 * serial number read from the device.
	 */
	private void init() throws IOException, InterruptedException {
		log.info("------------------------------------------------------------------------");
		log.info("Reset");
		api.reset();
		Thread.sleep(3500L);
		log.info("Success");

		api.setMode(3);
		api.setStackerRequire(false);
		api.setInhibit(false);
		api.setBillEnables(0);

		log.info("--------------------------");
		log.info("Bill validator info:");

		DeviceInfo info = createDeviceInfo("Aurora", "GPT", DRIVER_VERSION, new HashSet<Denomination>(bills.values()));
		info.setFirmware(api.requestProgramRevision());
		info.setSerial(api.requestSerial());

		updateState(0);

		log.info("Serial: " + info.getSerial());
		log.info("Programm revision: " + info.getFirmware());
		log.info("---");

		updateDeviceInfo(info);
	}

	private static final String DRIVER_VERSION = "2.0.0";
}
