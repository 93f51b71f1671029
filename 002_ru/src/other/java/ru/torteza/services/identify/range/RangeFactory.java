/*
 * Supplies the identifier built for the "range" chain id.
 */
package ru.torteza.services.identify.range;

import java.io.File;

import ru.torteza.services.identify.MobileIdentifier;

public class RangeFactory {

    public static MobileIdentifier createValidator(File file) {
        return new SimpleRangeIdentifier(file);
    }
}
