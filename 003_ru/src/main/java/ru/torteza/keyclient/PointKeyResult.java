/*
 * Holds the outcome of a point-key request built by KeyClient. A non-zero errorCode comes from the
 * one-argument constructor. Code 0 comes from the full constructor, with the address, both ports
 * and the server key parsed from the reply body. There are no setters, so a result is not changed
 * after it is built.
 */
package ru.torteza.keyclient;

/**
 * Результат выдачи сертификатного ключа
 *
 */
public final class PointKeyResult {
    private  int errorCode;
    private  String serverAddress;
    private  int httpPort;
    private  int httpsPort;
    private  String openServerKey;

    /**
     * Failure form: serverAddress and openServerKey stay null, and httpPort and httpsPort stay 0.
     */
    public PointKeyResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * KeyClient calls this only after checking that the address and key are non-empty and that
     * both ports were plain digit strings.
     */
    public PointKeyResult(int errorCode, String serverAddress, int httpPort, int httpsPort, String openServerKey) {
        this.errorCode = errorCode;
        this.serverAddress = serverAddress;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.openServerKey = openServerKey;
    }

    /**
     * Получить код результата
     *
     * @return
     */
    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Получить номер http-порта
     *
     * @return
     */
    public final int getHttpPort() {
        return httpPort;
    }

    /**
     * Получить номер https-порта
     *
     * @return
     */
    public final int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Получить открытый ключ сервера
     *
     * @return
     */
    public final String getOpenServerKey() {
        return openServerKey;
    }

    /**
     * Получить адрес сервера
     *
     * @return
     */
    public final String getServerAddress() {
        return serverAddress;
    }

    @Override
    public final String toString() {
        // Prints every field, the server key included, so a failure result shows null and 0 for
        // its unset fields.
        return "PointKeyResult{" +
                "result=" + errorCode +
                ", serverAddress=" + serverAddress +
                ", httpPort=" + httpPort +
                ", httpsPort=" + httpsPort +
                ", openServerKey=" + openServerKey +
                '}';
    }
}
