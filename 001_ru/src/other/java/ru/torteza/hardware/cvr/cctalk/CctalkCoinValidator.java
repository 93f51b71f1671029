/*
 * Drives a ccTalk coin acceptor over a serial port, polling it in a loop until the thread is
 * interrupted. On the first pass, and again after each I/O error, it opens the port, reads
 * identification and builds the coin-to-denomination tables. Each pass then syncs status, applies
 * enable or disable changes through the inhibit masks, reads new credit events and refreshes the
 * mask. The credit buffer counter in lastEventCounter is shared between the loop and event reading
 * and is kept across reconnects, so events are counted from the last seen position.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.ralriro.currency.Denomination;
import ru.ralriro.model.hardware.DeviceId;
import ru.ralriro.model.hardware.DeviceInfo;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.driver.SerialCashInDriver;
import ru.torteza.hdw.proto.cctalk.coin.CoinAcceptorProtocol;
import ru.torteza.hdw.proto.cctalk.coin.CreditBuffer;
import ru.torteza.hdw.proto.cctalk.coin.CreditEvent;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Storage;

public class CctalkCoinValidator extends SerialCashInDriver {
	
	private final CoinAcceptorProtocol protocol;
	/**
	 * Maps coin ids from 1 to 16 to denominations; ids whose currency and value matched no
	 * denomination map to null.
	 */
	private final HashMap<Integer, Denomination> denominationsById = new HashMap<>();
	/**
	 * Holds, per denomination, the OR of the bits 1 << (id - 1) for every coin id of that
	 * denomination.
	 */
	private final Map<Denomination, Integer> maskByDenomination = new HashMap<>(); 
	private final Logger logger2;
	/**
	 * Null until first read from the credit buffer; after that it tracks the last processed
	 * counter.
	 */
	private Integer lastEventCounter;
	
	public CctalkCoinValidator(SerialPort port, Storage storage, Logger logger) {
		super(new DeviceId(4, Factory.DESCRIPTION.getType()), port, storage, logger);
		this.protocol = new CoinAcceptorProtocol(port, logger);
		this.logger2 = logger;
	}

	@Override
	protected int getBoxType() {
		return 1000;
	}

	@Override
	protected void runLoop() throws InterruptedException {
		boolean initialSteps = false;
		// Starts as null so the first comparison always differs, and one enable or disable branch
		// is applied on the first pass.
		Boolean isEnabled = null;
		int lastState = -1;
		while(!Thread.currentThread().isInterrupted()) {
			try {
				// fetch information
				if(!initialSteps) {
					getIdleTime();
					initialSteps = true;
				}
				// initialize state
				if(lastEventCounter==null){
					logger2.info("Last event is not set, read data");
					lastEventCounter = protocol.readCreditBuffer().getCounter();
					logger2.info("Last event: {}", lastEventCounter);
				}
				
				// update state
				int newState = protocol.readStatus();
				if(newState!=lastState) {
					logger2.info("State: {}, {}", protocol.getStatusName(newState), newState);
					lastState = newState;
					// Only device states 0 and 2 change the driver status; other values are only
					// logged and stored as lastState.
					if(newState==0) {
						setStatus(0);
					} else if(newState==2) {
						setStatus(14);
					} 
				}
				
				// if enabled changed
				Boolean enabled = isEnabled();
				if(!enabled.equals(isEnabled)){
					isEnabled = isEnabled();
					if(enabled) {
						// enable
						logger2.info("Enable coin acceptor, modify inhibit status");
						protocol.setInhibitMask(computeMask());
						
						// enable master inhibit status 
						logger2.info("Modify master inhibit status");
						protocol.setMasterInhibit(1);
						logger2.info("Success");
						setSafe(false);
					} else {
						// disable
						logger2.info("Disable coin acceptor");
						protocol.setInhibitMask(0);
						logger2.info("Disabled, process events");
						// wait before processing last events
						delay(200);
						assertNotActive();
						logger2.info("Done");
						setSafe(true);
					}
				}
				
				// receive events
				assertNotActive();
				
				// update mask
				updateMask();
				
				// update state
				updateState();

			} catch (IOException e) {
				handleError(e);
				// set initialSteps to false to refetch data
				initialSteps = false;
				protocol.close();
				// pause after error
				pause(500, 500);
			}
		}
	}

	private void getIdleTime() throws IOException {
		logger2.info("Try to open port");

		// open port
		protocol.open();
		protocol.initialize();

		// get manufacturer
		String manufacturer = protocol.getManufacturer();
		logger2.info("Manufacturer: {}", manufacturer);

		// get model
		String model = protocol.getModel();
		logger2.info("Model: {}", model);

		// get serial number
		int buildCode = protocol.getIdentification().getSerialNumber();
		logger2.info("Serial number: {}", buildCode);

		// get software revision
		String softwareRevision = protocol.getIdentification().getSoftwareRevision();
		logger2.info("Software revision: {}", softwareRevision);

		// get category
		String categoryId = protocol.getCategoryId();
		logger2.info("Category Id: {}", categoryId);
		
		// Generate capabilities
		logger2.info("Supported coins");
		denominationsById.clear();
		maskByDenomination.clear();
		SimpleCashInfo cashInfo = new SimpleCashInfo();
		
		// Scans ids 1 to 16. An unreadable id is skipped, and a null name or the stop marker ends
		// the scan. Names that are not six characters long or that start with FF are skipped.
		for(int coinId = 1; coinId <= 16; ++coinId) {
			String name;
			try {
				name = protocol.getCoinId(coinId);
			} catch (IOException e) {
				logger2.info("  id=" + coinId + ", name=<undefined>");
				continue;
			}
			if(name == null || "######".equals(name)) {
				break;
			}
			logger2.info("Name={}", name);
			name = name.trim();
			if(name.length() != 6 || name.startsWith("FF")) {
				logger2.info("  id=" + coinId + ", name=" + name + "->Skip");
				continue;
			}
			// The first two characters give the currency and the next three are passed to
			// parseValue; the sixth character is not used.
			String currency = name.substring(0, 2);
			int value = protocol.parseValue(name.substring(2, 5));
			if(value <= 0) {
				logger2.info("  id=" + coinId + ", name=" + name + "->Skip");
				continue;
			}
			Denomination denomination = findBillDenomination(currency, value);
			logger2.info("  id={}, name={} -> {}", coinId, name, denomination);
			if(denomination != null) {
				cashInfo.addDenomination(denomination);

				Integer mask = maskByDenomination.get(denomination);
				if (mask == null) {
					mask = 0;
				}
				// Example: coin ids 1 and 4 with the same denomination give 0x1 | 0x8 = 0x9.
				maskByDenomination.put(denomination, 1 << (coinId - 1) | mask);
			}
			denominationsById.put(coinId, denomination);
		}
		logger2.info("-");

		DeviceInfo.DeviceInfoBuilder bindingDeviceInfo = buildDeviceInfo(manufacturer, model, "2.0.1", cashInfo);
		bindingDeviceInfo.withSerial(Integer.toString(buildCode));
		bindingDeviceInfo.withFirmware(softwareRevision);
		setDeviceInfo(bindingDeviceInfo.build());
		
		logger2.info("===");

	}

	private void assertNotActive() throws IOException {
		
		CreditBuffer status = protocol.readCreditBuffer();
		if(status.getCounter()!=lastEventCounter) {
			int delta = eventDelta(status.getCounter(), lastEventCounter);
			lastEventCounter = status.getCounter();
			logger2.info("Events in buffer: {}", delta);
			// At most five events are read from the buffer; any excess is logged as lost.
			if(delta>5) {
				logger2.info("Lost data about {} events", delta-5);
				delta = 5;
			}
			CreditEvent[] events = status.getEvents();
			for(int eventIndex = 0; eventIndex < delta; ++eventIndex) {
				CreditEvent e = events[eventIndex];
				// A credit from 1 to 254 is a coin id looked up in denominationsById. A credit of
				// 0 carries an event code in getCode. Any other credit is only logged.
				if(e.getCredit() > 0 && e.getCredit() < 0xFF) {
					logger2.info("Sorter path: " + e.getCode());
					logger2.info("Bill type " + e.getCredit() + " validated correctly and sent to cashbox");
					processDenomination(denominationsById.get(e.getCredit()));
				} else if(e.getCredit() == 0) {
					logger2.info("Event: " + protocol.getEventName(e) + ", id=" + e.getCode());
					switch (e.getCode()) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						notifyEvent(1);
						notifyEvent(2);
						break;
					case 6:
					case 16:
						setStatus(3);
						break;
					case 7:
					case 15:
						setStatus(4);
						break;
					case 10:
					case 0xFE:
						setStatus(0);
						break;
					case 11:
						setStatus(2);
						break;
					case 14:
						setStatus(1);
						break;
					default:
						break;
					}
				} else {
					logger2.info("Unknown event: " + e);
				}
			}
		}
	}

	/**
	 * Example: new 10 and last 7 give 3; after the counter wraps, new 2 and last 250 give 2 - 250
	 * + 255 = 7.
	 */
	private int eventDelta(int newEvent, int lastEvent) {
		if(newEvent>lastEvent) {
			return newEvent-lastEvent;				
		} else {
			return newEvent-lastEvent+0xFF;
		}
	}

	private void updateMask() throws IOException {
		if(isMaskChanged()) {
			logger2.info("Modify mask");
			protocol.setInhibitMask(computeMask());
			logger2.info("Done");
		}
	}

	/**
	 * Adds the bits of every denomination that acceptDenomination allows. Each coin id is placed
	 * under one denomination only, so the bit sets never overlap and the sum equals their OR.
	 */
	private int computeMask() {
		int mask = 0;
		for (Denomination d : maskByDenomination.keySet()) {
			if(acceptDenomination(d)) {
				mask += maskByDenomination.get(d);
			}
		}
		logger2.info("Mask: {}", ByteUtil.toHexLiteral(mask));
		return mask;
	}

	@Override
	protected long getFraudTimeout() {
		return 0;
	}



}
