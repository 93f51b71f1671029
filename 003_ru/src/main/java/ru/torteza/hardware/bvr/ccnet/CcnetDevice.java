/*
 * Drives a CCNET bill acceptor over a serial port. runLoop polls the status every 100 ms, acts
 * once on each status change, credits stacked notes and maps fault sub-statuses to acceptor
 * states. getBoxesById loads the device bill table into the denominations map, which the escrow
 * and stacked cases use to turn a sub-status id into a denomination. Firmware work goes through
 * CcnetFirmwareUpdater: a device found busy on connect is flashed at once, while startUpdate only
 * stores an operation that the loop runs at the next "Unit disable" poll. An IOException closes
 * the port and clears lastStatus, so the next pass reopens the port and resets the device.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lombok.val;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.base.FirmwareUpdater;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.acceptor.AcceptorState;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.DenominationSource;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.storage.io.Serializator;

public final class CcnetDevice extends CashAcceptorDriver implements FirmwareUpdater, DenominationSource {
	private static final String VERSION = "3.0.0";

	private final CcnetCommands api;
	private final CcnetFirmwareUpdater updater;
	private final org.slf4j.Logger logger;

	/**
	 * Counts consecutive jam transitions and is zeroed by every idle or disabled poll, so noOp
	 * resets the device only for the first four jams in a row.
	 */
	private int jamCount = 0;

	/**
	 * Maps bill table id to denomination and is rebuilt by getBoxesById; a value is null when no
	 * denomination matched that table entry.
	 */
	private final Map<Integer, Denomination> denominations = new HashMap<>();

	/**
	 * Set by startUpdate and consumed, then cleared, by runLoop on the next "Unit disable" poll.
	 */
	private UpdateOperation pendingOperation;
	/**
	 * Read in getBoxesById and null until the first bill table load, so getFirmwareUpdater returns
	 * null before then.
	 */
	private CcnetInfo identity;

	public CcnetDevice(SerialPort port, Serializator serializator,
			org.slf4j.Logger log) {
		super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), port, serializator, log);
		this.api = new CcnetCommands(port, log);
		updater = new CcnetFirmwareUpdater(api, log);
		logger=log;
	}

    @Override
    public final DenominationSource getCounter() {
        return this;
    }

    @Override
    public final boolean isSupported(CashInModule.Module module) {
        if (module == CashInModule.Module.CoinAcceptor) return true;
        else return false;
    }

	@Override
	protected final int getBoxNumber() {
		return 1000;
	}

	@Override
	public final void runLoop() throws InterruptedException {
		// Set only when this driver asked an escrowed note to stack; the Returning and stacked
		// cases clear it.
		boolean canStack = false;
		CcnetStatus lastStatus = null;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// A null lastStatus means the first pass or a pass after an I/O error. The port is
				// reopened, and then either an interrupted flash is finished (the device reports
				// busy) or the device is reset and given 500 ms.
				if (lastStatus == null) {
					logger.debug("Last status is null");
					api.open();

					if (api.isBusy()) updateLastActivity();
					else {
						logger.info("Send reset");
						api.sendReset();
					}
					pause(500);
				}
				pause(100);
				val currStatus = api.getStatus();
				// Reloads the bill table and device info when a status differs from a preceding
				// "Init", or when the very first poll after connecting already finds the unit
				// disabled. The reload is skipped for the two jam statuses and for Returning.
				if ((lastStatus != null && lastStatus.getStatus() == 19 && !lastStatus
						.equals(currStatus))
						|| (currStatus.getStatus() == 25 && lastStatus == null)) {
					logger.info("Current status = " + currStatus);
					if ((currStatus.getStatus() != 67 &&
							currStatus.getStatus()
							!= 68) && currStatus.getStatus() != 24) {
						getBoxesById();
					} else logger.info("Wrong status, skip reinit");
				}
				// This switch runs on every poll, even when the status is unchanged. On idle it
				// disables bills while the driver is inactive. On disabled it first runs any
				// pending firmware update, then enables bills if the driver is active.
				switch (currStatus.getStatus()) {
				case 20:
					recordResult(true);
					jamCount = 0;
					if (!isActive()) api.disableBills();
					break;
				case 25:
					recordResult(true);
					jamCount = 0;
					if (pendingOperation != null) {
						val listener = pendingOperation.getListener();
						// Cleared before the update runs, so a failing update is not started again
						// on the next poll.
						pendingOperation = null;
						addListener(listener);
					}
					if (isActive()) api.enableBills();
					break;
				default:
					break;
				}
				// From here on, the code acts only on transitions, so each status change is logged
				// and handled once.
				if (currStatus.equals(lastStatus)) continue;
				switch (currStatus.getStatus()) {
				case 16:
				case 17:
				case 18:
					logger.info("Power up");
					api.sendReset();
					break;
				case 19:
					logger.info("Init");
					break;
				case 20:
					logger.info("Idle");
					setState(new AcceptorState(0));
					break;
				case 21:
					logger.info("Accepting");
					pauseRandom(1);
					break;
				case 23:
					logger.info("Stacking");
					break;
				case 24:
					logger.info("Returning");
					canStack = false;
					recordResult(true);
					break;
				case 128:
					// The sub-status is the bill table id. An unknown id yields null, which is
					// passed to canAccept as is.
					val note = denominations
							.get(currStatus.getSubStatus());
					logger.info("Escrow position, note id: "
							+ currStatus.getSubStatus() + "->" + note);
					recordResult(false);
					if (canAccept(note)) {
						canStack = true;
						api.stack();
					} else {
						api.returnBill();
						recordResult(true);
					}
					break;
				case 129:
					// A stacked status that directly follows Returning raises unstable flag 5
					// before the note is credited.
					if (lastStatus != null
							&& lastStatus.getStatus() == 24)
						applyUnstableFlag(5);
					val bill = denominations.get(currStatus.getSubStatus());
					logger.info("Stacked note id="
							+ currStatus.getSubStatus() + "->" + bill);
					// Because && binds tighter than ||, an unknown note always reports a problem.
					// A known note is refused only when its type is not 1 and this driver did not
					// request the stack.
					if (bill == null || bill.getType() != 1 && !canStack)
						notifyProblem("Flag CanStack is not set, Can't add bill");
					else {
						processDenomination(bill);
						pauseRandom(7);
					}
					recordResult(true);
					canStack = false;
					break;
				case 130:
					logger.info("Bill returned");
					break;
				case 28:
					// A reject directly after Stacking raises flag 1. The sub-status then picks a
					// log line, a random pause and, for some causes, a further flag.
					if (lastStatus != null
							&& lastStatus.getStatus() == 23)
						applyUnstableFlag(1);
					switch (currStatus.getSubStatus()) {
					case 96:
						logger.info("Reject: insert error");
						pauseRandom(2);
						applyUnstableFlag(3);
						break;
					case 101:
						logger.info("Reject: identification error");
						pauseRandom(5);
						applyUnstableFlag(2);
						break;
					case 102:
						logger.info("Reject: verification error");
						pauseRandom(5);
						applyUnstableFlag(2);
						break;
					case 97:
						logger.info("Reject: dielectric error");
						pauseRandom(2);
						break;
					case 108:
						logger.debug("Reject: length error");
						pauseRandom(4);
						break;
					case 106:
						logger.info("Reject: operation error");
						pauseRandom(2);
						break;
					case 100:
						logger.info("Reject: transport error");
						pauseRandom(6);
						applyUnstableFlag(3);
						break;
					case 103:
						logger.info("Reject: optic error");
						pauseRandom(3);
						applyUnstableFlag(2);
						break;
					case 99:
						logger.info("Reject: multiple factor error");
						pauseRandom(2);
						break;
					case 104:
						logger.debug("Reject: inhibit error");
						break;
					case 146:
					case 147:
					case 148:
					case 149:
						logger.debug("Reject: barcode");
						pauseRandom(2);
						break;
					case 109:
						logger.info("Reject: UV");
						pauseRandom(2);
						break;
					case 98:
						logger.info("Reject: previous bill in head");
						pauseRandom(2);
						break;
					default:
						notifyProblemOnce("Unknown reject cause: "
								+ ByteUtils.intToHexByte(currStatus
										.getSubStatus()));
					}
					recordResult(true);
					logger.debug("Reject");
					break;
				case 71:
					// Each known fail sub-status sets its own acceptor state; common error, lost
					// stick link and unknown causes all share state -7.
					switch (currStatus.getSubStatus()) {
					case 80:
						logger.info("Fail: stack motor");
						setState(new AcceptorState(5));
						break;
					case 81:
					case 82:
						logger.info("Fail: transport motor");
						setState(new AcceptorState(6));
						break;
					case 83:
						logger.info("Fail: align motor");
						setState(new AcceptorState(7));
						break;
					case 84:
						logger.info("Fail: init stack");
						setState(new AcceptorState(8));
						break;
					case 85:
						logger.info("Fail: optic canal");
						setState(new AcceptorState(9));
						break;
					case 86:
						logger.info("Fail: magnetic canal");
						setState(new AcceptorState(10));
						break;
					case 95:
						logger.info("Fail: capacitance canal");
						setState(new AcceptorState(11));
						break;
					case 89:
						logger.info("Fail: common error");
						setState(new AcceptorState(-7));
						break;
					case 155:
						logger.info("Fail: lost communication with the SmartStick");
						setState(new AcceptorState(-7));
						break;
					default:
						notifyProblemOnce("Unknown fail cause: "
								+ ByteUtils.intToHexByte(currStatus
										.getSubStatus()));
						setState(new AcceptorState(-7));
					}
					break;
				case 25:
					logger.info("Unit disable");
					setState(new AcceptorState(0));
					break;
				case 67:
					logger.info("Bill jamm in head");
					setState(new AcceptorState(3));
					noOp();
					break;
				case 68:
					logger.info("Bill jamm in stack");
					setState(new AcceptorState(4));
					noOp();
					break;
				case 65:
					logger.info("Stack overflow");
					setState(new AcceptorState(1));
					break;
				case 69:
					logger.info("Cheat?");
					applyUnstableFlag(0);
					break;
				case 66:
					logger.info("Stack out");
					setState(new AcceptorState(2));
					break;
				case 26:
					logger.debug("Hold");
					break;
				case 27:
					logger.info("Buzy, sleep 100*" + currStatus.getSubStatus() + " ms");
					// The sub-status gives the wait in steps of 100 ms, for example 5 gives
					// pause(500).
					pause(100 * currStatus.getSubStatus());
					break;
				case 70:
					logger.info("Pause");
					break;
				default:
					notifyProblemOnce("Unknown poll state: "
							+ ByteUtils.intToHexByte(currStatus.getSubStatus()));
					break;
				}
				// Advanced only after a full pass; skipping it at the unchanged check is harmless
				// because the status is equal then.
				lastStatus = currStatus;
				onSuccess();
			} catch (IOException ex) {
				// Reports the error, closes the port and waits 500 ms plus jitter. Clearing
				// lastStatus then routes the next pass through reopen and reset.
				onError(ex);
				api.close();
				pauseWithJitter(500, 500);
				lastStatus = null;
			}
		}
	}

	// Counts jams and resets the device while under five in a row
	private void noOp() throws IOException {
		jamCount++;
		if (jamCount < 5) api.sendReset();
	}

	@Override
	public final ru.torteza.hdw.base.FirmwareUpdater getFirmwareUpdater() {
		// Update support is offered only after identity has been read and isSupportedModel accepts
		// its model.
		if (CcnetFirmwareUpdater.isSupportedModel(identity)) return this;
		else return null;
	}

	@Override
	public final void startUpdate(UpdateOperation operation) {
		if (operation == null) throw new NullPointerException("UpdateOperation is null");
		// The operation is only stored; runLoop starts it at the next disabled poll, and a second
		// call before then replaces the first.
		pendingOperation = operation;
	}

	/**
	 * Rebuilds denominations from the device bill table, then reads the device identity, checks
	 * for newer firmware and publishes the resulting DeviceInfo.
	 */
	private void getBoxesById() throws IOException {
		logger.debug("Init done. Get status");

		logger.debug("Set options");
		val den = new HashSet<Denomination>();

		BillType[] billTypes = api.readBillTable();
		logger.info("Bill table: ");
		// nom holds the previous nominal. firstType becomes 1 the first time a nominal drops and
		// never goes back, for example nominals 10, 50, 100, 5, 10 give type 0, 0, 0, 1, 1.
		int nom = 0, firstType = 0;
		denominations.clear();
		val cashInfo = new SimpleCashInfo();
		for (BillType billType : billTypes) {
			// a nominal lower than the previous one starts the second type
			if ((billType.getNominal() < nom) && (firstType == 0)) firstType = 1;
			val denomination = findDenominationFrom(billType.getCurrency(),
					billType.getNominal() * 100, firstType);
			nom = billType.getNominal();
			logger.info("    " + billType + "->" + denomination);
			denominations.put(billType.getId(), denomination);
			if (denomination != null) {
				den.add(denomination);
				cashInfo.addDenomination(denomination);
			}
		}
		DeviceInfo info = buildDeviceInfo("CashCode", "CCNET", VERSION,
				cashInfo);
		identity = api.getInfo();
		logger.info("Device info:");
		logger.info("    Model: " + identity.getModel());
		logger.info("    Firmware: " + identity.getFirmware());
		logger.info("    Part number: " + identity.getPartNumber());
		logger.info("    Serial number: " + identity.getSerialNumber());
		info.setModel(identity.getModel());
		info.setFirmware(identity.getFirmware());
		info.setSerial(identity.getSerialNumber());
		// Must run before updateInfo so that the published info already carries the update flag
		// and list.
		updater.checkNewestFirmware(info);
		updateInfo(info);
	}

	/**
	 * Runs when the device reports busy on connect. Failure sets state -7 and interrupts the
	 * thread, which ends runLoop's while loop after the current pass.
	 */
	private void updateLastActivity() throws IOException, InterruptedException {
		logger.info("Device in downloading mode, necessary to complete the flashing process");
		try {
			setStateCode(-8);
			updater.runUpdate();
			setStateCode(0);
		} catch (UpdateFailureException ex) {
			logger.error("Error on load firmware", ex);
			setStateCode(-7);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs updateIfRequired for a pending operation and reports the elapsed milliseconds, or the
	 * failure message, to the listener. An IOException propagates to runLoop without notifying the
	 * listener.
	 */
	private void addListener(UpdateListener listener) throws IOException, InterruptedException {
		try {
			long start = System.currentTimeMillis();
			setStateCode(-8);
			updater.updateIfRequired();
			setStateCode(0);
			listener.onSuccess(System.currentTimeMillis() - start);
		} catch (UpdateFailureException ex) {
			logger.error("Error on load firmware", ex);
			listener.onFailure(ex.getMessage());
		}
	}
}
