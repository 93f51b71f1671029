/*
 * Polling driver for an ITL validator that uses plain SSP packets with CRC16 and no encryption
 * layer. run() connects on demand with openPort and copies the shared enabled flag to the device
 * as a channel mask. It polls the raw status every 200 ms and turns each new response into log
 * lines, status, statistics, cash-storage and listener calls. A credit event stores the unit in
 * currentUnit, and the stacked event adds it to cash storage. The accepting flag keeps commandGate
 * acquisition and release paired: a read with note id 0 takes the gate only if it is not already
 * held, and disableAcceptor releases it only if it is. Any exception releases the gate, drops the
 * connection and leads to a reconnect.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;
import java.util.Arrays;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.Crc16;
import ru.torteza.hardware.proto.essp.PacketTransport;
import ru.torteza.hardware.proto.essp.ResultMessages;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.SmartPayoutDevice;
import ru.torteza.hardware.proto.essp.StatusCommands;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.io.serial.SerialPort;

/**
 * ITL validator driver working over plain SSP, without the encryption layer.
 */
public final class SspValidator extends BaseCashValidator {

    private final SerialPort port;
    private final SmartPayoutDevice protocol;
    /**
     * Null means not connected; openPort sets it and the error handler clears it.
     */
    private StatusCommands essp;
    private final DeviceInfo deviceInfo;
    /**
     * Banknote table read at connect time; unitForChannel indexes it.
     */
    private ValidatorSetup setup;
    /**
     * Enable state last sent to the device; openPort resets it to false after it disables the
     * channels.
     */
    private boolean enabledState;
    /**
     * Previous raw poll response, kept so that an identical response is skipped.
     */
    private byte[] lastState;
    /**
     * Set by a credit event and used by the following stacked event.
     */
    private CashUnit currentUnit;
    /**
     * True exactly while this loop holds commandGate, so repeated read events acquire the gate
     * only once and repeated terminal events release it only once.
     */
    private boolean accepting;

    public SspValidator(SerialPort port, DeviceType type) {
        super("cashin");
        this.port = port;
        deviceInfo = new DeviceInfo(type);
        deviceInfo.setVendor("ITL");
        deviceInfo.setPort(port.getName());
        protocol = new SmartPayoutDevice(port, 0, logger);
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public final void run() {
        logger.info("Start");
        logger.info("Port: " + port.getName());
        logger.info("Params: " + port.getParams());
        logger.info("Driver: " + deviceInfo.getDeviceType());
        try {
            // Runs until the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (essp == null) {
                        openPort();
                    }
                    // Enabling reads the unit status and sets mask 0xff; disabling reads the
                    // payout status and sets 0x00. The flag is then recorded as sent.
                    if (enabled != enabledState) {
                        if (enabled) {
                            essp.getUnitStatus();
                            essp.setEnabledChannels(0xff);
                        } else {
                            essp.getPayoutStatus();
                            essp.setEnabledChannels(0x00);
                        }
                        enabledState = enabled;
                    }
                    byte[] data;
                    // A response that is empty or equal to the previous one is ignored.
                    if (((data = essp.getRawData()).length != 0) && !Arrays.equals(data, lastState)) {
                        lastState = data;
                        // Each byte is an event code, and some codes carry one extra data byte
                        // that ++i consumes.
                        for (int i = 0; i < data.length; i++) {
                            switch (data[i] & 0xff) {
                                case 0xcc:
                                    logger.info("Stacking");
                                    break;
                                case 0xE1:
                                    logger.info("Note cleared front " + (data[++i] & 0xff));
                                    break;
                                case 0xE2:
                                    logger.info("Note cleared box: " + (data[++i] & 0xff));
                                    break;
                                case 0xe3:
                                    logger.info("Box removed");
                                    break;
                                case 0xe4:
                                    logger.info("Box replaced");
                                    break;
                                case 0xe6:
                                    logger.info("Fraud: " + (data[++i] & 0xff));
                                    break;
                                case 0xe7:
                                    // Terminal events call disableAcceptor, which releases the
                                    // gate only if a read event took it.
                                    disableAcceptor();
                                    notifyStatus(ValidatorStatus.StackOverflow);
                                    break;
                                case 0xe8:
                                    logger.info("Disabled");
                                    disableAcceptor();
                                    notifyStatus(ValidatorStatus.Ok);
                                    break;
                                case 0xe9:
                                    logger.info("Unsafe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    disableAcceptor();
                                    break;
                                case 0xea:
                                    logger.info("Safe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    disableAcceptor();
                                    break;
                                case 0xeb:
                                    logger.info("Stacked");
                                    logger.info("Notify cash storage");
                                    // Relies on an earlier credit event having set currentUnit.
                                    cashStorage.addCash(currentUnit);
                                    notifyListeners(currentUnit);
                                    logger.info("Bill stacked " + currentUnit);
                                    disableAcceptor();
                                    break;
                                case 0xed:
                                    logger.info("Rejecting");
                                    disableAcceptor();
                                    break;
                                case 0xec:
                                    logger.info("Rejected");
                                    disableAcceptor();
                                    notifyStatistics(Event.CommonReject);
                                    // Asks the device separately for the reject reason.
                                    int code = essp.getSecondaryStatus();
                                    logger.info("Reject cause: " + ResultMessages.getRejectReason(code));
                                    break;
                                case 0xEE:
                                    int channel = (data[++i] & 0xff);
                                    // Maps the channel to a cash unit through the device setup and
                                    // the configured currency scheme.
                                    currentUnit = unitForChannel(channel);
                                    logger.info("Credit: " + channel + ", unit=" + currentUnit);
                                    break;
                                case 0xef:
                                    int noteId = data[++i] & 0xff;
                                    logger.info("Read: " + noteId);
                                    // Note id 0 takes the gate unless this loop already holds it;
                                    // for example, two id-0 reads in a row acquire it only once. A
                                    // nonzero id is only logged with its unit.
                                    if (noteId == 0) {
                                        logger.info("Accepting");
                                        notifyStatistics(Event.Insert);
                                        logger.info("Accepting1");
                                        if (!accepting) {
                                            commandGate.acquire();
                                            accepting = true;
                                        }
                                        logger.info("Accepting2");
                                    } else {
                                        logger.info("Accepting: " + unitForChannel(noteId));
                                    }
                                    break;
                                case 0xf1:
                                    logger.info("Slave reset");
                                    break;
                                default:
                                    logger.error("Unknown state: " + (data[i] & 0xff));
                                    break;
                            }
                        }
                        // The poll interval is 200 ms in both branches.
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception ex) {
                    // With the interrupt flag restored, the sleep below throws and the outer
                    // handler ends the thread. enabledState is not reset here because openPort
                    // resets it on the next connect.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    disableAcceptor();
                    logger.error(ex, ex);
                    essp = null;
                    protocol.close();
                    notifyStatus(ValidatorStatus.ConnectionError);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            logger.debug("Stop thread");
            // Closes the protocol whichever way the loop ends.
            protocol.close();
        }
    }

    /**
     * Same guarded acquire as the note-id-0 branch: the gate is taken at most once until
     * disableAcceptor runs.
     */
    private void enableAcceptor() throws InterruptedException {
        if (!accepting) {
            commandGate.acquire();
            accepting = true;
        }
    }

    /**
     * Runs for every terminal event and on errors. The gate is released only while accepting
     * holds it.
     */
    private void disableAcceptor() {
        if (accepting) {
            commandGate.release();
            accepting = false;
        }
    }

    /**
     * Opens the port, syncs and logs the serial number, firmware and unit type. It then builds the
     * command set over a plain CRC16 packet transport, disables every channel and reads the setup
     * that unitForChannel relies on.
     */
    private void openPort() throws IOException, eSSPException, SSPException {
        logger.info("Open port");
        protocol.open();
        logger.info("Sync: " + ResultMessages.getErrorMessage(protocol.enable()));
        logger.info("Serial: " + protocol.getSerialNumber());
        logger.info("Firmware: " + protocol.getFirmwareVersion());
        logger.info("Unit type: " + protocol.getUnitType());
        // plain packet transport, no encryption layer
        essp = new StatusCommands(new PacketTransport(port, new Crc16(), logger),0, 6, logger);
        // Disabling at connect time and setting enabledState to false means that, if enabled is
        // true, the next pass sends the enable commands again after a reconnect.
        essp.getPayoutStatus();
        essp.setEnabledChannels(0x00);
        enabledState = false;
        logger.info("Get device setup:");
        setup = essp.getSetup();
        logger.info("   Firmware: " + setup.getFirmwareVersion());
        logger.info("   Country: " + setup.getCountryCode());
        logger.info("   Multiplier: " + setup.getMultiplier());
        logger.info("   Proto: " + setup.getProtocolVersion());
        logger.info("   Secures: " + Arrays.toString(setup.getSecureCodes()));
        logger.info("   Banknotes: ");
        for (Banknote bn : setup.getBanknotes()) {
            logger.info("      " + bn.toString());
        }
        logger.info("-------");
    }

    private CashUnit unitForChannel(int channel) {
        // Channels are 1-based, so channel 1 maps to banknotes[0]. An index outside the table
        // throws, and the run loop reconnects.
        Banknote bn = setup.getBanknotes()[channel - 1];
        logger.info("Banknote: " + bn);
        // The note's nominal becomes a double Sum that is looked up in the configured currency
        // scheme.
        return CashSchemeRegistry.forConfiguredCurrency().findBanknote(new Sum(1.0 * bn.getNominal()));
    }
}
