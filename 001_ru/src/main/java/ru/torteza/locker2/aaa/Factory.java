/*
 * Builds a 24-line aa24 locker over one serial port opened at 115200 baud. Board count and ids
 * come from the properties through the base factory. One protocol object over that connection is
 * shared by a single connector and by one controller per board, and all of them are wrapped in a
 * BoardSet inside LockerImpl. A missing port property stops creation, and bad numbers or port text
 * come back as LockerCreatingException.
 */
package ru.torteza.locker2.aaa;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io2.Connection;
import ru.torteza.io2.SerialConnection;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerCreatingException;
import ru.torteza.locker2.aaa.api.Aa24Protocol;
import ru.torteza.locker2.aaa.api.Aa24Transport;
import ru.torteza.locker2.impl.AbstractImplementationFactory;

public class Factory extends AbstractImplementationFactory {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.aaa.Factory");

    @Override
    public String getImplementationName() {
        return "aa24";
    }

    @Override
    public Locker createLocker(Properties properties) throws LockerCreatingException {
        try {
            final int boardCount = getBoardCount(properties);
            // The ids are read by board position in the loop below, so there must be at least
            // boardCount of them or indexing fails.
            final int[] controllerId = getBoardIds(properties);

            Connection connection = null;

            final String port = properties.getProperty("port");
            if (port != null) {
                connection = new SerialConnection(PortOpener.open(port.trim(), new SerialParams(115200)));
            } else {
                // This exception is not in the catch list, so it reaches the caller unchanged.
                throw new LockerCreatingException("Connection property is not found");
            }
            final Aa24Protocol protocol = new Aa24Protocol(new Aa24Transport(connection));
            // There is only one connector, because every controller talks through the same
            // protocol and connection.
            final ru.torteza.locker2.impl.vc.Connector[] boardError = new ru.torteza.locker2.impl.vc.Connector[]{new Aa24Connector(protocol)};
            final ru.torteza.locker2.impl.vc.Controller[] controllers = new ru.torteza.locker2.impl.vc.Controller[boardCount];
            for (int c = 0; c < boardCount; c++) {
                controllers[c] = new Aa24Controller(protocol, controllerId[c]);
            }

            // The first argument gets 24, the value Factory20 passes as its line count.
            return new ru.torteza.locker2.impl.vc.LockerImpl(24, new ru.torteza.locker2.impl.vc.BoardSet(
                            boardError, controllers),
                    getLockerConfig(properties),
                    false);
        } catch (NumberFormatException | WrongPortFormatException e) {
            throw new LockerCreatingException(e);
        }
    }
}
