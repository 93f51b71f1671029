/*
 * Drives a bill acceptor over a serial port by polling its status through Id003Api every 150 ms
 * inside runLoop, acting mainly when the status pair changes. A null previous status, at start and
 * after every IOException, makes the next pass connect and enable the device again. Leaving status
 * 0x1b triggers one round of reading model and boot data into a DeviceInfo. An escrowed bill is
 * looked up in a denomination table loaded for the country code and then either accepted or
 * halted; the credit is recorded only when status 0x16 follows an accepted escrow. Jam and failure
 * statuses map to numeric state codes, and jams re-enable the device a bounded number of times.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.storage.io.Serializator;

public final class Id003Device extends CashAcceptorDriver {

    private static final String VERSION = "3.0.0";
    /**
     * Protocol-level API built on the same serial port that is passed to the superclass; every
     * device call in runLoop and noOp goes through it.
     */
    private final Id003Api device;

    public Id003Device(SerialPort port, String country, Serializator serializator, Logger logger) {
        // The device id pairs a fixed short 3 with the type taken from Id003Factory.DESCRIPTION.
        super(new DeviceId((short) 3, Id003Factory.DESCRIPTION.getType()), port, serializator, logger);
        this.device = new Id003Api(port, logger);
        this.country = country;
        this.log = logger;
    }

    private final String country;
    private final Logger log;
    /**
     * Count of consecutive jams used by noOp; it is set back to 0 on every poll that reads status
     * 0x11 or 0x1a, not only when the status changes.
     */
    private int jamCount;
    /**
     * Maps the escrow substatus code to a Denomination; runLoop replaces it with
     * loadDenominationTable(country) on start, so any lookup before that sees the empty map.
     */
    private Map<Integer, Denomination> denominationMap = new HashMap<>();
    /**
     * Set to true when status 0x11 is entered, and cleared when 0x1a is polled while isActive() is
     * true; while it is false, an inactive 0x11 poll calls setStateWithFlags(0, 1).
     */
    private boolean stackFlag;

    @Override
    protected int getBoxNumber() {
        return 1000;
    }

    @Override
    protected void runLoop() throws InterruptedException {
        // купюра в эскроу разрешена к приёму
        boolean readyFlag = false;
        // Null means the device must be connected again; it is cleared after each IOException and
        // set to the last processed status at the end of each pass that is not skipped.
        Status prevStatus = null;
        // Denomination looked up at escrow (0x13) and credited later at 0x16; it is null when the
        // escrow code has no entry in the table.
        Denomination targetDenomination = null;
        denominationMap = loadDenominationTable(country);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Connecting and enabling happen here, not before the loop, so the same path also
                // recovers after an IOException has cleared prevStatus.
                if (prevStatus == null) {
                    log.info("Last status is null. Send reset");
                    device.connect();
                    log.info("Port is open. Reset");
                    device.enable();
                    log.info("Done, start pooling");
                }
                // 1. читаем статус
                pause(150);
                // One status is read per pass; the 150 ms pause before it sets the polling rate.
                Status status = device.readStatus();
                if (!status.equals(prevStatus)) {
                    log.info("Current status: " + status);
                }
                // Runs once as the device leaves 0x1b (logged as init), that is, when the previous
                // status was 0x1b and the new one differs in either byte. Device info is therefore
                // gathered only after initialisation has finished.
                if (prevStatus != null && prevStatus.getStatus() == 0x1b && !prevStatus.equals(status)) {
                    // установить параметры устройства
                    log.debug("Init done. Set options");
                    SimpleCashInfo cashInfo = new SimpleCashInfo();
                    cashInfo.addDenominations(denominationMap.values());
                    DeviceInfo info = buildDeviceInfo("", "ID003", VERSION, cashInfo);
                    ModelInfo2 modelInfo = device.readDeviceInfo();
                    // The model is reported as modelNo-stackerType; ModelInfo2 strings default to
                    // empty, so a missing part leaves an empty side of the dash, not null.
                    info.setModel(modelInfo.getModelNo() + "-" + modelInfo.getStackerType());
                    info.setProto(modelInfo.getInterfaceType());
                    info.setFirmware(modelInfo.getSoftwareVersion());
                    String boot = device.readSerial();
                    info.setFirmware1("boot=" + boot);
                    log.info("boot version=" + boot);
                    updateInfo(info);
                    // Bill type setup is sent only when initialisation ends in 0x1a (logged as
                    // unit disable), with setInhibit sent before setEnableMask.
                    if (status.getStatus() == 0x1a) {
                        log.debug("Set enable bill types");
                        device.setInhibit();
                        log.debug("Set secure bill types");
                        device.setEnableMask();
                    }
                }

                // These checks run on every poll, before the unchanged-status skip, so they act
                // even while the same status repeats.
                if (status.getStatus() == 0x11) {
                    this.jamCount = 0;
                    // While the superclass reports the device inactive, each idle poll calls
                    // readFirmware; it also sets state flags if stackFlag is still false.
                    if (!isActive()) {
                        device.readFirmware();
                        if (!stackFlag) {
                            setStateWithFlags(0, 1);
                        }
                    }
                } else if (status.getStatus() == 0x1a) {
                    this.jamCount = 0;
                    // Disabled while active: initialize is sent and stackFlag cleared, which lets
                    // a later inactive idle poll raise setStateWithFlags(0, 1) again.
                    if (isActive()) {
                        device.initialize();
                        stackFlag = false;
                    }
                }

                if (status.equals(prevStatus)) {
                    // статус не изменился
                    continue;
                }
                // Reached only when the status pair differs from the previous pass, so each case
                // acts once per transition.
                switch (status.getStatus()) {
                    case 0x11:
                        log.info("idle");
                        stackFlag = true;
                        setStateCode(0);
                        recordResult(true);
                        break;
                    case 0x12:
                        log.info("Accepting");
                        pauseRandom(1);
                        break;
                    case 0x13: {
                        log.info("Escrow position");
                        log.info("code=" + status.getSubStatus());
                        // awaitWakeup is a plain map lookup of the substatus; an unknown code
                        // gives null, which is passed straight to canAccept.
                        targetDenomination = awaitWakeup(status.getSubStatus());
                        recordResult(false);
                        // On acceptance, readyFlag lets the later 0x16 credit the bill; on refusal
                        // halt is sent and readyFlag is not set here.
                        if (canAccept(targetDenomination)) {
                            readyFlag = true;
                            device.disable();
                        } else {
                            log.info("Stack cash is not permit");
                            device.halt();
                            recordResult(true);
                        }
                        break;
                    }
                    case 0x14:
                        log.info("Stacking");
                        break;
                    case 0x15:
                        log.info("Vend valid");
                        break;
                    case 0x16:
                        // The credit is recorded only if the preceding escrow was accepted;
                        // readyFlag is cleared either way, so a second 0x16 without a new escrow
                        // only logs an error.
                        if (readyFlag) {
                            processDenomination(targetDenomination);
                            pauseRandom(7);
                        } else {
                            log.error("Flag CanStack is not set, Can't add bill");
                        }
                        recordResult(true);
                        readyFlag = false;
                        break;
                    case 0x17:
                        // Each known reject substatus only logs and pauses with its own
                        // pauseRandom argument, and 0x79 does not pause at all; unknown codes are
                        // reported once through notifyProblemOnce.
                        switch (status.getSubStatus()) {
                            case 0x71: {
                                log.info("Reject: insert error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x72: {
                                log.info("Reject: mag error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x73: {
                                log.info("Reject: previos bill in head");
                                pauseRandom(2);
                                break;
                            }
                            case 0x74: {
                                log.info("Reject: multiple factor error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x75: {
                                log.info("Reject: transport error");
                                pauseRandom(6);
                                break;
                            }
                            case 0x76: {
                                log.info("Reject: denominating assession error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x77: {
                                log.info("Reject: photo pattern error 1");
                                pauseRandom(2);
                                break;
                            }
                            case 0x78: {
                                log.info("Reject: photo level error");
                                pauseRandom(3);
                                break;
                            }
                            case 0x79: {
                                log.info("Reject: inhibit error");
                                break;
                            }
                            case 0x7a: {
                                log.info("Reject: 0x7a");
                                pauseRandom(2);
                                break;
                            }
                            case 0x7b: {
                                log.info("Reject: operation error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x7c: {
                                log.info("Reject: rejecting action by remaining of bill and such");
                                pauseRandom(2);
                                break;
                            }
                            case 0x7d: {
                                log.info("Reject: length error");
                                pauseRandom(2);
                                break;
                            }
                            case 0x7e: {
                                log.info("Reject: photo pattern error 2");
                                pauseRandom(2);
                                break;
                            }
                            default: {
                                notifyProblemOnce("Unknown substate " + ByteUtils.intToHexByte(status.getSubStatus()) + " for state " + ByteUtils.intToHexByte(status.getStatus()));
                            }
                        }
                        // recordResult(true) runs after every reject, known or unknown.
                        recordResult(true);
                        break;
                    case 0x18:
                        log.info("Return");
                        break;
                    case 0x19:
                        log.info("Hold");
                        break;
                    case 0x1a:
                        log.info("unit disable");
                        setStateCode(0);
                        recordResult(true);
                        break;
                    case 0x1b:
                        log.info("init");
                        break;
                    // Statuses 0x40 to 0x42 (logged as power up) re-enable the device without
                    // reconnecting.
                    case 0x40:
                    case 0x41:
                    case 0x42:
                        log.info("Power up");
                        device.enable();
                        break;
                    // Stacker and jam statuses map to state codes 1 to 4, and 0x47 reuses code 3.
                    case 0x43:
                        log.info("Stask overflow");
                        setStateCode(1);
                        break;
                    case 0x44:
                        log.info("Stack out");
                        setStateCode(2);
                        break;
                    case 0x45:
                        // Both jam statuses also call noOp, which re-enables the device for a
                        // limited run of consecutive jams.
                        log.info("Bill jamm in head");
                        setStateCode(3);
                        noOp();
                        break;
                    case 0x46:
                        log.info("Bill jamm in stack");
                        setStateCode(4);
                        noOp();
                        break;
                    case 0x47:
                        log.info("Pause");
                        setStateCode(3);
                        break;
                    case 0x48:
                        log.info("Cheat?");
                        break;
                    // Failure substatuses map to state codes: 5 for the stack motor, 6 for the
                    // transport motor, 8 for stack init or head removal, 12 for ROM failures and
                    // -7 for unknown ones. Only the first three ROM cases also call noOp.
                    case 0x49:
                        switch (status.getSubStatus()) {
                            case 0xa2: {
                                log.info("Fail: stack motor");
                                setStateCode(5);
                                break;
                            }
                            case 0xa5:
                            case 0xa6: {
                                log.info("Fail: transport motor");
                                setStateCode(6);
                                break;
                            }
                            case 0xab: {
                                log.info("Fail: init stack");
                                setStateCode(8);
                                break;
                            }
                            case 0xaf: {
                                log.info("fail: validator head remove");
                                setStateCode(8);
                                break;
                            }
                            case 0xb0: {
                                log.info("fail: boot rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            }
                            case 0xb1: {
                                log.info("fail: external rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            }
                            case 0xb2: {
                                log.info("fail: rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            }
                            case 0xb3: {
                                log.info("fail: external rom  write failure");
                                setStateCode(12);
                                break;
                            }
                            default: {
                                notifyProblemOnce("Unknown substate " + ByteUtils.intToHexByte(status.getSubStatus()) + " for state " + ByteUtils.intToHexByte(status.getStatus()));
                                setStateCode(-7);
                            }
                        }
                        break;
                    default:
                        notifyProblemOnce("Unknown event type " + ByteUtils.intToHexByte(status.getSubStatus()));
                }
                // Stored only after a change has been processed; statuses skipped by continue
                // equal it anyway.
                prevStatus = status;
            } catch (IOException e) {
                onError(e);
                pauseWithJitter(500, 500);
                prevStatus = null;
                device.reset();
            }
        }
    }

    /**
     * Returns the denomination mapped to the escrow code, or null when the table has no entry for
     * it.
     */
    private Denomination awaitWakeup(int arg) {
        return denominationMap.get(arg);
    }

    // повторный сброс при замятии, не более 5 попыток подряд
    private void noOp() throws IOException {
        // Counts jams since the last 0x11 or 0x1a poll: jams 1 to 4 re-enable the device; from the
        // fifth on, with the count at 5 or more, nothing is sent until the counter is reset.
        this.jamCount++;
        if (this.jamCount < 5) {
            device.enable();
        }
    }
}
