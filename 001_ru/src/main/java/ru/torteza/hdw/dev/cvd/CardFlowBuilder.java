/*
 * Collects box flows for one dispense and builds a CardFlow stamped with the operation's session
 * and the dispenser's number and card type.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class CardFlowBuilder {

    private final UUID sessionId;
    private final int deviceNumber;
    private final CardType cardType;
    private final List<BoxFlow> boxFlows;

    public CardFlowBuilder(CardDispenser dispenser, DispenseOperation operation) {
        this.boxFlows = new LinkedList<>();
        this.sessionId = operation.getSessionId();
        this.deviceNumber = dispenser.getDeviceId().getNumber();
        this.cardType = dispenser.getCardType();
    }

    public CardFlowBuilder addBoxFlow(BoxFlow boxFlow) {
        this.boxFlows.add(boxFlow);
        return this;
    }

    /**
     * Throws IllegalArgumentException if no box flow was added; the builder's own list is handed
     * over, so a flow added after build also appears in the built CardFlow.
     */
    public CardFlow build() {
        return new CardFlow(sessionId, deviceNumber, cardType, boxFlows);
    }
}
