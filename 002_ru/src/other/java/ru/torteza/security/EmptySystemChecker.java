/*
 * Checker that finds nothing: it reports a zero factor mask and empty service, file and port
 * collections.
 */
package ru.torteza.security;

import java.util.HashMap;
import java.util.LinkedList;

public class EmptySystemChecker implements SystemCheckerImpl {

    @Override
    public RiskFactors getRiskFactors() {
        return new RiskFactors(0, new LinkedList<>(), new LinkedList<>(), new HashMap<>());
    }

}
