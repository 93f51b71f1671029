/*
 * Contract of a card dispenser device: the card type it holds, the specifications of its boxes,
 * listeners told of card flows, and the dispense call that runs one operation.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.List;

import ru.ralriro.model.hardware.BoxSpecificationDto;
import ru.torteza.hdw.base.Device;

public interface CardDispenser extends Device {

    enum Module {Barcode, Rfid}

    CardType getCardType();

    List<BoxSpecificationDto> getBoxSpecifications();

    void addListener(CardFlowListener listener);

    void dispense(DispenseOperation dispenseOperation) throws DispenseException;

    CvdDescriptor getDescriptor();
}
