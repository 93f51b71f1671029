package ru.torteza.cards.v2.module.impl;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.BankConnector;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModuleBase;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.BankModuleResultProxy;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;

/**
 * Default implementation of the bank module
 */
public class BankModuleDefault extends BankModuleBase {
    /**
     * Created only by CardModuleDefault.getBankModule, and only when the server connector supplies
     * a non-null BankConnector. All arguments pass straight to BankModuleBase.
     */
    public BankModuleDefault(BankConnector bc, UserInterfaceEventListener uiListener, ServerConnector serverConnector, Logger log) {
        super(bc, uiListener, serverConnector, log);

    }

    /**
     * Asks the user interface for the cash (the finance operation), then sends the deposit to the
     * card number the form's values hold under "PAN"; the host's answer goes to the listener. A
     * cancelled cash request ends with ERROR_USER_CANCEL.
     */
    @Override
    public void deposit(final Map<String, String> data, BankModuleResultListener<OperationDepositResult> listener) {
        final BankModuleResultProxy<OperationDepositResult> proxy = new BankModuleResultProxy<OperationDepositResult>(listener);
        startThread("Deposit", proxy, new Runnable() {
            @Override
            public void run() {
                FinanceOperation op = getFinanceOperation(false);
                if (op == null) {
                    return;
                }
                canCancel = false;
                ServerConnectorOperationResult<OperationDepositResult> res = bc.deposit(op, data == null ? null : data.get("PAN"), null);
                log.info("Deposit result: " + res);
                if (res.getError() == ServerConnectorError.OK) {
                    proxy.onResult(res.getData(), null);
                } else {
                    proxy.onError(BankModuleError.ERROR_MODULE, res.getText());
                }
            }
        });
    }
}
