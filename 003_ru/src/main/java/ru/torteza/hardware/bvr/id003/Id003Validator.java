/*
 * Drives a bill acceptor over a serial port by polling its status in a loop and reacting each time
 * the status changes. runLoop connects and enables the device whenever no previous status is held,
 * then reads a status after each pause(150). When the status moves away from 27, setupDevice calls
 * getBoxesById, which fills the denominations map per country and sets countryActive, and then
 * reports device info. On status 19 the bill code is mapped through that map, and a later status
 * 22 passes the same Denomination to processDenomination. An IOException drops the held status, so
 * the next pass reconnects.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class Id003Validator extends CashAcceptorDriver {
    private static final String VERSION = "2.0.2";

    /**
     * All device commands and queries go through this object, which is built on the same port
     * given to the base class.
     */
    private final Id003Api protocol;
    private final Logger logger;

    /**
     * Consecutive failures counted by noOp; it is set back to 0 on every poll that reads status 17
     * or 26, even when the status repeats.
     */
    private int errorCount;

    /**
     * Country id byte to a table of note id to Denomination; a table entry may be null when
     * getDenomination found no match. Only getBoxesById fills it, and only when the device reports
     * a nonzero country.
     */
    private final Map<Byte, Map<Integer, Denomination>> denominations;

    /**
     * False until getBoxesById sees a nonzero country; while false, awaitWakeup always returns
     * null and updateLastActivity does nothing.
     */
    private boolean countryActive;

    public Id003Validator(SerialPort port, Serializator szt, Logger logger) {
        super(new DeviceId((short) 3, Tbv100Factory.DESCRIPTION.getType()), port, szt, logger);
        this.denominations = new HashMap<>();
        this.protocol = new Id003Api(port, logger);
        this.logger = logger;
    }

    @Override
    protected final int getBoxNumber() {
        return 2000;
    }

    @Override
    protected final long getStackTimeout() {
        return 1500L;
    }

    @Override
    public final boolean isEmpty() {
        // Returns true whatever the device state.
        return true;
    }

    @Override
    protected final void runLoop() throws InterruptedException {
        // A null lastStatus marks that no status is held, both at start and after an IOException,
        // and it makes the next pass connect and enable before polling.
        Status lastStatus = null;
        Status currStatus;

        // canStake and den carry the escrow result from status 19 to the stacked status 22, which
        // arrives on a later iteration.
        boolean canStake = false;
        Denomination den = null;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (lastStatus == null) {
                    logger.info("Last status is null. Send reset");
                    protocol.connect();
                    logger.info("Port is open. Reset");
                    protocol.enable();
                    logger.info("Done, start pooling");
                }
                pause(150);
                currStatus = protocol.readStatus();
                // setupDevice runs once per change away from status 27, with the new status, so
                // the device is configured only after initialisation ends.
                if (lastStatus != null) {
                    if (lastStatus.getStatus() == 27) {
                        if (!lastStatus.equals(currStatus)) {
                            setupDevice(currStatus);
                        }
                    }
                }

                // This switch runs on every poll, even when the status repeats. An idle device
                // keeps getting readFirmware (command 0xC3 0x01) while the driver is inactive, and a disabled one
                // keeps getting initialize while it is active, until the status changes.
                switch (currStatus.getStatus()) {
                    case 17:
                        errorCount = 0;
                        if (!isActive()) {
                            protocol.readFirmware();
                        }
                        break;
                    case 26:
                        errorCount = 0;
                        if (isActive()) {
                            updateLastActivity();
                            protocol.initialize();
                        }
                        break;
                }

                // When the status equals the last one, the event handling below is skipped, so
                // each handler runs once per status change.
                if (currStatus.equals(lastStatus)) {
                    continue;
                }

                switch (currStatus.getStatus()) {
                    case 26:
                        logger.info("unit disable");
                        // A disabled unit counts as a normal state, so the state code is cleared
                        // and the cycle is recorded as finished.
                        setStateCode(0);
                        recordResult(true);
                        break;

                    case 25:
                        logger.info("Hold");
                        break;

                    case 21:
                        logger.info("Vend valid");
                        break;

                    case 72:
                        logger.info("Cheat?");
                        break;

                    case 67:
                        logger.info("Stask overflow");
                        setStateCode(1);
                        break;

                    case 69:
                        logger.info("Bill jamm in head");
                        setStateCode(3);
                        // Jams count toward errorCount through noOp, which re-enables the device
                        // only for the first four.
                        noOp();
                        break;

                    case 71:
                        logger.info("Pause");
                        setStateCode(3);
                        break;

                    case 70:
                        logger.info("Bill jamm in stack");
                        setStateCode(4);
                        noOp();
                        break;

                    case 68:
                        logger.info("Stack out");
                        setStateCode(2);
                        break;

                    // Any of the three power-up codes re-enables the device so it can accept bills
                    // again.
                    case 64:
                    case 65:
                    case 66:
                        logger.info("Power up");
                        protocol.enable();
                        break;

                    case 19:
                        logger.info("Escrow position");
                        // The sub-status holds the note id, which awaitWakeup looks up in the
                        // active country's table; an id not in the table, or no active country,
                        // gives null.
                        int code = currStatus.getSubStatus();
                        logger.info("code=" + code);
                        den = awaitWakeup(code);
                        recordResult(false);

                        // An accepted bill sets canStake and sends disable; a refused one sends
                        // halt and ends the cycle at once.
                        if (canAccept(den)) {
                            canStake = true;
                            protocol.disable();
                        } else {
                            logger.info("Stack cash is not permit");
                            protocol.halt();
                            recordResult(true);
                        }
                        break;

                    case 22:
                        // A 22 counts only after an accepted escrow; canStake is cleared after
                        // every 22, so a second 22 with no new escrow only logs an error.
                        if (canStake) {
                            processDenomination(den);
                            pauseRandom(7);
                        } else {
                            logger.error("Flag CanStack is not set, Can't add bill");
                        }
                        recordResult(true);
                        canStake = false;
                        break;

                    case 20:
                        logger.info("Stacking");
                        break;

                    case 24:
                        logger.info("Return");
                        break;

                    case 27:
                        logger.info("init");
                        break;

                    case 18:
                        logger.info("Accepting");
                        pauseRandom(1);
                        break;

                    case 17:
                        logger.info("idle");
                        setStateCode(0);
                        recordResult(true);
                        break;

                    case 23: ;
                        // Each reject reason is logged and followed by pauseRandom(2), except 117
                        // with 6, 120 with 3 and 121 with no pause; an unlisted sub-status is
                        // logged in hex.
                        switch (currStatus.getSubStatus()) {
                            case 113:
                                logger.info("Reject: insert error");
                                pauseRandom(2);
                                break;
                            case 114:
                                logger.info("Reject: mag error");
                                pauseRandom(2);
                                break;
                            case 115:
                                logger.info("Reject: previos bill in head");
                                pauseRandom(2);
                                break;
                            case 116:
                                logger.info("Reject: multiple factor error");
                                pauseRandom(2);
                                break;
                            case 117:
                                logger.info("Reject: transport error");
                                pauseRandom(6);
                                break;
                            case 118:
                                logger.info("Reject: denominating assession error");
                                pauseRandom(2);
                                break;
                            case 119:
                                logger.info("Reject: photo pattern error 1");
                                pauseRandom(2);
                                break;
                            case 120:
                                logger.info("Reject: photo level error");
                                pauseRandom(3);
                                break;
                            case 121:
                                logger.info("Reject: inhibit error");
                                break;
                            case 126:
                                logger.info("Reject: photo pattern error 2");
                                pauseRandom(2);
                                break;
                            case 124:
                                logger.info("Reject: rejecting action by remaining of bill and such");
                                pauseRandom(2);
                                break;
                            case 123:
                                logger.info("Reject: operation error");
                                pauseRandom(2);
                                break;
                            case 125:
                                logger.info("Reject: length error");
                                pauseRandom(2);
                                break;
                            case 122:
                                logger.info("Reject: 0x7a");
                                pauseRandom(2);
                                break;
                            default:
                                logger.error("Error cause: " + ByteUtil.toHexByte(new int[]{currStatus.getSubStatus()}));
                        }
                        recordResult(true);
                        break;
                    case 73: ;
                        // Failure sub-statuses map to state codes: 171 and 175 give 8, 162 gives
                        // 5, 165 and 166 give 6, and 176 to 179 give 12. Of these, only 176 to 178
                        // also call noOp. An unlisted sub-status changes nothing and logs nothing.
                        switch (currStatus.getSubStatus()) {
                            case 171:
                                logger.info("Fail: init stack");
                                setStateCode(8);
                                break;
                            case 175:
                                logger.info("fail: validator head remove");
                                setStateCode(8);
                                break;
                            case 162:
                                logger.info("Fail: stack motor");
                                setStateCode(5);
                                break;
                            case 165:
                            case 166:
                                logger.info("Fail: transport motor");
                                setStateCode(6);
                                break;

                            case 176:
                                logger.info("fail: boot rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            case 177:
                                logger.info("fail: external rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            case 178:
                                logger.info("fail: rom  failure");
                                setStateCode(12);
                                noOp();
                                break;
                            case 179:
                                logger.info("fail: external rom  write failure");
                                setStateCode(12);
                                break;
                        }
                        break;
                    default:
                        // The message says the event was not handled, and it prints the sub-status
                        // in hex, not the status code.
                        logger.error("не обработано событие с кодом " + String.format("0x%02x", currStatus.getSubStatus()));
                        break;
                }
                // lastStatus is set only after handling finishes, so a status whose handling threw
                // is handled again once the connection is restored.
                lastStatus = currStatus;
            } catch (IOException ex) {
                // Clearing lastStatus makes the next pass run connect and enable, and it makes the
                // next status count as a change even if it repeats the old one.
                onError(ex);
                pauseWithJitter(500, 500);
                lastStatus = null;
                protocol.reset();
            }
        }
    }

    // Counts consecutive errors and resets the device while fewer than five occurred
    private void noOp() throws IOException {
        // With consecutive calls the count goes 1 to 4 and enable is sent each time; from the
        // fifth on, nothing is sent until status 17 or 26 resets the count.
        errorCount ++;
        if (errorCount < 5) {
            protocol.enable();
        }
    }

    private Set<Denomination> getBoxesById() throws IOException {
        // countryActive is cleared first, so if a query below throws, lookups stay off until a
        // later call succeeds.
        countryActive = false;
        Set<Denomination> dens = new HashSet<>();

        byte country = protocol.getCountryCount();

        // The byte is compared unsigned, so a country such as 0x80 counts as active even though it
        // is negative as a Java byte.
        if (ByteUtil.toUnsignedInt(country) > 0) {
            countryActive = true;
            logger.info("Active country " + ByteUtil.toHexString(new byte[]{country}) + ", curr=" + Id003Api.getCountryName(country));
            // The map is cleared before refilling, so countries the device no longer lists
            // disappear.
            denominations.clear();
            logger.info("Support countries");
            for (byte countryId : protocol.getRawInfo()) {
                String curr = Id003Api.getCountryName(countryId);
                logger.info("  Country id: " + ByteUtil.toHexString(new byte[]{countryId}) + ", curr=" + curr);

                Note notes[] = protocol.getNotes(countryId);
                Map<Integer, Denomination> table = new HashMap<>();

                // A country with no notes still gets an empty table, so its lookups give null and
                // do not fall back to other countries.
                if (notes != null) {
                    for (Note n : notes) {
                        // The nominal is multiplied by 100 before lookup; a nominal of 50 is
                        // passed as 5000.
                        Denomination den = getDenomination(curr, n.getNominal() * 100);
                        logger.info("    note id: " + n.getId() + ", nominal=" + n.getNominal() + "->" + den);
                        table.put(n.getId(), den);
                        // An unmatched note stays in the table as null, so an escrow with that id
                        // finds no Denomination, but it is left out of the returned set.
                        if (den != null) {
                            dens.add(den);
                        }
                    }
                }
                denominations.put(countryId, table);
            }
        } else {
            // In this branch the denominations map keeps its old contents, but countryActive stays
            // false, so those contents are not used.
            logger.error("Extended ID003 protocol is not supported, load bill tables from static resources");
        }
        return dens;
    }

    private void setupDevice(Status currStatus) throws IOException {
        logger.debug("Init done. Set options");
        // Only the side effects on denominations and countryActive are used here; the returned set
        // is discarded.
        getBoxesById();

        SimpleCashInfo cashInfo = new SimpleCashInfo();
        DeviceInfo info = buildDeviceInfo("", "ID003", VERSION,  cashInfo);
        ModelInfo2 id003Info = protocol.readDeviceInfo();
        // The model is the model number and stacker type joined by a dash, e.g. "A" and "B" give
        // "A-B".
        info.setModel(id003Info.getModelNo() + "-" + id003Info.getStackerType());
        info.setProto(id003Info.getInterfaceType());
        info.setFirmware(id003Info.getSoftwareVersion());
        String boot = protocol.readSerial();
        info.setFirmware1("boot=" + boot);
        logger.info("boot version=" + boot);

        updateInfo(info);

        // Inhibit and enable mask are sent only when initialisation ends in the disabled state 26.
        if (currStatus.getStatus() == 26) {
            logger.debug("Set enable bill types");
            protocol.setInhibit();
            logger.debug("Set secure bill types");

            protocol.setEnableMask();
        }
    }

    // Looks up the denomination of a bill code in the table of the active country
    private Denomination awaitWakeup(int code) throws IOException {
        Denomination den;
        if (countryActive) {
            // The active country is read from the device on each escrow, and its byte is boxed so
            // it matches the Byte keys stored by getBoxesById.
            Byte country = protocol.getCountryCount();
            Map<Integer, Denomination> table = denominations.get(country);
            if (table == null) {
                den = null;
            } else {
                den = table.get(code);
            }
        } else {
            den = null;
        }
        return den;
    }

    /**
     * Called on every poll that reads status 26 while the driver is active; it asks the protocol
     * for the country id of the configured currency and logs whether that country is supported.
     */
    private void updateLastActivity() throws IOException {
        if (countryActive) {
            String curr = getCurrency();
            byte countryId = protocol.getCurrencyCode(curr);
            logger.info("Set country id=" + ByteUtil.toHexString(new byte[]{countryId}) + ", res=" + protocol.isCountrySupported(countryId));
        }
    }
}
