package ru.torteza.app;

/**
 * Сигнатура управления жизненным циклом сервиса
 */
public interface TaskLifecycle {
    /**
     * Запуск
     */
    public void start();

    /**
     * Остановка
     */
    public void stop();

    /**
     * Перезапуск
     */
    public void reset();

}
