/*
 * Runs a polling loop for a coin acceptor on a serial port. The first pass opens the link, logs
 * the identity, and reads up to 16 coin slots into two maps: units (slot to denomination) and
 * masks (denomination to slot bits). Each pass then reads status and updates the device state. It
 * applies enable or disable through the inhibit masks, and turns new buffered-credit events into
 * stack calls or state changes. An IOException closes the port and forces a full re-initialisation
 * on a later pass.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.proto.cctalk.cvr.BufferedCredit;
import ru.torteza.hdw.proto.cctalk.cvr.CoinAcceptorApi;
import ru.torteza.hdw.proto.cctalk.cvr.EventPair;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Driver extends AbstractAcceptorDriver {

    private final static String DRIVER_VERSION = "2.0.1";
    private final CoinAcceptorApi api;
    private final Logger log;
    /**
     * Slot index from 1 to 16 mapped to its denomination. A slot whose getCoin result was null is
     * still stored, with a null value, and slots skipped by the name checks get no entry.
     */
    private final HashMap<Integer, Denomination> units = new HashMap();
    /**
     * Each denomination maps to the OR of bit 1 << (i - 1) for every slot i that carries it. For
     * example, slots 3 and 5 holding the same coin give 0x4 | 0x10 = 0x14.
     */
    private final Map<Denomination, Integer> masks = new HashMap();
    /**
     * Event counter from the last buffered-credit read; it stays null until the first read. The
     * catch block in _run does not clear it, so after a reconnect new events are counted against
     * the value seen before the error.
     */
    private Integer lastEvent;
 

    public Driver(SerialPort port, Serializator szt, Logger log) {
        super(new DeviceId((short) 4, Factory.DESCRIPTION.getType()), port, szt, log);
        this.api = new CoinAcceptorApi(port, log);
        this.log = log;
    }

    @Override
    protected int getCashInBoxCapacity() {
        // Fixed cash box capacity of 1000 reported to the base class.
        return 1000;
    }

    @Override
    protected void _run() throws InterruptedException {
        // lastState starts at -1 and lastEnable at null, so the first pass always logs and applies
        // the status and always runs the enable or disable branch.
        boolean inited = false;
        Boolean lastEnable = null;
        int lastState = -1;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) { 
                    getCoinInfo();
                    inited =true;
                }
                // Seeding the counter from the current buffer means only events counted after this
                // read are treated as new credits.
                if (lastEvent == null) {
                    log.info("Last event is not set, read data");
                    BufferedCredit bc = api.readBufferedCredit();
                    lastEvent = bc.getEventsCount();
                    log.info("Last event " + lastEvent);
                }

                int state = api.requestStatus();
                // Only changes are acted on. Status 0 sets state 0, status 2 sets state 14, and
                // any other value is only logged.
                if (state != lastState) {
                    log.info("State: " + api.stateAsStr(state) + ", " + state);
                    lastState = state;
                    if (state == 0) {
                        updateState(0);
                    } else if (state == 2) {
                        updateState(14);
                    }
                }
                
                Boolean e = isEnabled();
                // Runs once per change of isEnabled, and also on the first pass or after an error,
                // when lastEnable is null.
                if (!e.equals(lastEnable)) {
                    lastEnable = isEnabled();
                    if (e) { 
                        log.info("Enable coin acceptor, modify inhibit status");
                        // The per-coin inhibit bits are written first, and master inhibit 1 is
                        // sent after them.
                        api.modifyInhibitStatus(getMask());
                        log.info("Modify master inhibit status");
                        api.modifyMasterInhibitStatus(1);
                        log.info("Success");                        
                        notifySafeState(false);
                    }
                    else {
                        log.info("Disable coin acceptor");
                        // All coin bits are cleared, then after 200 ms the buffer is drained, so
                        // coins already in flight are credited before the safe state is reported.
                        api.modifyInhibitStatus(0);
                        log.info("Disabled, process events");
                        sleep(200);
                        processEvents();
                        log.info("Done");
                        notifySafeState(true);
                    }                    
                }
                
                // Buffered events, external mask changes and the connection-success report are
                // handled on every pass, whatever the enable state.
                processEvents();                
                processExtChange();
                onConnSuccess();
            } catch (IOException ex) {
                // Clearing inited and lastEnable makes the next pass reopen the port, reread the
                // coin table and resend the inhibit settings.
                onConnError(ex);
                inited = false;
                lastEnable = null;
                api.close();
                randomSleep(500, 500);
            }
        }
    }

    /**
     * Must run before any other api call in a session, because it opens the port and rebuilds
     * units and masks from scratch.
     */
    private void getCoinInfo() throws IOException {
        log.info("Try to open port");
        api.open();
        api.searchDestination();
        String manufacter = api.requestManufacterId();
        log.info("Manufacturer: " + manufacter);
        String product = api.requestProductCode();
        log.info("Model: " + product);
        int serial = api.getCorePlusApi().requestSerialNumber();
        log.info("Serial number: " + serial);
        String software = api.getCorePlusApi().requestSoftwareRevision();
        log.info("Software revision: " + software);
        String catId = api.requestEquipmentCategoryId();
        log.info("Category Id: " + catId);
        
        log.info("Supported coins"); 
        units.clear();
        masks.clear();
        SimpleCashInfo cashInfo = new SimpleCashInfo();
        
        
        // A null or "######" name ends the scan. A name that is not 6 characters long after
        // trimming, or that starts with "FF", is skipped. Otherwise characters 0-1 give the
        // country and characters 2-4 go to getNominal; a non-positive nominal skips the slot.
        for (int i = 1; i <= 16; ++i) {
            try {
                String name = api.requestCoinId(i);   
                if (name == null || "######".equals(name)) {                 
                    break;
                }
                log.info("Name={}", name);
                name = name.trim();              
                if (name.length() != 6 || name.startsWith("FF")) {
                   log.info("  id=" + i + ", name=" + name + "->Skip");
                    continue;
                }
                String country = name.substring(0, 2);
                int nominal = api.getNominal(name.substring(2, 5));
                if (nominal <= 0) {
                    log.info("  id=" + i + ", name=" + name + "->Skip");
                    continue;
                }
                Denomination den = getCoin(country, nominal);
                log.info("  id={}, name={} -> {}", i, name, den);
                if (den != null) {
                    cashInfo.add(den);
                    Integer mask = masks.get(den);
                    if (mask == null) mask = 0;
                    masks.put(den, (1 << (i - 1)) | mask);
                }
                units.put(i, den);
            } catch (IOException ex) {
                log.info("  id=" + i + ", name=<undefined>");
            }
        }
        log.info("-");

        DeviceInfo info = createDeviceInfo( manufacter, product, DRIVER_VERSION, cashInfo);
        info.setSerial(Integer.toString(serial));
        info.setFirmware(software);
        updateDeviceInfo(info);

        log.info("===");
    }

    /**
     * Acts only when the buffer counter differs from lastEvent. At most five pairs are examined,
     * and anything beyond that is reported as lost.
     */
    private void processEvents() throws IOException {
        BufferedCredit bc = api.readBufferedCredit();
        if (bc.getEventsCount() != lastEvent) {
            int diff = getDiff(bc.getEventsCount(), lastEvent);
            lastEvent = bc.getEventsCount();
            log.info("Events in buffer: " + diff);
            if (diff > 5) {
                log.info("Lost data about " + (diff - 5) + " events");
                diff = 5;
            }

            EventPair[] pairs = bc.getEvents();
            // Pairs 0 to diff - 1 are treated as the new events.
            for (int i = 0; i < diff; ++i) {
                EventPair ep = pairs[i];
                // A first value from 1 to 254 is a credit from that slot index. A value of 0 is a
                // status event whose code is in the second value.
                if (ep.getA() > 0 && ep.getA() < 255) {
                    log.info("Sorter path: " + ep.getB());
                    log.info("Bill type " + ep.getA() + " validated correctly and sent to cashbox");
                    stack(units.get(ep.getA()));
                } else if (ep.getA() == 0) {
                    log.info("Event: " + api.getEventInfo(ep) + ", id=" + ep.getB());
                    // Codes 1-5 send notifyEvent 1 and 2. Codes 6 and 16 set state 3, codes 7 and
                    // 15 set state 4, codes 10 and 254 set state 0, code 11 sets state 2, and code
                    // 14 sets state 1. Any other code is only logged.
                    switch (ep.getB()) {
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
                            updateState(3);
                            break;

                        case 7:
                        case 15:
                            updateState(4);
                            break;
                        case 10:
                        case 254:
                            updateState(0);
                            break;
                        case 11:
                            updateState(2);
                            break;

                        case 14:
                            updateState(1);
                    }
                } else {
                    log.info("Unknown event: " + ep);
                }

            }
        }
    }

    /**
     * Handles counter wrap-around. For example, with last 250 and current 3 the result is 3 - 250
     * + 255 = 8. The caller never passes equal values.
     */
    private int getDiff(int current, int last) {
        if (current > last) {
            return current - last;
        } else {
            return current - last + 255;
        }
    }

    private void processExtChange() throws IOException {
        // When the allowed denominations change elsewhere, the new mask is resent without touching
        // master inhibit.
        if (isKeeperChange()) {
            log.info("Modify mask");
            api.modifyInhibitStatus(getMask());
            log.info("Done");
        }
    }
    
    /**
     * Each slot bit belongs to exactly one denomination, so adding the masks of the stackable
     * denominations equals OR-ing them.
     */
    private int getMask() {
        int mask = 0;
        for (Denomination d : masks.keySet()) {
            if (canStack(d)) {
                mask += masks.get(d);
            }
        }
        
        log.info("Mask: " + ByteUtil.to0xString(mask));
        return mask;
    }

    @Override
    protected long getNormalAccTimeout() {
        return 0;
    }

}
