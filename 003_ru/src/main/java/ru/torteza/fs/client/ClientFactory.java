package ru.torteza.fs.client;

import java.io.IOException;

import ru.torteza.fs.client.model.provider.AuthParamsProvider;
import ru.torteza.fs.client.model.provider.RalriroParamsProvider;

/**
 * Chooses the FiscalClient implementation. Only PRODUCTION builds the HTTP client; every other
 * value, including null, gets the stub.
 */
public final class ClientFactory {

    private ClientFactory() { }

    /**
     * Создание клиента
     * @param connectorType Тип коннектора
     * @param authParamsProducer Данные авторизации
     * @param ralriroParamsProducer Параметры платёжной системы
     * @return Реализация интерфейса {@link FiscalClient}.
     * @throws IOException Ошибка создания клиента
     */
    public static FiscalClient createClient(ConnectorType connectorType, AuthParamsProvider authParamsProducer, RalriroParamsProvider ralriroParamsProducer) throws IOException {
        // The constant is the receiver of equals, so a null connectorType selects the stub instead
        // of throwing NullPointerException.
        if (ConnectorType.PRODUCTION.equals(connectorType)) {
            return new HttpFiscalClient(authParamsProducer, ralriroParamsProducer);
        } else {
            return new StubFiscalClient();
        }
    }

}
