/*
 * Merges the card, cash-back, communal, payment-hold, single-operation, bonus, payment-amount,
 * verification, file-download, ping and connector-service contracts into one connector type
 * without adding methods of its own; QueuedServerConnector implements it.
 */
package ru.torteza.srv.connector;

import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.srv.api.card.CardProcessor2;
import ru.torteza.srv.api.cbc.CashBackActivator;
import ru.torteza.srv.api.communal.CommunalInterface;
import ru.torteza.srv.api.operation.SingleOperationProcessor;
import ru.torteza.srv.api.oth.BonusService;
import ru.torteza.srv.api.oth.PaymentAmountProvider;
import ru.torteza.srv.api.payhold.PaymentHoldService;
import ru.torteza.srv.api.verify.VerifyInterface;

public interface ServerConnector2 extends
        Connector, CardProcessor2,
        CashBackActivator, CommunalInterface,
        PaymentHoldService, SingleOperationProcessor, BonusService,
        PaymentAmountProvider, VerifyInterface, FileDownloader, Pinger, ConnectorService {
}
