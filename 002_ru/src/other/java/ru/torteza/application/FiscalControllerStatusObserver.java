/*
 * Turns fiscal controller status updates into server events and state reports, comparing each
 * update with the previous non-null one.
 */
package ru.torteza.application;

import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Слушатель статуса контроллера
 * 
 *
 */
public class FiscalControllerStatusObserver implements FiscalControllerListener {

    private ClientInterface server;
    private FiscalControllerStatus lastStatus;

    public FiscalControllerStatusObserver(ClientInterface server) {
        if (server == null) {
            throw new IllegalArgumentException("Сервер не может быть пустой");
        }

        this.server = server;
    }

    public void onStatusChanged(FiscalControllerStatus status) {
        if (status != null) {
            // An event is sent only for the first status or when the online or operable flag
            // changes. Not operable takes precedence and yields SknoBlocked even when offline;
            // otherwise offline yields SknoConnectionLost, and operable and online yields
            // SknoConnectionRestored, including on the first status.
            if (lastStatus == null || lastStatus.isOnline() != status.isOnline()
                    || lastStatus.isOperable() != status.isOperable()) {

                if (!status.isOperable()) {
                    server.sendEvent(new Event(EventType.SknoBlocked));
                } else if (!status.isOnline()) {
                    server.sendEvent(new Event(EventType.SknoConnectionLost));
                } else if (status.isOperable()) {
                    server.sendEvent(new Event(EventType.SknoConnectionRestored));
                }
            }

            // The full state is also sent whenever the queue size is a multiple of 10, such as 0
            // or 20 but not 23, even when the flags are unchanged.
            if ((lastStatus == null || lastStatus.isOnline() != status.isOnline()
                    || lastStatus.isOperable() != status.isOperable())
                    || (status.getQueueSize() % 10 == 0)) {

                server.sendFiscalControllerState(new FiscalControllerState(status));
            }

            lastStatus = status;
        }
    }
}
