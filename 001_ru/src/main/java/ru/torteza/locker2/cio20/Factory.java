/*
 * Builds a 20-line cio20 locker in which each board gets its own serial port at 19200 baud and its
 * own Api, rather than one shared connection. The connector and controller arrays are filled in
 * step, so index c pairs board c's port with controllerId[c]. isBroadcastEnabled lets a subclass
 * switch broadcast mode for both the Api and the connector of every board.
 */
package ru.torteza.locker2.cio20;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.ioc.cio20.api.Api;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerCreatingException;
import ru.torteza.locker2.impl.AbstractImplementationFactory;
import ru.torteza.locker2.impl.vc.BoardSet;
import ru.torteza.locker2.impl.vc.Controller;
import ru.torteza.locker2.impl.vc.LockerImpl;

public class Factory extends AbstractImplementationFactory {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.cio20.Factory");

    @Override
    public String getImplementationName() {
        return "cio20";
    }

    @Override
    public Locker createLocker(Properties properties) throws LockerCreatingException {
        try {
            final int boardCount = getBoardCount(properties);
            final int[] controllerId = getBoardIds(properties);

            // There is one connector per board here, because each board has a separate Api and
            // port.
            final ru.torteza.locker2.impl.vc.Connector[] boardError = new ru.torteza.locker2.impl.vc.Connector[boardCount];
            final Controller[] controllers = new Controller[boardCount];

            for (int c = 0; c < boardCount; c++) {
                final Api api = new Api(
                        openBoardPort(properties, c, new SerialParams(19200)),
                        org.apache.log4j.Logger.getLogger(log.getName())
                );
                api.setBroadcast(isBroadcastEnabled());

                // The broadcast flag also goes to each Cio20Connector, not only to the Api.
                boardError[c] = new Cio20Connector(api, isBroadcastEnabled(), controllerId[c]);
                controllers[c] = new Cio20Controller(api, controllerId[c]);
            }

            return new LockerImpl(20, new BoardSet(boardError, controllers), getLockerConfig(properties), false);
        } catch (NumberFormatException e) {
            throw new LockerCreatingException(e);
        }
    }

    /**
     * Subclasses return true to pass broadcast mode to every per-board Api.
     */
    protected boolean isBroadcastEnabled() {
        return false;
    }
}
