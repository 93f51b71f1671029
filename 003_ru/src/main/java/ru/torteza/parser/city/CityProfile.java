/*
 * Holds one city's number mask and an ordered rule list, and checks numbers against those rules to
 * pick an operator code or to rewrite the number. In both checks, the first element whose pattern
 * matches the whole number decides the result.
 */
package ru.torteza.parser.city;

import java.util.Arrays;

public final class CityProfile {
    private final String mask;
    /**
     * Count of '*' in the mask, fixed at construction: "8-***-**" gives 5, and a null or empty
     * mask gives 0.
     */
    private final int wildcardCount;
    private final LocalCapacityElement[] elements;

    public CityProfile(String mask, LocalCapacityElement[] elements) {
        this.mask = mask;
        this.wildcardCount = countWildcards(mask);
        this.elements = elements;
    }

    private String getMask() {
        return mask;
    }

    private int getWildcardCount() {
        return wildcardCount;
    }

    private static int countWildcards(final String mask) {
        if (mask == null || mask.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '*') {
                count++;
            }
        }
        return count;
    }

    /**
     * Null when there are no elements, the number is null or empty, or no element's replace
     * pattern matches the whole number.
     */
    private Short findOperator(final String number) {
        if (elements == null || elements.length == 0) {
            return null;
        }
        if (number == null || number.isEmpty()) {
            return null;
        }
        for (LocalCapacityElement element : elements) {
            if (number.matches(element.getReplaceRegex())) {
                return element.getOperator();
            }
        }
        return null;
    }

    private String applyReplacement(final String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        if (elements == null || elements.length == 0) {
            return number;
        }
        for (LocalCapacityElement element : elements) {
            if (number.matches(element.getValidateRegex())) {
                // Only the first element whose validate pattern matched rewrites the number, and
                // its replace pattern is applied to every match.
                return number.replaceAll(element.getReplaceRegex(), element.getReplaceValue());
            }
        }
        return number;
    }

    @Override
    public final String toString() {
        return "CityProfile{" + "mask=" + mask + ", elements=" + Arrays.toString(elements) + '}';
    }
}
