/*
 * Keeps one shared timestamp of the latest user action and answers timeout questions against it in
 * whole seconds.
 */
package ru.torteza.gui.useraction;

public class UserAction {

    public static final String COMPLAINT = "complaint";
    public static final String MENU_SCREEN_EXIT = "menu-screen-exit";
    private long lastAction;
    private static UserAction instance = new UserAction();

    private UserAction() {
        update();
    }

    public static UserAction getInstance() {
        return instance;
    }

    public long getLastAction() {
        return lastAction;
    }

    public final void update() {
        lastAction = System.currentTimeMillis();
    }

    public boolean isElapsed(int seconds) {
        return (System.currentTimeMillis() - lastAction > seconds * 1000);
    }

    public int nextAction(int timeout) {
        // Gives the seconds left until the timeout, truncated toward zero and negative once past;
        // for example, timeout 30 with the last action 10 s ago gives (30000 - 10000) / 1000 = 20.
        return (int) ((lastAction + timeout * 1000 - System.currentTimeMillis()) / 1000);
    }

    /**
     * Получаем время с последнего действия пользователя
     * @return x - секунд с последнего действия
     */
    public int getTimeout() {
        return (int) ((System.currentTimeMillis() - lastAction) / 1000);
    }
}
