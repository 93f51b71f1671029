/*
 * Chooses how many notes or coins of each denomination to pay out by treating each count as a
 * variable and maximising the paid total, with the total at most the requested sum and each count
 * at most what is present. calculate builds one shared table with init and pivots with iteration
 * until isOptimal reports an optimum. It then adds cutting rows through algoritmLittla while a
 * denomination's value is fractional, and reads counts with getResult. Each call overwrites the
 * table, rows and count, so one instance cannot serve concurrent calls.
 */
package ru.torteza.hardware.device.hopper.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class SimplexMethod implements PayoutCalculator {

    /**
     * Row 0 holds column labels and column 0 holds row labels, each a nominal for a denomination
     * variable or 0 otherwise; column count + 1 is the right-hand side and count + 2 is scratch
     * for ratios, all within 500 rows and 150 columns.
     */
    private double[][] matrix; //вся симплекс таблица
    private int count; // количество купюр/монет, которые надо будет посчитать
    /**
     * Number of live table rows; the last live row, rows - 1, is always the objective row, and
     * each cut adds one.
     */
    private int rows;

    /**
     * Returns null when isOptimal finds no pivot for any negative objective column; otherwise
     * denominations that end up basic with a nonzero value map to their counts, and the rest are
     * absent.
     */
    @Override
    public Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum) {
        init(presence, sum);
        Boolean fg = isOptimal();
        while (fg == false) {
            iteration();
            fg = isOptimal();
            if (fg == null) {
                return null;
            }
        }
        if (isInteger() == false) {
            algoritmLittla(0);
        }

        return getResult(presence); //читаем результат
    }

    /**
     * Example with {5: 2, 10: 1} iterated in that order and sum 17: row 1 is [5, 10 | 17], rows 2
     * and 3 are [1, 0 | 2] and [0, 1 | 1], and the objective row is [-5, -10 | 0]. Columns are
     * matched to rows by nominal, so equal nominals would share a 1.
     */
    private void init(Map<Denomination, Integer> presence, int sumPayout) {//создание симплекс таблицы
        count = presence.size();//количество купюр/монет, участвующих в алгоритме
        matrix = new double[500][150];
        rows = count + 3;
        for (int i = 0; i < count + 1; i++) {
            matrix[0][i] = i;
        }
        int k = 1;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            matrix[1][k] = entry.getKey().getNominal();
            matrix[0][k] = entry.getKey().getNominal();
            k++;
        }
        matrix[1][k] = sumPayout;
        k = 2;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int j = 1; j < count + 1; j++) {
                if (matrix[1][j] == entry.getKey().getNominal()) {
                    matrix[k][j] = 1;
                }
            }
            matrix[k][count + 1] = entry.getValue();
            k++;
        }
        matrix[count + 2] = getFunction();
    }

    /**
     * Returns false if some negative objective coefficient has a positive entry in constraint rows
     * 1 to count + 1, true if none is negative, and null when every negative column lacks such an
     * entry.
     */
    private Boolean isOptimal() {//осуществляется проверка на оптимальность решения, исходя из последней строки
        boolean fg = false;
        for (int i = 1; i < count + 1; i++) {
            if (matrix[rows - 1][i] < 0) {
                fg = true;
                for (int j = 1; j < count + 2; j++) {
                    if (matrix[j][i] > 0) {
                        return false;
                    }
                }
            }
        }
        if (fg == true) {
            return null;
        } else {
            return true;
        }
    }

    private void iteration() {//осуществляется 1 итерация по выбору столбца, строки и последующим преобразованием таблицы по Жордану- Гауссу
        int col = getPermissiveColumn();
        int row = getPermissiveRownum(col);
        methodJordanGauss(row, col);
    }

    /**
     * Picks the most negative objective coefficient; in the example the first pivot column is the
     * one for 10, at -10.
     */
    private int getPermissiveColumn() {//определяется разрешающий столбец 
        double min = 0;
        int col = 0;
        for (int i = 1; i < count + 1; i++) {
            if (matrix[rows - 1][i] < min) {
                min = matrix[rows - 1][i];
                col = i;
            }
        }
        return col;
    }

    /**
     * Ratios are kept in scratch column count + 2. Rows with a positive entry and a non-negative
     * ratio count, including 0, and row 0 is returned when none exists.
     */
    private int getPermissiveRownum(int col) {//определяется разрешающая строкка
        double min = 0;
        int row = 0;
        for (int i = 1; i < rows - 1; i++) {
            if (matrix[i][col] > 0) {
                matrix[i][count + 2] = matrix[i][count + 1] / matrix[i][col];
            } else {
                matrix[i][count + 2] = 0;
            }
        }
        min = Integer.MAX_VALUE;
        // In the example the ratios for column 10 are 1.7 in row 1 and 1 in row 3, so row 3
        // becomes the pivot row.
        for (int i = 1; i < rows - 1; i++) {
            if (matrix[i][col] > 0 && matrix[i][count + 2] >= 0 && matrix[i][count + 2] < min) {
                min = matrix[i][count + 2];
                row = i;
            }
        }
        return row;
    }

    private double[] getFunction() {//определяем целевую функцию 
        double[] func = new double[count + 3];
        for (int i = 2; i < count + 2; i++) {
            func[i - 1] = -1 * matrix[1][i - 1];
        }
        return func;
    }

    /**
     * Checks only the right-hand sides of rows 1 to count + 1, slack rows included, after rounding
     * away floating noise at 12 decimals.
     */
    private boolean isInteger() {// проверяем, является ли решение симплекс таблицы целочисленным
        for (int i = 1; i < count + 2; i++) {
            double temp = new BigDecimal(matrix[i][count + 1] % 1).setScale(12, RoundingMode.HALF_UP).doubleValue();
            if (temp != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pivots the compact tableau: other cells take the rectangle rule, the pivot row is divided by
     * the pivot, the pivot column is divided and negated, and the pivot becomes its reciprocal. In
     * the example two pivots leave the 5 row at 1.4, the 10 row at 1 and the objective at 17.
     */
    private void methodJordanGauss(int row, int col) {//преобразование Жордана-Гаусса
        // Swapping the labels records which variable enters the basis at this row and which leaves
        // into the column.
        double elem = matrix[0][col];
        matrix[0][col] = matrix[row][0];
        matrix[row][0] = elem;
        elem = matrix[row][col];
        for (int i = 1; i < rows; i++) {
            for (int j = 1; j < count + 2; j++) {
                if ((i != row) && (j != col)) {
                    matrix[i][j] = matrix[i][j] - matrix[i][col] * matrix[row][j] / elem;
                }
            }
        }
        for (int i = 1; i < count + 3; i++) {
            matrix[row][i] = matrix[row][i] / elem;
        }
        for (int i = 1; i < rows; i++) {
            matrix[i][col] = matrix[i][col] / elem * (-1);
        }
        matrix[row][col] = 1 / elem;
        for (int i = 1; i < rows; i++) {
            for (int j = 1; j < count + 2; j++) {
                // Rounding to 12 decimals keeps accumulated floating error from reading as a
                // fraction in isInteger or as nonzero in getResult.
                matrix[i][j] = new BigDecimal(matrix[i][j]).setScale(12, RoundingMode.HALF_UP).doubleValue();
            }
        }
    }

    /**
     * Rows are matched by label, so a denomination appears only if basic with a nonzero value;
     * setScale(2) then intValue drops the fraction, so 1.4 would give 1.
     */
    private Map<Denomination, Integer> getResult(Map<Denomination, Integer> presence) {//получение результата
        Map<Denomination, Integer> out = new HashMap<Denomination, Integer>();
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < rows; i++) {
                if (matrix[i][0] == entry.getKey().getNominal() && matrix[i][count + 1] != 0) {
                    out.put(entry.getKey(), new BigDecimal(matrix[i][count + 1] / 1).setScale(2, RoundingMode.HALF_UP).
                            intValue());
                }
            }
        }
        return out;
    }

    /**
     * With row 0 it only adds a cut; with another row it first pivots on that row's most negative
     * entry in columns 1 to count. It recurses until no row labelled with a nominal has a
     * fractional right-hand side. In the example row 1 holds 1.4, so edge is 1 and the cut row
     * gets -1, 2 and 1 - 1.4 = -0.4.
     */
    private void algoritmLittla(int row) {// метод Гомори с использованием алгоритма Литтла для нахождения целочисленного решения
        if (row != 0) {
            double min = matrix[row][1];
            int indexcol = 1;
            for (int j = 2; j < count + 1; j++) {
                if (matrix[row][j] < min) {
                    min = matrix[row][j];
                    indexcol = j;
                }
            }
            methodJordanGauss(row, indexcol);
        }
        double[] addRow = new double[count + 3];
        int i;
        // Row 0, slack rows and cut rows carry label 0, so only rows whose basic variable is a
        // denomination are tested.
        for (i = 0; i < rows; i++) {
            if ((new BigDecimal(matrix[i][count + 1] % 1).setScale(12, RoundingMode.HALF_UP).doubleValue() != 0)
                    && (matrix[i][0] != 0)) {
                break;
            }
        }
        if (i == rows) {
            return;
        }

        int edge = (int) matrix[i][count + 1];
        if (edge != 0) {

            // Moves the objective row down one place so the new cut sits just above it and the
            // objective stays at rows - 1.
            matrix[rows] = matrix[rows - 1];
            matrix[rows - 1] = matrix[rows - 2];
            for (int j = 1; j < count + 1; j++) {
                addRow[j] = -1 * matrix[i][j];
            }
            addRow[count + 1] = edge - matrix[i][count + 1];
            matrix[rows - 1] = addRow;
            rows++;
            algoritmLittla(rows - 2);
        } else {
            // A fractional value strictly between -1 and 1 has integer part 0, so the row itself
            // is negated in columns 1 to count + 1 and pivoted on instead of adding a cut.
            for (int j = 1; j < count + 2; j++) {
                matrix[i][j] = -1 * matrix[i][j];
            }
            algoritmLittla(i);
        }
    }
}
