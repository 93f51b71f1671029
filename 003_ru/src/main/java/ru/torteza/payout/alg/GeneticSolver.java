package ru.torteza.payout.alg;

import java.util.Map;
import java.util.Random;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Solver of the Knapsack problem (or Coin-change problem) by Genetic algorithm.
 */
public final class GeneticSolver extends BasePayoutAlgorithm {

    /**
     * The number of bits used to encode the count of each denomination.
     */
    private int[] bitWidths;

    /**
     * The nominal of each denomination.
     */
    private int[] nominals;

    /**
     * The available banknote count of each denomination.
     */
    private int[] counts;

    /**
     * The number of chromosomes in the original population.
     */
    private int populationSize;

    /**
     * Population as array.
     */
    private String[] population;

    /**
     * Number of the iterations (absolute population survival threshold).
     */
    private int generationCount;

    /**
     * Number of crossovers in one generation.
     */
    private int crossoverCount;

    /**
     * The probability of the mutation.
     */
    private double mutationRate;

    /**
     * The probability of surviving the chromosome of a better mutant globally.
     */
    private double keepBetterMutantProbability;

    /**
     * The probability that the best from the child and parent chromosomes survive.
     */
    private double keepChildProbability;

    /**
     * The current best chromosome found.
     */
    private String bestChromosome;

    /**
     * Target sum.
     */
    private int targetSum;

    /**
     * Dispense restriction.
     */
    private Restriction restriction;


    // <editor-fold desc="BasePayoutAlgorithm">
    @Override
    public final DenominationSet doCalculate(final Map<Denomination, Integer> presence,
            final Restriction restriction, final int sum, final int mode) {
        // init overwrites every field, so each call starts fresh, but one instance must not run
        // two calculations at once.
        init(presence, restriction, sum);
        // In each generation the children fill slots 70..109 and mutation covers all 110. The
        // tournament removes exactly 40 and compacts back to 70, and updateBest reads only those
        // 70.
        for (int i = 0; i < generationCount; i++) {
            crossover();
            mutate();
            tournament();
            updateBest();
        }
        return toDenominationSet(presence);
    }
    // </editor-fold>


    /**
     * Initialization.
     *
     * @param presence  Map denomination in count
     * @param restr     Dispense restriction
     * @param sum       Target sum
     */
    private void init(final Map<Denomination, Integer> presence, final Restriction restr, final int sum) {
        targetSum = sum;
        restriction = restr;
        mutationRate = 0.02;
        keepBetterMutantProbability = 0.99;
        keepChildProbability = 0.98;
        // All per-denomination arrays and the gene layout follow the iteration order of presence;
        // fitness and toDenominationSet assume the map is not changed in between.
        bitWidths = new int[presence.size()];
        nominals = new int[presence.size()];
        counts = new int[presence.size()];
        populationSize = 70;
        generationCount = 200;
        crossoverCount = 20;
        // There are 70 parents plus two children per crossover: 70 + 2 * 20 = 110 slots.
        population = new String[populationSize + 2 * crossoverCount];
        int i = 0;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            nominals[i] = entry.getKey().getNominal();
            // Gene width is the bit length of sum / nominal: sum 5000 with nominal 1000 gives 5 =
            // "101", 3 bits. A nominal above the sum gives "0", 1 bit, and a zero nominal throws
            // ArithmeticException.
            bitWidths[i] =
                    Integer.toBinaryString(targetSum / entry.getKey().getNominal()).length();
            counts[i] = entry.getValue();
            i++;
        }
        // generation of original population
        Random generator = new Random();
        for (int j = 0; j < populationSize; j++) {
            StringBuilder organism = new StringBuilder();
            for (int k = 0; k < counts.length; k++) {
                // generation of one chromosome
                StringBuilder temp = new StringBuilder();
                // The drawn count runs from 0 to the gene width, e.g. 0..3 for a 3-bit gene, not
                // up to the largest value the width can hold.
                temp.append(Integer.toBinaryString(generator.nextInt(bitWidths[k] + 1)));
                // Left-pad to the fixed width so genes can be cut apart by position alone.
                while (temp.length() < bitWidths[k]) {
                    temp.insert(0, "0");
                }
                organism.append(temp);
            }
            population[j] = organism.toString();
        }
        // Starts from a random member; updateBest replaces it only with a strictly fitter one.
        bestChromosome = population[generator.nextInt(populationSize)];
    }

    /**
     * Crossovers.
     */
    private void crossover() {
        // use population[0..currentPopulationSize] to crossover
        // children add on the population[currentPopulationSize...]
        int countParents = populationSize;
        for (int i = 0; i < crossoverCount; i++) {
            Random generator = new Random();
            // Parents are drawn only from the first countParents slots; used parents are swapped
            // behind that bound so later draws pick others. 20 rounds use up 40 of the 70, so the
            // bound stays positive.
            int father = generator.nextInt(countParents);
            int mother = generator.nextInt(countParents);
            // All chromosomes share one length, so the cut point fits both parents; point 0 makes
            // the children plain copies of the parents.
            int pointGen = generator.nextInt(population[father].length());
            String child = population[father].substring(0, pointGen);
            child += population[mother].substring(pointGen, population[mother].length());
            // Children of round i go to slots 70 + 2i and 70 + 2i + 1, filling the 40 extra slots.
            population[populationSize + (i << 1)] = child;
            child = population[mother].substring(0, pointGen);
            child += population[father].substring(pointGen, population[father].length());
            population[populationSize + ((i << 1) + 1)] = child;
            String swap = population[father];
            population[father] = population[countParents - 1];
            population[countParents - 1] = swap;
            swap = population[mother];
            population[mother] = population[countParents - 2];
            population[countParents - 2] = swap;
            countParents -= 2;
        }
    }

    /**
     * Mutation generation.
     */
    private void mutate() {
        Random generator = new Random();
        for (int i = 0; i < populationSize + 2 * crossoverCount; i++) {
            // The draw moves in steps of 0.01, so below 0.02 means only 0.00 and 0.01: a 2%
            // chance.
            if (generator.nextInt(100) / 100.0 < mutationRate) {
                // mutates
                // the choice of better for save
                String mutant = population[i];
                // Flips every bit; the 'x' placeholder keeps the second replace from undoing the
                // first.
                mutant = mutant.replace('1', 'x');
                mutant = mutant.replace('0', '1');
                mutant = mutant.replace('x', '0');
                if (fitness(mutant) < fitness(population[i])) {
                    if (generator.nextInt(100) / 100.0 > keepBetterMutantProbability) {
                        population[i] = mutant;
                    }
                } else {
                    // A mutant at least as fit replaces the original for draws 0.00..0.98, 99 of
                    // 100 values.
                    if (generator.nextInt(100) / 100.0 < keepBetterMutantProbability) {
                        population[i] = mutant;
                    }
                }
            }
        }
    }

    /**
     * Same bit flip as in mutate; the input must contain no 'x'.
     */
    private static String invert(final String victim) {
        String mutant;
        mutant = victim.replace('1', 'x');
        mutant = mutant.replace('0', '1');
        mutant = mutant.replace('x', '0');
        return mutant;
    }

    /**
     * The fitness function (target function and restrictions).
     *
     * @param victim The chromosome for analyze
     * @return Analyze fitness
     */
    private double fitness(final String victim) {
        // Slots emptied by the tournament score far below any real chromosome.
        if (victim == null) {
            return -10000000;
        }
        double sum = 0;
        int curr = 0, outSum = 0;
        int[] newCount = new int[counts.length];
        int totalCount = 0;
        for (int i = 0; i < counts.length; i++) {
            // Genes are read at a running offset with the same widths used to build them.
            newCount[i] = decode(victim.substring(curr, curr + bitWidths[i]));
            outSum += nominals[i] * newCount[i];
            newCount[i] = counts[i] - newCount[i];
            totalCount += counts[i] - newCount[i];
            // Taking more notes than are available rules the chromosome out.
            if (newCount[i] < 0) {
                return -10000000;
            }
            curr += bitWidths[i];
            sum += counts[i];
        }
        // <editor-fold desc="restrictions">
        outSum = targetSum - outSum;
        // Overpaying rules the chromosome out.
        if (outSum < 0) {
            return -10000000;
        }
        double ratingSum;
        // An exact payout scores 1000000; otherwise the score falls with the remainder, e.g. 500
        // left gives 100000 / 500 = 200.
        if (outSum == 0) {
            ratingSum = 1000000;
        } else {
            ratingSum = 100000 / (double) outSum;
        }
        // number of denomination
        sum /= newCount.length;
        double rating = 0;
        for (int i = 0; i < newCount.length; i++) {
            // A denomination left with no notes adds no factor; dividing by its zero count would
            // turn the product into NaN.
            if (newCount[i] == 0) {
                continue;
            }
            double sq = (sum) / ((double) newCount[i]);
            rating *= sq * sq * sq;
        }
        rating = 1 - rating;
        if (restriction.getMaxCount() < totalCount || sum > targetSum) {
            return -10000000;
        }
        // </editor-fold>
        rating = (1 - Math.abs(1 - rating)) * 1000000;
        return ratingSum + rating;
    }

    /**
     * Decode bitstring to integer.
     *
     * @param bits String consist of 1 and 0
     * @return Converted to integer string
     */
    private static int decode(final String bits) {
        int x = 0;
        for (int i = 0; i < bits.length(); i++) {
            // Subtracting 48 ('0') turns each character into its digit, most significant first:
            // "101" gives 4 + 0 + 1 = 5. The double sum is narrowed back to int by +=.
            x += (bits.charAt(i) - 48) * Math.pow(2, bits.length() - 1 - i);
        }
        return x;
    }

    /**
     * Tournament phase.
     */
    private void tournament() {
        // The pool shrinks by two per duel, from 110 down to 30 after 40 duels, so nextInt always
        // gets a positive bound.
        int duels = populationSize + 2 * crossoverCount;
        Random generator = new Random();
        // enough to carry out the crossoverCount
        for (int i = 0; i < 2 * crossoverCount; i++) {
            // <editor-fold desc="select">
            int rival1 = generator.nextInt(duels);
            // Each rival is swapped behind the shrinking bound so it cannot be drawn again; the
            // pair ends up at duels and duels + 1.
            duels--;
            String swap = population[rival1];
            population[rival1] = population[duels];
            population[duels] = swap;
            int rival2 = generator.nextInt(duels);
            duels--;
            swap = population[rival2];
            population[rival2] = population[duels];
            population[duels] = swap;
            // </editor-fold>
            // select the best of the best
            if (fitness(population[duels]) < fitness(population[duels + 1])) {
                if (generator.nextInt(100) / 100.0 < keepChildProbability) {
                    population[duels] = null;
                    continue;
                } else {
                    population[duels + 1] = null;
                }
            } else {
                if (generator.nextInt(100) / 100.0 < keepChildProbability) {
                    population[duels + 1] = null;
                    continue;
                } else {
                    population[duels] = null;
                }
            }
        }
        // compress population to remove the unnecessary
        compact();
    }

    /**
     * Compress population to remove the unnecessary.
     */
    private void compact() {
        // Shifts survivors to the front in order; 40 nulls leave exactly 70. Slots past that keep
        // stale references, which the next crossover overwrites.
        int kept = 0;
        for (int i = 0; i < populationSize + 2 * crossoverCount; i++) {
            if (population[i] != null) {
                population[kept] = population[i];
                kept++;
            }
        }
    }

    /**
     * Search for a solution to the knapsack, taking the best fitness.
     */
    private void updateBest() {
        double max = fitness(bestChromosome);
        // Only the first populationSize slots hold the compacted population.
        for (int i = 0; i < populationSize; i++) {
            double temp = fitness(population[i]);
            if (max < temp) {
                max = temp;
                bestChromosome = population[i];
            }
        }
    }

    /**
     * Converting into a sets of DenominationSet.
     *
     * @param presence Denomination in count
     * @return Denomination for dispense
     */
    private DenominationSet toDenominationSet(final Map<Denomination, Integer> presence) {
        DenominationSet out = new DenominationSet();
        int curr = 0;
        for (int i = 0; i < nominals.length; i++) {
            int countNom = decode(bestChromosome.substring(curr, curr + bitWidths[i]));
            curr += bitWidths[i];
            for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
                // Matched by nominal, so every denomination with that nominal receives the count;
                // zero counts are left out.
                if (entry.getKey().getNominal() == nominals[i] && (countNom != 0)) {
                    out.add(entry.getKey(), countNom);
                }
            }
        }
        return out;
    }

}
