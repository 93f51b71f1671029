/*
 * Contract for a card processor. init hands over the UI and emergency listeners, the PIN provider,
 * the card reader and the PAN filter. preProcess and process each return card data or an error,
 * process for a given operation id and server descriptor, and finish receives the server result.
 */
package ru.torteza.cards.v2.processor;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationDescriptor;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.pincode.PincodeProvider;

public interface CardProcessor
{
    void init(UserInterfaceEventListener uiListener, EmergencyEventListener emListener, PincodeProvider pincodeProvider, CardReader cardReader, PanFilter panFilter);

    CardModuleResult<CardData> preProcess();

    CardModuleResult<CardData> process(long operationID, ServerConnectorOperationDescriptor descriptor);

    void finish(ServerConnectorResult result);
}
