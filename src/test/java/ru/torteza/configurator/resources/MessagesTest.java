package ru.torteza.configurator.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.Test;

import ru.torteza.configurator.panels.ValidatorPanel;

/**
 * The configurator's texts: the dialogs' messages and, through the application's resource map
 * that every panel's map falls back to, the panels' labels and buttons.
 */
class MessagesTest {

    @Test
    void dialogsAndPanelsFindTheirTexts() {
        assertEquals("Настройки сохранены", Messages.get("main.save.complete"));
        assertEquals("Сохранить", Application.getInstance(ru.torteza.configurator.Application.class).getContext()
                .getResourceMap(ValidatorPanel.class).getString("actions.saveButton.text"));
    }
}
