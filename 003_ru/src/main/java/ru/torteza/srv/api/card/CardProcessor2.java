package ru.torteza.srv.api.card;

import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

/**
 * 
 * Интерфейс фасада для продажи карт. 
 */

public interface CardProcessor2 {

	/**
	 * Метод, который возвращает массив описаний карт.
	 * 
	 * @param service оказываемая услуга
	 * @return запрошенный массив описаний карт
	 */
	CardCover[] getCardCovers(Service service) throws ConnectorException;

	/**
	 * Взаимодействие с шлюзом по поводу продажи карты.
	 * 
	 * @param operation операция
	 * @param cardCover описание карты
	 * @return сведения по карте
	 */
	CardOperation processCard(Operation operation, CardCover cardCover) throws ConnectorException;
}
