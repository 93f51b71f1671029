package ru.torteza.cash.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.currency.CurrencyRate;

/**
 * J14 (foreign-currency services): the rate of a service's currency comes from the references, the
 * service's own rate before the general one, and only rates already in force count. Every sum
 * screen asks for it.
 */
class CurrencyRateTest {

    @Test
    void serviceRateWinsOverTheGeneralOne(@TempDir Path dir) throws Exception {
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        long now = System.currentTimeMillis();
        CurrencyRate general = new CurrencyRate(new Date(now - 60000), "USD", 100, 9000);
        CurrencyRate own = new CurrencyRate(new Date(now - 60000), "USD", 100, 9200);
        own.setServiceId((short) 7);
        CurrencyRate tomorrow = new CurrencyRate(new Date(now + 86400000), "USD", 1, 100);
        ReferenceManager.getInstance().setCurrencyRates(new CurrencyRate[] {general, own, tomorrow});

        assertEquals(92.0, CurrencyConverter.findRate("USD", 7));
        assertEquals(90.0, CurrencyConverter.findRate("USD", 8));
        assertNull(CurrencyConverter.findRate("EUR", 7));
        assertEquals(1.0, CurrencyConverter.findRate(null, 7), "the terminal's own currency");
    }
}
