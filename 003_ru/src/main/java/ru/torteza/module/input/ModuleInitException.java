package ru.torteza.module.input;

/**
 * Модуль не смог начать работу: не задано окружение или родитель, либо ошибка при его подготовке.
 */
public class ModuleInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleInitException(String message) {
        super(message);
    }

    public ModuleInitException(Throwable cause) {
        super(cause);
    }

    public ModuleInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
