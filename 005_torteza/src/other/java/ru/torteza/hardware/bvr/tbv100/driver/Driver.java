/*
 * Runs a polling loop for a bill validator over a serial port, turning each status the Api reports
 * into state updates, events and commands that stack or return the bill held in escrow. _run opens
 * and resets the device whenever it has no previous status, sleeps 150 before each poll, and calls
 * init once the device leaves the status logged as init. init rebuilds the denomination table and
 * the device info. buildTable fills the per-country bills map and the ext flag, which setCountry
 * and getDenomination later read to choose the active country and to turn an escrow code into a
 * Denomination. An IOException anywhere in a cycle closes the port and clears the last status, so
 * the next cycle starts again with open and reset.
 */
package ru.torteza.hardware.bvr.tbv100.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.tbv100.Api;
import ru.torteza.hardware.bvr.tbv100.Id003Status;
import ru.torteza.hardware.bvr.tbv100.Info;
import ru.torteza.hardware.bvr.tbv100.Note;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.CashAcceptor;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends BaseCashAcceptorDriver {

    private static final String DRIVER_VERSION = "2.0.2";
    /**
     * Protocol wrapper on the same serial port as the base class; _run reopens it after each
     * connection error and closes it in the catch.
     */
    private final Api api;
    /**
     * Keyed by country id byte, maps a device note id to its Denomination; buildTable fills it and
     * getDenomination reads it, and a value may be null when getBill found no match.
     */
    private final Map<Byte, Map<Integer, Denomination>> bills = new HashMap<Byte, Map<Integer, Denomination>>();
    private final String currency;
    private final Logger log;
    /**
     * True only after buildTable saw a positive active country; while it is false, setCountry does
     * nothing and getDenomination returns null.
     */
    private boolean ext;
    /**
     * Counts consecutive tryRestore calls; it goes back to 0 whenever a poll reports the idle
     * (0x11) or disabled (0x1a) status.
     */
    private int resetCount;

    /**
     * Keeps currency as the fallback that setCountry uses when getOperationCurrency returns null.
     */
    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log) {
        super(new DeviceId((short) 3, type, (short) 0), port, currency, log);
        this.api = new Api(port, log);
        this.currency = currency;
        this.log = log;
    }

    /**
     * Reports every module as present, whatever the argument.
     */
    @Override
    public boolean isEquipped(CashAcceptor.Module module) {
        return true;
    }

    /**
     * Loops until the thread is interrupted. lastStatus, den and canStake carry state between
     * polls, so a bill seen in escrow in one cycle can be credited when the stacked status arrives
     * in a later one.
     */
    @Override
    protected void _run() throws InterruptedException {
        // Set only when an escrowed bill was sent to stack; the 0x16 branch credits den only while
        // this is true and then clears it.
        boolean canStake = false;
        Id003Status lastStatus = null;
        Denomination den = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // A null lastStatus means either the first cycle or recovery after an IOException,
                // so the port is reopened and the device reset before polling.
                if (lastStatus == null) {
                    log.info("Last status is null. Send reset");
                    api.open();
                    log.info("Port is open. Reset");
                    api.reset();
                    log.info("Done, start pooling");
                }

                sleep(150);
                Id003Status currStatus = api.poll();
                // leaving the init state: reload tables and device info
                if ((lastStatus != null && lastStatus.getStatus() == 0x1b) && !lastStatus.equals(currStatus)) {
                    init(currStatus);
                }
                // Runs on every poll, repeated statuses included, so the device keeps following
                // isEnabled: an idle device is disabled when the driver is off, and a disabled
                // device gets its country set and is enabled when the driver is on.
                switch (currStatus.getStatus()) {
                    case 0x11: {
                        resetCount = 0;
                        if (!isEnabled()) {
                            api.disable();
                        }
                        break;
                    }
                    case 0x1a: {
                        resetCount = 0;
                        if (isEnabled()) {
                            setCountry();
                            api.enable();
                        }
                        break;
                    }
                }

                // Everything below reacts to changes only; an unchanged status skips the logging,
                // the events and the lastStatus update.
                if (currStatus.equals(lastStatus)) {
                    continue;
                }
                switch (currStatus.getStatus()) {
                    case 0x11: {
                        log.info("idle");
                        updateState(0);
                        notifySafeState(true);
                        break;
                    }
                    case 0x12: {
                        log.info("Accepting");
                        notifyEvent(1);
                        break;
                    }
                    case 0x13: {
                        log.info("Escrow position");
                        log.info("code=" + currStatus.getSubStatus());
                        // den is kept across cycles because the bill is credited only later, in
                        // the 0x16 branch; when ext is false it is null.
                        den = getDenomination(currStatus.getSubStatus());
                        notifySafeState(false);
                        // When canStack refuses, the bill is returned and safe state is restored
                        // at once, and canStake is not set here, so no credit follows for this
                        // bill.
                        if (canStack(den)) {
                            canStake = true;
                            api.stackCash();
                        } else {
                            log.info("Stack cash is not permit");
                            api.returnCash();
                            notifySafeState(true);
                        }
                        break;
                    }
                    case 0x14: {
                        log.info("Stacking");
                        break;
                    }
                    case 0x15: {
                        log.info("Vend valid");
                        break;
                    }
                    case 0x16: {
                        // Credits den only if this driver ordered the stack; a 0x16 with canStake
                        // false is logged and not credited, and safe state is restored either way.
                        if (canStake) {
                            stack(den);
                            notifyEvent(7);
                        } else {
                            log.error("Flag CanStack is not set, Can't add bill");
                        }
                        notifySafeState(true);
                        canStake = false;
                        break;
                    }
                    case 0x17: {
                        // The sub-status selects the event: most reject codes send notifyEvent(2),
                        // 0x75 sends 6, 0x78 sends 3 and 0x79 sends none; every reject ends with
                        // safe state true.
                        switch (currStatus.getSubStatus()) {
                            case 0x71: {
                                log.info("Reject: insert error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x72: {
                                log.info("Reject: mag error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x73: {
                                log.info("Reject: previos bill in head");
                                notifyEvent(2);
                                break;
                            }
                            case 0x74: {
                                log.info("Reject: multiple factor error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x75: {
                                log.info("Reject: transport error");
                                notifyEvent(6);
                                break;
                            }
                            case 0x76: {
                                log.info("Reject: denominating assession error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x77: {
                                log.info("Reject: photo pattern error 1");
                                notifyEvent(2);
                                break;
                            }
                            case 0x78: {
                                log.info("Reject: photo level error");
                                notifyEvent(3);
                                break;
                            }
                            case 0x79: {
                                log.info("Reject: inhibit error");
                                break;
                            }
                            case 0x7a: {
                                log.info("Reject: 0x7a");
                                notifyEvent(2);
                                break;
                            }
                            case 0x7b: {
                                log.info("Reject: operation error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x7c: {
                                log.info("Reject: rejecting action by remaining of bill and such");
                                notifyEvent(2);
                                break;
                            }
                            case 0x7d: {
                                log.info("Reject: length error");
                                notifyEvent(2);
                                break;
                            }
                            case 0x7e: {
                                log.info("Reject: photo pattern error 2");
                                notifyEvent(2);
                                break;
                            }
                            // Reject codes not listed are logged in hex with no event.
                            default: {
                                log.error("Error cause: " + BU.toHex(currStatus.getSubStatus()));
                                break;
                            }
                        }
                        notifySafeState(true);
                        break;
                    }
                    case 0x18: {
                        log.info("Return");
                        break;
                    }
                    case 0x19: {
                        log.info("Hold");
                        break;
                    }
                    case 0x1A: {
                        log.info("unit disable");
                        updateState(0);
                        notifySafeState(true);
                        break;
                    }
                    case 0x1B: {
                        log.info("init");
                        break;
                    }

                    // Each of the three power-up statuses triggers a plain reset, which does not
                    // touch resetCount.
                    case 0x40:
                    case 0x41:
                    case 0x42: {
                        log.info("Power up");
                        api.reset();
                        break;
                    }
                    case 0x43: {
                        log.info("Stask overflow");
                        updateState(1);
                        break;
                    }
                    case 0x44: {
                        log.info("Stack out");
                        updateState(2);
                        break;
                    }
                    // Jams and some ROM failures go through tryRestore, so repeated failures stop
                    // triggering resets after four attempts until an idle or disabled poll clears
                    // the count.
                    case 0x45: {
                        log.info("Bill jamm in head");
                        updateState(3);
                        tryRestore();
                        break;
                    }
                    case 0x46: {
                        log.info("Bill jamm in stack");
                        updateState(4);
                        tryRestore();
                        break;
                    }
                    case 0x47: {
                        log.info("Pause");
                        updateState(3);
                        break;
                    }
                    case 0x48: {
                        log.info("Cheat?");
                        break;
                    }
                    case 0x49: {
                        // Each listed failure sub-status maps to a state code; sub-statuses not
                        // listed are neither logged nor reported.
                        switch (currStatus.getSubStatus()) {
                            case 0xa2: {
                                log.info("Fail: stack motor");
                                updateState(5);
                                break;
                            }
                            case 0xa5:
                            case 0xa6: {
                                log.info("Fail: transport motor");
                                updateState(6);
                                break;
                            }
                            case 0xab: {
                                log.info("Fail: init stack");
                                updateState(8);
                                break;
                            }
                            case 0xaf: {
                                log.info("fail: validator head remove");
                                updateState(8);
                                break;
                            }
                            case 0xb0: {
                                log.info("fail: boot rom  failure");
                                updateState(12);
                                tryRestore();
                                break;
                            }
                            case 0xb1: {
                                log.info("fail: external rom  failure");
                                updateState(12);
                                tryRestore();
                                break;
                            }
                            case 0xb2: {
                                log.info("fail: rom  failure");
                                updateState(12);
                                tryRestore();
                                break;
                            }
                            case 0xb3: {
                                log.info("fail: external rom  write failure");
                                updateState(12);
                                break;
                            }
                        }

                        break;
                    }
                    default:
                        log.error("не обработано событие с кодом " + String.format("0x%02x", currStatus.getSubStatus()));
                }
                // Stored only after the whole switch has succeeded; an IOException before this
                // point leaves the catch to clear it.
                lastStatus = currStatus;
            } catch (IOException ex) {
                onConnError(ex);
                randomSleep(500, 500);
                lastStatus = null;
                api.close();
            }
        }
    }

    @Override
    protected long getNormalAccTimeout() {
        return 1500;
    }

    // resets the device after a failure, at most a few times in a row
    private void tryRestore() throws IOException {
        // Incremented before the check, so calls one to four send a reset and the fifth and later
        // ones do nothing; for example, five jams in a row with no idle poll between them give
        // four resets.
        resetCount++;
        if (resetCount < 5) {
            api.reset();
        }
    }

    /**
     * Rebuilds ext and bills from the device on each call and returns the non-null denominations
     * of all supported countries, or an empty set when the active-country check fails.
     */
    @Override
    protected Set<Denomination> buildTable() throws IOException {
        // Cleared first so that a device failing the extended check is treated as non-extended,
        // even if an earlier call set the flag.
        ext = false;
        Set<Denomination> dens = new HashSet<Denomination>();
        byte country = api.getActiveCountry();
        if (BU.c(country) > 0) {
            ext = true;
            log.info("Active country " + BU.toHex(country) + ", curr=" + api.getCurrency(country));
            // Cleared only on the extended path, so tables from an earlier build remain when the
            // check fails.
            bills.clear();
            log.info("Support countries");
            byte[] contries = api.getSupportCountries();
            for (byte c : contries) {
                String curr = api.getCurrency(c);
                log.info("  Country id: " + BU.toHex(c) + ", curr=" + curr);
                Note[] notes = api.getNotes(c);
                Map<Integer, Denomination> set = new HashMap<Integer, Denomination>();
                // A null notes array still stores an empty map for its country, so getDenomination
                // finds a table and returns null for any code.
                if (notes != null) {
                    for (Note n : notes) {
                        // The nominal is scaled by 100 before lookup, so a nominal of 50 is
                        // requested as 5000 in curr; a null result is still stored under the note
                        // id.
                        Denomination den = getBill(curr, n.getNominal() * 100);
                        log.info("    note id: " + n.getId() + ", nominal=" + n.getNominal() + "->" + den);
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

    /**
     * Rebuilds the table, then fills DeviceInfo from the identification data and the boot version
     * before publishing it with updateDeviceInfo; any IOException propagates to _run's catch.
     */
    private void init(Id003Status currStatus) throws IOException {
        log.debug("Init done. Set options");
        Set<Denomination> dens = buildTable();
        DeviceInfo info = createDeviceInfo("", "ID003", DRIVER_VERSION, dens);
        Info id003Info = api.identification();
        // Joins model number and stacker type with a hyphen, so values A and B give "A-B".
        info.setModel(id003Info.getModelNo() + "-" + id003Info.getStackerType());
        info.setProto(id003Info.getInterfaceType());
        info.setFirmware(id003Info.getSoftwareVersion());
        String boot = api.getBootVersion();
        info.setFirmware1("boot=" + boot);
        log.info("boot version=" + boot);
        updateDeviceInfo(info);

        // Bill types and security are sent only when the status that ended init is disabled; any
        // other status skips this step.
        if (currStatus.getStatus() == 0x1a) {
            log.debug("Set enable bill types");
            api.enableBillTypes();
            log.debug("Set secure bill types");
            api.secure();
        }
    }

    /**
     * Acts only on the extended protocol: it takes the operation currency, or the constructor
     * currency when that is null, looks up its country id and makes it active. It is called on
     * each disabled poll while the driver is enabled.
     */
    private void setCountry() throws IOException {
        if (ext) {
            String curr = getOperationCurrency();
            if (curr == null) {
                curr = currency;
            }
            byte b = api.getCountryId(curr);
            log.info("Set country id=" + BU.toHex(b) + ", res=" + api.setActiveCountry(b));
        }
    }

    /**
     * Asks the device for its active country on every call, then looks up the escrow code in that
     * country's table; it returns null when ext is false, when the country has no table, or when
     * the code or its Denomination is missing.
     */
    private Denomination getDenomination(int code) throws IOException {
        if (ext) {
            byte c = api.getActiveCountry();
            Map<Integer, Denomination> table = bills.get(c);
            if (table == null) {
                return null;
            } else {
                return table.get(code);
            }
        } else {
            return null;
        }
    }
}
