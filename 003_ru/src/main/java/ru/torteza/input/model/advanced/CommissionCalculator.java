/*
 * Computes a commission as a Double from a payout sum and a rounding mode.
 */
package ru.torteza.input.model.advanced;

public interface CommissionCalculator {
    Double calculate(Double payoutSum, Rounding rounding);
}
