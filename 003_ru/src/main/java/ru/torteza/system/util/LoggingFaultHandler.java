package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.application.SafeReboot;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

/** Обработчик неисправностей на основе логгера */
public final class LoggingFaultHandler extends FaultReporter {

    /**
     * The logger and the server connection are both required, so no method checks them for null.
     */
    private final Logger logger;
    private QueuedServerConnector server;

    /**
     * Конструктор
     * @param cint соединение с касс сервером
     * @param log журнал событий
     * @throws NullPointerException если не передано соединение или не передан журнал событий 
     */
    public LoggingFaultHandler(QueuedServerConnector cint, Logger log) {
        if (cint == null) {
            throw new NullPointerException("ClientInterface is not set"); 
        }
        if (log == null) {
            throw new NullPointerException("Log is not set");
        }
        this.server = cint;
        this.logger = log;
    }

    /** Журналирование исключения */
    @Override
    public final void reportException(Throwable ex) {
        // The getMessage result may be null for exceptions without a message, and it is queued as
        // is.
        logger.error(ex, ex);
        server.enqueueEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
    }

    /** Сообщение об ошибке */
    @Override
    public final void reportFault(String msg) {
        logger.error(msg);
        server.enqueueEvent(new Event(EventType.SoftwareFault, msg));
    }

    /** Отправка события на сервер */
    @Override
    protected final void sendEvent(EventType evt, String msg) {
        server.enqueueEvent(new Event(evt, msg));
    }

    /** Журналирование предупреждения и отправка его на сервер */
    @Override
    public final void reportWarning(String warning) {
        logger.warn(warning);
        server.enqueueEvent(new Event(EventType.Warning, warning));
    }

    /** В журнал записывается сообщение о наличии неисправности и требовании перезагрузки */
    @Override
    protected final void requestRestart(String cause) {
        logger.error("Software fault, needs restart. Cause: " + cause);
        server.enqueueEvent(new Event(EventType.SoftwareFault, "Reboot requested: " + cause));
        SafeReboot.getInstance().restart(cause);
    }

}
