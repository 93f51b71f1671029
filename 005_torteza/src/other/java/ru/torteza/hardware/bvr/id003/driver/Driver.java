/*
 * Drives a bill validator by polling it every 150 ms for a status code and sub-code. Enable state
 * is corrected on every poll, but per-state actions run only when the status differs from the
 * previous one. A null lastStatus, at start or after an I/O error, reopens the port and resets the
 * device. Device info and bill options are sent when the status leaves 0x1B. An escrowed bill is
 * stacked or returned, and den and canStake carry that decision to state 0x16, where the bill is
 * credited.
 */
package ru.torteza.hardware.bvr.id003.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.tbv100.Api;
import ru.torteza.hardware.bvr.tbv100.Id003Status;
import ru.torteza.hardware.bvr.tbv100.Info;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends BaseCashAcceptorDriver {

    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log) {
        super(new DeviceId((short) 3, type, (short) 0), port, currency, log);
        this.api = new Api(port, log);
        this.currency = currency;
        this.log = log;
    }

	private final Api api;
	private final Logger log;
	private final String currency;
	private Map<Integer, Denomination> bills = new HashMap<Integer, Denomination>();
	/**
	 * Set on entering 0x11 and cleared when the device is enabled from 0x1A. While it is set,
	 * disabling in 0x11 skips the updateState(0, 1) call.
	 */
	private boolean hasIdle;
	private int resetCount;

	protected void _run() throws InterruptedException {
		boolean canStake = false;
		Id003Status lastStatus = null;
		// Kept across polls from escrow so that state 0x16 credits the same denomination.
		Denomination den = null;

		bills = loadTable(currency);

		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (lastStatus == null) {
					log.info("Last status is null. Send reset");
					api.open();
					log.info("Port is open. Reset");
					api.reset();
					log.info("Done, start pooling");
				}

				sleep(150);
				Id003Status currStatus = api.poll();

				if (!currStatus.equals(lastStatus)) {
					log.info("Current status: " + currStatus);
				}

				// Leaving the initializing state: read device info and set options
				if (lastStatus != null && lastStatus.getStatus() == 0x1B
						&& !lastStatus.equals(currStatus)) {
					// Runs with the new status, so bill types and security are written only when
					// the device moves from 0x1B straight to 0x1A.
					init(currStatus);
				}

				// Runs on every poll, changed or not, so a mismatch between the requested and
				// actual enable state is corrected even without a status change.
				switch (currStatus.getStatus()) {
					case 0x11:
						resetCount = 0;
						if(!isEnabled()) {
							api.disable();
							if(!hasIdle) {
								updateState(0, 1);
							}
						}
						break;
					case 0x1A:
						resetCount = 0;
						if(isEnabled()) {
							api.enable();
							hasIdle = false;
						}
						break;
				}

				if (currStatus.equals(lastStatus)) {
					continue;	// Если состояние не изменилось то ничего делать не надо
				}

				switch (currStatus.getStatus()) { // Выполняем какие-то действия при переходе в данное состояние.
				case 0x13:
					log.info("Escrow position");
					log.info("code=" + currStatus.getSubStatus());
					// A sub-code missing from the table yields a null den, and canStack receives
					// that null.
					den = getDenomination(currStatus.getSubStatus());

                    notifySafeState(false);
                    if (canStack(den)) {
						canStake = true;
						api.stackCash();
					} else {
						log.info("Stack cash is not permit");
						api.returnCash();
                        notifySafeState(true);
					}
					break;

				case 0x11:
					log.info("idle");
					hasIdle = true;
					updateState(0);
                    notifySafeState(true);
					break;

				case 0x12:
					log.info("Accepting");
                    notifyEvent(1);
					break;

				case 0x1B:
					log.info("init");
					break;

				case 0x1A:
					log.info("unit disable");
					updateState(0);
                    notifySafeState(true);
					break;

				case 0x14:
					log.info("Stacking");
					break;

				case 0x46:
					log.info("Bill jamm in stack");
					updateState(4);
					tryRestore();
					break;

				case 0x45:
					log.info("Bill jamm in head");
					updateState(3);
					tryRestore();
					break;

				case 0x49:
					switch (currStatus.getSubStatus()) {
					case 0xA5:
					case 0xA6:
						log.info("Fail: transport motor");
						updateState(6);
						break;
					case 0xAB:
						log.info("Fail: init stack");
						updateState(8);
						break;
					case 0xA2:
						log.info("Fail: stack motor");
						updateState(5);
						break;
					case 0xAF:
						log.info("fail: validator head remove");
						updateState(8);
						break;
					case 0xB0:
						log.info("fail: boot rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 0xB1:
						log.info("fail: external rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 0xB2:
						log.info("fail: rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 0xB3:
						log.info("fail: external rom  write failure");
						updateState(12);
						break;
					default:
						notifyProblemOnce("Unknown substate " + BU.toHex(currStatus.getSubStatus()) + " for state " + BU.toHex(currStatus.getStatus()));
						updateState(-7);
						break;
					}
					break;

				case 0x19:
					log.info("Hold");
					break;

				case 0x15:
					log.info("Vend valid");
					break;

				case 0x43:
					log.info("Stask overflow");
					updateState(1);
					break;

				case 0x44:
					log.info("Stack out");
					updateState(2);
					break;

				case 0x18:
					log.info("Return");
					break;

				case 0x16:
					// Credits den only if escrow chose to stack; otherwise it just logs an error.
					// The flag is cleared either way, so a later 0x16 without a new escrow credits
					// nothing.
					if (canStake) {
						stack(den);
                        notifyEvent(7);
					} else {
						log.error("Flag CanStack is not set, Can't add bill");
					}
                    notifySafeState(true);
					canStake = false;
					break;

				case 0x17:
					switch (currStatus.getSubStatus()) {
					case 0x71:
						log.info("Reject: insert error");
						notifyEvent(2);
						break;
					case 0x72:
						log.info("Reject: mag error");
                        notifyEvent(2);
						break;
					case 0x73:
						log.info("Reject: previos bill in head");
                        notifyEvent(2);
						break;
					case 0x74:
						log.info("Reject: multiple factor error");
                        notifyEvent(2);
						break;
					case 0x75:
						log.info("Reject: transport error");
                        notifyEvent(6);
						break;
					case 0x76:
						log.info("Reject: denominating assession error");
                        notifyEvent(2);
						break;
					case 0x77:
						log.info("Reject: photo pattern error 1");
                        notifyEvent(2);
						break;
					case 0x78:
						log.info("Reject: photo level error");
                        notifyEvent(3);
						break;
					case 0x79:
						log.info("Reject: inhibit error");
						// Sub-code 0x79 sends no event, unlike the other named reject codes.
						break;
					case 0x7a:
						log.info("Reject: 0x7a");
                        notifyEvent(2);
						break;
					case 0x7b:
						log.info("Reject: operation error");
                        notifyEvent(2);
						break;
					case 0x7c:
						log.info("Reject: rejecting action by remaining of bill and such");
                        notifyEvent(2);
						break;
					case 0x7d:
						log.info("Reject: length error");
                        notifyEvent(2);
						break;
					case 0x7e:
						log.info("Reject: photo pattern error 2");
                        notifyEvent(2);
						break;

					default:
						notifyProblemOnce("Unknown substate " + BU.toHex(currStatus.getSubStatus()) + " for state " + BU.toHex(currStatus.getStatus()));
                        break;
					}
                    // Every reject sub-code, known or unknown, ends by setting the safe state back
                    // to true.
                    notifySafeState(true);
					break;

				case 0x40:
				case 0x41:
				case 0x42:
					log.info("Power up");
					// Power-up states 0x40 to 0x42 trigger a reset without reopening the port.
					api.reset();
					break;

				case 0x47:
					log.info("Pause");
					updateState(3);
					break;

				case 0x48:
					log.info("Cheat?");
					break;

                default:
					notifyProblemOnce("Unknown event type " + BU.toHex(currStatus.getStatus()));
					break;
				}

				// Reached only after a pass without an exception; the unchanged-status continue
				// skips this line, but lastStatus already equals currStatus there.
				lastStatus = currStatus;
			} catch (IOException ex) {
                onConnError(ex);
                randomSleep(500, 500);
				lastStatus = null;
                api.close();
			}
		}
	}

	private void init(Id003Status currStatus) throws IOException {
		log.debug("Init done. Set options");
		DeviceInfo info = createDeviceInfo("", "ID003", DRIVER_VERSION, new HashSet<Denomination>(bills.values()));

		Info id003Info = api.identification();
		info.setModel(id003Info.getModelNo() + "-" + id003Info.getStackerType());
		info.setProto(id003Info.getInterfaceType());
		info.setFirmware(id003Info.getSoftwareVersion());
		String boot = api.getBootVersion();
		info.setFirmware1("boot=" + boot);
		log.info("boot version=" + boot);

		updateDeviceInfo(info);

		// Bill types and security are written only when init sees 0x1A; any other next state sends
		// device info alone.
		if (currStatus.getStatus() == 0x1A) {
			log.debug("Set enable bill types");
			api.enableBillTypes();

			log.debug("Set secure bill types");
			api.secure();
		}
	}

	/**
	 * Counts calls since the device last reported 0x11 or 0x1A, which reset the count to zero.
	 * Only the first four calls send a reset; for example, the fifth jam in a row increments the
	 * count to 5 and sends nothing.
	 */
	private void tryRestore() throws IOException {
		resetCount++;
		if (resetCount < 5) {
			api.reset();
		}
	}
	private Denomination getDenomination(int code) throws IOException {
		return bills.get(code);
	}

	private static final String DRIVER_VERSION = "2.0.2";
}
