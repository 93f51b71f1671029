package ru.torteza.srv.api.refs;

import ru.torteza.srv.api.references.References;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс справочника платежных реквизитов 
 */
public interface ReferencesInterface {
    /**
     * Получение актульного справочника услуг с сервера
     * 
     * @throws ConnectorException 
     */
    public References getReferences() throws ConnectorException;
}
