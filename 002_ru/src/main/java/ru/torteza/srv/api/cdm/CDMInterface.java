/*
 * Contract for pushing box infos, amounts and statuses as stub arrays; each call reports a boolean
 * and may fail with ConnectorException.
 */
package ru.torteza.srv.api.cdm;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;

public interface CDMInterface {
    boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException;
    boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException;
    boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException;
}
