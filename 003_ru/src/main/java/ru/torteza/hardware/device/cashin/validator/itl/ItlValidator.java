/*
 * Polling driver for an ITL validator that talks through the encrypted eSSP layer. run() connects
 * on demand with openPort and copies the shared enabled flag to the device as a channel mask.
 * Every 200 ms it reads the raw poll response and turns each new response into log lines, status,
 * statistics, cash-storage and listener calls. A credit event stores the note's unit in
 * currentUnit, and the stacked event then adds that unit to cash storage. A read with note id 0
 * takes commandGate, and reject, stack, jam and disable events release it, so enable and disable
 * wait until the note has finished. Any exception drops the connection, and the next pass
 * reconnects.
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
import ru.torteza.hardware.proto.essp.EsspLayer;
import ru.torteza.hardware.proto.essp.ResultMessages;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.SmartPayoutDevice;
import ru.torteza.hardware.proto.essp.StatusCommands;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.io.serial.SerialPort;

/**
 * ITL validator driver working over the encrypted eSSP layer.
 */
public final class ItlValidator extends BaseCashValidator {
    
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
     * Enable state last sent to the device; whenever it differs from enabled, the loop sends the
     * matching command.
     */
    private boolean enabledState;
    /**
     * Previous raw poll response, kept so that an identical response is not handled twice.
     */
    private byte[] lastState;
    /**
     * Set by a credit event and used by the following stacked event.
     */
    private CashUnit currentUnit;

    public ItlValidator(SerialPort port, DeviceType type) {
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
            // Runs until the thread is interrupted; the interrupt flag is restored on every path
            // that catches InterruptedException.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (essp == null) {
                        openPort();
                    }
                    // Syncs the device with the flag set by enable or disable. Enabling reads the
                    // unit status and then sets mask 0xff; disabling reads the payout status and
                    // then sets 0x00.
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
                    // A response that is empty or equal to the previous one is skipped. For
                    // example, two polls that return the same bytes are handled only once.
                    if (((data = essp.getRawData()).length != 0) && !Arrays.equals(data, lastState)) {
                        lastState = data;
                        // Each byte is an event code, and some codes carry one extra data byte
                        // that ++i consumes, so the loop never treats that byte as a code.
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
                                    // Stack-overflow, disabled, jam, stacked, rejecting and
                                    // rejected events all release the gate, so a waiting enable or
                                    // disable can go ahead.
                                    commandGate.release();
                                    notifyStatus(ValidatorStatus.StackOverflow);
                                    break;
                                case 0xe8:
                                    logger.info("Disabled");
                                    commandGate.release();
                                    notifyStatus(ValidatorStatus.Ok);
                                    break;
                                case 0xe9:
                                    logger.info("Unsafe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    commandGate.release();
                                    break;
                                case 0xea:
                                    logger.info("Safe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    commandGate.release();
                                    break;
                                case 0xeb:
                                    logger.info("Stacked");
                                    logger.info("Notify cash storage");
                                    // Relies on the credit event earlier in the same or an earlier
                                    // response having set currentUnit.
                                    cashStorage.addCash(currentUnit);
                                    notifyListeners(currentUnit);
                                    logger.info("Bill stacked " + currentUnit);
                                    commandGate.release();
                                    break;
                                case 0xed:
                                    logger.info("Rejecting");
                                    commandGate.release();
                                    break;
                                case 0xec:
                                    logger.info("Rejected");
                                    commandGate.release();
                                    notifyStatistics(Event.CommonReject);
                                    // Asks the device separately for the reject reason and logs it
                                    // as text.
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
                                    // Note id 0 takes the gate and blocks enable and disable until
                                    // a terminal event releases it; a nonzero id is only logged
                                    // with its unit.
                                    if (noteId == 0) {
                                        logger.info("Accepting");
                                        notifyStatistics(Event.Insert);
                                        commandGate.acquire();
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
                        // The poll interval is 200 ms whether or not the response was new.
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception ex) {
                    // After the interrupt flag is restored, the sleep below throws at once and the
                    // outer handler ends the thread. Otherwise the handler releases the gate,
                    // clears the connection and resets enabledState so the enable state is sent
                    // again after reconnecting, reports ConnectionError and waits one second.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    commandGate.release();
                    logger.error(ex, ex);
                    essp = null;
                    enabledState = false;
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
     * Opens the port, syncs, sets protocol version 6, logs the serial number and sets up the
     * crypto layer with the default key. It then builds the command set over that layer and reads
     * the setup that unitForChannel relies on.
     */
    private void openPort() throws IOException, eSSPException, SSPException {
        logger.info("Open port");
        protocol.open();
        logger.info("Sync: " + ResultMessages.getErrorMessage(protocol.enable()));
        logger.info("Set protocol to 6: " + ResultMessages.getErrorMessage(protocol.enableProtocol(6)));
        logger.info("Serial: " + protocol.getSerialNumber());
        EsspLayer layer = protocol.initCryptoLayer(SmartPayoutDevice.defaultKey);
        essp = new StatusCommands(layer, 0, 6, logger);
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
        // Channels are 1-based, so channel 1 maps to banknotes[0]. Channel 0, or a channel past
        // the table, throws; the run loop catches that and reconnects.
        Banknote bn = setup.getBanknotes()[channel - 1];
        logger.info("Banknote: " + bn);
        // Looks up the note's nominal as a double Sum in the configured currency; for example,
        // nominal 100 becomes Sum(100.0).
        return CashSchemeRegistry.forConfiguredCurrency().findBanknote(new Sum(1.0 * bn.getNominal()));
    }
}
