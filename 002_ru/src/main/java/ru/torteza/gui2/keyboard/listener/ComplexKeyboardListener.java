package ru.torteza.gui2.keyboard.listener;

import javax.swing.JButton;

import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Класс-слушатель клавиатуры. Используется для управления вводом
 * в поле ввода. Нажатия клавиш передаются полю ввода, а подтверждение
 * и отмена ввода - переданным кнопкам
 *
 */
public class ComplexKeyboardListener implements KeyboardListener {
    /** Поле ввода */
    private InputFieldModel model;
    /** Оповещатель о действиях */
    private ActionNotifier notifier;

    private JButton next;
    private JButton exit;

    /**
     * Either button may be null; the matching key then does nothing. The model must be set through
     * setModel before any key press, clear or backspace arrives.
     */
    public ComplexKeyboardListener(JButton next, JButton exit) {
        this.next = next;
        this.exit = exit;
    }

    /**
     * Задать поле ввода для управления
     * @param model поле ввода
     */
    public void setModel(InputFieldModel model) {
        this.model = model;
    }

    /**
     * Задать оповещатель о действиях
     * @param notifier оповещатель о действиях
     */
    public void setActionNotifier(ActionNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Every typed character goes to the model as is; nothing is filtered here.
     */
    @Override
    public void onKeyPress(char key) {
        model.add(key);
    }

    @Override
    public void onClear() {
        model.clear();
    }

    @Override
    public void onClearLast() {
        model.clearLast();
    }

    /**
     * Cancel and Enter become button clicks, not model changes.
     */
    @Override
    public void onCancel() {
        if (exit != null) exit.doClick();
    }

    @Override
    public void onEnter() {
        if (next != null) next.doClick();
    }
}
