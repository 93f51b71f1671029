package ru.torteza.cards.v2.module.impl;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.BankConnector;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.module.BankModuleBase;
import ru.torteza.cards.v2.module.BankModuleResultListener;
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

    @Override
    public void deposit(Map<String, String> data, BankModuleResultListener<OperationDepositResult> listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
