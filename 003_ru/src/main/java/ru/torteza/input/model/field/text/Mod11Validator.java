package ru.torteza.input.model.field.text;

/**
 * Валидатор проверки контрольного числа по методу mod11
 */
public class Mod11Validator extends BaseNumericValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean _validate(String data) {

        if (data.length() < 2)//хоть какое-то значение должно быть предшествовать контрольному числу
            return false;
        //данные для проверки
        int value[] = new int[data.length() - 1];
        // The digits before the check digit are stored reversed, so weights start at 2 on the
        // rightmost one and cycle 2 to 7.
        for (int i = 0; i < data.length() - 1; i++) {
            value[value.length - 1 - i] = data.charAt(i) - '0';
        }
        //контрольное число у нас последнее
        int csum = data.charAt(data.length() - 1) - '0';
        //храним результирующее
        int sum = 0;
        //стартовый множитель
        int mul = 2;
        for (int i = 0; i < value.length; i++) {
            sum += value[i] * mul;
            mul = getNextMul(mul);
        }
        // A remainder of 1 gives 10, taken as 0. For "1236": 3x2 + 2x3 + 1x4 = 16, 16 mod 11 = 5,
        // 11 - 5 = 6, which matches the last digit.
        if (sum % 11 == 0) {
            //контрольное число должно быть 0 иначе неверно
            if (csum == 0)
                return true;
            else
                return false;
        } else {
            //контрольное число получаем как остаток от деления на 10, если не совпадает, неверно
            if ((11 - (sum % 11)) % 10 == csum)
                return true;
            else
                return false;
        }
    }

    /**
     * After 7 the weight goes back to 2.
     */
    private int getNextMul(int curent) {
        if (curent >= 7)
            return 2;
        else
            return curent + 1;
    }

}
