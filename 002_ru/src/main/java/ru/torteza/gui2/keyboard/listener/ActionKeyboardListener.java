package ru.torteza.gui2.keyboard.listener;

import javax.swing.JButton;

import ru.torteza.gui2.keyboard.KeyboardAdapter;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Класс-слушатель клавиатуры. Используется для перенаправления событий
 * подтверждения и отмены ввода на нажатие переданных кнопок
 *
 */
public class ActionKeyboardListener extends KeyboardAdapter {
    /** Поле ввода */
    private InputFieldModel model;
    /** Оповещатель о действиях */
    private ActionNotifier notifier;

    /** Кнопка "Далее" */
    private JButton next;
    /** Кнопка "Выход" */
    private JButton exit;

    /**
     * Конструктор слушателя
     * @param next Кнопка "Далее"
     * @param exit Кнопка "Выход"
     */
    public ActionKeyboardListener(JButton next, JButton exit) {
        // Either button may be null; the matching key then does nothing.
        this.next = next;
        this.exit = exit;
    }

    /**
     * Задать оповещатель о действиях
     * @param notifier оповещатель о действиях
     */
    public void setActionNotifier(ActionNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Cancel becomes a click on the "Exit" button, so that button's own listeners handle it. With
     * no button, cancel is a no-op.
     */
    @Override
    public void onCancel() {
        if (exit != null) exit.doClick();
    }

    /**
     * Enter clicks the "Next" button in the same way.
     */
    @Override
    public void onEnter() {
        if (next != null) next.doClick();
    }
}
