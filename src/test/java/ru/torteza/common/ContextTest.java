/*
 * Checks that Context.init loads the country and currency lookup tables, which are searched by
 * numeric code, and that an unknown code gives null.
 */
package ru.torteza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ru.torteza.lookup.ISO3166_1;
import ru.torteza.lookup.ISO4217_Numeric;

class ContextTest {

    @Test
    void initLoadsTheCountryAndCurrencyTables() {
        Context.init();
        // The country table accepts the code either as an int or as a string.
        assertEquals("Russian Federation", ISO3166_1.getCountryForCode(643));
        assertEquals("RUB Russian Ruble", ISO4217_Numeric.getCurrencyForCode("643"));
        assertNull(ISO3166_1.getCountryForCode("999"));
    }
}
