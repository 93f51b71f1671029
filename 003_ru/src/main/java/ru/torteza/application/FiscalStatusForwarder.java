package ru.torteza.application;

import ru.torteza.fcontroller.FiscalControllerListener;
import ru.torteza.fcontroller.FiscalControllerStatus;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Передает на сервер события об изменении состояния фискального накопителя
 * и само состояние.
 */
public final class FiscalStatusForwarder implements FiscalControllerListener {
    
    /** Интерфейс для обмена данными с сервером. */
    private QueuedServerConnector server;
    
    /** 
     * Последнее полученное состояние фискального накопителя ({@code null} - если
     * еще не определено).
     */
    private FiscalControllerStatus lastStatus;
    
    /**
     * Инициализирует новый экземпляр {@code FiscalStatusForwarder} с соответствующим 
     * интерфейсом обмена.
     * 
     * @param server Интерфейс для обмена данными с сервером.
     * 
     * @throws IllegalArgumentException Если перенданный интерфейс - {@code null}.
     */
    public FiscalStatusForwarder(QueuedServerConnector server) {
        // A null connector is rejected here, so every later enqueue call can assume a non-null
        // server.
        if (server == null) {
            throw new IllegalArgumentException("Сервер не может быть пустой");
        }
        
        this.server = server;
    }

    /**
     * Событие, возникающее при каждом изменении состояния фискального накопителя.
     * Если требуется, передает событие и состояние на сервер.
     * 
     * @param status Новое состояние фискального накопителя.
     */
    @Override
    public final void onStatusChanged(FiscalControllerStatus status) {
        // A null status is ignored and leaves lastStatus unchanged.
        if (status != null) {
            // Events go out only on the first status or when online or operable flips. Repeated
            // reports of the same state send nothing.
            if (lastStatus == null 
                    || lastStatus.isOnline() != status.isOnline() 
                    || lastStatus.isOperable() != status.isOperable()) {
                // Blocked takes precedence over connection lost. On the first status of a healthy
                // device, "restored" is sent.
                if (!status.isOperable()) {
                    server.enqueueEvent(new Event(EventType.SknoBlocked));
                } else if (!status.isOnline()) {
                    server.enqueueEvent(new Event(EventType.SknoConnectionLost));
                } else if (status.isOperable()) {
                    server.enqueueEvent(new Event(EventType.SknoConnectionRestored));
                }
            }
            // State is also sent whenever the queue size is a multiple of 10, e.g. 0, 10, 20 but
            // not 21. With an empty queue it goes out on every call.
            if (lastStatus == null
                    || lastStatus.isOnline() != status.isOnline()
                    || lastStatus.isOperable() != status.isOperable()
                    || status.getQueueSize() % 10 == 0) {
                server.enqueueFiscalControllerState(new FiscalControllerState(status));
            }
            lastStatus = status;
        }
    }

}
