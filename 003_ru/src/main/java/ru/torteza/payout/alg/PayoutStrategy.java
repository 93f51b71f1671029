package ru.torteza.payout.alg;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Interface of algorithms able to solve payout problem.
 */
public interface PayoutStrategy {

    /**
     * Values for the mode argument of compute. GreedySolver, GeneticSolver and SimplexSolver never
     * read it.
     */
    int MODE_FIRST  = 0;

    int MODE_SECOND = 1;

    int MODE_THIRD  = 2;

    /**
     * Calculate payout.
     *
     * @param presence Map denomination in count
     * @param restriction Restrictions
     * @param sum Target sum (payout amount)
     * @param mode Denomination change mode
     * @return Denominations for payout
     */
    DenominationSet compute(Map<Denomination, Integer> presence, Restriction restriction, int sum, int mode);

    /**
     * Calculate payout.
     *
     * @param presence Map denomination in count
     * @param restriction Restrictions
     * @param sum Target sum (payout amount)
     * @return Denominations for payout
     */
    DenominationSet compute(Map<Denomination, Integer> presence, Restriction restriction, int sum);

}
