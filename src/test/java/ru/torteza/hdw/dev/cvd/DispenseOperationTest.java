package ru.torteza.hdw.dev.cvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DispenseOperationTest {

    @Test
    void driverReportsReachTheKiosksOperation() {
        OnlyDispenseOperation op = new OnlyDispenseOperation();
        op.onState(DispenseOperation.State.CardTaken);
        assertTrue(op.toString().contains("state=CardTaken"));

        List<String> checked = new ArrayList<>();
        DispenseOperation withChecker = new DispenseOperation() {
            @Override
            public BarcodeChecker getBarcodeChecker() {
                return checked::add;
            }

            @Override
            public void setState(State state) {
            }
        };
        withChecker.onBarcode("4600");
        assertEquals(List.of("4600"), checked);
    }
}
