package ru.torteza.srv.api.status;

import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.connector.ConnectorException;

/**
 * <b>Интерфейс - посылатель статусов состояния устройств.</b>
 */
public interface StatusSender {
    /**
     * Отправка информации об устройстве
     */
    boolean sendStatuses(DeviceStatus[] statuses) throws ConnectorException;

    /**
     * Передача состояния обновления либо заливки данных
     */
    boolean sendUpdateState(UpdateState updateState) throws ConnectorException;

    /**
     * Передача системной информации
     */
    boolean sendSystemInfo(SystemInfo[] sysInfo) throws ConnectorException;
}
