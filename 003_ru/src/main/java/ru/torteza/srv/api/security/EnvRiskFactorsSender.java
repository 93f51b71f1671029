package ru.torteza.srv.api.security;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Callers get either a boolean result or a ConnectorException from sending.
 */
public interface EnvRiskFactorsSender {

    /**
     * Отправка информации о средствах эмуляции COM-портов
     */
    boolean sendEnvRiskFactors(EnvRiskFactors riskFactors) throws ConnectorException;
}
