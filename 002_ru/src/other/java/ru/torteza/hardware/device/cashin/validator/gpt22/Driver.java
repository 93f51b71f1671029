/*
 * Drives a GPT bill validator over a serial port through Gpt22Api. A polling loop runs every 250
 * ms. On each pass it opens and initializes the device when needed, pushes the current enable mask
 * and reads a status. It then acts only on flags that were not set in the previous status. A bill
 * in escrow is looked up in a currency-specific bill table loaded by reflection and checked
 * against the cash storage. It is then stacked and credited, or returned. The field safeState,
 * signalled through sSync, lets disable() wait for a bill in progress before it clears the enabled
 * flag.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends Validator {

    /**
     * Every device command and status request goes through this wrapper, which shares the port and
     * the inherited logger.
     */
    private final Gpt22Api api;
    private final DeviceInfo info;
    private final Object eSync = new Object();
    /**
     * Monitor for safeState: notifySafeState() notifies it and disable() waits on it.
     */
    private final Object sSync = new Object();
    /**
     * Maps the bill type code reported by the device to a cash unit; it is filled once in the
     * constructor.
     */
    private Map<Integer, CashUnit> billTable;
    /**
     * Set false when a bill reaches escrow and set true once that bill is returned or stacked.
     */
    private boolean safeState;

    public Driver(SerialPort port, String currency) {
        super("cashin");
        api = new Gpt22Api(port, log);
        billTableLoad(currency);
        info = new DeviceInfo(DeviceType.GPT22);
        info.setPort(port.getName());
    }

    /**
     * Appends the currency to a fixed class name, so "USD" loads ...gpt22.BillTableResource_USD.
     * Any failure, such as a missing class or a failed cast, becomes an IllegalArgumentException,
     * and the constructor fails with it.
     */
    protected final void billTableLoad(String currency) {
        try {
            BillTableResource resource = (BillTableResource) Class.
                    forName("ru.torteza.hardware.device.cashin.validator.gpt22.BillTableResource_" + currency).
                    newInstance();
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, ex);
        }
    }

    @Override
    public void run() {
      // Null means the port is not open or the device is not initialized. It also makes every
      // transition check below true for the first status after (re)initialization.
      GptStatus lastStatus = null;
      // Set only when this driver sends acceptBill for a permitted bill, and cleared when the
      // stacked status is handled, so only bills the driver accepted are credited.
      boolean canStake = false;
      notifyStatus(ValidatorStatus.Init);
      notifyStatus(ValidatorStatus.Ok);
      try {
        while (!currentThread().isInterrupted()) {
          try {
            sleep(250);
            try {
              // Reached on the first pass and after any IOException, so the port is reopened and
              // the full init sequence runs again.
              if (lastStatus == null) {
                log.info("Try to open port");
                api.open();
                init();
              }
              if (isEnabled()) {
                // The mask is re-sent on every pass, so enable() and disable() from other threads
                // reach the device within one cycle.
                api.setBillEnables(0xffff);
              } else {
                api.setBillEnables(0x0000);
              }
              final GptStatus status = api.requestStatus();
              if (!status.equals(lastStatus)) {
                api.debugData(status);
              }

              // Each check compares with the previous poll, so a flag that persists over many
              // polls is acted on only once.
              if (status.isPowerOn() &&  (lastStatus == null || !lastStatus.isPowerOn())){
                log.info("Power Up");
              }
              if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
                log.info("Idling");
                notifyStatus(ValidatorStatus.Ok);
              }
              if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
                log.info("Accepting");
                notifyEvent(Event.Insert);
              }
              if (status.isEscrow() && (lastStatus == null || !lastStatus.isEscrow())) {
                // The bill is marked unsafe before any decision, so a concurrent disable() waits
                // until it is returned or stacked.
                notifySafeState(false);
                log.info("Escrow position");
                final CashUnit bill = billTable.get(status.getBillType());
                // An unknown bill type or a refusal by the cash storage returns the bill and
                // restores the safe state at once.
                if (bill == null || !cashStorage.cashPermit(bill)) {
                  api.returnBill();
                  notifySafeState(true);
                } else {
                  log.info("Stack bill...");
                  canStake = true;
                  api.acceptBill();
                }
              }
              if (status.isStacking() && (lastStatus == null || !lastStatus.isStacking())) {
                log.info("Stacking");
              }
              if (status.isBillStacked() && (lastStatus == null || !lastStatus.isBillStacked())) {
                log.info("Stacked");
                notifyStatus(ValidatorStatus.Ok);
                if (canStake) {
                  // The cash unit is looked up again from the bill type carried by the stacked
                  // status.
                  final CashUnit bill = billTable.get(status.getBillType());
                  cashStorage.addCash(bill);
                  notifyCash(bill);
                  canStake = false;
                } else {
                  log.error("Flag CanStack is not set, Can't add bill");
                }
                // The safe state is restored whether or not the bill was credited.
                notifySafeState(true);
              }
              if (status.isIdle() && (lastStatus == null || !lastStatus.isIdle())) {
                log.info("Idling");
                notifyStatus(ValidatorStatus.Ok);
              }
              if (status.isReturning() && (lastStatus == null || !lastStatus.isReturning())) {
                log.info("Returning");
              }
              if (status.isBillReturned() && (lastStatus == null || !lastStatus.isBillReturned())) {
                log.info("Returned");
              }
              if (status.isCheat() && (lastStatus == null || !lastStatus.isCheat())) {
                log.info("Cheated");
              }
              if (status.isRejecting() && (lastStatus == null || !lastStatus.isRejecting())) {
                log.info("Rejected, code: " + BU.toHex(status.getRejectingCode().intValue()) + ", cause: " + api.getRejectMessage(status.getRejectingCode().intValue()));
                notifyEvent(Event.TransportErrorReject);
              }
              if (status.isStackerJamm() && (lastStatus == null || !lastStatus.isStackerJamm())) {
                log.info("Jammed");
                notifyStatus(ValidatorStatus.JammInHead);
              }
              if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
                log.info("StackerFull");
                notifyStatus(ValidatorStatus.StackOverflow);
              }
              if (status.isStackerOff() && (lastStatus == null || !lastStatus.isStackerOff())) {
                log.info("Stack out");
                notifyStatus(ValidatorStatus.StackOut);
              }
              if (status.isPowerOn() && (lastStatus == null || !lastStatus.isPowerOn())) {
                log.info("Power on");
              }
              if (status.isUpWithBill() && (lastStatus == null || !lastStatus.isUpWithBill())) {
                log.info("Power on with bill");
              }
              // Stored only after a successful pass; on IOException it is reset to null instead.
              lastStatus = status;
            } catch (IOException ex) {
              // The port is closed, the loop pauses an extra 500 ms, and the null status forces a
              // reopen and init on the next pass.
              log.error(ex, ex);
              api.close();
              sleep(500);
              lastStatus = null;
            }
          } catch (InterruptedException ex) {
            // Restores the interrupt flag so the while condition ends the loop.
            currentThread().interrupt();
          }
        }
      } finally {
        // The port is closed on every exit from the loop, including runtime exceptions.
        api.close();
      }

    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Called from run() right after the port opens. It resets the device, waits 4 s, and
     * configures it with every bill disabled (mask 0x0000). It then reads the firmware revision
     * and serial number into info.
     */
    private void init() throws IOException, InterruptedException {
        log.info("------------------------------------------------------------------------");
        log.info("Reset");
        api.reset();
        sleep(4000);
        log.info("Success");
        api.setMode(0x3);
        api.setStackerRequire(false);
        api.setInhibit(false);
        api.setBillEnables(0x0000);
        log.info("--------------------------");
        log.info("Bill validator info:");
        info.setVendor("GPT");
        info.setModel("Protocol v2.2");
        info.setFirmware(api.requestProgramRevision());
        info.setSerial(api.requestSerial());
        log.info("Serial: " + info.getSerial());
        log.info("Programm revision: " + info.getFirmware());
        log.info("---");

    }

    /**
     * Only records the flag and the unit sets under the mutex; the device mask changes on the next
     * poll. A second call while enabled throws IllegalStateException.
     */
    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
      try {
        log.info("-------------------------------------------------------------------");
        log.info("Enable cash acceptor");
        mutex.lock();
      } catch (InterruptedException ex) {
        currentThread().interrupt();
      }
      if (!enable) {
        enable = true;
        this.enable = true;
        this.cashUnits = cashUnits;
        this.coinUnits = coinUnits;
        mutex.unlock();
        log.info("Cash acceptor is enabled");
        return;
      }
      mutex.unlock();
      throw new IllegalStateException("Device already enabled");
    }

    @Override
    public void disable() {
      try {
        log.info("Disable cash acceptor");
        mutex.lock();
      } catch (InterruptedException ex) {
        currentThread().interrupt();
      }
      // If a bill is between escrow and stacking, waits up to 4000 ms for notifySafeState(true).
      // The enabled flag is then cleared whether or not the wait timed out.
      synchronized (sSync) {
          if (!safeState) {
              try {
                  sSync.wait(4000);
              } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
              }
          }
          enable = false;
      }
      mutex.unlock();
      // Wakes threads waiting on the inherited sync monitor once the device is disabled.
      synchronized (sync) {
        sync.notifyAll();
      }
      log.info("Cash acceptor is disabled");
    }

    /**
     * Acts only on a real change, so repeated calls with the same value neither log nor wake
     * disable().
     */
    protected void notifySafeState(boolean safe) {
        if (safeState != safe) {
            log.info("Safe changed: " + safe);
            safeState = safe;
            synchronized (sSync) {
                sSync.notifyAll();
            }
        }
    }
}
