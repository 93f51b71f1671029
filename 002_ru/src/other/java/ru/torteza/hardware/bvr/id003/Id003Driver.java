/*
 * Drives a bill acceptor through a polling loop. After each pause, _run asks the device for its
 * status. When there is no previous status, which happens at start and after any IO error, it
 * first opens the port and sends a reset. A first switch runs on every poll and keeps the device
 * enabled or disabled to match isEnabled. A second switch runs only when the status changes: it
 * maps statuses to events and states, decides at escrow whether to stack or return a bill, and
 * records the bill once it is stacked. When the device leaves its init status, init sends device
 * details and bill settings.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.storage.io.Serializator;

public class Id003Driver extends AbstractAcceptorDriver {

    /**
     * Reported as the driver version in the device info that init builds.
     */
    private static final String DRIVER_VERSION = "3.0.0";
    private final Api api;
    private final String currency;
    private final Logger log;

    /**
     * Counts the resets tryRestore has sent. It is cleared whenever the device reports idle or
     * disabled, so recovery resets can start again after a healthy poll.
     */
    private int resetCount;

    /**
     * Maps the bill code in an escrow status to its denomination. It is replaced by
     * loadTable(currency) each time _run starts.
     */
    private Map<Integer, Denomination> bills = new HashMap<Integer, Denomination>();
    /**
     * Becomes true when an idle status change is handled, and becomes false when the driver
     * enables a disabled device. It decides whether the idle-while-disabled branch calls
     * updateState(0, 1).
     */
    private boolean hasIdle;

    public Id003Driver(SerialPort port, String currency, Serializator szt, Logger log) {
        super(new DeviceId((short) 3, Id003Factory.DESCRIPTION.getType()), port, szt, log);
        this.api = new Api(port, log);
        this.currency = currency;
        this.log = log;
    }

    @Override
    protected int getCashInBoxCapacity() {
        return 1000;
    }

    @Override
    protected void _run() throws InterruptedException {


        // Set when an escrowed bill is sent to the stacker. On status 0x16 the bill in den is
        // recorded only if this flag is set, and the flag is then cleared.
        boolean canStake = false;

        // When this is null, the next pass opens the port and resets the device. It starts as null
        // and is set back to null after any IO error.
        Id003Status lastStatus = null;

        // Holds the denomination taken at escrow until the status 0x16 that records it. It can be
        // null when the code is missing from the table.
        Denomination den = null;

        // The table is loaded once per run, before the first poll, so escrow lookups work from the
        // start.
        bills = loadTable(currency);

        while (!Thread.currentThread().isInterrupted()) {

            try {

                if (lastStatus == null) 
                {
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

                if (lastStatus != null) 
                {
                    //после включения
                    if (lastStatus.getStatus() == 0x1B && !(lastStatus.equals(currStatus)))
                    {
                        init(currStatus);
                    }
                }


                //обработчик режима включения
                switch (currStatus.getStatus()) 
                {
                    // This first switch runs on every poll, whether the status changed or not. If
                    // the device is idle while the driver is disabled, it sends disable; if the
                    // device is disabled while the driver is enabled, it sends enable. Either
                    // status also clears resetCount.
                    case 0x11: // idling
                        resetCount = 0;
                        if (!isEnabled()) {
                            api.disable();
                            // This runs before the change switch below sets hasIdle. So
                            // updateState(0, 1) fires on the first idle poll after a start or
                            // after an enable, and not on later polls.
                            if (!hasIdle) {
                                updateState(0, 1);
                            }
                        }
                        break;
                    case 0x1A: // unit disabled
                        resetCount = 0;
                        if (isEnabled()) {
                            api.enable();
                            hasIdle = false;
                        }
                        break;
                }

                // Everything below reacts only to a change; a repeated status is skipped.
                if (currStatus.equals(lastStatus)) {
                    continue;
                }

                switch (currStatus.getStatus()) {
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
                    case 0x13:
                        log.info("Escrow position");
                        log.info("code=" + currStatus.getSubStatus());
                        den = getDenomination(currStatus.getSubStatus());
                        notifySafeState(false);
                        // An accepted bill is stacked and remembered. A refused bill is returned,
                        // and the safe state is restored at once.
                        if (canStack(den)) {
                            canStake = true;
                            api.stackCash();
                        } else {
                            log.info("Stack cash is not permit");
                            api.returnCash();
                            notifySafeState(true);
                        }
                        break;
                    case 0x14:
                        log.info("Stacking");
                        break;
                    case 0x15:
                        log.info("Vend valid");
                        break;
                    case 0x16:
                        // Without the flag there is no known denomination, so the bill is only
                        // logged. The safe state is restored either way.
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
                        // Most reject reasons raise event 2. A transport error raises 6 and a
                        // photo level error raises 3; an inhibit error raises nothing. An unknown
                        // substatus is reported as a problem. Every reject then restores the safe
                        // state.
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
                                break;
                            case 0x7A:
                                log.info("Reject: 0x7a");
                                notifyEvent(2);
                                break;
                            case 0x7B:
                                log.info("Reject: operation error");
                                notifyEvent(2);
                                break;
                            case 0x7C:
                                log.info("Reject: rejecting action by remaining of bill and such");
                                notifyEvent(2);
                                break;
                            case 0x7D:
                                log.info("Reject: length error");
                                notifyEvent(2);
                                break;
                            case 0x7E:
                                log.info("Reject: photo pattern error 2");    
                                notifyEvent(2);
                                break;    
                            default:
                                notifyProblemOnce("Unknown substate " + ByteUtils.intToHexByte(currStatus.getSubStatus()) + " for state " + ByteUtils.intToHexByte(currStatus.getStatus()));
                                
                        }
                        notifySafeState(true);
                        break;
                    case 0x18:
                        log.info("Return");
                        break;
                    case 0x19:
                        log.info("Hold");
                        break;
                    case 0x1A:
                        log.info("unit disable");
                        updateState(0);
                        notifySafeState(true);
                        break;
                    case 0x1B:
                        log.info("init");
                        break;
                    case 0x40:
                    case 0x41:
                    // All three power-up statuses are answered with a reset.
                    case 0x42:
                        log.info("Power up");
                        api.reset();
                        break;
                    case 0x43:
                        log.info("Stask overflow"); 
                        updateState(1);
                        break;
                    case 0x44:
                        log.info("Stack out");    
                        updateState(2);
                        break;
                    case 0x45:
                        log.info("Bill jamm in head");
                        updateState(3);
                        // Jams and some ROM failures call tryRestore, which sends resets only
                        // while resetCount allows.
                        tryRestore();
                        break;
                    case 0x46:
                        log.info("Bill jamm in stack");    
                        updateState(4);
                        tryRestore();
                        break;
                    case 0x47:
                        log.info("Pause"); 
                        updateState(3);
                        break;
                    case 0x48:
                        log.info("Cheat?");
                        break;
                    case 0x49:
                        // Each known failure substatus sets its own state code. Any other
                        // substatus is reported as a problem and sets state -7.
                        switch (currStatus.getSubStatus())
                        {
                            case 0xA2:
                                log.info("Fail: stack motor");
                                updateState(5);
                                break;
                            case 0xA5:
                            case 0xA6:
                                log.info("Fail: transport motor");    
                                updateState(6);
                                break;
                            case 0xAB:
                                 log.info("Fail: init stack");    
                                updateState(8);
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
                                notifyProblemOnce("Unknown substate " + ByteUtils.intToHexByte(currStatus.getSubStatus()) + " for state " + ByteUtils.intToHexByte(currStatus.getStatus()));
                                updateState(-7);
                        }    
                        break;
                    // Unknown statuses are reported through notifyProblemOnce and otherwise
                    // ignored.
                    default:
                        notifyProblemOnce("Unknown event type " + ByteUtils.intToHexByte(currStatus.getStatus()));
                }


                // Stored only after every handler has succeeded. If a handler throws an IO error,
                // the status is set to null instead.
                lastStatus = currStatus;


            } catch (IOException ex) {
                // After an IO error, this reports it, waits a random time, clears lastStatus so
                // that the next pass reopens the port and resets, and closes the API.
                onConnError(ex);
                randomSleep(500, 500);
                lastStatus = null;
                api.close();
            }
        }
    }

    /**
     * Builds device info from the bill table, the identification reply and the boot version, then
     * publishes it. An IO error here reaches the loop's handler, like any poll error.
     */
    private void init(Id003Status currStatus) throws IOException
    {
        log.debug("Init done. Set options");
                        
        SimpleCashInfo cashInfo = new SimpleCashInfo();
        cashInfo.add(bills.values());

        DeviceInfo info = createDeviceInfo("", "ID003", DRIVER_VERSION, cashInfo);

        Info id003Info = api.identification();

        info.setModel(id003Info.getModelNo() + "-" + id003Info.getStackerType());
        info.setProto(id003Info.getInterfaceType());
        info.setFirmware(id003Info.getSoftwareVersion());

        String boot = api.getBootVersion();

        info.setFirmware1("boot=" + boot);
        log.info("boot version=" + boot);

        updateDeviceInfo(info);

        // Bill-type and secure settings are sent only when the device comes out of init into
        // status 0x1A, which is logged as unit disabled.
        if (currStatus.getStatus() == 0x1A) 
        {
            log.debug("Set enable bill types");
            api.enableBillTypes();
            log.debug("Set secure bill types");
            api.secure();
        }
       
    }
    
    /**
     * Worked trace: calls 1 to 4 raise resetCount to 1 through 4 and each sends a reset. The fifth
     * call and any later ones send nothing until an idle or disabled poll sets the count back to
     * 0.
     */
    private void tryRestore() throws IOException 
    {
        resetCount++;
        if (resetCount < 5)
        {
            api.reset();
        }
        
        
    }
    
    /**
     * Returns null for a code that is not in the table.
     */
    private Denomination getDenomination(int code) {
        return bills.get(code);
    }
}
