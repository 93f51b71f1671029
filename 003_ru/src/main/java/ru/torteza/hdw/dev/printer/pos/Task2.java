package ru.torteza.hdw.dev.printer.pos;

/**
 * Задача на выполнение
 */
public interface Task2 {
    /**
     * Выполняет задачу
     */
    void execute();
}
