/*
 * Listens for coin acceptor status changes and queues a device status to the server only when the
 * status differs from the last one sent. Init is treated as Ok, so initialization after Ok sends
 * nothing.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Сообщатель о статусе монетоприемника
 * При смене статуса отсылает новый статус на сервер.
 */
public final class CoinAcceptorStatusReporter implements ValidatorStatusListener {
    /** Соединение с сервером, куда шлем статусы */
    private QueuedServerConnector server;

    /** Последний полученный статус */
    private ValidatorStatus lastStatus;

    /** Регистратор событий */
    private Logger logger;

    public CoinAcceptorStatusReporter(QueuedServerConnector server) {
        super();
        if(server == null)
            throw new IllegalArgumentException("Сервер не может быть пустой");
        this.server = server;
        // This shares the cashin-observer logger. Turning additivity off keeps its messages out of
        // parent loggers' appenders.
        logger = Logger.getLogger("cashin-observer");
        logger.setAdditivity(false);
    }

    @Override
    public void update(ValidatorStatus newStatus) {
        // инициализация устройства считается статусом Ok
        if(newStatus == ValidatorStatus.Init)
            newStatus = ValidatorStatus.Ok;
        // The first update is always reported because lastStatus starts as null. After that, a
        // repeat of the same status (including Init mapped to Ok) is ignored.
        if(lastStatus == null || lastStatus != newStatus) {
            logger.info("Изменился статус монетоприемника, текущий: " + newStatus + " удаленный: " + lastStatus);
            lastStatus = newStatus;
            server.enqueueDeviceStatus(new DeviceStatus(DeviceClass.CoinAcceptor.getCode(), lastStatus.getCode()));
        }
    }
}
