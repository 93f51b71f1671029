package ru.torteza.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;

class CommissionCalculatorTest {

    /** A flat 2% with no minimum or maximum: a 1020 limit leaves 1000 to pay in. */
    @Test
    void limitOfAFlatCommissionWithoutBounds() {
        Commission commission = new Commission(1, "flat", CommissionType.Direct, 2.0);
        assertEquals(100000, CommissionCalculator.calcLimitSum(new Sum(1020.0), commission, new Date(), "CASH").getBasicSum());
    }

    /** A zero-percent step without a fixed value at exactly the trade amount costs nothing. */
    @Test
    void zeroStepWithoutFixedValueGivesTheTrade() {
        Commission commission = new Commission(1, "steps", CommissionType.Direct, 0.0);
        TreeSet<CommissionStep> steps = new TreeSet<>();
        steps.add(new CommissionStep(new Sum(100.0), 0.0, null));
        commission.setSteps(steps);
        assertEquals(10000, CommissionCalculator.calcOperCommissionFlagged(new Sum(100.0), commission, null, null,
                new Date(), "CASH", true, null, false).getBasicSum());
    }
}
