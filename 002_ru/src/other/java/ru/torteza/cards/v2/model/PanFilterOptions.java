package ru.torteza.cards.v2.model;

import java.util.List;

/**
 * Опции для работы PAN-фильтра.
 * <ul>
 *     <li>
 *         <span style="font-weight: bold">invalid</span>: фильтруемые значения, при которых
 *         пользователь получает отказ при проведении финансовой операции
 *     </li>
 *     <li>
 *         <span style="font-weight: bold">valid</span>: фильтруемые значения, при которых
 *         пользователь может продолжить выполнение финансовой операции
 *     </li>
 *     <li>
 *         <span style="font-weight: bold">capture</span>: фильтруемые значения, при которых
 *         изымается карта
 *     </li>
 * </ul>
 */
public class PanFilterOptions {
    /**
     * The iin list holds prefix conditions. It belongs to none of the valid, invalid and capture
     * groups in the class description.
     */
    private final List<String> iin;
    private final List<String> valid;
    private final List<String> invalid;
    private final List<String> capture;

    /**
     * The lists are kept by reference, with no copy and no null check, so any of them may be null.
     * CardApplication uses these options only when at least one list is non-null. It passes them
     * to PanFilterSimple as valid, invalid, capture, iin, which is not this constructor's order.
     */
    public PanFilterOptions(List<String> iin, List<String> valid,
                            List<String> invalid, List<String> capture) {
        this.iin = iin;
        this.valid = valid;
        this.invalid = invalid;
        this.capture = capture;
    }

    /**
     * Возвращает набор условий для фильтрации по префиксу.
     *
     * @return набор условий для фильтрации по префиксу.
     */
    public List<String> getIin() {
        return iin;
    }

    /**
     * Возвращает набор условий для фильтрации номеров, для которых финансовая
     * операция должна быть продолжена.
     *
     * @return набор условий для фильтрации номеров, для которых финансовая
     * операция должна быть продолжена.
     */
    public List<String> getValid() {
        return valid;
    }

    /**
     * Возвращает набор условий для фильтрации номеров, при которых имеет смысл
     * вернуть отказ.
     *
     * @return набор условий для фильтрации номеров, при которых имеет смысл
     * вернуть отказ.
     */
    public List<String> getInvalid() {
        return invalid;
    }

    /**
     * Возвращает набор условий для фильтрации номеров, при которых карту
     * следует изъять.
     *
     * @return набор условий для фильтрации номеров, при которых карту
     * следует изъять.
     */
    public List<String> getCapture() {
        return capture;
    }

    @Override
    public String toString() {
        return "PanFilter{" +
                "iin=" + iin +
                ", valid=" + valid +
                ", invalid=" + invalid +
                ", capture=" + capture +
                '}';
    }
}
