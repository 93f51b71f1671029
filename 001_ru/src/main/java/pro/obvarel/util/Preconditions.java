/*
 * Static argument checks used by the data classes' constructors, such as SaleDto's. Each check
 * throws IllegalArgumentException with the argument name and the reason, e.g. "payment is null";
 * checkValid throws ObjectNotValidException instead, for validate(). Several methods are other
 * names for one check and simply call it.
 */
package pro.obvarel.util;

import java.util.Collection;
import java.util.regex.Pattern;

import pro.obvarel.validation.json.ObjectNotValidException;
import pro.obvarel.validation.json.Validatable;

/**
 * Argument checks of the data objects' constructors: each throws IllegalArgumentException naming
 * the argument.
 */
public final class Preconditions {

    /**
     * No instances can be made; every method is static.
     */
    private Preconditions() {
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw fail(...) and the
     * compiler sees that the path ends there.
     */
    private static IllegalArgumentException fail(String name, String what) {
        return new IllegalArgumentException(name + " " + what);
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) throw fail(name, "is null");
    }

    /**
     * Another name for checkNotNull, as are check(Object, String) and checkRequiredNumber.
     */
    public static void requireNonNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void check(Object value, String name) {
        checkNotNull(value, name);
    }

    /**
     * The value is required only when the condition holds.
     */
    public static void check(boolean condition, Object value, String name) {
        checkNonNullIf(condition, value, name);
    }

    /**
     * When the condition is false nothing is checked, not even a null value. check(boolean, ...)
     * and checkState are other names for this.
     */
    public static void checkNonNullIf(boolean condition, Object value, String name) {
        if (condition) checkNotNull(value, name);
    }

    public static void checkState(boolean condition, Object value, String name) {
        checkNonNullIf(condition, value, name);
    }

    /**
     * A string must also not be blank.
     */
    public static void checkRequired(Object value, String name) {
        checkNotNull(value, name);
        // isBlank also fails text made only of whitespace, e.g. "  " gives "name is blank". A
        // value that is not a string is checked only for null.
        if (value instanceof String && ((String) value).isBlank()) throw fail(name, "is blank");
    }

    public static void checkRequiredNumber(Number value, String name) {
        checkNotNull(value, name);
    }

    public static void checkPositive(long value, String name) {
        // Zero fails too, e.g. 0 gives "name must be positive: 0". requirePositive is another name
        // for this check.
        if (value <= 0) throw fail(name, "must be positive: " + value);
    }

    public static void requirePositive(long value, String name) {
        checkPositive(value, name);
    }

    public static void checkNonNegative(long value, String name) {
        // Zero passes here, unlike in checkPositive.
        if (value < 0) throw fail(name, "is negative: " + value);
    }

    public static void checkRange(long value, long min, long max, String name) {
        // Both ends are included: checkRange(10, 1, 10, "n") passes, and 11 gives "n out of range
        // [1, 10]: 11". checkInRange is another name for this.
        if (value < min || value > max) throw fail(name, "out of range [" + min + ", " + max + "]: " + value);
    }

    public static void checkInRange(long value, long min, long max, String name) {
        checkRange(value, min, max, name);
    }

    public static void checkOneOf(int value, String name, int[] allowed) {
        // An empty allowed array fails every value.
        for (int a : allowed) if (a == value) return;
        throw fail(name, "has wrong value: " + value);
    }

    public static void checkOneOf(Object value, String name, Object[] allowed) {
        // Each allowed entry's equals is called with the value, so a null value fails with "has
        // wrong value: null".
        for (Object a : allowed) if (a.equals(value)) return;
        throw fail(name, "has wrong value: " + value);
    }

    public static void checkLength(String value, int length, String name) {
        checkNotNull(value, name);
        // String.length counts UTF-16 units, so a character outside the Basic Multilingual Plane
        // counts as two.
        if (value.length() != length) throw fail(name, "must be " + length + " characters long");
    }

    /**
     * A null value passes.
     */
    public static void checkMaxLength(String value, int max, String name) {
        if (value != null && value.length() > max) throw fail(name, "is longer than " + max);
    }

    public static void checkMatches(String value, String regex, String name) {
        checkNotNull(value, name);
        // Pattern.matches needs the whole string to match, so "12a" fails \d+. The pattern is
        // compiled again on each call.
        if (!Pattern.matches(regex, value)) throw fail(name, "does not match " + regex);
    }

    public static void requireAbsentIf(boolean condition, Object value, String name) {
        // Only a present value fails, and only when the condition holds; when the condition is
        // false anything passes.
        if (condition && value != null) throw fail(name, "must be absent");
    }

    public static void requirePresentIf(boolean condition, Object[] value, String name, boolean nonEmpty) {
        if (!condition) return;
        checkNotNull(value, name);
        // Only the array's length is checked; null elements inside it pass.
        if (nonEmpty && value.length == 0) throw fail(name, "is empty");
    }

    /**
     * For validate(): the collection is present and each element is valid.
     */
    public static void checkValid(Collection<? extends Validatable> values, String name) throws ObjectNotValidException {
        // An empty collection passes. The first null or invalid element ends the check, and
        // validate's own exception is passed on.
        if (values == null) throw new ObjectNotValidException(name + " is null");
        for (Validatable value : values) {
            if (value == null) throw new ObjectNotValidException(name + " holds null");
            value.validate();
        }
    }
}
