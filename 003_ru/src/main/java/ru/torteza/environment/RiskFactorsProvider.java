/*
 * One environment scan strategy per operating system, chosen by RiskScanner.
 */
package ru.torteza.environment;

interface RiskFactorsProvider {

    RiskFactors collect();
}
