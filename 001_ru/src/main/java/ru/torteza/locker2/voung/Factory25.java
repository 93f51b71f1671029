/*
 * Builds a locker for boards reached over TCP or serial: a "url" property wins over "port", and
 * having neither stops creation. One Api over that connection serves a single connector, which
 * checks only the first board, and one controller per board; every request addresses board id plus
 * controllerBase. getBoardType supplies the name suffix ("ay25"), the line count given to Api and
 * the first LockerImpl argument, so a subclass changes all of them at once. Bad numbers, port text
 * or URI syntax are wrapped in LockerCreatingException.
 */
package ru.torteza.locker2.voung;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io2.Connection;
import ru.torteza.io2.SerialConnection;
import ru.torteza.io2.TcpConnection;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerCreatingException;
import ru.torteza.locker2.voung.api.Api;
import ru.torteza.locker2.impl.AbstractImplementationFactory;

public class Factory25 extends AbstractImplementationFactory {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.ay.Factory");

    @Override
    public String getImplementationName() {
        return "ay" + getBoardType();
    }

    @Override
    public Locker createLocker(Properties properties) throws LockerCreatingException {
        try {
            final int boardCount = getBoardCount(properties);
            final int[] boardIds = getBoardIds(properties);
            final int controllerBase = getControllerBase(properties);
            log.info("Board count: {}", boardCount);
            log.info("Board id's: {}", Arrays.toString(boardIds));
            log.info("Controller base: {}", controllerBase);

            Connection connection = null;

            final String uri = properties.getProperty("url");
            final String port = properties.getProperty("port");
            if (uri != null) {
                log.info("URI: {}", uri);
                final URI descr = new URI(uri.trim());
                connection = new TcpConnection(descr.getHost(), descr.getPort() >= 0 ? descr.getPort() : 10001);
            } else if (port != null) {
                // The serial path is used only when no url is given, and it runs at 9600 baud.
                connection = new SerialConnection(PortOpener.open(port.trim(), new SerialParams(9600)));
            } else {
                // This is not among the caught types, so it propagates as it is.
                throw new LockerCreatingException("Connection property is not found");
            }

            // The board type doubles as the Api line count, which caps how many line bytes each
            // status reply yields.
            final Api api = new Api(connection, getBoardType());
            // The connector probes boardIds[0] only, so an empty id list fails here with an index
            // error.
            final ru.torteza.locker2.impl.vc.Connector[] boardError = new ru.torteza.locker2.impl.vc.Connector[]{new VoungConnector(api, boardIds[0], controllerBase)};
            final ru.torteza.locker2.impl.vc.Controller[] controllers = new ru.torteza.locker2.impl.vc.Controller[boardCount];
            for (int c = 0; c < boardCount; c++) {
                controllers[c] = new VoungController(api, boardIds[c], controllerBase);
            }

            return new ru.torteza.locker2.impl.vc.LockerImpl(getBoardType(), new ru.torteza.locker2.impl.vc.BoardSet(
                            boardError, controllers),
                    getLockerConfig(properties),
                    false
            );

        } catch (final NumberFormatException | WrongPortFormatException | URISyntaxException e) {
            throw new LockerCreatingException(e);
        }
    }

    protected int getBoardType() {
        return 25;
    }
}
