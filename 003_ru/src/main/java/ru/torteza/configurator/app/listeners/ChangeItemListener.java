package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;

/**
 * Marks the configuration as modified when a combo box or check box changes.
 */
public class ChangeItemListener implements ItemListener {
    private final LazyInitializator initializator;

    public ChangeItemListener(LazyInitializator initializator) {
        this.initializator = initializator;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        initializator.setModifyState(true);
    }
}
