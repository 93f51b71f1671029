/*
 * Looks up payers from a field map, optionally with a timeout, then fetches a Calculation for one
 * PayerId taken from the response.
 */
package ru.torteza.srv.api.communal;

import java.util.Map;

import ru.torteza.srv.connector.ConnectorException;

public interface CommunalInterface {
    PayerResponse getPayerId(Map<String, String> form) throws ConnectorException;
    PayerResponse getPayerId(Map<String, String> form, int timeout) throws ConnectorException;
    Calculation getCalculations(PayerId payerId) throws ConnectorException;
}
