package ru.torteza.sequence;

/**
 * Интерфейс последовательности
 */
public interface Sequence {
    /**
     * Вернуть следующее значение последовательности
     * @return Следующее значение последовательности
     * @throws SequenceException
     */
    public int nextValue() throws SequenceException;
    
    /**
     * Вернуть текущее значение последовательности
     * @return Текущее значение последовательности
     */
    public int getValue();

    /**
     * Установить значение последовательности<p>
     * Следующее значение последовательности вернет значение value+1</p>
     * @param value Значение для установки
     * @throws SequenceException
     */
    public void setValue(int value) throws SequenceException;
}
