package ru.torteza.srv.api.card;

import ru.torteza.srv.connector.ConnectorException;

/**
 *
 * Провайдер, который занимается передачей шлюзу 
 * информации о продажах.
 */
public interface SaleSender
{
    /**
     * в качестве аргумента берется массив продаж
     * 
     * @param sales массив продаж
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом
     */
    boolean registerSales(SaleConfirm[] sales) throws ConnectorException;
}
