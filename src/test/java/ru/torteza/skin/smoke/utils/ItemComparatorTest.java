package ru.torteza.skin.smoke.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.torteza.reference.service.ServiceType;

/**
 * Menu groups of one sort order are ordered the same way whichever comes first, a group without a
 * name before a named one.
 */
class ItemComparatorTest {

    @Test
    void unnamedGroupSortsFirstEitherWay() {
        ServiceType named = new ServiceType("Taxes");
        ServiceType unnamed = new ServiceType();
        ItemComparator comparator = new ItemComparator();
        assertEquals(-1, Integer.signum(comparator.compare(unnamed, named)));
        assertEquals(1, Integer.signum(comparator.compare(named, unnamed)));
    }
}
