/*
 * Drives a bill validator on a serial port from its own polling thread and reports to the cash-in
 * framework. run opens the port and resets the device whenever it has no known state. Then, every
 * 250 ms, it sets the bill mask from isEnabled, reads the status and acts only on flags that
 * turned on since the previous poll: an escrowed bill is stacked or returned, and a stacked bill
 * goes to cash storage and listeners. disable is called from another thread and waits on waitLock,
 * for up to 4 s, until setSafe reports that no bill is held. An IOException closes the port and
 * clears the state, so the next pass reopens and resets the device.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class GptCashAcceptor extends BaseCashValidator {

    /**
     * Command layer built on the same port that the constructor receives. Only the run thread uses
     * it.
     */
    private final GptValidator protocol;
    private final Object stateLock = new Object();
    private final Object waitLock = new Object();

    /**
     * Filled once in the constructor. It is keyed by the bill type taken from status replies.
     */
    private Map<Integer, CashUnit> billTable;
    private final DeviceInfo deviceInfo;
    /**
     * Starts false. It is false from the moment a bill reaches escrow until that bill is stacked
     * or returned. disable checks it under waitLock.
     */
    private boolean safe;

    /**
     * The bill table is loaded before the device info is built, so an unsupported currency fails
     * the constructor with IllegalArgumentException.
     */
    public GptCashAcceptor(final SerialPort port,String currency) {
        super("cashin");
        protocol = new GptValidator(port,logger);
        loadBillTable(currency);
        this.deviceInfo = new DeviceInfo(DeviceType.GPT22);
        deviceInfo.setPort(port.getName());
    }

    private void loadBillTable(String currency) {
        try {
            // The class name is the currency code appended to a fixed prefix, so "RUB" gives
            // BillTableResource_RUB. A missing class, a failed instantiation or a failed cast all
            // surface as IllegalArgumentException with the cause attached.
            Class<?> cl = Class.forName("ru.torteza.hardware.device.cashin.validator.gpt22.BillTableResource_" + currency);
            BillTableProvider provider = ((BillTableProvider) cl.newInstance());
            billTable = provider.getBillTable();
        } catch (Exception e) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, e);
        }
    }

    @Override
    public final void run() {
        // A null state means the port is not yet open and reset. newState is compared against
        // state to find flags that just turned on.
        GptStatus newState = null, state = null;
        // Set only when this loop sent stack for an escrowed bill. It is checked on Stacked, so
        // storage is credited only for bills the loop chose to stack.
        boolean canStack = false;

        notifyStatus(ValidatorStatus.Init);

        notifyStatus(ValidatorStatus.Ok);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The pause runs at the start of every pass, including the first pass after an
                    // IOException, which has already waited an extra 500 ms.
                    pause(250);
                    try {
                        // True on the first pass and after any IOException, so each reconnection
                        // also resets and reconfigures the device.
                        if (state == null) {
                            logger.info("Try to open port");
                            protocol.open();
                            resetDevice();
                        }

                        // The mask is sent on every pass, so a change made by enable or disable
                        // takes effect within one poll: all sixteen bits are set while enabled and
                        // none while disabled.
                        if (isEnabled()) {
                            protocol.setMask(65535);
                        } else {
                            protocol.setMask(0);
                        }

                        newState = protocol.readStatus();
                        // Logs the full status line only when it differs from the previous poll,
                        // which keeps the log from repeating the same line every 250 ms.
                        if (!newState.equals(state)) {
                            protocol.logStatus(newState);
                        }

                        // Each check below follows one rule: it fires once, on the poll where its
                        // flag becomes set. Because state is null, it also fires on the first poll
                        // after a reopen.
                        if (newState.isPowerUp() && (state == null || !state.isPowerUp())) {
                            logger.info("Power Up");
                        }

                        if (newState.isIdling() && (state == null || !state.isIdling())) {
                            logger.info("Idling");
                            notifyStatus(ValidatorStatus.Ok);
                        }

                        if (newState.isAccepting() && (state == null || !state.isAccepting())) {
                            logger.info("Accepting");
                            notifyStatistics(Event.Insert);
                        }

                        // While a bill is in escrow, safe is false so disable waits. A bill type
                        // missing from the table, or one the cash storage refuses, is returned.
                        if (newState.isEscrowed() && (state == null || !state.isEscrowed())) {
                            setSafe(false);
                            logger.info("Escrow position");
                            // A bill type that is not in the table returns null and takes the
                            // return branch, as does a unit that cashStorage.cashPermit refuses.
                            CashUnit cashUnit = billTable.get(newState.getBillType());
                            if (cashUnit != null && cashStorage.cashPermit(cashUnit)) {
                                logger.info("Stack bill...");
                                canStack = true;
                                protocol.stack();
                            } else {
                                protocol.returnBill();
                                setSafe(true);
                            }
                        }

                        if (newState.isStacking() && (state == null || !state.isStacking())) {
                            logger.info("Stacking");
                        }

                        // Storage is credited with the unit looked up again from this status's
                        // bill type. For example, bill type 3 in the RUB table adds the 100
                        // banknote once, and canStack is then cleared.
                        if (newState.isStacked() && (state == null || !state.isStacked())) {
                            logger.info("Stacked");
                            notifyStatus(ValidatorStatus.Ok);
                            if (canStack) {
                                CashUnit cashUnit = billTable.get(newState.getBillType());
                                cashStorage.addCash(cashUnit);
                                notifyListeners(cashUnit);
                                canStack = false;
                            } else {
                                logger.error("Flag CanStack is not set, Can't add bill");
                            }
                            // safe becomes true after Stacked whether or not the bill was
                            // credited, which wakes any waiting disable.
                            setSafe(true);
                        }

                        if (newState.isIdling() && (state == null || !state.isIdling())) {
                            logger.info("Idling");
                            notifyStatus(ValidatorStatus.Ok);
                        }

                        if (newState.isReturning() && (state == null || !state.isReturning())) {
                            logger.info("Returning");
                        }

                        if (newState.isReturned() && (state == null || !state.isReturned())) {
                            logger.info("Returned");
                        }

                        if (newState.isCheated() && (state == null || !state.isCheated())) {
                            logger.info("Cheated");
                        }


                        if (newState.isRejected() && (state == null || !state.isRejected())) {
                            logger.info("Rejected, code: " + ByteUtils.intToHexByte(newState.getRejectCode()) + ", cause: " + GptValidator.rejectReason(newState.getRejectCode()));
                            notifyStatistics(Event.TransportErrorReject);
                        }

                        if (newState.isStackerJammed() && (state == null || !state.isStackerJammed())) {
                            logger.info("Jammed");
                            notifyStatus(ValidatorStatus.JammInHead);
                        }

                        if (newState.isStackerFull() && (state == null || !state.isStackerFull())) {
                            logger.info("StackerFull");
                            notifyStatus(ValidatorStatus.StackOverflow);
                        }

                        if (newState.isStackerOut() && (state == null || !state.isStackerOut())) {
                            logger.info("Stack out");
                            notifyStatus(ValidatorStatus.StackOut);
                        }

                        if (newState.isPowerUp() && (state == null || !state.isPowerUp())) {
                            logger.info("Power on");
                        }

                        if (newState.isPowerUpWithBill() && (state == null || !state.isPowerUpWithBill())) {
                            logger.info("Power on with bill");
                        }

                        // The state advances only after a pass completes without error. Edges seen
                        // in a pass that then failed are evaluated again after the reopen.
                        state = newState;
                    } catch (IOException e) {
                        // Closing the port and clearing state makes the next pass reopen the port
                        // and run resetDevice.
                        logger.error(e, e);
                        protocol.close();
                        pause(500);
                        state = null;
                    }

                } catch (InterruptedException iex) {
                    // Restoring the interrupt flag makes the while condition fail, so the loop
                    // ends and the finally block closes the port.
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            protocol.close();
        }
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Resets the device and waits 4 s before sending further commands. It then sets mode 3, turns
     * the check requirement and inhibit off, and sets mask 0, so no bills are taken until run sets
     * the mask. Finally it reads firmware and serial into deviceInfo.
     */
    private void resetDevice() throws IOException, InterruptedException {
        logger.info("------------------------------------------------------------------------");
        logger.info("Reset");
        protocol.reset();
        Thread.sleep(4000);
        logger.info("Success");

        protocol.setMode(3);
        protocol.setRequireCheck(false);
        protocol.setInhibit(false);
        protocol.setMask(0);

        logger.info("--------------------------");
        logger.info("Bill validator info:");
        deviceInfo.setVendor("GPT");
        deviceInfo.setModel("Protocol v2.2");
        deviceInfo.setFirmware(protocol.getFirmware());
        deviceInfo.setSerial(protocol.getSerialNumber());
        logger.info("Serial: " + deviceInfo.getSerial());
        logger.info("Programm revision: " + deviceInfo.getFirmware());

        logger.info("---");

    }

    @Override
    public final void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        try {
            logger.info("-------------------------------------------------------------------");
            logger.info("Enable cash acceptor");
            commandGate.acquire();
        } catch (InterruptedException iex) {
            Thread.currentThread().interrupt();
        }
        if (!enabled) {
            this.enabled = true;
            this.enabled = true;
            this.coinUnits = coinUnits;
            commandGate.release();
            logger.info("Cash acceptor is enabled");
        } else {
            commandGate.release();
            throw new IllegalStateException("Device already enabled");
        }
    }

    @Override
    public final void disable() {
        try {
            logger.info("Disable cash acceptor");
            commandGate.acquire();
        } catch (InterruptedException iex) {
            Thread.currentThread().interrupt();
        }
        synchronized (waitLock) {
            if (!safe) {
                try {
                    waitLock.wait(4000);
                } catch (InterruptedException iex) {
                    Thread.currentThread().interrupt();
                }
            }
            enabled = false;
        }
        commandGate.release();
        synchronized (lock) {
            lock.notifyAll();
        }
        logger.info("Cash acceptor is disabled");
    }

    /**
     * Acts only on an actual change, so repeated calls with the same value neither log nor notify.
     * Notifying waitLock ends the wait in disable early.
     */
    private void setSafe(boolean safe) {
        if (this.safe != safe) {
            logger.info("Safe changed: " + safe);
            this.safe = safe;
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }
}
