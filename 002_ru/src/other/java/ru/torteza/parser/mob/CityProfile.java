package ru.torteza.parser.mob;

import java.util.Arrays;

/**
 * Класс описывающий правила разбора номера для мобильных платежей для города или региона
 */
public class CityProfile {

    /**
     * Маска одной буквы соответствует одной цифре номера (в виде звездочки).
     * Таким образом длинна номера телефона лишенного кода страны и оператора должна полностью соответствовать длине маски.
     * В маске должны отсутствовать все лишние символы.
     * Примеры:
     * <ul><li><pre>1234567 - код страны, оператора и города не включен в маску;
     * <li>+7495******* - включен код страны, но не включен города;
     * <li>8095******* - включен код специального прфикса, города;
     * <li>88512******* - включен код региона;
     * <li>74112******* - код региона начинается с 7 аналогично коду страны. Будут ошибки. 
     * <li>841***** - нет возможности начинать маску с кода оператора (должно быть ровно 7 сиволов);
     * <li>841({@literal [}(-)*)?******* - нет возможности задать необязательный код оператора в маске;
     * <li>84800+****** - автоматически не сконвертируется - нужна правило!
     * <li>*(\(85[0-9][0-9]\))?+ - автоматически не сконвертируется - нужна правило!
     * </pre></ul>
     */
    private final String mask;
    /**
     * Длина маски (количество символов *). Определяется конструктором
     */
    private final int maskLen;
    /**
     * Список правил, доиспользуемых если номер не соответствует формату, определшенному
     * {@link #mask} и приведенному к нему. Может использоваться для фиксированных номеров
     * или приведения других, неподходящих под определенные правилами шаблоны
     */
    private final LocalCapacityElement[] elements;

    /**
     * The array is kept as given, not copied. The star count is worked out once here, so maskLen
     * never changes after construction.
     */
    public CityProfile(String mask, LocalCapacityElement[] elements) {
        this.mask = mask;
        this.maskLen = getLengthByMask(mask);
        this.elements = elements;
    }

    public String getMask() {
        return mask;
    }

    public int getMaskLen() {
        return maskLen;
    }

    /**
     * Получение длины маски по количеству оставшихся символов (*)
     *
     * @param mask хранимая маска
     * @return длина маски
     */
    private int getLengthByMask(String mask) {
        if (mask == null || mask.isEmpty())
            return 0;

        int count = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '*')
                count++;
        }
        return count;
    }

    /**
     * Получуние кода оператора для переданной строки. Строка не валидируется,
     * можно засылать как преобразованную так и исходную
     *
     * @param number номер телефона, значимая часть (не код зоны, страны оно нет).
     * @return код оператора или null, если он не был определен
     */
    public Short getOperator(String number) {
        if (elements == null || elements.length == 0)
            return null;
        if (number == null || number.isEmpty())
            return null;
        for (LocalCapacityElement lce : elements) {
            // String.matches needs the whole number to match, not a part of it. The replace regex
            // is checked here, not the validate regex.
            if (number.matches(lce.getReplaceRegex())) {
                return lce.getOperator();
            }
        }
        return null;
    }

    /**
     * Приведение исходной строки в соответствии с определенным профилем.
     * Валидируется только исходная строка, возвращаемая уже не имеет смысла валидировать.
     *
     * @param sourceValue номер мобильного телефона без кода страны (+7) и кода зоны города (если он вообще есть).
     *                    Уже обрезанный номер.
     * @return преобразованный номер телефона. Если входящий номер не валидируется, то он
     * возвращается не преобразованный, в исходномо виде.
     */
    public String convertNumber(String sourceValue) {
        if (sourceValue == null || sourceValue.isEmpty() || elements == null || elements.length == 0)
            return sourceValue;
        for (LocalCapacityElement lce : elements) {
            if (sourceValue.matches(lce.getValidateRegex())) {
                // replaceAll treats '$' and '\' in the replacement value as group references and
                // escapes, so "$1" inserts the first group captured by the replace regex.
                return sourceValue.replaceAll(lce.getReplaceRegex(), lce.getReplaceValue());
            }
        }
        return sourceValue;
    }

    @Override
    public String toString() {
        return "CityProfile{" + "mask=" + mask + ", elements=" + Arrays.toString(elements) + '}';
    }
}
