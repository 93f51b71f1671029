package ru.torteza.service.comission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.Sum;

class CommissionTest {

    /** A percent alone or a fixed value alone is a commission that is charged. */
    @Test
    void percentOrFixedValueAloneIsNotEmpty() {
        assertFalse(new Commission(1, "percent", CommissionType.Direct, 2.5).isEmpty());
        assertFalse(new Commission(2, "fixed", CommissionType.Direct, 0.0, new Sum(10.0)).isEmpty());
        assertTrue(new Commission(3, "none", CommissionType.Direct, 0.0).isEmpty());
    }
}
