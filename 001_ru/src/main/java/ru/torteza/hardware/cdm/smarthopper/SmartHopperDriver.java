/*
 * Drives a coin hopper over the eSSP protocol on a serial port from one thread in run. Each loop
 * pass first initializes the unit if no setup is held, then waits up to 200 ms for a queued
 * HopperCommand and runs it, or otherwise polls the device and feeds the reply packet to an
 * EsspPoller with an EsspHandler. The setup field doubles as the "initialized" flag: any
 * IOException or CodeException resets the protocol and clears it, so the next pass reruns
 * initialize, which reopens the port, syncs, configures, enables and rebuilds the denomination map
 * and device info.
 */
package ru.torteza.hardware.cdm.smarthopper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.ralriro.currency.CashProfileException;
import ru.ralriro.currency.Currencies;
import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.WrongNominalException;
import ru.ralriro.model.hardware.BoxInfo;
import ru.ralriro.model.hardware.DeviceId;
import ru.ralriro.model.hardware.DeviceInfo;
import ru.torteza.hardware.proto.essp.Channel;
import ru.torteza.hardware.proto.essp.EsspEventHandler;
import ru.torteza.hardware.proto.essp.EsspPoller;
import ru.torteza.hardware.proto.essp.EsspProtocol;
import ru.torteza.hardware.proto.essp.SSP;
import ru.torteza.hardware.proto.essp.UnitSetup;
import ru.torteza.hdw.CodeException;
import ru.torteza.hdw.base.DenominationMap;
import ru.torteza.hdw.dev.cashdisp.driver.base.BaseCashDriver;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.io.DataPacket;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.BoxChangeListener;
import ru.torteza.storage.cash.BoxCountListener;
import ru.torteza.storage.cash.CashProfile;
import ru.torteza.storage.cash.CashStorage;
import ru.torteza.storage.io.DataStorage;

public class SmartHopperDriver extends BaseCashDriver {
    private static final ru.torteza.hdw.dev.cashdisp.DispenserSettings settings =
            new ru.torteza.hdw.dev.cashdisp.DispenserSettings(
            1500,
            0,
            1,
            50);

    private final EsspProtocol protocol;
    private final Logger logger;
    private CashStorage storage;
    private final CashProfile cashProfile;
    /**
     * Read only in run, on the driver thread; a waiting command takes the place of the device poll
     * for that pass.
     */
    private final BlockingQueue<HopperCommand> commandQueue = new LinkedBlockingQueue<>();
    private final HopperEventListener listener;
    /**
     * Null means the device must be brought up again; run sets it from initialize and clears it
     * after every I/O or protocol error.
     */
    private UnitSetup setup;
    /**
     * Rebuilt on each initialize, keyed by channel position; channels whose currency or value
     * cannot be resolved are left out.
     */
    private DenominationMap<Channel> denominations;

    public SmartHopperDriver(SerialPort port, DataStorage storage, Logger logger) {
        super(new DeviceId(18, Factory.DESCRIPTION.getType()), port, storage, settings, logger);
        protocol = new EsspProtocol(port, 16, logger);
        this.logger = logger;
        listener = new HopperEventListener();
        // Read once and shared by both boxes and the storage, so all three work with one profile.
        cashProfile = getCashProfile();
        // Box 0 is built with the capacity from settings and both listener objects, so its changes
        // and counts reach this driver; box 1 gets fixed values and no listeners.
        ru.torteza.storage.cash.CashBox[] boxes =
                new ru.torteza.storage.cash.CashBox[] {
                        new ru.torteza.storage.cash.SimpleCashBox(0, new BoxInfo(3, settings.getCapacity(), 111, 0.1, 5), cashProfile, new BoxEventListener(), listener),
                        new ru.torteza.storage.cash.SimpleCashBox(1, new BoxInfo(3, 3000, 77), cashProfile)

        };
        this.storage = new ru.torteza.storage.cash.SimpleCashStorage("SMART Hopper", boxes, cashProfile);
    }

    @Override
    public void run() {
        logger.info("Thread start");
        startDevice();
        // Created once per thread run; every poll reply goes through it, with EsspHandler
        // receiving the decoded events.
        EsspPoller esspPoller = new EsspPoller(new EsspHandler(), 6 , logger);
        while (!Thread.currentThread().isInterrupted()) {
            try
            {
                try {
                    // (re)initialize the device after start or after an error
                    if (setup == null) {
                        setup = initialize();
                    }
                    // The 200 ms wait also paces polling: with an empty queue the device is polled
                    // once per wait plus the poll round trip.
                    HopperCommand command = commandQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (command != null) {
                        command.execute();
                    } else {
                        // The reply data is cast to DataPacket, and onPoll runs after each poll.
                        esspPoller.handle((DataPacket) protocol.poll().getData());
                        onPoll();
                    }
                } catch (IOException e) {
                    // I/O failures are reported and followed by a protocol reset and a pause
                    // through backoff before setup is cleared, so reinitialization starts again
                    // from opening the port.
                    handleError(e);
                    protocol.reset();
                    backoff(500, 500);
                    setup = null;
                } catch (CodeException e) {
                    logger.error("ESSP error", e);
                    protocol.reset();
                    setup = null;
                }
            } catch (InterruptedException e) {
                // Setting the flag again makes the loop condition false, so the thread logs its
                // stop and returns.
                Thread.currentThread().interrupt();

            }

        }
        logger.info("Thread stop");
    }

    private class EsspHandler extends EsspEventHandler {

    }





    @Override
    public int getPower() {
        return 30;
    }

    @Override
    public CashStorage getStorage() {
        return storage;
    }

    /**
     * Synchronized on the driver, so it never overlaps another synchronized method of this object;
     * the steps run in a fixed order and any failure leaves setup null for another attempt.
     */
    private synchronized UnitSetup initialize() throws IOException, CodeException {
        long start = System.currentTimeMillis();
        logger.info("Open port");
        protocol.open();
        // Three sync exchanges, each logged, go out before any other command after opening.
        for (int i = 0; i < 3; i++) {
            protocol.sync().log(logger);
        }
        protocol.setProtocolVersion(6);
        // Only this reply and the configure reply go through check before use; the other identity
        // replies are cast directly.
        int serial = (Integer) protocol.getSerialNumber().check().getValue();
        logger.info("Serial: " + serial);
        String firmware = (String) protocol.getFirmwareVersion().getValue();
        logger.info("Firmware: " + firmware);
        String build = (String) protocol.getDatasetVersion().getValue();
        logger.info("Dataset: " + build);
        SSP.UnitType unitType = (SSP.UnitType) protocol.getUnitType().getValue();
        logger.info("Unit type: " + unitType);
        protocol.prepare().log(logger);
        logger.info("Get device setup:");
        UnitSetup setup = (UnitSetup) protocol.getSetup().getValue();
        logger.info("   Firmware: " + setup.getFirmware());
        logger.info("   Country: " + setup.getCountry());
        logger.info("   Proto: " + setup.getProtocolVersion());
        // Checked before enable, so a rejected configuration stops initialization before the unit
        // is enabled.
        protocol.configure(EsspProtocol.DEFAULT_CONFIG).log(logger).check();
        protocol.enable().log(logger);

        SimpleCashInfo cashInfo = new SimpleCashInfo();
        logger.info("Coins:");
        Channel[] channels = setup.getChannels();
        denominations = new DenominationMap<>();
        // The index i is the channel's position in the setup and becomes the map key; the level
        // read is only logged.
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            int value = (Integer) protocol.getLevel(channel).getValue();
            logger.info("    " + channel + " -> " + value);
            try {
                Denomination denom = Currencies.get(channel.getCurrency()).getDenomination(channel.getValue());
                cashInfo.addDenomination(denom);
                denominations.put(i, channel, denom);
            } catch (CashProfileException | WrongNominalException e) {
                // A channel that fails lookup is reported and skipped, so cashInfo and
                // denominations can hold fewer entries than channels.
                reportError(e.getMessage());
            }
        }
        // Device info lists only the currencies and denominations that resolved above.
        DeviceInfo.DeviceInfoBuilder info = newCashDeviceInfo(cashInfo.getCurrencies(), cashInfo.getDenominations());
        info.withVendor("ITL");
        info.withProto("eSSp");
        info.withSerial(Integer.toString(serial));
        info.withFirmware(firmware);
        info.withAdditionalInfo("Dataset=" + build);
        info.withDriver("2.0.0");
        info.withModel(unitType.toString());
        setDeviceInfo(info.build());
        // Status 0 is set only after the device info, once every earlier step has succeeded.
        setStatus(0);
        logger.info("------- " + (System.currentTimeMillis() - start));
        return setup;
    }

    private class BoxEventListener implements BoxChangeListener {

    }

    private class HopperEventListener implements BoxCountListener {

    }


    @Override
    public String toString() {
        return "SmartHopper{}";
    }
}
