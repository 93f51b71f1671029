/*
 * Builds an Avangard locker over one serial port at 9600 baud. getLineCount (20 here) sets the
 * implementation name, for example "avg20", the line count of every controller and the count given
 * to LockerImpl, so a subclass changes all three by overriding that one method. One protocol
 * object is shared by a single connector and all controllers. Number errors in the properties are
 * wrapped in LockerCreatingException.
 */
package ru.torteza.locker2.avangard;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerCreatingException;
import ru.torteza.locker2.avangard.api.AvangardProtocol;
import ru.torteza.locker2.impl.AbstractImplementationFactory;
import ru.torteza.locker2.impl.vc.BoardSet;
import ru.torteza.locker2.impl.vc.Controller;
import ru.torteza.locker2.impl.vc.LockerImpl;

public class Factory20 extends AbstractImplementationFactory {

    private static final Logger log = LoggerFactory.getLogger(Factory20.class.getName());

    @Override
    public String getImplementationName() {
        return "avg" + getLineCount();
    }

    @Override
    public Locker createLocker(Properties properties) throws LockerCreatingException {
        try {

            final int lineCount = getLineCount();
            log.info("Try to create avg driver, lines={}", lineCount);

            // The port is opened before the board count and ids are read, so bad board properties
            // are found only after the port is open.
            final SerialPort port = openPort(properties, new SerialParams(9600));
            log.info("Port: {}", port.asStr());

            final AvangardProtocol protocol = new AvangardProtocol(port, log);

            final int boardCount = getBoardCount(properties);
            log.info("Controllers count: {}", boardCount);

            final int[] ids = getBoardIds(properties);
            log.info("Controllers id's: {}", ids);

            // There is one connector for the whole set, because every controller shares this
            // protocol and port.
            final ru.torteza.locker2.impl.vc.Connector[] boardError = new ru.torteza.locker2.impl.vc.Connector[]{new AvangardConnector(protocol)};
            final Controller[] controllers = new Controller[boardCount];
            for (int c = 0; c < boardCount; c++) {
                // ids[c] pairs board position c with its configured id, so ids must have at least
                // boardCount entries.
                controllers[c] = new AvangardController(protocol, ids[c], lineCount);
            }
            final LockerImpl result =  new LockerImpl(lineCount,
                    new BoardSet(
                            boardError, controllers), getLockerConfig(properties), false
            );
            log.info("Success!");
            return result;
        } catch (NumberFormatException e) {
            throw new LockerCreatingException(e);
        }
    }

    /**
     * Subclasses override this to change the name and the line count together; it is called once
     * per createLocker and once per getImplementationName.
     */
    protected int getLineCount() {
        return 20;
    }
}
