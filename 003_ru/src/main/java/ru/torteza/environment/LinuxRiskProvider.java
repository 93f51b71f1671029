/*
 * Provider that RiskScanner picks on Linux; it collects nothing and reports zero factors with
 * empty service, file and port collections.
 */
package ru.torteza.environment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

final class LinuxRiskProvider implements RiskFactorsProvider {

    @Override
    public final RiskFactors collect() {
        return new RiskFactors(0, new LinkedList<Service2>(), new LinkedList<File>(), new HashMap<String, String>());    //todo linux
    }
}
