package ru.torteza.cards.v2.connector;

import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.driver.InitException;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;

public interface ServerConnector {
    /**
     * NeedReverse goes with reverseLast and resetReverse below.
     */
    public enum ServerConnectorState {
        Ready,
        NeedReverse,
        NotReady
    }

    /**
     * Возвращает текущий статус коннектора
     * @param ping определяет идти ли на коннекшн или возвратить предыдущий статус
     */
    public ServerConnectorState getConnectorState(boolean ping);
    public CardConnector getCardConnector();
    public BankConnector getBankConnector();

    /**
     * Failure to start from the given configuration is reported as InitException.
     */
    public void init(ConnectorConfiguration connectorConfiguration) throws InitException;

    /**
     * Задает слушателя, уведомляемого о необходимости обновления ключей
     */
    public void setKeysUpdateRequireListener(KeysUpdateRequireListener listener);

    /**
     * запрос - нужно ли выполнить операцию обновления ключей;
     * если да, нужно вызвать keysUpdate()
     */
    public boolean isKeysUpdateRequire() throws Exception;

    /*
    *  операция для обновления ключей обмена с хост процессингом
    * */
    public boolean keysUpdate();



    /**
     * Returns whether the reversal of the last operation succeeded.
     */
    public boolean reverseLast();
    public void resetReverse();

    public boolean isEmvSupported();

    /**
     * These set the terminal identity and the host address the connector talks to.
     */
    public void setTerminalAddressInfo(TerminalAddressInfo terminalAddressInfo);
    public void setTerminalId(String terminalId);
    public void setMerchantId(String merchantId);
    public void setHost(String host);
    public void setPort(int port);
}
