/*
 * Checks that SumFormatter.getMoney spells sums out in Russian words. Whole-number calls are read
 * as kopecks, so 12345 is 123 roubles 45 kopecks, while 2001.01 is read as roubles. Gender and
 * plural forms must agree with the number, and the sign is kept even below one rouble.
 */
package ru.torteza.hardware.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SumFormatterWordsTest {

    @Test
    void sumInWordsAgreesInGenderAndNumber() {
        assertEquals("сто двадцать три рубля 45 копеек", SumFormatter.getMoney(12345));
        assertEquals("две тысячи один рубль 01 копейка", SumFormatter.getMoney(2001.01));
        assertEquals("одиннадцать миллионов рублей 00 копеек", SumFormatter.getMoney(1100000000));
        assertEquals("ноль рублей 12 копеек", SumFormatter.getMoney(12));
    }

    @Test
    void aNegativeSumUnderOneRoubleKeepsItsSign() {
        assertEquals("минус ноль рублей 45 копеек", SumFormatter.getMoney(-45));
    }
}
