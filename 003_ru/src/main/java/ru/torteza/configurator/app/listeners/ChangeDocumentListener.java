/*
 * Sets the shared modify flag on any document event, whether text was inserted, removed or had its
 * attributes changed; nothing here ever clears it.
 */
package ru.torteza.configurator.app.listeners;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.torteza.configurator.app.LazyInitializator;

/**
 * Marks the configuration as modified when the text of a field changes.
 */
public class ChangeDocumentListener implements DocumentListener {
    private final LazyInitializator initializator;

    public ChangeDocumentListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        initializator.setModifyState(true);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        initializator.setModifyState(true);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Fires for attribute changes, not for text, and still counts as a modification.
        initializator.setModifyState(true);
    }
}
