/*
 * Probes a serial port for a ccTalk coin acceptor during device search. detect opens the port
 * through the protocol object and resets the device. If the reset reports true, it accepts the
 * port only when the category text names a coin acceptor. Any I/O failure becomes
 * NotFoundException, and the port is closed in every case.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.hdw.proto.cctalk.acceptor.CcTalkAcceptor;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class CctalkSearcher extends SearcherBase {

    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        CcTalkAcceptor cctalk;
        (cctalk = new CcTalkAcceptor(port, 2, logger)).getConnection().configureSingleAttempt(1, 200);
        try {
            cctalk.open();
            boolean hasCat;
            String cat = "";
            // If resetDevice returns false, the category is not read and the port is accepted without it.
            if (hasCat = cctalk.resetDevice()) {
                logger.info("Read cat");
                cat = cctalk.getSerialNumber().toLowerCase(); // header 245: category
                logger.info("Cat: " + cat);
            } else {
                logger.info("Found on def category");
            }

            if (hasCat) {
                // The category is lowercased first, so Coin Acceptor becomes coin acceptor and
                // matches both substrings.
                if (cat.contains("coin") && cat.contains("acce")) {
                    return Factory.DESCRIPTION;
                } else {
                    throw new NotFoundException("Wrong device category: " + cat);
                }
            } else {
                return Factory.DESCRIPTION;
            }
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            cctalk.close();
        }
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        // Only priority 0 gets a parameter set, so the port is probed with one setting: 9600 baud,
        // eight data bits, one stop bit and no parity. Every other priority gets EMPTY_PORTS.
        return priority == 0 ? new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)} : EMPTY_PORTS;
    }

    @Override
    public final int getPriority() {
        return 49;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 3);
    }
}
