/*
 * Checks the BoxStorage rules for putting banknotes into boxes and taking them out. Boxes are
 * dynamic proxies, and the serializator keeps its last written object in memory. A box with no
 * features takes one refill of a single denomination. Features 4 and 32 together allow repeated
 * and mixed refills that add up. Feature 64 refuses a refill of R100. A removal or transfer that
 * lacks stock for any denomination must leave every box as it was.
 */
package ru.torteza.storage.cash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.storage.io.Serializator;

class BoxStorageTest {

    private static final Denomination R100 = new Denomination(1, 0, 10000, "RUB");
    private static final Denomination R500 = new Denomination(2, 0, 50000, "RUB");

    private static BoxStorage storage() {
        // In-memory Serializator: readObject returns whatever writeObject last stored, so no file
        // is needed.
        return new BoxStorage(new Serializator() {
            private Object stored;

            @Override
            public void writeObject(Serializable object) {
                stored = object;
            }

            @Override
            public Object readObject() {
                return stored;
            }

            @Override
            public void close() {
            }
        }, "test");
    }

    /**
     * Only the features argument varies here; the other BoxInfo values are 0 and null. Every proxy
     * reports id 1, so all boxes made here share one slot in a storage.
     */
    private static Box box(int features) {
        BoxInfo info = new BoxInfo(0, null, features);
        return (Box) Proxy.newProxyInstance(Box.class.getClassLoader(), new Class<?>[] {Box.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getId" -> (short) 1;
                    case "getBoxInfo" -> info;
                    case "toString" -> "box1";
                    // Any other Box method throws, so a test fails as soon as BoxStorage uses more
                    // of the Box interface than these three calls.
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    /**
     * Returns a mutable HashMap so a caller can add a second denomination, as the mixed-refill
     * case does.
     */
    private static Map<Denomination, Integer> counts(Denomination d, int n) {
        Map<Denomination, Integer> m = new HashMap<>();
        m.put(d, n);
        return m;
    }

    @Test
    void refillFollowsTheBoxFeatures() throws Exception {
        BoxStorage s = storage();
        Box single = box(0);
        Map<Denomination, Integer> two = counts(R100, 1);
        two.put(R500, 1);
        // A box with no features refuses a refill that carries two denominations.
        assertThrows(WrongOperationException.class, () -> s.refill(single, two));
        s.refill(single, counts(R100, 3));
        // After one refill, a second is refused even with the same denomination.
        assertThrows(WrongOperationException.class, () -> s.refill(single, counts(R100, 2)));

        BoxStorage t = storage();
        // With features 4 and 32 the box takes refill after refill, in different denominations,
        // and counts add up: 3 + 2 = 5 for R100.
        Box multi = box(4 | 32);
        t.refill(multi, counts(R100, 3));
        t.refill(multi, counts(R100, 2));
        t.refill(multi, counts(R500, 1));
        assertEquals(5, t.getCount((short) 1, R100));
        assertEquals(1, t.getCount((short) 1, R500));
    }

    @Test
    void featureSixtyFourTakesOnlyTypeOneDenominations() {
        assertThrows(IllegalArgumentException.class, () -> storage().refill(box(64), counts(R100, 1)));
    }

    @Test
    void aRemovalOrTransferThatLacksStockChangesNoBox() {
        BoxStorage s = storage();
        s.add(box(0), R100, 5);
        s.add(box(0), R500, 1);
        // Insertion order matters: R100's 2 fits the stock of 5, then R500's 2 exceeds the stock
        // of 1, so the failure comes after a step that alone would succeed.
        Map<Denomination, Integer> both = new LinkedHashMap<>();
        both.put(R100, 2);
        both.put(R500, 2);

        assertThrows(IllegalArgumentException.class, () -> s.removeCounts((short) 1, both));
        assertThrows(IllegalArgumentException.class, () -> s.applyTransfers(List.of(
                new Transfer((short) 1, (short) 2, new DenominationSet(R100, 2)),
                new Transfer((short) 1, (short) 2, new DenominationSet(R500, 2)))));

        // Unchanged counts and an empty box 2 show that neither call kept its affordable first
        // part.
        assertEquals(5, s.getCount((short) 1, R100));
        assertEquals(1, s.getCount((short) 1, R500));
        assertEquals(0, s.getCount((short) 2, R100));
    }
}
