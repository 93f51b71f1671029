package ru.torteza.hdw.dev.cpd.cashin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.storage.io.Serializator;

class CashAcceptorDriverTest {

    private static final Serializator MEMORY = new Serializator() {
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
    };

    /** A bill validator (device class 3) with no port: only the stacking path of the base runs. */
    private static class Validator extends CashAcceptorDriver {
        Validator() {
            super(new DeviceId((short) 3, "test"), null, MEMORY, LoggerFactory.getLogger("test"));
        }

        @Override
        protected int getBoxNumber() {
            return 1000;
        }

        @Override
        protected void runLoop() {
        }

        void stack(Denomination d) {
            processDenomination(d);
        }
    }

    @Test
    void stackedBillsAreCountedIntoBoxZero() {
        Validator v = new Validator();
        Denomination r100 = new Denomination(1, 0, 10000, "RUB");
        v.stack(r100);
        v.stack(r100);
        // A coin (type 1) is not this bill validator's: it is not counted.
        v.stack(new Denomination(2, 1, 500, "RUB"));
        assertEquals(2, v.getDenominationCount());
        assertEquals(Integer.valueOf(2), v.getCashBoxes().getBoxes()[0].getCounts().get(r100));
    }
}
