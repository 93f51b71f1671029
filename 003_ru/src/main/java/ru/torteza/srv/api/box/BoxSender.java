package ru.torteza.srv.api.box;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;

/**
 *
 * Интерфейс провайдера, передающего шлюзу
 * описания, счетчики и статусы коробок. 
 */
public interface BoxSender
{
    /**
     *
     * Взаимодействие с шлюзом по поводу передачи 
     * описаний для комплекта коробок.
     *
     * @param boxInfos Массив описаний.
	 * 
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */
    boolean sendBoxInfos(BoxInfo[] boxInfos) throws ConnectorException;
    /**
     *
     * Взаимодействие с шлюзом по поводу передачи 
     * сумм счетчиков для комплекта коробок.
     *
     * @param boxAmounts Массив счетчиков.
	 * 
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */
    boolean sendBoxAmounts(BoxAmount[] boxAmounts) throws ConnectorException;
    /**
     * Взаимодействие с шлюзом по поводу передачи 
     * статуса для комплекта коробок.
     *
     * @param boxStatuses Массив статусов.
     * 
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */
    boolean sendBoxStatuses(BoxStatus[] boxStatuses) throws ConnectorException;
}
