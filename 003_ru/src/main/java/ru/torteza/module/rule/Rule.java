package ru.torteza.module.rule;

import java.util.Map;

/**
 * Implementations change the passed map in place and return nothing.
 */
public interface Rule {

    /**
     * Применяет правило к входным данным
     */
    void apply(Map<String, Object> params);
}
