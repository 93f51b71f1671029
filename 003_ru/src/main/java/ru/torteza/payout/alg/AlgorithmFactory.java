package ru.torteza.payout.alg;

/**
 * Factory of algorithms.
 */
public final class AlgorithmFactory {

    /**
     * Currently resolves to the greedy algorithm.
     */
    private static String defaultName = "default";

    private static String greedyName = "greedy";

    private static String geneticName = "genetic";

    private static String simplexName = "simplex";

    private static String dynamicName = "dynamic";

    /**
     * Prevent object creation.
     */
    private AlgorithmFactory() {
    }

    /**
     * Create algorithm.
     *
     * @param algorithm algorithm name
     * @return instance of strategy with {@code algorithm} name
     */
    public static BasePayoutAlgorithm create(final String algorithm) {
        // Names match case-sensitively; calling equals on the constant also handles a null name.
        if (greedyName.equals(algorithm)) {
            return new GreedySolver();
        }
        if (dynamicName.equals(algorithm)) {
            return new DynamicPayoutAlgorithm();
        }
        if (geneticName.equals(algorithm)) {
            return new GeneticSolver();
        }
        if (simplexName.equals(algorithm)) {
            return new SimplexSolver();
        }
        // Unknown or null names fall back to the greedy solver. Each call returns a new instance,
        // which matters because the genetic and simplex solvers keep per-call state in fields.
        return new GreedySolver();
    }

}
