/*
 * Wraps a CommonScreen in the same way as CommonContentScreen, but the constructor also routes
 * keyboard input. If the screen has a keyboard listener, it is registered with the KeyboardDevice
 * singleton through a KeyboardAdapter2; otherwise only the current keyboard state is logged.
 */
package ru.torteza.application;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;

public final class KeyboardFocusContentScreen implements ContentScreen {
    private CommonScreen screen;

    public KeyboardFocusContentScreen(CommonScreen screen) {
        Logger log = Logger.getLogger("client");
        // The screen is dereferenced before it is assigned, so a null screen throws
        // NullPointerException here.
        if (screen.getKeyboardListener() != null) {
            log.info("Set keyboard focus on: " + screen.getClass().getCanonicalName());
            log.info("Res=" + KeyboardDevice.getInstance().addListener(new KeyboardAdapter2(screen.getKeyboardListener())));
        } else {
            log.info("Disable keyboard on: " + screen.getClass().getCanonicalName());
            log.info("Res=" + KeyboardDevice.getInstance().getKeyboardState());
        }

        this.screen = screen;
    }

    @Override
    public final void afterShow() {
    }

    @Override
    public final void afterHide() {
    }

    @Override
    public final JPanel getPanel() {
        return screen.getPanel();
    }
}
