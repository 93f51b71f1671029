package ru.torteza.gui.screen.popup.dialog.screen;

import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.SafeScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Всплывающий диалог
 */
public class ScreenPopupDialog implements DialogInterface, PopupScreen {

    /** Таймаут */
    private int timeout;
    /** Панель диалога */
    private CommonScreen screen;
    /** Время отображения */
    protected long showTime;
    /** true если завершен */
    protected boolean complete;
    /** Шелл */
    protected Shell shell;
    /** локальный слушатель */
    private LocalScreenListener localListener;
    /** Слушатель */
    private ScreenListener listener;
    /** Действие по умолчанию */
    private String defaultAction;
    /** Использовать ли userAction */
    private boolean useUserAction;

    /**
     * Конструктор всплывающего диалога
     * 
     * @param screen панель диалога
     * @param timeout таймаут
     */
    public ScreenPopupDialog(CommonScreen screen, int timeout) {
        this(screen, timeout, null);
    }

    /**
     * Конструктор всплывающего диалога
     * 
     * @param screen панель диалога
     * @param timeout таймаут
     * @param defaultAction действие по умолчанию
     */
    public ScreenPopupDialog(CommonScreen screen, int timeout,
            String defaultAction) {
        this(screen, timeout, defaultAction, false, null);
    }

    /**
     * Конструктор всплывающего диалога
     * 
     * @param screen панель диалога
     * @param timeout таймаут
     * @param defaultAction действие по умолчанию
     * @param useUserAction учавствоать ли в userAction
     * @param listener слушатель
     */
    public ScreenPopupDialog(CommonScreen screen, int timeout,
            String defaultAction, boolean useUserAction,
            ScreenListener listener) {

        // The timeout must be positive; zero and negative values are rejected even though the
        // message says non-negative.
        if (screen == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        if (timeout <= 0)
            throw new IllegalArgumentException(
                    "Таймаут должен быть неотрицательный");
        this.screen = screen;
        this.timeout = timeout;
        // The dialog replaces any listener already set on the screen, so every action from it
        // passes through fireAction first.
        localListener = new LocalScreenListener();
        screen.setListener(localListener);
        this.defaultAction = defaultAction;
        this.useUserAction = useUserAction;
        // May be null. Actions then only close the popup and are not passed on.
        this.listener = listener;
    }

    /**
     * Экшыны
     * 
     */
    private class LocalScreenListener extends SafeScreenAdapter {

        /**
         * Экшн
         * 
         * @see SafeScreenAdapter#onSafeAction(String, Map, Runnable)
         */
        @Override
        public void onSafeAction(String action, Map<String, Object> data,
                Runnable cancelListener) {
            fireAction(action, data, cancelListener);
        }

        /**
         * Вызвать действие
         * 
         * @param action действие
         * @param data данные
         * @param cancelListener слушатель отмены
         */
        private void fireAction(String action, Map<String, Object> data,
                Runnable cancelListener) {

            // Only the first action is handled. Later actions, including the timer's default
            // action, are ignored until setComplete(false) re-arms the dialog. Requires show() to
            // have run first, since shell is read here.
            if (!complete) {
                complete = true;
                // The popup is hidden before the listener runs, so the listener can open another
                // popup without this one replacing it.
                shell.showPopup(null);
                if (listener != null) {
                    listener.onAction(action, data, cancelListener);
                }
            }
        }

        /**
         * Вызвать попап
         * 
         * @param sd описание
         * @param si инициалиизация
         * @param listener слушатель
         */
        @Override
        public void onSafePopup(ScreenDescription sd, ScreenInit si,
                ScreenListener listener) {
            fireAction("Exit", Collections.EMPTY_MAP, (Runnable) null);
        }

    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Панель диалога
     * 
     * @return панель
     * @see DialogInterface#getPanel()
     */
    @Override
    public JPanel getPanel() {
        return screen.getPanel();
    }

    /**
     * Время отображения диалога
     * 
     * @return время отображения
     * @see DialogInterface#getShowTime()
     */
    @Override
    public long getShowTime() {
        return showTime;
    }

    /**
     * Таймаут диалога
     * 
     * @return таймаут
     * @see DialogInterface#getTimeOut()
     */
    @Override
    public int getTimeOut() {
        return timeout;
    }

    /**
     * Показать попап
     * 
     * @see PopupScreen#show(Shell)
     */
    @Override
    public void show(Shell shell) {
        // shell is stored before anything else because fireAction reads it once the dialog is
        // registered and its listener is initialised.
        if (shell == null) {
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        }
        this.shell = shell;
        // Stamped before registering with the timer so the timeout is measured from this moment.
        this.showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
        localListener.init();
    }

    /**
     * Обработать действие по умолчанию
     * 
     * @see DialogInterface#processDefaultActon()
     */
    @Override
    public void processDefaultActon() {
        // defaultAction is null when the dialog was built by the shorter constructors.
        localListener.onAction(defaultAction, Collections.EMPTY_MAP, null);
    }

    @Override
    public boolean isUseUserAction() {
        return useUserAction;
    }

}
