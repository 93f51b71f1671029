/*
 * Contract for card-handling processors. init supplies the listeners, PIN pad, card reader and PAN
 * filter; preProcess and process return card data paired with an error code; finish receives the
 * server's operation result.
 */
package ru.torteza.cards.v2.processor;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationDescriptor;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.pincode.PinPad;

public interface CardProcessor {

    /**
     * AbstractProcessor stores these collaborators and clears all card-session state, cached PIN
     * block included.
     */
    void init(UserInterfaceEventListener uiListener, EmergencyEventListener emListener, PinPad pinProvider, CardReader cardReader, PanFilter panFilter);

    CardModuleResult<CardData> preProcess();

    CardModuleResult<CardData> process(long entryMode, ServerConnectorOperationDescriptor operationDescriptor);

    void finish(ServerConnectorResult operationResult);
}
