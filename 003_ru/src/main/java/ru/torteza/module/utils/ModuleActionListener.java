package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.InputModule;

/**
 * Закрытие диалога завершает модуль ввода: модуль отменяется без действия, и куда перейти,
 * решает контекст (с проверкой невыданной сдачи).
 */
public class ModuleActionListener implements DialogListener {

    private final InputModule module;

    public ModuleActionListener(InputModule module) {
        this.module = module;
    }

    @Override
    public void dialogClosed(UserCase value) {
        module.cancel(null);
    }
}
