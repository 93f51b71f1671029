/*
 * Checked exception that PropertyFactory throws for an unknown type, colour or border, or a
 * malformed value, keeping the parse failure as its cause.
 */
package org.syvovio.gui;

/**
 * Ошибка построения или работы элементов интерфейса.
 */
public class GUIException extends Exception {

    private static final long serialVersionUID = 1L;

    public GUIException(String message) {
        super(message);
    }

    public GUIException(String message, Throwable cause) {
        super(message, cause);
    }
}
