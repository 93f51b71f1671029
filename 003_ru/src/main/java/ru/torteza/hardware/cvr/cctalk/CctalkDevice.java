/*
 * Drives a ccTalk coin acceptor on a serial port as a cash acceptor driver. runLoop opens the
 * port, resets the device, reads its identity and coin table, then on each pass polls the status,
 * the buffered credit events and the enable state until the thread is interrupted. Any IOException
 * drops the connection and restarts from initialization. The coin table fills two maps: coin id to
 * denomination, used to credit events, and denomination to a bit mask of ids, used to build the
 * inhibit mask sent to the device. lastEvent keeps the device's event counter between polls so
 * only new events are handled.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.proto.cctalk.acceptor.BufferedCredit;
import ru.torteza.hdw.proto.cctalk.acceptor.CcTalkAcceptor;
import ru.torteza.hdw.proto.cctalk.acceptor.EventPair;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class CctalkDevice extends CashAcceptorDriver {

    /**
     * Maps coin id (1 to 16) to its denomination. An id whose name parsed to an amount but matched
     * no denomination is stored with a null value, and unlisted ids are absent, so lookups may
     * yield null.
     */
    private final HashMap<Integer, Denomination> denominationsById = new HashMap<>();
    /**
     * Maps each denomination to a bit mask in which bit id-1 is set for each coin id of that
     * denomination; several ids can share one denomination.
     */
    private final Map<Denomination, Integer> maskByDenomination = new HashMap<>();
    private final CcTalkAcceptor api;
    /**
     * Last seen value of the device's event counter. It is null until the first buffered credit
     * read and is compared against each new read in getBoxesById.
     */
    private Integer lastEvent;
    /**
     * Passed to buildDeviceInfo as the version argument; the device's own build code is set
     * separately as firmware.
     */
    private static final String firmwareVersion = "2.0.1";
    private final Logger log;

    public CctalkDevice(SerialPort port, Serializator storage, Logger logger) {
        // The driver base and the protocol object below both get the same serial port.
        super(new DeviceId((short) 4, Factory.DESCRIPTION.getType()), port, storage, logger);
        api = new CcTalkAcceptor(port, logger);
        log = logger;
    }

    @Override
    protected final int getBoxNumber() {
        return 1000;
    }

    @Override
    protected final long getStackTimeout() {
        return 0L;
    }

    @Override
    protected final void runLoop() throws InterruptedException {
        // False until the identity and coin table have been read on the current connection; it is
        // reset on any IOException so the next pass reinitializes.
        boolean inited = false;
        // Null makes the enable or disable branch run on the first pass and after each reconnect,
        // so the inhibit mask is resent to the freshly reset device.
        Boolean lastEnable = null;
        // Starts at -1 so the first status read is always handled; it is not reset on reconnect,
        // so a status equal to the one before the failure is not handled again.
        int lastState = -1;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    log.info("Try to open port");
                    api.open();
                    api.resetDevice();

                    String manufacturer = api.getSoftwareRevision(); // header 246
                    log.info("Manufacturer: " + manufacturer);

                    String product = api.getManufacturerId(); // header 244
                    log.info("Model: " + product);

                    int serial = api.getDeviceCommands().getProductCode(); // header 242
                    log.info("Serial number: " + serial);

                    String software = api.getDeviceCommands().getBuildCode(); // header 241
                    log.info("Software revision: " + software);

                    String catId = api.getSerialNumber(); // header 245
                    log.info("Category Id: " + catId);

                    log.info("Supported coins");
                    // Both maps are rebuilt on every initialization, so the current coin table on
                    // the device replaces the old one.
                    denominationsById.clear();
                    maskByDenomination.clear();
                    SimpleCashInfo cashInfo = new SimpleCashInfo();
                    // Coin ids 1 to 16 are queried in order. The loop stops at the first id that
                    // returns null or six hash signs, and an IOException on one id only skips that
                    // id.
                    for (int id = 1; id <= 16; id++) {
                        try {
                            String name;
                            if ((name = api.getDisplayText(id)) != null && !"######".equals(name)) {
                                log.info("Name={}", name);
                                name = name.trim();
                                // A usable name is exactly six characters after trimming and does
                                // not start with FF. Characters 0-1 give the currency, 2-4 the
                                // amount text, and the last character is ignored; for example
                                // AB005X gives currency AB and amount text 005.
                                if (name.length() == 6 && !name.startsWith("FF")) {
                                    Denomination denomination;
                                    String currency = name.substring(0, 2);
                                    int amount;
                                    // Only a positive parsed amount is looked up; zero or negative
                                    // results are logged and skipped.
                                    if ((amount = CcTalkAcceptor.parseNominal(name.substring(2, 5))) > 0) {
                                        denomination = findDenomination(currency, amount);
                                        log.info("  id={}, name={} -> {}", id, name, denomination);
                                        if (denomination != null) {
                                            cashInfo.addDenomination(denomination);

                                            Integer mask = maskByDenomination.get(denomination);
                                            if (mask == null) {
                                                mask = ((Integer) 0);
                                            }
                                            // Sets bit id-1, so ids 3 and 7 of one denomination
                                            // give 0x04 + 0x40 = 0x44. Each id is visited once, so
                                            // the addition never carries into another bit.
                                            mask = mask + (1 << (id - 1));
                                            maskByDenomination.put(denomination, mask);
                                        }
                                        // Recorded even when denomination is null, so a later
                                        // credit event for this id resolves to null.
                                        denominationsById.put(id, denomination);
                                    } else {
                                        log.info("  id=" + id + ", name=" + name + "->Skip");
                                    }
                                } else {
                                    log.info("  id=" + id + ", name=" + name + "->Skip");
                                }
                            } else {
                                break;
                            }
                        } catch (IOException e) {
                            log.info("  id=" + id + ", name=<undefined>");
                        }
                    }
                    log.info("-");
                    // The identity strings read above go into the device info, then the serial is
                    // set from the product code and the firmware from the build code.
                    DeviceInfo info = buildDeviceInfo(manufacturer, product, firmwareVersion, cashInfo);
                    info.setSerial(Integer.toString(serial));
                    info.setFirmware(software);
                    updateInfo(info);
                    log.info("===");
                    inited = true;
                }

                // Reads the counter once without processing events, so credits already in the
                // buffer are not counted. lastEvent is never cleared, so this runs only on the
                // first connection of this instance.
                if (lastEvent == null) {
                    log.info("Last event is not set, read data");
                    BufferedCredit bc = api.readBufferedCredit();
                    lastEvent = bc.getEventsCount();
                    log.info("Last event " + lastEvent);
                }
                int state;
                // Status codes are acted on only when they change: 0 sets state code 0, 2 sets 14,
                // and any other value is only logged.
                if ((state = api.requestStatus()) != lastState) {
                    log.info("State: " + CcTalkAcceptor.describeState(state) + ", " + state);
                    lastState = state;
                    if (state == 0) {
                        setStateCode(0);
                    } else if (state == 2) {
                        setStateCode(14);
                    }
                }

                Boolean e;
                // Reacts only to a change in isActive() since the last pass.
                if (!(e = isActive()).equals(lastEnable)) {
                    lastEnable = isActive();
                    if (e) {
                        log.info("Enable coin acceptor, modify inhibit status");
                        // Enabling sends the mask of acceptable coin ids from getIdleTime, then
                        // sets the master inhibit.
                        api.getBlockCounter(getIdleTime());
                        log.info("Modify master inhibit status");
                        api.enableMasterInhibit(1);
                        log.info("Success");
                        recordResult(false);
                    } else {
                        log.info("Disable coin acceptor");
                        api.getBlockCounter(0);
                        log.info("Disabled, process events");
                        // After the zero mask is sent, the loop waits 200 ms and drains the event
                        // buffer, so coins accepted just before disabling are handled before
                        // recordResult(true).
                        pause(200);
                        getBoxesById();
                        log.info("Done");
                        recordResult(true);
                    }
                }

                // On every pass, whatever the enable state, new events are handled, the mask is
                // resent if consumeKeeperChange() reports a change, and success is reported.
                getBoxesById();
                updateLastActivity();
                onSuccess();
            } catch (IOException ex) {
                // Any IOException in the pass drops the connection. The flags are reset so the
                // next pass reopens the port and repeats initialization after pauseWithJitter(500,
                // 500).
                onError(ex);
                inited = false;
                lastEnable = null;
                api.close();
                pauseWithJitter(500, 500);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void noOp() throws IOException {
        log.info("Try to open port");
        api.open();
        api.resetDevice();

        String manufacturer = api.getSoftwareRevision(); // header 246
        log.info("Manufacturer: " + manufacturer);

        String product = api.getManufacturerId(); // header 244
        log.info("Model: " + product);

        int serial = api.getDeviceCommands().getProductCode(); // header 242
        log.info("Serial number: " + serial);

        String software = api.getDeviceCommands().getBuildCode(); // header 241
        log.info("Software revision: " + software);

        String catId = api.getSerialNumber(); // header 245
        log.info("Category Id: " + catId);

        log.info("Supported coins");
        denominationsById.clear();
        maskByDenomination.clear();
        SimpleCashInfo cashInfo = new SimpleCashInfo();
        for (int id = 1; id <= 16; id++) {
            try {
                String name;
                if ((name = api.getDisplayText(id)) != null && !"######".equals(name)) {
                    log.info("Name={}", name);
                    name = name.trim();
                    if (name.length() == 6 && !name.startsWith("FF")) {
                        String currency = name.substring(0, 2);
                        Denomination denomination;
                        int amount;
                        if ((amount = CcTalkAcceptor.parseNominal(name.substring(2, 5))) > 0) {
                            denomination = findDenomination(currency, amount);
                            log.info("  id={}, name={} -> {}", id, name, denomination);
                            if (denomination != null) {
                                cashInfo.addDenomination(denomination);

                                Integer mask = maskByDenomination.get(denomination);
                                if (mask == null) {
                                    mask = ((Integer) 0);
                                }
                                mask = mask + (1 << (id - 1));
                                maskByDenomination.put(denomination, mask);
                            }
                            denominationsById.put(id, denomination);
                        } else {
                            log.info("  id=" + id + ", name=" + name + "->Skip");
                        }
                    } else {
                        log.info("  id=" + id + ", name=" + name + "->Skip");
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                log.info("  id=" + id + ", name=<undefined>");
            }
        }
        log.info("-");
        DeviceInfo info = buildDeviceInfo(manufacturer, product, firmwareVersion, cashInfo);
        info.setSerial(Integer.toString(serial));
        info.setFirmware(software);
        updateInfo(info);
        log.info("===");
    }

    /**
     * Reads the buffered credit block and handles only the events newer than lastEvent, which
     * runLoop sets before the first call. At most five pairs are taken from the start of the
     * returned array, and any excess is logged as lost. Event codes 1 to 254 are coin ids credited
     * through denominationsById; code 0 carries a status value mapped to a state code; other codes
     * are only logged.
     */
    private void getBoxesById() throws IOException {
        BufferedCredit bc;
        if ((bc = api.readBufferedCredit()).getEventsCount() != lastEvent) {
            // Example: a counter read of 2 after lastEvent 252 gives 2 - 252 + 255 = 5 new events.
            int diff = calcEventDiff(bc.getEventsCount(), lastEvent);
            lastEvent = bc.getEventsCount();
            log.info("Events in buffer: " + diff);
            if (diff > 5) {
                log.info("Lost data about " + (diff - 5) + " events");
                diff = 5;
            }
            EventPair[] pairs = bc.getEvents();
            for (int i = 0; i < diff; i++) {
                EventPair ep;
                if ((ep = pairs[i]).getCode() > 0 && ep.getCode() < 255) {
                    log.info("Sorter path: " + ep.getValue());
                    log.info("Bill type " + ep.getCode() + " validated correctly and sent to cashbox");
                    // The event code is used as the coin id; an id with no resolved denomination
                    // passes null.
                    processDenomination(denominationsById.get(ep.getCode()));
                } else if (ep.getCode() == 0) {
                    log.info("Event: " + CcTalkAcceptor.describeError(ep) + ", id=" + ep.getValue());
                    // Values not listed leave the state code unchanged.
                    switch (ep.getValue()) {
                        case 6:
                        case 16: {
                            setStateCode(3);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            pauseRandom(1);
                            pauseRandom(2);
                            break;
                        }
                        case 7:
                        case 15: {
                            setStateCode(4);
                            break;
                        }
                        case 10:
                        case 254: {
                            setStateCode(0);
                            break;
                        }
                        case 11: {
                            setStateCode(2);
                            break;
                        }
                        case 14: {
                            setStateCode(1);
                            break;
                        }
                    }
                } else {
                    log.info("Unknown event: " + ep);
                }
            }
        }
    }

    // the event counter wraps around after 255
    private static int calcEventDiff(int current, int last) {
        // Example: last 250 and current 3 give 3 - 250 + 255 = 8. Equal values would give 255, but
        // getBoxesById calls this only when they differ.
        if (current > last) {
            return current - last;
        } else {
            return current - last + 255;
        }
    }

    /**
     * Resends the inhibit mask only when consumeKeeperChange() reports a change, so the device
     * gets a freshly computed mask without waiting for an enable toggle.
     */
    private void updateLastActivity() throws IOException {
        if (consumeKeeperChange()) {
            log.info("Modify mask");
            api.getBlockCounter(getIdleTime());
            log.info("Done");
        }
    }

    /**
     * Builds the inhibit mask by summing the id masks of the denominations canAccept allows. Masks
     * of different denominations share no bits, so the sum equals a bitwise OR. Example: masks
     * 0x01 and 0x06 with only the second accepted give 0x06. An empty coin table yields 0, the
     * same value sent when disabling.
     */
    private int getIdleTime() {
        int mask = 0;
        for (Denomination denomination : maskByDenomination.keySet()) {
            if (canAccept(denomination)) {
                mask += maskByDenomination.get(denomination);
            }
        }
        log.info("Mask: " + ByteUtil.toHexLiteral(mask));
        return mask;
    }
}
