package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Алгоритм Луна, также известный как формула Луна (Luhn's algorithm) или алгоритм mod 10, простой алгоритм
 * контрольного суммирования, используемый для проверки номеров карт.
 * Проверяются только номера длиной 16 или 18 символов.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class LuhnValidator implements Validator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate(String data) {

        // Only lengths 16 and 18 are checked. Both are even, so even indexes from the left are
        // every second digit from the right, starting with the second to last.
        if (data == null || (data.length() != 16 && data.length() != 18))
            return false;

        int sum = 0;

        for (int i = data.length() - 1; i >= 0; i--) {
            int d = Character.digit(data.charAt(i), 10);

            if (i % 2 == 0) {
                d <<= 1;
                // A doubled 7 gives 14, reduced to 5, the sum of its digits.
                if (d > 9)
                    d -= 9;
            }
            sum += d;
        }

        if (sum % 10 == 0)
            return true;
        else
            return false;
    }
}
