package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jdesktop.application.Application;

/**
 * A panel's exit button: asks the application to exit, which runs its exit listeners (the
 * unsaved-changes question) first.
 */
public class ExitListener implements ActionListener {
    private final Application application;

    public ExitListener(Application application) {
        this.application = application;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        application.exit(e);
    }
}
