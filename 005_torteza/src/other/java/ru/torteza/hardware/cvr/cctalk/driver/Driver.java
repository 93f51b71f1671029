/*
 * Runs a polling loop that drives a coin acceptor over a serial port and reports accepted coins
 * and device states to the base cash acceptor driver. On the first pass, and again after any I/O
 * error, getCoinInfo opens the port, reads the device identity and rebuilds the units and masks
 * tables from the coin positions, which later steps depend on. Each pass then reads the status,
 * applies enable or disable changes through the inhibit masks, drains new buffered credit events
 * and reapplies the mask when isKeeperChange reports a change. The event counter in lastEvent is
 * shared across passes and kept through reconnects.
 */
package ru.torteza.hardware.cvr.cctalk.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.proto.cctalk.cvr.BufferedCredit;
import ru.torteza.hdw.proto.cctalk.cvr.CoinAcceptorApi;
import ru.torteza.hdw.proto.cctalk.cvr.EventPair;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends BaseCashAcceptorDriver {
    /**
     * Reported as the driver version in the DeviceInfo built by getCoinInfo.
     */
    private final static String DRIVER_VERSION = "2.0.1";
    /**
     * Maps coin position (1 to 16) to its denomination, as used by processEvents to credit a coin.
     * A position can map to null when getCoin returns null for a valid nominal.
     */
    private final HashMap<Integer, Denomination> units;
    /**
     * Maps each denomination to a bitmask with bit i-1 set for every position i that carries it,
     * so one denomination can cover several positions.
     */
    private final Map<Denomination, Integer> masks;
    private final CoinAcceptorApi api;
    private final Logger log;
    /**
     * Last seen value of the device's event counter. It stays null until the first buffered credit
     * read and is not cleared on I/O errors, so a reconnect does not re-credit old events.
     */
    private Integer lastEvent;

    @Override
    protected long getNormalAccTimeout() {
        return 0;
    }

    public Driver(String type,SerialPort port, String baseCurrency, Logger log) {
        super(new DeviceId((short) 4, type, (short) 0),port,baseCurrency,log);
        this.units = new HashMap<Integer, Denomination>();
        this.masks=new HashMap<Denomination, Integer>();
        this.api = new CoinAcceptorApi(port,log);
        this.log=log;
    }

    /**
     * Resets the reported state to 0 through updateState without touching the device.
     */
    public void reinit() {
        updateState(0);
    }

    /**
     * Loops until the thread is interrupted. An IOException anywhere in a pass resets inited and
     * lastEnable, so the next pass reopens the port, rereads the coin table and reapplies the
     * enable state from scratch.
     */
    protected void _run() throws InterruptedException {
        boolean inited=false;
        Boolean lastEnable=null;
        // Starts at -1 so the first status read always differs and is logged and applied.
        int lastState=-1;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                //0. Initialization
                if (!inited) {
                    getCoinInfo();
                    inited=true;
                }
                // The first counter read only sets the baseline, so events already in the buffer
                // at startup are not credited.
                if (lastEvent==null){
                    log.info("Last event is not set, read data");
                    BufferedCredit bc=api.readBufferedCredit();
                    lastEvent=bc.getEventsCount();
                    log.info("Last event "+lastEvent);
                }
                {
                    // Only status 0 and 2 change the reported state (to 0 and 14); any other value
                    // is just logged.
                    int state=api.requestStatus();
                    if (state!=lastState){
                        log.info("State: "+api.stateAsStr(state)+", "+state);
                        lastState=state;
                        if (state==0){
                            updateState(0);
                        } else if (state==2){
                            updateState(14);
                        }
                    }
                }
                Boolean e = isEnabled();
                // lastEnable is null on the first pass and after an error, so the enable or
                // disable branch always runs then and pushes the current setting to the device.
                if (!e.equals(lastEnable)) {
                    lastEnable=isEnabled();
                    if (e){
                        log.info("Enable coin acceptor, modify inhibit status");
                        // Enabling writes the per-coin mask first and then sets the master inhibit
                        // status to 1.
                        api.modifyInhibitStatus(getMask());
                        log.info("Modify master inhibit status");
                        api.modifyMasterInhibitStatus(1);
                        log.info("Success");
                        notifySafeState(false);
                    } else {
                        log.info("Disable coin acceptor");
                        // Disabling clears every coin bit, waits 200 ms and drains events for
                        // coins that were accepted meanwhile before reporting the safe state.
                        api.modifyInhibitStatus(0);
                        log.info("Disabled, process events");
                        sleep(200);
                        processEvents();
                        log.info("Done");
                        notifySafeState(true);
                    }
                }
                //1. Process events
                processEvents();
                //2. Process external change
                processExtChange();
                // Reached only when the whole pass finished without an IOException.
                onConnSuccess();
            } catch (IOException ex) {
                onConnError(ex);
                inited=false;
                lastEnable=null;
                api.close();
                // Pause before the loop retries the connection.
                randomSleep(500,500);
            }
        }
    }

    /**
     * Must run before getMask or processEvents can give useful results, because it fills the masks
     * and units tables. Errors while opening or identifying the device propagate to _run; errors
     * for a single coin position do not.
     */
    private void getCoinInfo() throws IOException {
        log.info("Try to open port");
        api.open();
        api.searchDestination();
        String manufacter=api.requestManufacterId();
        log.info("Manufacturer: "+manufacter);
        String product=api.requestProductCode();
        log.info("Model: "+product);
        //coin has CorePlusApi
        int serial=api.getCorePlusApi().requestSerialNumber();
        log.info("Serial number: "+serial);
        String software=api.getCorePlusApi().requestSoftwareRevision();
        log.info("Software revision: "+software);
        String catId=api.requestEquipmentCategoryId();
        log.info("Category Id: "+catId);
        log.info("Supported coins");
        Set<Denomination> uniques = new LinkedHashSet<Denomination>();
        // Both tables are cleared so a re-initialization after a reconnect rebuilds them instead
        // of adding to stale entries.
        units.clear();
        masks.clear();
        int i=1;
        // Scans positions 1 to 16 and stops early at the first position for which requestCoinId
        // returns null.
        while (i<=16) {
            try {
                String name=api.requestCoinId(i);
                if (name==null) break;
                name=name.trim();
                // A usable name has exactly six characters and does not start with "FF". For a
                // name such as "AB100C", country is "AB" and "100" is passed to getNominal.
                if (name.length()!=6 || name.startsWith("FF")){
                    log.info("  id="+i+", name="+name+"->Skip");
                } else {
                    String country=name.substring(0,2);
                    int nominal=api.getNominal(name.substring(2,5));
                    if (nominal>0) {
                        Denomination den = getCoin(country, nominal);
                        log.info("  id=" + i + ", name=" + name + "->" + den);
                        if (den!=null) {
                            uniques.add(den);
                            int mask = masks.getOrDefault(den, 0);
                            // ORs this position's bit into the denomination's mask. If one
                            // denomination sits at positions 1 and 3, its mask becomes 0x1 | 0x4 =
                            // 0x5.
                            masks.put(den, (1 << (i - 1)) | mask);
                        }
                        units.put(i, den);
                    } else {
                        log.info("  id="+i+", name="+name+"->Skip");
                    }
                }
            } catch (IOException ex) {
                // A failed query for one position is logged and the scan moves on to the next
                // position.
                log.info("  id="+i+", name=<undefined>");
            }
            i++;
        }
        // The LinkedHashSet keeps each denomination once, in the order first seen.
        DeviceInfo info=createDeviceInfo(manufacter,product,DRIVER_VERSION,uniques);
        info.setSerial(Integer.toString(serial));
        info.setFirmware(software);
        updateDeviceInfo(info);
        log.info("===");
    }

    /**
     * Compares the device's event counter with lastEvent and handles only the new entries. At most
     * five pairs are processed; older ones beyond that are logged as lost.
     */
    private void processEvents() throws IOException {
        BufferedCredit bc=api.readBufferedCredit();
        if (bc.getEventsCount()!=lastEvent) {
            int diff = getDiff(bc.getEventsCount(), lastEvent);
            lastEvent=bc.getEventsCount();
            log.info("Events in buffer: " + diff);
            if (diff>5){
                log.info("Lost data about "+(diff-5)+" events");
                diff=5;
            }
            EventPair[] pairs=bc.getEvents();
            for (int i = 0; i < diff; i++){
                EventPair ep=pairs[i];
                // A non-zero value below 255 in A is treated as a coin position and credited
                // through units, with B logged as the sorter path.
                if (ep.getA()>0 && ep.getA()<255){
                    log.info("Sorter path: "+ep.getB());
                    log.info("Bill type "+ep.getA()+" validated correctly and sent to cashbox");
                    stack(units.get(ep.getA()));
                } else if (ep.getA()==0) {
                    log.info("Event: "+api.getEventInfo(ep)+", id="+ep.getB());
                    switch (ep.getB()) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            notifyEvent(1);
                            notifyEvent(2);
                            break;
                        case 11: updateState(2);break;
                        case 14: updateState(1);break;
                        case 6:
                        case 16:updateState(3);break;
                        case 7:
                        case 15:updateState(4);break;
                        case 10:
                        case 254:updateState(0);
                        default:
                    }
                } else {
                    log.info("Unknown event: "+ep);
                }
            }
        }
    }

    /**
     * Counts the new events between two counter values, adding 255 when the counter has wrapped.
     * Example: lastEvent 253 and new value 2 give 2-253+255 = 4. It is only called when the two
     * values differ.
     */
    private int getDiff(int x,int y){
        if (x>y) return x-y;
        return x-y+255;
    }

    private void processExtChange() throws IOException {
        // Rewrites the device's inhibit mask only when isKeeperChange reports a change.
        if (isKeeperChange()){
            log.info("Modify mask");
            api.modifyInhibitStatus(getMask());
            log.info("Done");
        }
    }

    /**
     * Combines the masks of the denominations that canStack allows. Each position bit belongs to
     * one denomination only, so adding the masks gives the same result as ORing them: allowed
     * masks 0x5 and 0x2 give 0x7.
     */
    private int getMask(){
        int mask=0;
        for (Denomination d:masks.keySet()){
            if (canStack(d)){
                mask+=masks.get(d);
            }
        }
        log.info("Mask: "+ BU.toHex(mask));
        return mask;
    }
}
