/*
 * JAXB request pairing one payment operation with the card cover chosen for it, both as child
 * elements of cardRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.card.CardCover;

/**
 * Request of a card operation: the payment and the card chosen.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cardRequest")
public class CardRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "operation")
    private OperationStub operation;

    @XmlElement(name = "cardCover")
    private CardCover cardCover;

    /**
     * JAXB uses the no-argument constructor when unmarshalling, and the fields are then filled
     * from the elements.
     */
    public CardRequest() {
    }

    /**
     * Stores both references as given. Either may be null, and a null one is simply left out of
     * the XML.
     */
    public CardRequest(OperationStub operation, CardCover cardCover) {
        this.operation = operation;
        this.cardCover = cardCover;
    }

    public OperationStub getOperation() {
        return operation;
    }

    public void setOperation(OperationStub operation) {
        this.operation = operation;
    }

    public CardCover getCardCover() {
        return cardCover;
    }

    public void setCardCover(CardCover cardCover) {
        this.cardCover = cardCover;
    }

    @Override
    public String toString() {
        return "CardRequest{" + "operation=" + operation + ", cardCover=" + cardCover + '}';
    }
}
