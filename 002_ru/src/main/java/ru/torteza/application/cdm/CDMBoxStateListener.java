/*
 * Turns each cash dispenser box state change into a BoxStatus report and sends it to the server at
 * once through the ClientInterface, with no buffering or filtering.
 */
package ru.torteza.application.cdm;

import java.util.Date;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.dev.cashdisp.BoxState;
import ru.torteza.hdw.dev.cashdisp.BoxStateListener;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.storage.cash.BoxId;

public class CDMBoxStateListener implements BoxStateListener {

    private ClientInterface clientInterface;

    public CDMBoxStateListener(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void onChange(BoxId boxId, BoxState boxState) {
        BoxStatus bst = new BoxStatus();
        bst.setBoxNumber(boxId.getBoxNumber());
        // The time stamp is the moment the notification arrives, not a time supplied with the
        // state.
        bst.setDate(new Date());
        bst.setDeviceClass(DeviceClass.CashDispenser.getCode());
        // Device number is always 0 here.
        bst.setDeviceNumber((short)0);
        bst.setStatus(boxState.getState());
        bst.setWarning(boxState.getFlags());
        clientInterface.sendDispenserBoxStatus(bst);
    }
}
