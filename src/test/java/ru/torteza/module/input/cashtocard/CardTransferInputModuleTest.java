/*
 * Calls the static helper that fills a data map from a card transfer result, and checks the three
 * entries it puts there: the result itself, the income sum and the outcome sum.
 */
package ru.torteza.module.input.cashtocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cash.Sum;

class CardTransferInputModuleTest {

    @Test
    void transferDataCarriesAmountAndFeeForCardTransferModule() {
        OperationTransferResult r = new OperationTransferResult(10000L, "4111", new Date(), "1", "2", "3", "T1", "M1", null);
        // An amount of 10000 with an acquirer fee of 150 gives an outcome of 100.0 and an income
        // of 101.5. So both amounts are minor units divided by 100, and the fee is added on the
        // income side only.
        r.setAcquireFee(new Amount(null, null, null, 150L));
        Map<String, Object> data = new HashMap<String, Object>();

        CardTransferInputModule.putTransferData(data, r, null);

        assertSame(r, data.get("TRANSFER_RESUALT"));
        assertEquals(101.5, ((Sum) data.get("SUM_INCOME")).getSum(), 1e-9);
        assertEquals(100.0, ((Sum) data.get("SUM_OUTCOME")).getSum(), 1e-9);
    }
}
