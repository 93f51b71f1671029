/*
 * Computes a payout as a linear program: maximise the paid amount, nominal times count summed,
 * while it stays within the target and each count stays within its stock. doCalculate builds one
 * shared tableau and pivots until no objective coefficient is negative. If a basic value is still
 * fractional, it adds Gomory cut rows and pivots on them, then reads counts back by matching row
 * labels to nominals. The helpers share the tableau, variableCount and rowCount fields, so
 * initTableau must run first.
 */
package ru.torteza.payout.alg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Algorithm shall find a solution to the Knapsack problem.<br>
 * The algorithm uses the Simplex method and Gomory cuts for fractional numbers.
 */
public final class SimplexSolver extends BasePayoutAlgorithm {

    /**
     * Column 0 holds row labels and row 0 column labels; columns 1..variableCount are the
     * variables, variableCount+1 the right-hand side, variableCount+2 scratch space for the ratio
     * test.
     */
    private double[][] tableau;

    private int variableCount;

    /**
     * Rows in use including the objective row, which stays last at rowCount-1; each Gomory cut
     * raises this by one.
     */
    private int rowCount;

    /**
     * Find a solution.
     *
     * @param presence Map denomination in count
     * @param restriction Restrictions
     * @param sum Target sum
     * @param mode Denomination change mode (not used)
     * @return Denomination for dispense, or null if the problem is unbounded
     */
    @Override
    public final DenominationSet doCalculate(final Map<Denomination, Integer> presence,
            final Restriction restriction, final int sum, final int mode) {
        initTableau(presence, sum);
        // checkFeasible gives FALSE while an improving column exists, TRUE at the optimum, and
        // null when a negative objective column has no positive entry, which ends the search with
        // null.
        Boolean feasible = checkFeasible();
        while (!feasible) {
            iterate();
            feasible = checkFeasible();
            if (feasible == null) {
                return null;
            }
        }
        boolean stop = true;
        for (int i = 1; i < variableCount + 2; i++) {
            double temp;
            // Same fractional test as isIntegral; one fractional value is enough to start the
            // cuts.
            temp = tableau[i][variableCount + 1] % 1;
            temp = BigDecimal.valueOf(temp).setScale(12, RoundingMode.HALF_UP).doubleValue();
            if (temp != 0) {
                stop = false;
                break;
            }
        }
        if (!stop) {
            addGomoryCuts(0);
        }
        return extractSolution(presence);
    }

    private void initTableau(final Map<Denomination, Integer> presence, final int sum) {
        variableCount = presence.size();
        // The fixed 200 rows hold the constraint rows, the objective row and any cut rows added
        // later.
        tableau = new double[200][variableCount + 4];
        rowCount = variableCount + 3;

        for (int i = 0; i < variableCount + 1; i++) {
            tableau[0][i] = i;
        }
        int col = 1;
        for (Denomination den : presence.keySet()) {
            // Column labels become the nominals, and row 1 is the constraint that the paid amount
            // stays within the target.
            tableau[0][col] = tableau[1][col] = den.getNominal();
            col++;
        }
        tableau[1][col] = sum;
        int entryRow = 2;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < variableCount + 1; i++) {
                // Each stock row puts 1 in the column whose nominal equals this denomination's,
                // bounding that count by the notes on hand.
                if (Math.abs(tableau[1][i] - entry.getKey().getNominal()) < 1e-8) {
                    tableau[entryRow][i] = 1;
                }
            }
            tableau[entryRow][variableCount + 1] = entry.getValue();
            entryRow++;
        }
        // Coefficients are the negated nominals, e.g. nominals 100 and 500 give -100 and -500, so
        // a negative entry marks a column that still raises the paid amount.
        tableau[variableCount + 2] = objectiveRow();
    }

    private Boolean checkFeasible() {
        boolean hasNegative = false;

        for (int i = 1; i < variableCount + 1; i++) {
            if (tableau[rowCount - 1][i] < 0) {
                hasNegative = true;
                for (int j = 1; j < variableCount + 2; j++) {
                    if (tableau[j][i] > 0) {
                        return Boolean.FALSE;
                    }
                }
            }
        }
        if (hasNegative) {
            return null;
        }
        return Boolean.TRUE;
    }

    private void iterate() {
        int col = findPivotColumn();
        int row = findPivotRow(col);
        pivot(row, col);
    }

    private int findPivotColumn() {
        double min = 0;
        int col = 0;
        for (int i = 1; i < variableCount + 1; i++) {
            // The most negative coefficient enters the basis; column 0 is returned if none is
            // negative.
            if (tableau[rowCount - 1][i] < min) {
                min = tableau[rowCount - 1][i];
                col = i;
            }
        }
        return col;
    }

    private int findPivotRow(final int col) {
        int row = 0;
        for (int i = 1; i < rowCount - 1; i++) {
            if (tableau[i][col] > 0) {
                // Ratio test: rows with a non-positive entry get 0 and are skipped; a zero ratio
                // qualifies, and row 0 is returned if no row qualifies.
                tableau[i][variableCount + 2] =
                        tableau[i][variableCount + 1] / tableau[i][col];
            } else {
                tableau[i][variableCount + 2] = 0;
            }
    }

        // Example: right-hand side 370 over entry 100 gives ratio 3.7; the smallest ratio wins and
        // the first row keeps ties.
        double min = Integer.MAX_VALUE;

        for (int i = 1; i < rowCount - 1; i++) {
            if (tableau[i][col] > 0 && tableau[i][variableCount + 2] >= 0 && tableau[i][variableCount + 2] < min) {
                min = tableau[i][variableCount + 2];
                row = i;
            }
        }
        return row;
    }

    private double[] objectiveRow() {
        double[] func = new double[variableCount + 3];

        for (int i = 2; i < variableCount + 2; i++) {
            func[i - 1] = -1 * tableau[1][i - 1];
        }
        return func;
    }

    private boolean isIntegral() {
        for (int i = 1; i < variableCount + 2; i++) {
            double temp;
            temp = tableau[i][variableCount + 1] % 1;
            // A fractional part rounding to zero at 12 places counts as integral, e.g.
            // 4.0000000000001 passes but 3.5 does not.
            temp = BigDecimal.valueOf(temp).setScale(12, RoundingMode.HALF_UP).doubleValue();
            if (temp != 0) {
                return false;
            }
        }
        return true;
    }

    private void pivot(final int row, final int col) {
        double elem;
        // Swapping labels records that the column variable is now basic in this row and the row
        // variable now owns the column.
        elem = tableau[0][col];
        tableau[0][col] = tableau[row][0];
        tableau[row][0] = elem;
        elem = tableau[row][col];
        for (int i = 1; i < rowCount; i++) {
            for (int j = 1; j < variableCount + 2; j++) {
                if (i == row || j == col) {
                    continue;
                }
                // Exchange-form update: entries outside the pivot row and column lose a_ic*a_rj/p,
                // then the pivot row is divided by p, the pivot column by -p, and the pivot
                // becomes 1/p.
                tableau[i][j] -= tableau[i][col] * tableau[row][j] / elem;
            }
        }
        for (int i = 1; i < variableCount + 3; i++) {
            tableau[row][i] /= elem;
        }

        for (int i = 1; i < rowCount; i++) {
            tableau[i][col] /= -elem;
        }

        tableau[row][col] = 1 / elem;

        // Rounding to 12 places keeps floating noise from making integral values look fractional
        // in later tests.
        for (int i = 1; i < rowCount; i++) {
            for (int j = 1; j < variableCount + 2; j++) {
                tableau[i][j] = BigDecimal.valueOf(tableau[i][j]).
                        setScale(12, RoundingMode.HALF_UP).doubleValue();
            }
        }
    }

    private DenominationSet extractSolution(final Map<Denomination, Integer> presence) {
        DenominationSet out = new DenominationSet();
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < rowCount; i++) {
                // Only rows labelled with this nominal hold its count; values are rounded to 2
                // places then truncated, so 2.999 becomes 3.
                if (Math.abs(tableau[i][0] - entry.getKey().getNominal()) < 1e-7) {
                    if (tableau[i][variableCount + 1] != 0) {
                        out.add(entry.getKey(), BigDecimal.valueOf(tableau[i][variableCount + 1])
                                .setScale(2, RoundingMode.HALF_UP).intValue());
                    }
                }
            }
        }
        return out;
    }

    private void addGomoryCuts(final int row) {
        // For a cut or negated row, pivot on its smallest entry, the first column on ties.
        if (row != 0) {
            double min = tableau[row][1];
            int indexCol = 1;
            for (int i = 2; i < variableCount + 1; i++) {
                if (tableau[row][i] < min) {
                    min = tableau[row][i];
                    indexCol = i;
                }
            }
            pivot(row, indexCol);
        }

        int edge;
        double[] addRow = new double[variableCount + 3];

        int i = 0;
        for (; i < rowCount; i++) {
            double temp = tableau[i][variableCount + 1] % 1;
            temp = BigDecimal.valueOf(temp).setScale(12, RoundingMode.HALF_UP).doubleValue();
            // Finds the first labelled row with a fractional right-hand side; without one the
            // solution is integral and recursion ends.
            if (temp != 0 && tableau[i][0] != 0) {
                break;
            }
        }

        if (i == rowCount) {
            return;
        }

        edge = (int) tableau[i][variableCount + 1];

        if (edge != 0) {
            // The objective row moves down one slot and the cut takes its old place just above it.
            tableau[rowCount] = tableau[rowCount - 1];
            tableau[rowCount - 1] = tableau[rowCount - 2];

            for (int j = 1; j < variableCount + 1; j++) {
                addRow[j] = -1 * tableau[i][j];
            }

            // The cut is the negated source row with right-hand side edge minus value, e.g. value
            // 3.4 truncates to edge 3 and gives -0.6.
            addRow[variableCount + 1] = edge - tableau[i][variableCount + 1];
            tableau[rowCount - 1] = addRow;
            rowCount += 1;

            // After the increment the cut sits at rowCount-2; recursion pivots on it and then
            // seeks the next fractional row.
            addGomoryCuts(rowCount - 2);
        } else {
            // With a value below 1 in magnitude no row is added; the source row is negated in
            // place and pivoted on instead.
            for (int j = 1; j < variableCount + 2; j++) {
                tableau[i][j] = -1 * tableau[i][j];
            }
            addGomoryCuts(i);
        }
    }

}
