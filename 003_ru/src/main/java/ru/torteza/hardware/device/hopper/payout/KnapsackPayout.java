/*
 * Bounded knapsack over coin counts, measured in units of the smallest nominal. It fills a
 * dynamic-programming table one row per denomination, then backtracks to find how many coins of
 * each give the best final cell, then maps those counts back to denominations. All working arrays
 * are instance fields rebuilt by each call, so one instance must not run two computations at once.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.util.HashMap;
import java.util.Map;

public final class KnapsackPayout implements PayoutStrategy {
    /**
     * Row i covers the first i denominations and column j a capacity of j minimum-nominal units.
     * Row 0 is never written and stays zero.
     */
    private int[][] table;
    private int[] units;
    private int[] chosen;
    private int[] unitTotals;
    private int[] counts;
    private int itemCount;
    private int columnCount;
    private int minNominal;

    @Override
    public final Map<Denomination2, Integer> computePayout(Map<Denomination2, Integer> denominations, int sumPayout) {
        // When the stock is worth no more than the request, the input map itself is returned,
        // meaning pay everything. An empty map also ends here for a non-negative request, since
        // its sum is zero.
        if (!initTables(denominations, sumPayout)) {
            return denominations; // sumPayout >= sum(denomination)
        }
        fillTable();
        backtrack(itemCount - 1, columnCount - 1);
        return collectResult(denominations);
    }

    private void fillTable() {
        for (int i = 1; i < itemCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                table[i][j] = table[i - 1][j];
                // k runs from the most coins that fit, by stock or by capacity, down to 1. Each
                // coin uses units[i] columns and adds unitTotals[i] to the value.
                for (int k = min(counts[i], j / units[i]); k > 0; k--) {
                    table[i][j] = max(table[i][j], table[i - 1][j - k * units[i]] + unitTotals[i] * k);
                }
            }
        }
    }

    private void backtrack(int i, int j) {
        // Row 0 holds only zeros, so recursion stops before it could read row -1.
        if (table[i][j] == 0) {
            return;
        }
        if (table[i - 1][j] == table[i][j]) {
            backtrack(i - 1, j);
        } else {
            int k = 0;
            // Finds the smallest k that reproduces this cell from the row above. It ends because
            // fillTable built the cell from some such k.
            for (; table[i][j] != table[i - 1][j - k * units[i]] + unitTotals[i] * k; k++) {
            }
            backtrack(i - 1, j - k * units[i]);
            chosen[i] = k;
        }
    }

    private static int min(int a, int b) {
        return (a < b) ? a : b;
    }

    private static int max(int a, int b) {
        return (a > b) ? a : b;
    }

    private boolean initTables(Map<Denomination2, Integer> denominations, int sumPayout) {
        // Row 0 is the empty base row, so there is one more row than there are denominations.
        this.itemCount = denominations.size() + 1;
        this.minNominal = Integer.MAX_VALUE;

        int sum = 0;
        for (Map.Entry<Denomination2, Integer> entry : denominations.entrySet()) {
            if (minNominal > entry.getKey().getNominal()) {
                this.minNominal = entry.getKey().getNominal();
            }
            sum = sum + entry.getKey().getNominal() * entry.getValue();
        }

        if (sum <= sumPayout) {
            return false;
        } else {
            // Example: 4 coins of 5 and 3 of 10 against a request of 35 give sum 50 and
            // columnCount 35/5+1 = 8. Their units are 1 and 2, and their unitTotals 4 and 6.
            this.columnCount = sumPayout / this.minNominal + 1;
        }

        this.table = new int[itemCount][columnCount];
        this.chosen = new int[itemCount]; // chosen is initially filled with zeros

        this.unitTotals = new int[itemCount];
        this.counts = new int[itemCount];
        this.units = new int[itemCount];

        int i = 1;
        // Row i takes the i-th entry in the map's iteration order.
        for (Map.Entry<Denomination2, Integer> entry : denominations.entrySet()) {
            counts[i] = entry.getValue();
            units[i] = entry.getKey().getNominal() / this.minNominal;
            unitTotals[i] = counts[i] * units[i];
            i++;
        }
        return true;
    }

    private Map<Denomination2, Integer> collectResult(Map<Denomination2, Integer> denominations) {
        Map<Denomination2, Integer> output = new HashMap<Denomination2, Integer>();
        for (Map.Entry<Denomination2, Integer> entry : denominations.entrySet()) {
            for (int i = 1; i < itemCount; i++) {
                // Rows are matched back to denominations by nominal value, not by position. Only
                // non-zero counts are emitted, so unused denominations are absent from the result.
                if (units[i] * minNominal == entry.getKey().getNominal()) {
                    if (chosen[i] != 0) {
                        output.put(entry.getKey(), chosen[i]);
                    }
                }
            }
        }
        return output;
    }

}
