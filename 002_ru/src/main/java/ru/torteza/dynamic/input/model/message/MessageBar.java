package ru.torteza.dynamic.input.model.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages shown with a screen, in the order the server sent them.
 */
public class MessageBar {
    private final List<Message> messages = new ArrayList<>();

    public void addMessage(Message message) {
        messages.add(message);
    }

    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "MessageBar{messages=" + messages + '}';
    }
}
