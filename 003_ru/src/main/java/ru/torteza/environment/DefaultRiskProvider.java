/*
 * Fallback provider for unrecognised systems: it reports zero factors with empty service, file and
 * port collections.
 */
package ru.torteza.environment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public final class DefaultRiskProvider implements RiskFactorsProvider {

    @Override
    public final RiskFactors collect() {
        return new RiskFactors(0, new LinkedList<Service2>(), new LinkedList<File>(), new HashMap<String, String>());
    }
}
