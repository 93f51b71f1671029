package ru.torteza.srv.api.request;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс проведения платежной операции
 */
public interface RequestInterface {
    /**
     * Проведение платежной операции на сервере
     * 
     * @param service Проводимая услуга
     * @param requisites Ввденнные реквизиты
     * @return Результат проведения операции
     * @throws ConnectorException 
     */
    public RequestResult request(Service service, Map<String, InputElement> requisites) throws ConnectorException;
}
