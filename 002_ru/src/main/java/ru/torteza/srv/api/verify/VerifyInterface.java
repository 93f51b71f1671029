package ru.torteza.srv.api.verify;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс проведения проверки возможности платежа
 */
public interface VerifyInterface {
    /**
     * Провеярет возможность накопления счета на сервере
     * 
     * @param service Проверяемая услуга
     * @param requisites Реквизиты услуги, для которых проверяются возможнсть проведения
     * @return Результат проверки
     * @throws ConnectorException 
     */
    public VerifyResult verify(Service service, Map<String, InputElement> requisites) throws ConnectorException;
    
    /**
     * Пробуем принудительно накопить счет на сервере
     * 
     * @param service Проверяемая услуга
     * @param requisites Реквизиты услуги, для которых проверяются возможнсть проведения
     * @return Результат проверки
     * @throws ConnectorException 
     */
    public VerifyResult forceVerify(Service service, Map<String, InputElement> requisites) throws ConnectorException;
}
