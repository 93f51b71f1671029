/*
 * Chooses how many notes of each denomination to pay with a bounded knapsack table over amounts
 * counted in units of the nominals' greatest common divisor. prepare keeps denominations no larger
 * than the sum, sorts them by nominal and sizes the arrays; fillTable finds the best weighted
 * values, traceback reads the chosen counts back, and collectSolution maps them to denominations.
 * All working state lives in fields that each call overwrites.
 */
package ru.torteza.payout.alg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Dynamic programming algorithm.
 */
public final class DynamicPayoutAlgorithm extends BasePayoutAlgorithm {
    /**
     * Row 0 stays zero as the base case; denominations occupy rows 1 to typeCount - 1 by rising
     * nominal.
     */
    private int[][] table;
    private int[][] choice;
    private int[][] weight;

    private int[] unit;
    private int[] solution;
    private int[] available;

    private int typeCount;
    private int capacity;
    private int gcd;
    private int mode;

    @Override
    public final DenominationSet doCalculate(Map<Denomination, Integer> presence, Restriction maxCellSize, int sum, int mode) {
        this.mode = mode;
        if (!prepare(presence, sum)) return new DenominationSet();
        fillTable();
        traceback();
        return collectSolution(presence);
    }

    private void fillTable() {
        for (int i = 1; i < typeCount; i++) {
            for (int j = 0; j < capacity; j++) {
                table[i][j] = table[i - 1][j];

                // table[i][j] is the best weighted value using the first i denominations within j
                // units; choice ends with the smallest count reaching that best, or stays 0 when
                // skipping this denomination is strictly better.
                int maxDenominations = Math.min(available[i], j / unit[i]);
                for (int c = maxDenominations; c > 0; c--) {
                    table[i][j] = Math.max(
                            table[i][j], table[i - 1][j - c * unit[i]] + weight[i][j - 1]
                            * c);
                    if (table[i][j] <= (table[i - 1][j - c * unit[i]] + weight[i][j - 1]
                            * c)) {
                        choice[i][j] = c;
                    }
                }
                // Each note chosen at column j lowers the per-note weight used at column j + 1 by
                // one percent, e.g. choice 10 leaves 90 percent of weight[i][0].
                if (j != 0) weight[i][j] = (int) (weight[i][0] * (1f - choice[i][j] / 100f));
            }
        }
    }

    private void traceback() {
        // Walks rows from the last down, taking the count at the first column equal to what
        // remains and subtracting that count's weighted value.
        int result = table[typeCount - 1][capacity - 1];
        int i = typeCount - 1;
        while (result != 0) {
            int j;
            for (j = 0; j < table[i].length; j++) {
                if (result == table[i][j]) {
                    solution[i] = choice[i][j];
                    break;
                }
            }
            result -= (solution[i] * weight[i][j - 1]);
            i--;
        }
    }

    private boolean prepare(Map<Denomination, Integer> presence, int sum) {
        this.typeCount = 1;
        int avg = 1;
        this.gcd = 1;

        List<Map.Entry<Denomination, Integer>> boxList = new ArrayList<Map.Entry<Denomination, Integer>>();

        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            if (entry.getKey().getNominal() <= sum) {
                boxList.add(entry);
                entry.getKey().getNominal();
                entry.getValue().intValue();
                if (typeCount == 1) this.gcd = entry.getKey().getNominal();
                else this.gcd = gcd(this.gcd, entry.getKey().getNominal());

                this.typeCount++;
                avg += entry.getValue();
            }
        }

        if (typeCount == 1) return false;
        // avg starts at 1, so counts 10, 20 and 30 give 61 / 3 = 20.
        avg /= typeCount - 1;

        Collections.sort(boxList, new DynamicPayoutAlgorithm.NominalComparator());

        // Nominals 100, 500 and 1000 with sum 1700 give gcd 100, capacity 18 and units 1, 5 and
        // 10.
        this.capacity = sum / gcd + 1;
        this.table = new int[typeCount][capacity];
        this.choice = new int[typeCount][capacity];
        this.solution = new int[typeCount];
        this.weight = new int[typeCount][capacity];

        this.available = new int[typeCount];
        this.unit = new int[typeCount];

        int temp = 1;
        for (Map.Entry<Denomination, Integer> entry : boxList) {
            available[temp] = entry.getValue();
            unit[temp] = entry.getKey().getNominal() / gcd;
            // Weight grows with stock: nominal 500 held 30 times against avg 20 gets 500 * 100 *
            // 1.2 = 60000.
            weight[temp][0] = (int) (entry.getKey().getNominal() * 100 * (1 + (((float) available[temp] - avg) * 0.4 / avg)));
            // Mode 2 scales every denomination but the largest by 1.3 - 0.25 / temp, skipping the
            // smallest when more than two are kept.
            if (mode == 2 && temp < boxList.size() && !(temp == 1 && boxList.size() > 2))
                weight[temp][0] *= (1.3 - 0.25 / temp);
            // Mode 1 scales the larger half by 1.3, e.g. only the third of three.
            if (mode == 1 && temp > (boxList.size() + 1) / 2) weight[temp][0] *= 1.3;
            temp++;
        }
        return true;
    }

    private DenominationSet collectSolution(Map<Denomination, Integer> presence) {
        DenominationSet result = new DenominationSet();
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < typeCount; i++) {
                // A denomination takes the first row with its nominal; solution holds note counts,
                // not units.
                if (unit[i] * gcd == entry.getKey().getNominal() && solution[i] != 0) {
                    result.add(entry.getKey(), solution[i]);
                    break;
                }
            }
        }
        return result;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    static final class NominalComparator implements Comparator {

        private static int compareNominals(Map.Entry<Denomination, Integer> o1, Map.Entry<Denomination, Integer> o2) {
            return o1.getKey().getNominal() - o2.getKey().getNominal();
        }

        @Override
        public final int compare(Object o, Object o1) {
            Map.Entry entry = (Map.Entry) o;
            Map.Entry entry2 = (Map.Entry) o1;
            Map.Entry pair = entry;
            return ((Denomination) entry.getKey()).getNominal() - ((Denomination) entry2.getKey()).getNominal();
        }
    }
}
