/*
 * Drives a GPT bill acceptor by polling on top of AbstractAcceptorDriver. _run loops every 250 ms.
 * A null lastStatus means the link is down, so the loop opens the port and runs init before
 * requesting a status. Each GptStatus is compared with the previous one: the hardware enable mask
 * is kept in line with isEnabled(), and each status flag acts only when it changes from clear to
 * set. A bill in escrow is either stacked or returned. The canStake flag carries that choice to
 * the later stacked event, which credits the bill. An IOException clears lastStatus and closes the
 * Api, so the next pass reconnects and reinitialises.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Driver extends AbstractAcceptorDriver {
    private final static String DRIVER_VERSION = "2.0.0";

    final private Api api;
    private final Logger log;
    private final String currency;
    /**
     * Maps the 5-bit bill type from the status byte to a Denomination; replaced by loadTable at
     * the start of each _run.
     */
    private Map<Integer, Denomination> bills = new HashMap<Integer, Denomination>() ;

    public Driver(SerialPort port, Serializator szt, String currency, Logger log) {
        super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), port, szt, log);
        this.api = new Api(port, log);
        this.currency = currency;
        this.log = log;
    }

    @Override
    protected int getCashInBoxCapacity() {
        // Fixed value given to the base class; it is not read from the device.
        return 1000;
    }

    @Override
    protected void _run() throws InterruptedException {

        // Both are local to this run: lastStatus drives reconnects and edge detection, and
        // canStake links an escrow decision to a later stacked status.
        GptStatus lastStatus = null;
        boolean canStake = false;

        // Loaded before the first init, so the cash info that init reports lists these
        // denominations.
        bills = loadTable(currency);

        while (!Thread.currentThread().isInterrupted()) { // Главный цикл
            sleep(250);
            try {
                // True on the first pass and after every IOException, which makes open and init
                // run again.
                if (lastStatus == null) {
                    log.info("Try to open port");
                    api.open();
                    init();
                }
                GptStatus status = api.requestStatus();

                // Idle is taken as the sign the device is enabled. While enabled but not idle
                // (accepting, escrow, stacking), the 0xffff mask is resent on every pass; the 0
                // mask goes out only when disabled and idle.
                if (isEnabled()) {
                    if (!status.isIdle()) {
                        log.info("Enable hardware");
                        api.setBillEnables(0xffff);
                    }
                } else {
                    if (status.isIdle()) {
                        log.info("Disable hardware");
                        api.setBillEnables(0x0000);
                    }
                }

                // GptStatus.equals compares only the three status bytes, so a barcode change alone
                // is not dumped.
                if (!status.equals(lastStatus))
                    api.debugData(status);

                // Each block from here fires only on a transition from clear to set, or on the
                // first status after a reconnect, when lastStatus is null.
                if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
                    log.info("Idling");
                    updateState(0);
                }
                if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
                    log.info("Accepting");
                    notifyEvent(1);
                    // Blocks polling for two seconds; an interrupt here throws
                    // InterruptedException out of _run and ends the loop.
                    Thread.sleep(2000);

                }
                if (status.isEscrow() && (lastStatus == null || !lastStatus.isEscrow())) {
                    // Safe state is dropped before the decision. It is restored straight away if
                    // the bill is returned, or later when the stacked status arrives.
                    notifySafeState(false);
                    log.info("Escrow position");
                    // A bill type that is not in bills gives null here, since HashMap.get returns
                    // null for unknown keys.
                    Denomination denomination = getDenomination(status);
                    if (canStack(denomination)) {
                        log.info("Stack bill...");
                        canStake = true;
                        api.acceptBill();
                    } else {
                        api.returnBill();
                        notifySafeState(true);
                    }

                }
                if (status.isStacking() && (lastStatus == null || !lastStatus.isStacking())) {
                    log.info("Stacking");
                }
                if (status.isBillStacked() && (lastStatus == null || !lastStatus.isBillStacked())) {
                    log.info("Stacked");
                    updateState(new BvrState(0));
                    // Only the escrow branch of this run sets canStake; a stacked status without
                    // an accepted escrow is logged but not credited. The denomination is read
                    // again from the stacked status, because getBillType also reads the type when
                    // the stacked bit is set.
                    if (canStake) {
                        stack(getDenomination(status));
                        notifyEvent(7);
                        canStake = false;
                    } else {
                        log.error("Flag CanStack is not set, Can't add bill");
                    }

                    notifySafeState(true);
                }
                if (status.isReturning() && (lastStatus == null || !lastStatus.isReturning())) {
                    log.info("Returning");
                }
                if (status.isBillReturned() && (lastStatus == null || !lastStatus.isBillReturned())) {
                    log.info("Returned");
                }
                if (status.isCheat() && (lastStatus == null || !lastStatus.isCheat())) {
                    log.info("Cheated");
                    notifyFraud(0);
                }
                if (status.isRejecting() && (lastStatus == null || !lastStatus.isRejecting())) {
                    int rejectCode = status.getRejectingCode();
                    log.info("Rejected, code: " + ByteUtil.toString(new int[]{rejectCode}) + ", cause: " + api.getRejectMessage(rejectCode));
                    notifyEvent(2);
                    // Reject codes 0x07, 0x08, 0x0C and 0x12 are reported with fraud code 2; every
                    // other code uses 3.
                    switch (rejectCode) {
                        case 0x07:
                        case 0x08:
                        case 0x0C:
                        case 0x12: {
                            notifyFraud(2);
                            break;
                        }
                        default:
                            notifyFraud(3);
                    }

                }
                if (status.isStackerJamm() && (lastStatus == null || !lastStatus.isStackerJamm())) {
                    log.info("Jammed");
                    updateState(3);
                }
                if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
                    log.info("StackerFull");
                    updateState(1);
                }
                if (status.isStackerOff() && (lastStatus == null || !lastStatus.isStackerOff())) {
                    log.info("Stack out");
                    updateState(2);
                }
                if (status.isPowerOn() && (lastStatus == null || !lastStatus.isPowerOn())) {
                    log.info("Power on");
                }
                if (status.isUpWithBill() && (lastStatus == null || !lastStatus.isUpWithBill())) {
                    log.info("Power on with bill");
                }
                if (status.isInhibit() && (lastStatus == null || !lastStatus.isInhibit())) {
                    log.info("Inhibit");
                    // Whenever the device newly reports inhibit, it is cleared again.
                    api.setInhibit(false);
                }
                // Saved only after all checks, so the next pass compares against this poll; the
                // exception path below resets it to null instead.
                lastStatus = status;
                onConnSuccess();
            } catch (IOException ex) {
                onConnError(ex);
                randomSleep(500, 500);
                lastStatus = null;
                // Closing here lets the open() at the top of the next pass start from a closed
                // link.
                api.close();
            }
        }
    }

    private Denomination getDenomination(GptStatus status) {
        return bills.get(status.getBillType());
    }

    /**
     * Order: reset, a 3.5 s wait for the device, mode, stacker and inhibit settings, then an
     * all-zero bill mask, so no bill is accepted until the main loop enables the hardware. The
     * device info combines the bills table with the firmware revision and serial queried here.
     */
    private void init() throws IOException, InterruptedException {
        log.info("------------------------------------------------------------------------");
        log.info("Reset");
        api.reset();
        Thread.sleep(3500);
        log.info("Success");
        api.setMode(0x03);
        api.setStackerRequire(false);
        api.setInhibit(false);
        api.setBillEnables(0);

        log.info("--------------------------");
        log.info("Bill validator info:");

        SimpleCashInfo cashInfo = new SimpleCashInfo();
        cashInfo.add(bills.values());

        DeviceInfo info = createDeviceInfo("Aurora", "GPT", DRIVER_VERSION, cashInfo);
        info.setFirmware(api.requestProgramRevision());
        info.setSerial(api.requestSerial());
        updateState(0);

        log.info("Serial: " + info.getSerial());
        log.info("Program revision: " + info.getFirmware());
        log.info("---");
        updateDeviceInfo(info);
    }
    
}
