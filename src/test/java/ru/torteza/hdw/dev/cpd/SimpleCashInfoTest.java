package ru.torteza.hdw.dev.cpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.Sum;

class SimpleCashInfoTest {

    @Test
    void holdsTheDaemonsAndTheKiosksDenominations() {
        SimpleCashInfo info = new SimpleCashInfo();
        info.addDenomination(new Denomination(new Sum(1000, "RUB"), true));
        info.addDenomination(new Denomination(new Sum(5000, "RUB"), false));
        info.addDenomination(new ru.torteza.hardware.currency.Denomination(1, 0, 100, "USD"));

        assertTrue(info.supportsCurrency("RUB") && info.supportsCurrency("USD"));
        // notes before coins
        assertEquals(false, info.getDenominations().first().isCoin());
        assertEquals(1, info.getDenominations("USD").size());
        assertEquals(0, info.getDenominations("RUB").size());
    }
}
