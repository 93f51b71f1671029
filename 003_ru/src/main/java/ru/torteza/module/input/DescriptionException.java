package ru.torteza.module.input;

/**
 * Описание модуля (форма, экран) не найдено или не разобрано.
 */
public class DescriptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DescriptionException(String message) {
        super(message);
    }

    public DescriptionException(Throwable cause) {
        super(cause);
    }

    public DescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
