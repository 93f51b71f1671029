/*
 * Drives a serial bill validator by polling its status about every 150 ms and turning status
 * changes into driver state updates, events and safe-state flags. When there is no previous
 * status, the loop opens the port and resets the device. When the device leaves status 27, init
 * rebuilds the per-country note tables and device info. An escrowed bill's denomination is looked
 * up in those tables: the bill is stacked only if canStack allows it, and it is credited when
 * status 22 follows. An IOException closes the port and clears the last status, so the next pass
 * reopens and resets.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Tbv100Driver extends AbstractAcceptorDriver {

	private static final String DRIVER_VERSION = "2.0.2";
	/**
	 * All device I/O goes through this object, including the port open and close done on
	 * reconnect.
	 */
	private final Api api;
	private final Logger log;
	/**
	 * Counts restore attempts made by tryRestore; it is cleared whenever the device reports status
	 * 17 or 26.
	 */
	private int resetCount;
	/**
	 * Maps country id byte to note id to denomination; a value may be null, which makes
	 * getDenomination return null for that note code.
	 */
	private final Map<Byte, Map<Integer, Denomination>> bills = new HashMap<Byte, Map<Integer, Denomination>>();

	/**
	 * True only after the last buildTable saw an active country above zero; it gates both
	 * getDenomination and setCountry.
	 */
	private boolean ext;

	public Tbv100Driver(SerialPort port, Serializator szt, Logger log) {
		super(new DeviceId((short) 3, Tbv100Factory.DESCRIPTION.getType()),
				port, szt, log);
		api = new Api(port, log);
		this.log = log;
	}

	@Override
	protected int getCashInBoxCapacity() {
		return 2000;
	}

	@Override
	public boolean isEquipped(CashInModule.Module module) {
		return true;
	}

	@Override
	protected void _run() throws InterruptedException {
		// Set only when an escrowed bill was sent to the stacker, so status 22 credits that bill
		// alone; den holds its denomination until then.
		boolean canStake = false;
		// Null means the port must be opened and the device reset on the next pass; the catch
		// block sets it back to null.
		Id003Status lastStatus = null;
		Denomination den = null;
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
				// leaving the init state (27) triggers initialization
				if (lastStatus != null && lastStatus.getStatus() == 27
						&& !lastStatus.equals(currStatus)) {
					// Runs once per exit from status 27 and is given the new status, so init can
					// tell whether the device came up disabled (26).
					init(currStatus);
				}
				// This switch runs on every poll, even when the status is unchanged, so disable or
				// enable is resent until the device agrees with isEnabled(). For example, status
				// 17 while the driver is disabled sends disable each poll until the device reports
				// 26.
				switch (currStatus.getStatus()) {
				case 17:
					resetCount = 0;
					if (!isEnabled()) {
						api.disable();
					}
					break;
				case 26:
					resetCount = 0;
					if (isEnabled()) {
						setCountry();
						api.enable();
					}
					break;
				}

				// Everything below runs only on a status change, so each event and state update
				// fires once per transition.
				if (currStatus.equals(lastStatus)) {
					continue;
				}

				switch (currStatus.getStatus()) {
				case 17:
					log.info("idle");
					updateState(0);
					notifySafeState(true);
					break;
				case 18:
					log.info("Accepting");
					notifyEvent(1);
					break;
				case 19:
					log.info("Escrow position");
					log.info("code=" + currStatus.getSubStatus());
					// Null when ext is false or the active country's table lacks the code;
					// canStack then decides.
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
				case 20:
					log.info("Stacking");
					break;
				case 21:
					log.info("Vend valid");
					break;
				case 22:
					if (canStake) {
						stack(den);
						notifyEvent(7);
					} else {
						log.error("Flag CanStack is not set, Can't add bill");
					}
					notifySafeState(true);
					// Cleared so that a later status 22 with no stacked escrow is not credited
					// again.
					canStake = false;
					break;
				case 23:
					// Reject sub-codes map to events: 120 gives 3, 117 gives 6, 121 gives none,
					// and every other listed code gives 2; unknown codes are only logged.
					switch (currStatus.getSubStatus()) {
					case 116:
						log.info("Reject: multiple factor error");
						notifyEvent(2);
						break;
					case 125:
						log.info("Reject: length error");
						notifyEvent(2);
						break;
					case 119:
						log.info("Reject: photo pattern error 1");
						notifyEvent(2);
						break;
					case 126:
						log.info("Reject: photo pattern error 2");
						notifyEvent(2);
						break;
					case 120:
						log.info("Reject: photo level error");
						notifyEvent(3);
						break;
					case 114:
						log.info("Reject: mag error");
						notifyEvent(2);
						break;
					case 115:
						log.info("Reject: previos bill in head");
						notifyEvent(2);
						break;
					case 117:
						log.info("Reject: transport error");
						notifyEvent(6);
						break;
					case 123:
						log.info("Reject: operation error");
						notifyEvent(2);
						break;
					case 118:
						log.info("Reject: denominating assession error");
						notifyEvent(2);
						break;
					case 122:
						log.info("Reject: 0x7a");
						notifyEvent(2);
						break;
					case 121:
						log.info("Reject: inhibit error");
						break;
					case 113:
						log.info("Reject: insert error");
						notifyEvent(2);
						break;
					case 124:
						log.info("Reject: rejecting action by remaining of bill and such");
						notifyEvent(2);
						break;
					default:
						log.error("Error cause: "
								+ ByteUtil.toString(new int[]{currStatus.getSubStatus()}));
					}
					notifySafeState(true);
					break;
				case 24:
					log.info("Return");
					break;
				case 25:
					log.info("Hold");
					break;
				case 26:
					log.info("unit disable");
					updateState(0);
					notifySafeState(true);
					break;
				case 27:
					log.info("init");
					break;
				case 64:
				case 65:
				case 66:
					log.info("Power up");
					// The power-up codes are answered with a reset; init then runs once the device
					// passes through and leaves status 27.
					api.reset();
					break;
				case 67:
					log.info("Stask overflow");
					updateState(1);
					break;
				case 68:
					log.info("Stack out");
					updateState(2);
					break;
				case 69:
					log.info("Bill jamm in head");
					updateState(3);
					tryRestore();
					break;
				case 70:
					log.info("Bill jamm in stack");
					updateState(4);
					tryRestore();
					break;
				case 71:
					log.info("Pause");
					updateState(3);
					break;
				case 72:
					log.info("Cheat?");
					break;
				case 73:
					// Sub-codes not listed here change nothing; the status is still recorded as
					// lastStatus.
					switch (currStatus.getSubStatus()) {
					case 178:
						log.info("fail: rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 177:
						log.info("fail: external rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 179:
						log.info("fail: external rom  write failure");
						updateState(12);
						break;
					case 176:
						log.info("fail: boot rom  failure");
						updateState(12);
						tryRestore();
						break;
					case 171:
						log.info("Fail: init stack");
						updateState(8);
						break;
					case 162:
						log.info("Fail: stack motor");
						updateState(5);
						break;
					case 165:
					case 166:
						log.info("Fail: transport motor");
						updateState(6);
						break;
					case 175:
						log.info("fail: validator head remove");
						updateState(8);
						break;
					}
					break;
				default:
					log.error("не обработано событие с кодом "
							+ String.format("0x%02x", currStatus.getStatus()));
				}
				// Recorded only after full handling, so a failed pass is repeated from a reset
				// instead of being skipped.
				lastStatus = currStatus;
			} catch (IOException ex) {
				// Reports the error, pauses, then forces a reopen and reset on the next pass by
				// clearing lastStatus and closing the port.
				onConnError(ex);
				randomSleep(500, 500);
				lastStatus = null;
				api.close();
			}
		}
	}

	/**
	 * Resets only while the count after incrementing is below 5, so calls 1 to 4 reset and later
	 * calls do nothing until status 17 or 26 clears the count.
	 */
	private void tryRestore() throws IOException {
		resetCount++;
		if (resetCount < 5) {
			api.reset();
		}
	}

	/**
	 * Returns every non-null denomination found. ext is cleared first, and bills is rebuilt for
	 * each supported country only when the active country byte is above zero. Nominals become
	 * minor units: a note nominal of 50 is looked up as 5000. Otherwise the result is empty and
	 * bills is left as it was.
	 */
	protected Set<Denomination> buildTable() throws IOException {
		ext = false;
		Set<Denomination> dens = new HashSet<Denomination>();
		byte country = api.getActiveCountry();
		if (ByteUtil.toInt(country) > 0) {
			ext = true;
			log.info("Active country " + ByteUtil.toString(new byte[]{country}) + ", curr="
					+ api.getCurrency(country));
			bills.clear();
			log.info("Support countries");
			byte[] countries = api.getSupportCountries();
			for (byte c : countries) {
				String curr = api.getCurrency(c);
				log.info("  Country id: " + ByteUtil.toString(new byte[]{c}) + ", curr=" + curr);
				Note[] notes = api.getNotes(c);
				// A null note list still stores an empty table, so lookups for that country return
				// null rather than using stale data.
				Map<Integer, Denomination> set = new HashMap<Integer, Denomination>();
				if (notes != null) {
					for (Note n : notes) {
						Denomination den = getBill(curr,
								n.getNominal() * 100);
						log.info("    note id: " + n.getId() + ", nominal="
								+ n.getNominal() + "->" + den);
						set.put(n.getId(), den);
						if (den != null) {
							dens.add(den);
						}
					}
				}
				bills.put(c, set);
			}
		} else {
			log.error("Extended ID003 protocol is not supported, load bill tables from static resources");
		}
		return dens;
	}

	private void init(Id003Status currStatus) throws IOException {
		log.debug("Init done. Set options");

		buildTable();

		SimpleCashInfo cashInfo = new SimpleCashInfo();
		DeviceInfo info = createDeviceInfo("", "ID003", DRIVER_VERSION,
				cashInfo);
		Info id003Info = api.identification();
		info.setModel(id003Info.getModelNo() + "-" + id003Info.getStackerType());
		info.setProto(id003Info.getInterfaceType());
		info.setFirmware(id003Info.getSoftwareVersion());
		String boot = api.getBootVersion();
		info.setFirmware1("boot=" + boot);
		log.info("boot version=" + boot);
		updateDeviceInfo(info);

		// Bill types and security are set only when the device came up disabled (status 26).
		if (currStatus.getStatus() == 26) {
			log.debug("Set enable bill types");
			api.enableBillTypes();
			log.debug("Set secure bill types");
			api.secure();
		}

	}

	private Denomination getDenomination(int code) throws IOException {
		if (ext) {
			// The active country is read from the device on each escrow, so the table follows any
			// country change made by setCountry.
			byte c = api.getActiveCountry();
			Map<Integer, Denomination> table = bills.get(c);
			if (table == null) {
				return null;
			}
			return table.get(code);
		}
		return null;
	}

	/**
	 * Called before each enable while the driver is enabled and the device reports 26; it maps the
	 * operation currency to the device's country id.
	 */
	private void setCountry() throws IOException {
		if (ext) {
			String curr = getOperationCurrency();
			byte b = api.getCountryId(curr);
			log.info("Set country id=" + ByteUtil.toString(new byte[]{b}) + ", res="
					+ api.setActiveCountry(b));
		}
	}

	@Override
	protected long getNormalAccTimeout() {
		return 1500;
	}
}
