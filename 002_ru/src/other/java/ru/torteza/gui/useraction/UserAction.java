package ru.torteza.gui.useraction;

/**
 * Хранилище последнего действия пользователя перед таймаутом
 */
public class UserAction {

    /** Сообщить о действиях */
    public static final String COMPLAINT = "complaint";

    /** Выход из меню */
    public static final String MENU_SCREEN_EXIT = "menu-screen-exit";

    /** Последнее действие */
    private long lastAction;

    /** Инстанс */
    private static UserAction instance;

    static {
        instance = new UserAction();

    }

    /**
     * Конструктор
     * 
     */
    private UserAction() {
        // The last action time starts at creation, so isElapsed counts from startup until the
        // first update.
        update();
    }

    /**
     * Получить инстанс
     * 
     * @return инстанс
     */

    public static UserAction getInstance() {
        return instance;
    }

    /**
     * Время последнего действия
     * 
     * @return время
     */
    public long getLastAction() {
        return lastAction;
    }

    /**
     * Обновить время последнего действия
     */
    public final void update() {
        lastAction = System.currentTimeMillis();
    }

    /**
     * Вышел ли таймаут
     * 
     * @param seconds таймаут
     * @return true если таймаут вышел
     */
    public boolean isElapsed(int seconds) {
        // Strictly greater: isElapsed(30) is true only after more than 30000 ms.
        return System.currentTimeMillis() - lastAction > seconds * 1000;
    }

    /**
     * Оставшееся время до таймаута
     * 
     * @param timeout таймаут
     * @return время до таймаута
     */
    public int nextAction(int timeout) {
        // Truncates toward zero: 12.5 s left gives 12, and 0.5 s past the deadline gives 0 rather
        // than -1.
        return (int) ((lastAction + timeout * 1000 - System.currentTimeMillis()) / 1000);
    }

    /**
     * Время, прошедшее с последнего действия, в секундах
     * 
     * @return время
     */
    public int getTimeout() {
        // Returns the whole seconds elapsed since the last action, not a configured timeout: 4999
        // ms gives 4.
        return (int) ((System.currentTimeMillis() - lastAction) / 1000);
    }

}
