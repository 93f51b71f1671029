/*
 * Drives an MDB bill validator through MdbWaferApi from a polling loop on its own thread, and
 * reports status, statistics and credited notes through the base class. On the first pass and
 * after any error, handleInfos opens the port, resets the device, copies its identity into the
 * DeviceInfo and loads the device's bill table. Each pass then sends enable or disable only if the
 * enabled flag changed, polls once and passes the result to handleStatus. handleStatus may call
 * verifyBill to stack or return an escrowed note, and processAcceptedCash to credit a stacked one.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Denomination2;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Bill Validator. Uses MDB protocol.
 */
public class Driver extends BaseCashValidator {

    private static final String VERSION = "4.3.1";

    private final MdbWaferApi api;
    private final SerialPort port;
    private final DeviceInfo info;
    /**
     * Resolves bill indexes from poll results to cash units. It is refilled from the device's own
     * table each time initialisation runs.
     */
    private BillTable table;
    private boolean canStack;
    /**
     * Set once a stacked unit has type 4 and never cleared, so getExtraTimeout returns 600 instead
     * of 0 from then on.
     */
    private boolean hasCoin;

    public Driver(SerialPort port, String currency) {
        super("cashin");
        this.port = port;
        this.info = new DeviceInfo(DeviceType.MdbWafer);
        logger.info("Create Driver instance");

        this.api = new MdbWaferApi(port);
        logger.info("MdbWaferApi created successfully");

        table = new StaticBillTable("RON");
        logger.info("Bill Validator currency: " + currency);
    }

    @Override
    public void run() {
        logger.info("Start");
        logger.info("Port: " + port.getName());
        logger.info("Params: " + port.getParams());
        logger.info("Driver: " + info.getDeviceType());
        logger.info("Version: " + VERSION);
        // init and lastEnable belong to the current connection. The catch block resets both, so
        // the next pass repeats initialisation and resends the enable state.
        boolean init = false;
        Boolean lastEnable = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!init) {
                    handleInfos();
                    init = true;
                    notifyStatus(ValidatorStatus.Init);
                }

                // A null lastEnable forces a command after each initialisation. After that, a
                // command is sent only when enabled differs from the value last sent: true to
                // false sends one disable, and later passes send nothing.
                if (lastEnable == null || lastEnable != enabled) {
                    lastEnable = enabled;
                    if (enabled) {
                        logger.info("Enable Bill Validator, modify inhibit status");
                        // A second enable is sent with the hold bits also set, so notes wait in
                        // escrow until verifyBill stacks or returns them.
                        api.enable();
                        api.enableEscrow();
                    } else {
                        logger.info("Disable Bill Validator");
                        api.disable();
                    }
                }

                MdbWaferStatus currStatus = api.poll();
                handleStatus(currStatus);
                ThreadUtil.sleep(100L);

            } catch (Exception ex) {
                logger.info("I/O error", ex);
                // Clearing both flags makes the next pass reopen, reset and re-identify the
                // device. The longer pause keeps a missing device from being retried in a tight
                // loop.
                init = false;
                lastEnable = null;
                api.close();
                ThreadUtil.sleep(1000L);
                notifyStatus(ValidatorStatus.ConnectionError);
            }
        }

        logger.info("Disable coin acceptor");

        try {
            // Clearing enabled sends disable, so the validator stops taking notes once the thread
            // ends. A failure here is only logged.
            enabled = false;
            if (enabled) {
                logger.info("Enable Bill Validator, modify inhibit status");
                api.enable();
            } else {
                logger.info("Disable Bill Validator");
                api.disable();
            }
        } catch (IOException ex) {
            logger.error("Error on set disable", ex);
        }
        logger.info("Stop thread");
    }

    @Override
    public String toString() {
        return "Driver " + info;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public int getExtraTimeout() {
        return hasCoin ? 600 : 0;
    }

    /**
     * Polls once outside the main loop. Status 0x05, which handleStatus treats as a jam, reports
     * JammInHead and returns true. Any other status returns false, and so does an I/O failure
     * after it is logged.
     */
    boolean checkJam() {
        try {
            MdbWaferStatus lastStatus = api.poll();
            if (lastStatus.getStatus() == 0x05) {
                logger.info("Jam. Disable reset.");
                notifyStatus(ValidatorStatus.JammInHead);
                return true;
            } else {
                return false;
            }

        } catch (IOException ex) {
            logger.error("Can't check jam", ex);
            return false;
        }
    }

    /**
     * An IOException from reset, identification or the bill table is logged and rethrown, so the
     * caller retries initialisation. A failed open is only logged, and the following
     * commands still run.
     */
    private void handleInfos() throws IOException {
        try {
            logger.info("Try to open port: " + port.getName());

            try {
                api.open();
                logger.info("Port opened");
            } catch (IOException ex) {
                logger.info("Couldn't open port");
            }

            int reset = api.reset();
            logger.info("Reset result: " + reset);

            // The local info shadows the field, so the shared DeviceInfo is reached through
            // this.info. It is filled only when identification returns an object.
            MdbWaferInfo info = api.identification();
            logger.info("Info:" + info);
            if (info != null) {
                logger.info("Manufacturer: " + info.getManufacturer());
                logger.info("Model: " + info.getModel());
                logger.info("Serial number: " + info.getSerialNumber());
                logger.info("Software version: " + info.getSoftwareVersion());
                this.info.setVendor(info.getManufacturer());
                this.info.setModel(info.getModel());
                this.info.setSerial(info.getSerialNumber());
                this.info.setProto("MDB");
                this.info.setPort(port.getName());
                this.info.setFirmware(info.getFirmware());
                this.info.setInfo("Some other information");
            }

            BillType[] billTypes;
            billTypes = api.billTable();
            logger.info("Bill table: ");
            // Keyed by the device's bill index, so the bill type in later poll results finds the
            // same entry. Indexes whose scaled value was zero are dropped by billTable and get no
            // entry.
            Map<Integer, Denomination2> map = new HashMap<>();
            for (BillType bt : billTypes) {
                logger.info("    " + bt.toString());
                map.put(bt.getId(), new Denomination2(bt.getCurrency(), bt.getNominal()));
            }
            table.setTable(map);
        } catch (IOException ex) {
            logger.error("I/O error", ex);
            throw ex;
        }
    }

    /**
     * Turns one poll result into device faults as ValidatorStatus notifications and rejections as
     * CommonReject statistics, and several outcomes also release commandGate. Status 0x80 carries
     * the routing bits and bill index decoded by poll. For example, a second byte of 0x91 gives
     * routing 1 and bill index 1, an escrow request that goes to verifyBill.
     */
    void handleStatus(MdbWaferStatus currStatus) throws IOException, InterruptedException {
        final int status = currStatus.getStatus();

        switch (status) {
            case 0x01:
                logger.info("Defective Motor");
                notifyStatus(ValidatorStatus.TransportMotorError);
                break;

            case 0x02:
                logger.info("Sensor Problem");
                notifyStatus(ValidatorStatus.OpticCanalError);
                break;

            case 0x03:
                // ok
                break;

            case 0x04:
                logger.info("Checksum Error");
                notifyStatus(ValidatorStatus.ConnectionError);
                break;

            case 0x05:
                logger.info("Validator Jammed");
                notifyStatus(ValidatorStatus.JammInHead);
                commandGate.release();
                break;

            case 0x06:
                logger.info("Validator was reset");
                notifyStatus(ValidatorStatus.Ok);
                commandGate.release();
                break;

            case 0x07:
                logger.info("Bill Removed");
                notifyStatistics(Event.CommonReject);
                commandGate.release();
                break;

            case 0x08:
                logger.info("Cash Box out of position");
                notifyStatus(ValidatorStatus.StackOut);
                break;

            case 0x09:
                logger.info("Validator Disabled");
                commandGate.release();
                notifyStatus(ValidatorStatus.Ok);
                break;

            case 0x0a:
                logger.info("Invalid Escrow request");
                commandGate.release();
                break;

            case 0x0b:
                logger.info("Rejected");
                notifyStatistics(Event.CommonReject);
                break;

            case 0x80:
                // The sub-status is poll's 3-bit routing field. A routing value with no case here,
                // such as 2, only releases commandGate.
                switch (currStatus.getSubStatus()) {
                    case 0x00:
                        logger.info("Bill Stacked");
                        processAcceptedCash(currStatus);
                        break;

                    case 0x01:
                        logger.info("Escrow Request, note id: " + currStatus.getBillType());
                        verifyBill(currStatus);
                        break;

                    case 0x0a:
                        logger.info("Bill Returned");
                        notifyStatistics(Event.CommonReject);
                        canStack = false;
                        commandGate.release();
                        break;

                    case 0x0b:
                        logger.info("Not Used");
                        notifyStatistics(Event.CommonReject);
                        break;

                    case 0x64:
                        logger.info("Disabled Bill Rejected");
                        notifyStatistics(Event.CommonReject);
                        break;

                    default:
                        commandGate.release();
                }
                break;

            default:
                logger.debug(String.format("Unknown status with code 0x%02x", status));
        }
    }

    /**
     * Answers an escrow request. The note is stacked only if cash storage exists, its index
     * resolves to a unit and cashPermit allows it. Otherwise it is returned and commandGate is
     * released at once; the stack path leaves commandGate held.
     */
    private void verifyBill(MdbWaferStatus currStatus) throws IOException {
        if (cashStorage != null) {
            final CashUnit bill = table.get(currStatus.getBillType());
            logger.info("Bill=" + bill);
            if (bill != null && cashStorage.cashPermit(bill)) {
                api.stackCash();
            } else {
                api.returnCash();
                logger.warn("Stack cash is not permitted");
                commandGate.release();
            }
        } else {
            api.returnCash();
            logger.error("CashStorage is null, Stack cash is not permitted");
            commandGate.release();
        }
    }

    /**
     * Looks up the stacked note by the same bill index, adds it to cash storage and announces it
     * to listeners. With no storage, the note is only logged and not credited.
     */
    private void processAcceptedCash(MdbWaferStatus currStatus) {
        final CashUnit bill = table.get(currStatus.getBillType());
        logger.info("Added note id=" + currStatus.getBillType() + ", " + bill);
        // type 4 marks a coin
        if (!hasCoin && bill.getType() == 4) {
            this.hasCoin = true;
        }
        logger.info("Bill getType: " + bill.getType());
        if (cashStorage != null) {
            logger.info("Notify cash storage");
            cashStorage.addCash(bill);
            notifyListeners(bill);
            logger.info("Bill stacked " + bill);
        } else {
            logger.error("CashStorage is null, Can't add bill");
        }
    }

}
