package ru.torteza.input.model.advanced.actions.validator.sequence.storage;

/**
 * Интерфейс общей последовательности хранения
 */
public interface Sequence {
    /**
     * Счётчик последовательности
     *
     * @return Возвращает следующее значение
     */
    long next() throws Exception;

    /**
     * Получение текущего значения последовательности
     *
     * @return Возвращает текущее значение
     */
    long current();

    /**
     * Задать значение последовательности
     *
     * @param value значение
     */
    void set(long value) throws Exception;
}
