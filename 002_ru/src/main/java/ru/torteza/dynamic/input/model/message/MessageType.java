package ru.torteza.dynamic.input.model.message;

/**
 * Типы сообщений на экране.
 */
public enum MessageType {
    /**
     * Three kinds only. Gson writes enum constants by name, so renaming one changes any serialized
     * form.
     */
    SUCCESS,
    ERROR,
    INFO;
}
