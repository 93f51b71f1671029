/*
 * Holds one on-screen message: a code and title handed to the parent element, a kind from
 * MessageType and its text, all fixed at construction and only read afterwards.
 */
package ru.torteza.dynamic.input.model.message;

import ru.torteza.dynamic.input.model.ModelElement;
import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * Сообщение на экране.
 */
public class Message extends ModelElement {
    /**
     * Тип сообщения.
     */
    private final MessageType type;
    /**
     * Текст сообщения.
     */
    private final String message;
    
    /**
     * Type and text are checked only after super(code, title) has run; a null type, or text that
     * is null or only whitespace such as "  ", raises WrongArgumentException, while accepted text
     * is stored as given, not trimmed.
     */
    public Message(final String code, final String title, final MessageType type, final String message) throws WrongArgumentException {
        super(code, title);
        if (type == null) {
            throw new WrongArgumentException("Нет типа сообщения");
        }
        if (message == null || message.trim().isEmpty()) {
            throw new WrongArgumentException("Не указан или пустой message");
        }
        this.type = type;
        this.message = message;
    }
    
    public MessageType getType() {
        return type;
    }
    
    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        return "Message{" + super.toString() + ",type=" + type + ",message=" + message + '}';
    }
}
