/*
 * Contract for a platform-specific checker that inspects the system and returns its findings as a
 * single RiskFactors value.
 */
package ru.torteza.security;

interface SystemCheckerImpl {
    
    RiskFactors getRiskFactors();

}
