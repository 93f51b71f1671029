package ru.torteza.application;

import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Обеспечивает отправку событий ККМ на сервер (об ошибках и отчетах).
 */
public final class KkmEventForwarder implements KkmListener {
    
    /**
     * Connector that receives KKM errors and Z reports. It is never null after construction.
     */
    private QueuedServerConnector server;
    
    /**
     * Инициализирует новый экземпляр {@code KkmEventForwarder} с указанным интерфейсом обмена.
     * 
     * @param server Интерфейс обмена с сервером.
     * 
     * @throws IllegalArgumentException Если переданный интерфейс {@code null}.
     */
    public KkmEventForwarder(QueuedServerConnector server) {
        if (server == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.server = server;
    }

    /**
     * Событие возникающее при каждом получения данных об ошибке работы ККМ.
     * Передает данное событие серверу.
     * 
     * @param operation Операция в которой возникла ошибка.
     * @param procedure Процедура, в которой возникла ошибка.
     * @param message Описание ошибки.
     */
    @Override
    public final void onError(Operation operation, String procedure, String message) {
        // Text is "[procedure/message],[operation]". Concatenation prints a null operation as
        // "null" and uses the operation's toString otherwise.
        server.enqueueEvent(new Event(EventType.SoftwareFault, "[" + procedure + "/" + message + "],[" + operation + "]"));
    }
    
    /** 
     * Событие возникающее при изменении состояния ККМ. Игнорируется.
     */
    @Override
    public final void onStateChanged() {
    }

    /**
     * Передает информацию о Z-отчете серверу.
     * 
     * @param zInfo Информация о снятом отчёте.
     */
    @Override
    public final void onReport(ZReportInfo zInfo) {
        // The Z report info is forwarded as received.
        server.enqueueZReportInfo(zInfo);
    }
    
}
