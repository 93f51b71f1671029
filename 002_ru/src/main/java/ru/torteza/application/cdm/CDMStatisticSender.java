/*
 * Keeps the server's view of dispenser box contents current. At construction it reports every
 * denomination of every box in the Store, and after that each store event re-reports the affected
 * boxes. Every report goes through onChange(int, Denomination), which reads the count the Store
 * holds now, not the change the event carries, so an event only chooses which box and denomination
 * to resend. Box ids from events are mapped to array positions with indexOf.
 */
package ru.torteza.application.cdm;

import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Collection;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.cash.StoreListener;
import ru.torteza.storage.cash.Transfer;

/**
 * Выдает статистику диспенсера серверу.
 */
public class CDMStatisticSender implements StoreListener {

    private Store store;

    private ClientInterface clientInterface;

    public CDMStatisticSender(ClientInterface clientInterface, Store store) {
        this.clientInterface = clientInterface;
        this.store = store;

        // The initial pass runs inside the constructor, so the full snapshot is sent before this
        // object can be registered for events.
        for (Box box : store.getBoxes()) {
            for (Denomination d : box.getCounts().keySet()) {
                onChange(indexOf(box.getId()), d);
            }
        }
    }

    public void onChange(int boxIndex, Denomination denomination) {
        Box[] boxes = store.getBoxes();
        BoxAmount ba = new BoxAmount();
        ba.setBoxNumber(boxes[boxIndex].getId());
        ba.setType(denomination.getType());
        ba.setAmount(boxes[boxIndex].getCounts().get(denomination));
        ba.setDeviceClass(DeviceClass.CashDispenser.getCode());
        ba.setDeviceNumber((short) 0);
        clientInterface.sendDispenserBoxAmount(ba);
    }

    @Override
    public void onTransfers(List<Transfer> transfers) {
        for (Transfer t : transfers) {
            for (Denomination d : t.getCounts().getCounts().keySet()) {
                // A transfer touches two boxes, so both are re-reported for each denomination it
                // moved.
                onChange(indexOf(t.getBoxFrom()), d);
                onChange(indexOf(t.getBoxTo()), d);
            }
        }
    }

    @Override
    public void onCollect(Collection collection) {
        for (Denomination d : collection.getCounts().keySet()) {
            onChange(indexOf(collection.getBoxId()), d);
        }
    }

    @Override
    public void onRefill(Box box, Map<Denomination, Integer> counts) {
        for (Denomination d : counts.keySet()) {
            onChange(indexOf(box.getId()), d);
        }
    }

    @Override
    public void onChange(short boxId, Map<Denomination, Integer> counts) {
        for (Denomination d : counts.keySet()) {
            onChange(indexOf(boxId), d);
        }
    }

    /**
     * Linear search over the boxes that returns -1 when no box has that id, so callers must pass
     * ids present in the store.
     */
    private int indexOf(int boxId) {
        Box[] boxes = store.getBoxes();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].getId() == boxId) {
                return i;
            }
        }
        return -1;
    }
}
