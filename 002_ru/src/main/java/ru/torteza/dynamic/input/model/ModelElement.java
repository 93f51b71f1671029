package ru.torteza.dynamic.input.model;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * Base of the screen model: every element has a code, by which the server knows it, and a title
 * shown to the user.
 */
public abstract class ModelElement {
    private final String code;

    private final String title;

    public ModelElement(final String code, final String title) throws WrongArgumentException {
        if (code == null) {
            throw new WrongArgumentException("Нет code.");
        }
        this.code = code;
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "code=" + code + ", title=" + title;
    }
}
