/*
 * Picks the identifier implementation for a chain id; only "bdpn" and "range" are known.
 */
package ru.torteza.services.identify;

import java.io.File;

import ru.torteza.services.identify.bdpn.BdpnFactory;
import ru.torteza.services.identify.range.RangeFactory;

public class MobileIdentifierFactory {
    /**
     * The match is exact and case-sensitive, so an id with surrounding spaces throws.
     */
    public static MobileIdentifier create(String type, File path) {
        if ("bdpn".equals(type)) {
            return BdpnFactory.createValidator(path);
        }
        else if ("range".equals(type)) {
            return RangeFactory.createValidator(path);
        }
        else {
            throw new IllegalArgumentException("Unknown validator type: " + type);
        }
    }
}
