/*
 * Computes how many coins of each denomination to pay for a requested sum by running a simplex
 * method over a dense double tableau, then adding Gomory cuts if the optimum is fractional.
 * computePayout calls setup first, alternates isFeasible and runPivotStep until no objective entry
 * is negative, runs addGomoryCut when isIntegral fails, and reads the result back through
 * extractSolution. Every step reads and writes the shared tableau, varCount and rowCount fields,
 * so one instance holds one computation at a time. The objective maximises the paid value, capped
 * by the sum and by each denomination's count.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SimplexSolver implements PayoutStrategy {
    /**
     * Row 0 holds column labels and column 0 holds row labels, and pivots swap them. Columns 1 to
     * varCount hold coefficients, varCount + 1 holds the right-hand side and varCount + 2 is ratio
     * scratch. The fixed 500 by 150 size bounds the number of denominations and of added cut rows.
     */
    private double[][] tableau;
    /**
     * rowCount - 1 is the objective row, and it stays so after cuts, because addGomoryCut moves
     * the objective down before incrementing rowCount.
     */
    private int varCount, rowCount;

    @Override
    public final Map<Denomination2, Integer> computePayout(
            Map<Denomination2, Integer> availableCoins,
            int sum) {

        // Example: nominals 5 and 2 with counts 1 and 3, and sum 7. The first pivot takes column 5
        // at its count row, since ratio 1 beats 7/5. The second takes column 2 at the value row,
        // leaving 1 and 1 as basic values and 7 as the objective, so one coin of each is paid.
        setup(availableCoins, sum);
        Boolean feas = isFeasible();
        /* базисное решение допустимо или недопустимо
        null значение feas означает, что функция F не ограниченна*/


        while (!feas) {
            runPivotStep();
            feas = isFeasible();
            if (feas == null) { // функция не ограниченна
                return null;
            }
        }


        if (!isIntegral()) {
            addGomoryCut(0);

        }
        return extractSolution(availableCoins);
    }

    private void setup(Map<Denomination2, Integer> hopper1, int sum) {
        Iterator entries = hopper1.entrySet().iterator();
        Map.Entry thisEntry = null;
        varCount = hopper1.size();
        tableau = new double[500][150];
        rowCount = varCount + 3; //Количество номиналов + один ряд для F функции + ряд для X + последняя строка для отношения
        //Записываем номиналы в ячейки [0][k] и [1][k], начиная с ячейки [0][1] - [1][1].
        for (int k = 0; k < varCount + 1; k++) {
            tableau[0][k] = k;
        }
        int k = 1;
        while (entries.hasNext()) {
            thisEntry = (Map.Entry) entries.next();
            tableau[1][k] = ((Denomination2) thisEntry.getKey()).getNominal();
            tableau[0][k] = ((Denomination2) thisEntry.getKey()).getNominal();
            k++;
        }
        tableau[1][k] = sum;

        entries = hopper1.entrySet().iterator();
        k = 2;
        while (entries.hasNext()) {
            thisEntry = (Map.Entry) entries.next();
            for (int j = 1; j < varCount + 1; j++)
                if (tableau[1][j] == ((Denomination2) thisEntry.getKey()).getNominal())
                    tableau[k][j] = 1;
            tableau[k][varCount + 1] = (Integer) thisEntry.getValue();
            k++;
        }
        tableau[varCount + 2] = buildObjective();

    }

    private Boolean isFeasible() {
        boolean feas = false;

        // Returns FALSE as soon as a negative objective column has a positive entry in rows 1 to
        // varCount + 1. It returns null only when every negative column has none, and TRUE when no
        // entry is negative.
        for (int i = 1; i < varCount + 1; i++) {
            if (tableau[rowCount - 1][i] < 0) {
                feas = true;
                for (int j = 1; j < varCount + 2; j++) {
                    if (tableau[j][i] > 0) {
                        return Boolean.FALSE;
                    }
                }
            }
        }

        if (feas) return null;

        else return Boolean.TRUE;

    }

    private void runPivotStep() {
        int columnIndex;
        int rowIndex;
        columnIndex = findPivotColumn();
        rowIndex = findPivotRow(columnIndex);
        pivot(rowIndex, columnIndex);
    }

    private int findPivotColumn() {
        double min = 0;
        int indexcol = 0;
        // Returns the most negative entry, with ties keeping the leftmost column. A result of 0
        // cannot reach runPivotStep, because that method runs only after isFeasible has returned
        // FALSE.
        for (int i = 1; i < varCount + 1; i++) {
            if (tableau[rowCount - 1][i] < min) {
                min = tableau[rowCount - 1][i];
                indexcol = i;
            }
        }

        return indexcol;
    }

    /**
     * Ratio test: column varCount + 2 holds rhs / entry for positive entries. Rows with a positive
     * entry and a non-negative ratio qualify, including rhs 0. Returns 0 when no row qualifies.
     */
    private int findPivotRow(int indexcol) {
        double min;

        int indexrow = 0;

        for (int i = 1; i < rowCount - 1; i++) {
            if (tableau[i][indexcol] > 0) {
                tableau[i][varCount + 2] = tableau[i][varCount + 1] / tableau[i][indexcol];
            } else tableau[i][varCount + 2] = 0;
        }

        min = Integer.MAX_VALUE;
        for (int i = 1; i < rowCount - 1; i++) {
            if (tableau[i][indexcol] > 0 && tableau[i][varCount + 2] >= 0 && tableau[i][varCount + 2] < min) {
                min = tableau[i][varCount + 2];
                indexrow = i;
            }
        }
        return indexrow;
    }

    private double[] buildObjective() {
        double[] func = new double[varCount + 3];
        for (int i = 2; i < varCount + 2; i++) {
            func[i - 1] = -1 * tableau[1][i - 1];
        }
        return func;
    }

    private boolean isIntegral() {
        double temp;
        for (int i = 1; i < varCount + 2; i++) {

            temp = new BigDecimal(tableau[i][varCount + 1] % 1.0).setScale(12, RoundingMode.HALF_UP).doubleValue();

            if (temp != 0) {
                return false;
            }
        }
        return true;
    }

    private void pivot(int rowIndex, int columnIndex) {

        double elem = tableau[0][columnIndex];

        tableau[0][columnIndex] = tableau[rowIndex][0];
        tableau[rowIndex][0] = elem;

        elem = tableau[rowIndex][columnIndex];
        // Rectangle rule on all cells outside the pivot row and column. It must run before the
        // divisions below, because it reads the unscaled pivot row and column.
        for (int i = 1; i < rowCount; i++) {
            for (int j = 1; j < varCount + 2; j++) {
                if (i != rowIndex && j != columnIndex) {
                    tableau[i][j] -= (tableau[i][columnIndex] * tableau[rowIndex][j] / elem);
                }
            }
        }

        // Dividing the row by the pivot, dividing the column by its negation and setting the pivot
        // cell to its reciprocal completes the exchange. After it, the leaving variable owns the
        // pivot column.
        for (int i = 1; i < varCount + 3; i++) {
            tableau[rowIndex][i] /= elem;
        }

        for (int i = 1; i < rowCount; i++) {
            tableau[i][columnIndex] /= -elem;
        }
        tableau[rowIndex][columnIndex] = 1 / elem;

        for (int i = 1; i < rowCount; i++) {
            for (int j = 1; j < varCount + 2; j++) {
                tableau[i][j] = new BigDecimal(tableau[i][j]).setScale(12, RoundingMode.HALF_UP).doubleValue();
            }
        }
    }

    /**
     * Only denominations whose label is on a row with a nonzero value appear, and the others are
     * absent rather than 0. Values are rounded to 2 places and then truncated, so 0.999 gives 1
     * but 0.99 gives 0.
     */
    private Map<Denomination2, Integer> extractSolution(Map<Denomination2, Integer> coinsAvaible) {
        Map<Denomination2, Integer> out = new HashMap<Denomination2, Integer>();
        for (Map.Entry<Denomination2, Integer> coin : coinsAvaible.entrySet()) {
            for (int i = 1; i < rowCount; i++) {
                if ((tableau[i][0] == coin.getKey().getNominal()) && (tableau[i][varCount + 1] != 0)) {
                    out.put(coin.getKey(), new BigDecimal(tableau[i][varCount + 1]).setScale(2, RoundingMode.HALF_UP).intValue());
                }
            }
        }
        return out;
    }

    // Добавляет отсечения, пока решение не станет целочисленным
    private void addGomoryCut(int rowIndex) {
        double min;
        int indexcol;

        while (true) {
            if (rowIndex != 0) {
                min = tableau[rowIndex][1];
                indexcol = 1;
                for (int i = 2; i < varCount + 1; i++) {
                    if (tableau[rowIndex][i] < min) {
                        min = tableau[rowIndex][i];
                        indexcol = i;
                    }
                }
                pivot(rowIndex, indexcol);
            }
            double[] addRow = new double[varCount + 3];

            int i = 0;
            for (i = 0; i < rowCount; i++) {
                if ((new BigDecimal(tableau[i][varCount + 1] % 1.0).setScale(12, RoundingMode.HALF_UP).doubleValue() != 0
                        && tableau[i][0] != 0)) break;
            }
            if (i == rowCount) return;


            // Truncates toward zero, so a value of 2.5 gives 2, and the cut row gets right-hand
            // side -0.5 with negated coefficients.
            int x = (int) tableau[i][varCount + 1];
            if (x != 0) {
                // Shifts the objective down so that the new cut sits just above it and rowCount -
                // 1 still addresses the objective.
                tableau[rowCount] = tableau[rowCount - 1];
                tableau[rowCount - 1] = tableau[rowCount - 2];
                for (int j = 1; j < varCount + 1; j++) addRow[j] = -1 * tableau[i][j];
                addRow[varCount + 1] = x - tableau[i][varCount + 1];
                tableau[rowCount - 1] = addRow;
                rowCount++;
                addGomoryCut(rowCount - 2);
                return;
            }
            // A value below 1 in magnitude adds no cut. The row is negated in place and becomes
            // the pivot row on the next pass, pivoting at its smallest coefficient.
            for (int j = 1; j < varCount + 2; j++) tableau[i][j] = -1 * tableau[i][j];
            rowIndex = i;
        }
    }

}
