/*
 * Checks how InternalStorage moves banknote counts between boxes addressed by short id. A single
 * transfer takes its DenominationSet from the source box and adds it to the target. A transfer
 * that asks for more than the source holds is refused. A list of transfers, or a removal of
 * several denominations, is refused as a whole when any part lacks stock, and every box keeps its
 * count.
 */
package ru.torteza.storage.cash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.storage.io.VoidSerializator;

class InternalStorageTransferTest {

    @Test
    void aTransferMovesTheCountsOfItsSetBetweenBoxes() {
        InternalStorage storage = new InternalStorage(new VoidSerializator(), "test");
        // Only the source box is built; box 1 exists only as an id in the transfer, yet its count
        // reads back afterwards.
        BaseBox from = new BaseBox((short) 0, new BoxInfo(3, 100, 13), storage);
        Denomination rub100 = new Denomination(1, 0, 10000, "RUB");
        storage.add(from, rub100, 5);

        storage.transfer(new Transfer((short) 0, (short) 1, new DenominationSet(rub100, 2)));

        // Moving 2 of 5 leaves 3 in box 0 and puts 2 in box 1.
        assertEquals(3, storage.getCount((short) 0, rub100));
        assertEquals(2, storage.getCount((short) 1, rub100));
        // Box 0 now holds 3, so asking for 4 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> storage.transfer(new Transfer((short) 0, (short) 1, new DenominationSet(rub100, 4))));
    }

    @Test
    void aTransferOrRemovalThatLacksStockChangesNoBox() {
        InternalStorage storage = new InternalStorage(new VoidSerializator(), "test");
        BaseBox from = new BaseBox((short) 0, new BoxInfo(3, 100, 13), storage);
        Denomination rub100 = new Denomination(1, 0, 10000, "RUB");
        Denomination rub500 = new Denomination(2, 0, 50000, "RUB");
        storage.add(from, rub100, 5);
        storage.add(from, rub500, 1);
        // Insertion order puts the affordable 2 of rub100 first and the 2 of rub500, against a
        // stock of 1, second.
        Map<Denomination, Integer> counts = new LinkedHashMap<>();
        counts.put(rub100, 2);
        counts.put(rub500, 2);

        assertThrows(IllegalArgumentException.class, () -> storage.transfer(List.of(
                new Transfer((short) 0, (short) 1, new DenominationSet(rub100, 2)),
                new Transfer((short) 0, (short) 1, new DenominationSet(rub500, 2)))));
        assertThrows(IllegalArgumentException.class, () -> storage.remove((short) 0, counts));

        // Both calls failed on their second part, so matching counts here mean their first parts
        // were not applied either.
        assertEquals(5, storage.getCount((short) 0, rub100));
        assertEquals(1, storage.getCount((short) 0, rub500));
        assertEquals(0, storage.getCount((short) 1, rub100));
    }
}
