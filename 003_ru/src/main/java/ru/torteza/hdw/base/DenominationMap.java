/*
 * Links a device's integer ids, its own values of type T and Denomination objects in four hash
 * maps, filled together by register. It also converts count maps between values and denominations
 * in either direction.
 */
package ru.torteza.hdw.base;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Карта соответствий: id <-> значение <-> номинал.
 * Позволяет связать внутренние идентификаторы устройства,
 * значения и денежное представление.
 */
public final class DenominationMap<T> {

    private Map<Integer, T> valueById;
    private Map<Integer, Denomination> denominationById;
    private Map<T, Denomination> denominationByValue;
    private Map<Denomination, T> valueByDenomination;

    public DenominationMap() {
        valueById = new HashMap<>();
        denominationById = new HashMap<>();
        denominationByValue = new HashMap<>();
        valueByDenomination = new HashMap<>();
    }

    /**
     * Добавляет соответствие
     */
    private void register(int id, T value, Denomination denomination) {
        valueById.put(id, value);
        denominationById.put(id, denomination);
        denominationByValue.put(value, denomination);
        if (denomination != null) {
            valueByDenomination.put(denomination, value);
        }
    }

    private T getValueById(int id) {
        return valueById.get(id);
    }

    private T getValueByDenomination(Denomination denomination) {
        return valueByDenomination.get(denomination);
    }

    private Denomination getDenominationByValue(T value) {
        return denominationByValue.get(value);
    }

    private Denomination getDenominationById(int id) {
        return denominationById.get(id);
    }

    private Map<Denomination, Integer> toDenominationCounts(Map<T, Integer> src) {
        Map<Denomination, Integer> res = new HashMap<>();
        // A value with no denomination becomes a null key. Values sharing one denomination
        // collapse to one entry, and which count survives follows HashMap iteration order.
        for (Map.Entry<T, Integer> entry : src.entrySet())
            res.put(denominationByValue.get(entry.getKey()), entry.getValue());
        return res;
    }

    private Map<T, Integer> toValueCounts(Map<Denomination, Integer> src) {
        Map<T, Integer> res = new HashMap<>();
        // A denomination with no registered value becomes a null key.
        for (Map.Entry<Denomination, Integer> entry : src.entrySet())
            res.put(valueByDenomination.get(entry.getKey()), entry.getValue());
        return res;
    }

}
