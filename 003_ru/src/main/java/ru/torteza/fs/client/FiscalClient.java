package ru.torteza.fs.client;

import java.io.IOException;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.payment.FiscalResponse;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.response.ListResponse;
import ru.torteza.fs.client.model.response.StringResponse;

/**
 * Operations of the Configurator. Exchange failures always surface as checked IOException. Invalid
 * caller input surfaces as unchecked exceptions in the HTTP implementation.
 */
public interface FiscalClient {
    /**
     * Проверка готовности Конфигуратора
     * @return Объект ответа {@link Response}.
     * @throws IOException Ошибка обмена с сервером
     */
    Response checkAvailability() throws IOException;
    
    /** Оплата счета и фискалирование
     * @param paymentRequest Данные запроса, which contains payment requisites data.
     *                       Дополнительные параметры
     * @return Обобщенный ответ от Конфигуратора
     * @throws IOException Ошибка обмена с сервером
     */
    FiscalResponse pay(PaymentRequest paymentRequest) throws IOException;

    /**
     * Список отчетов, чеки по отчетам которых не были распечатаны
     * @return Объект {@link ListResponse}.
     * @throws IOException Ошибка обмена с сервером
     */
    ListResponse getUnprintedReports() throws IOException;

    /**
     * Данные отчета для самостоятельной печати
     * @param reportId Номер отчета
     * @return Объект {@link StringResponse} with report body.
     * @throws IOException Ошибка обмена с сервером
     */
    StringResponse getReportData(int reportId) throws IOException;

    /**
     * Метка о том, что отчет был напечатан
     * @param reportId Номер отчета
     * @return Объект ответа {@link Response}.
     * @throws IOException Ошибка обмена с сервером
     */
    Response setReportPrinted(int reportId) throws IOException;
}
