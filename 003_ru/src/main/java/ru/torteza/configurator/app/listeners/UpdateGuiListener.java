package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;

/**
 * Refreshes the panels when a check box or combo box that enables other fields changes, and marks
 * the configuration as modified.
 */
public class UpdateGuiListener implements ItemListener {
    private final LazyInitializator initializator;

    public UpdateGuiListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        initializator.setModifyState(true);
        initializator.updateGui();
    }
}
